package com.zaltarix.license.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.zaltarix.license.AbstractRegistration;
import com.zaltarix.license.DeviceId;
import com.zaltarix.license.IDeviceId;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.text.ParseException;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Registration client for Android. The license server is the one named by the system properties
 * "license.server.address" and "license.server.port", by default SERVER_ADDRESS and SERVER_PORT.
 * Answers and requests are kept per product name in the app's private preferences.
 */
public class AndroidRegistration extends AbstractRegistration {

	private static final String STORAGE = "license";
	private static final String ANSWER = ".answer";
	private static final String REQUEST = ".request";
	private static final int TIMEOUT = 10000;
	/** Length in bytes of an RSA block with the 1024 bit key. */
	private static final int SIGNATURE_LENGTH = 128;

	private final Context context;
	private final RegistrationDetails details;
	private Socket socket;

	public AndroidRegistration(Context context, RegistrationDetails details) {
		this.context = context;
		this.details = details;
	}

	@Override
	protected boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Writes the version, the length of the signed request and the request itself.
	 */
	@Override
	protected InputStream sendRequest(byte version, byte[] data) throws IOException {
		String host = System.getProperty("license.server.address", SERVER_ADDRESS);
		int port = Integer.getInteger("license.server.port", SERVER_PORT);
		socket = new Socket();
		socket.connect(new InetSocketAddress(host, port), TIMEOUT);
		socket.setSoTimeout(TIMEOUT);
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		out.writeByte(version);
		out.writeInt(data.length);
		out.write(data);
		out.flush();
		return socket.getInputStream();
	}

	/**
	 * Reads the answer's length and the answer, then closes the connection.
	 */
	@Override
	protected byte[] receiveServerAnswer(InputStream is) throws Exception {
		try {
			DataInputStream in = new DataInputStream(is);
			byte[] answer = new byte[in.readInt()];
			in.readFully(answer);
			return answer;
		} finally {
			socket.close();
		}
	}

	/**
	 * Appends the request's SHA-256 digest, encrypted with the server's public key, so that only
	 * the server can check the request.
	 */
	@Override
	protected byte[] signRequest(byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey());
			byte[] digest = cipher.doFinal(MessageDigest.getInstance("SHA-256").digest(data));
			byte[] signed = Arrays.copyOf(data, data.length + digest.length);
			System.arraycopy(digest, 0, signed, data.length, digest.length);
			return signed;
		} catch (Exception e) {
			throw new IllegalStateException("request can't be signed", e);
		}
	}

	/**
	 * The answer ends with the server's SHA256withRSA signature over the answer data followed by
	 * the request.
	 */
	@Override
	protected boolean isSignatureValid(byte[] serverAnswer, byte[] request) {
		if (serverAnswer.length <= SIGNATURE_LENGTH || request == null) {
			return false;
		}
		int dataLength = serverAnswer.length - SIGNATURE_LENGTH;
		try {
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initVerify(publicKey());
			signature.update(serverAnswer, 0, dataLength);
			signature.update(request);
			return signature.verify(Arrays.copyOfRange(serverAnswer, dataLength, serverAnswer.length));
		} catch (Exception e) {
			return false;
		}
	}

	private static PublicKey publicKey() throws Exception {
		RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(MODULUS_STR), new BigInteger(PUBLIC_EXPONENT_STR));
		return KeyFactory.getInstance("RSA").generatePublic(spec);
	}

	private SharedPreferences storage() {
		return context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
	}

	private byte[] load(String key) {
		String value = storage().getString(key, null);
		return value == null ? null : Base64.decode(value, Base64.NO_WRAP);
	}

	@Override
	protected boolean save(String productName, byte[] serverAnswer, byte[] request) throws IOException {
		return storage().edit()
				.putString(productName + ANSWER, Base64.encodeToString(serverAnswer, Base64.NO_WRAP))
				.putString(productName + REQUEST, Base64.encodeToString(request, Base64.NO_WRAP))
				.commit();
	}

	@Override
	protected byte[] loadServerAnswer(String product) throws IOException {
		return load(product + ANSWER);
	}

	@Override
	protected byte[] loadRequest(String product) throws IOException {
		return load(product + REQUEST);
	}

	/**
	 * The phone's IMEI when READ_PHONE_STATE is granted and the phone has one, else the Android
	 * id, else the model name.
	 */
	@Override
	public DeviceId getDeviceId() {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();
			if (imei != null) {
				return new DeviceId(imei, IDeviceId.TYPE_IMEI);
			}
		} catch (SecurityException e) {
			// permission not granted: use the fallback
		}
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return new DeviceId(id != null ? id : Build.MODEL, IDeviceId.TYPE_ID);
	}

	@Override
	protected byte getPlatform() {
		return PF_ANDROID;
	}

	@Override
	protected byte getProductId() {
		return details.getProduct().getId();
	}

	@Override
	protected String getProductName() {
		return details.getProduct().getName();
	}

	@Override
	public String getProductVersion() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	@Override
	protected byte getApiType() {
		return API_HIGH;
	}

	@Override
	public String getDeviceInformation() {
		return Build.MODEL + " Android " + Build.VERSION.RELEASE;
	}

	@Override
	protected long convertKey(String licenseKey) throws ParseException {
		return details.getKeyConverter().convert(licenseKey);
	}
}
