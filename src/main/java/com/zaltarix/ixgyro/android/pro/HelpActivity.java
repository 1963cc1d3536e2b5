package com.zaltarix.ixgyro.android.pro;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows a page from the app's assets: the one named by the extra "requested_page_key", or the
 * default help page. Confirming returns 10001, declining or going back RESULT_CANCELED.
 */
public class HelpActivity extends AppCompatActivity {

	private static final String DEFAULT_PAGE = "help.html";
	private static final String EULA_PAGE = "eula.html";
	static final int RESULT_CONFIRMED = 10001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		String page = getIntent().getStringExtra("requested_page_key");
		if (page == null) {
			page = DEFAULT_PAGE;
		}
		TextView text = (TextView) findViewById(R.id.help_text);
		text.setText(Html.fromHtml(readAsset(page)));

		Button confirm = (Button) findViewById(R.id.b_help_confirm);
		Button decline = (Button) findViewById(R.id.b_help_decline);
		boolean eula = EULA_PAGE.equals(page);
		confirm.setText(eula ? R.string.button_accept : R.string.button_ok);
		// Only the EULA can be declined; any page can still be left with back.
		decline.setVisibility(eula ? View.VISIBLE : View.GONE);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CONFIRMED);
				finish();
			}
		});
		decline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	private String readAsset(String page) {
		try {
			InputStream in = getAssets().open(page);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			throw new RuntimeException("help page " + page + " not found", e);
		}
	}
}
