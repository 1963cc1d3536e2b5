/*
 * Draws an attitude indicator on an Android View: a sky and ground disc rotated by roll and
 * shifted by pitch, with pitch ladder, roll scale, aircraft symbol and slip ball, a heading tape
 * above, three GPS readouts below, state lights, power values and an error list. Setters only
 * store readings; onDraw reads them on the next redraw, which callers must request themselves.
 * onDraw and its helpers share markerPaint, textPaint and glassPaint, and colours and text sizes
 * changed on them are put back after use. Speed and altitude are converted to display units when
 * set, so a unit change applies only to values set afterwards.
 */
package com.zaltarix.ixgyro.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import com.zaltarix.ixgyro.android.pro.R;
import com.zaltarix.ixgyro.levil.AHRSError;
import com.zaltarix.ixgyro.units.AltitudeUnit;
import com.zaltarix.ixgyro.units.SpeedUnit;

import java.util.EnumSet;

/**
 * This class builds the whole view for the vertical positioning indicator in avionics.
 * The Attitude indicator consists of:
 *  - a digital compass
 *  - the true course
 *  - pitch and roll display
 *  - the ball slip indicator
 *  - numeric output for ground speed, vertical speed and (MSL) altitude
 *
 */
public class HorizonView extends View
{
	/**
	 * Compared against gpsGS, which is already in the ground speed display unit, so the
	 * threshold's meaning depends on unitGS. drawCompass uses > to pick the GPS bearing and >= to
	 * draw the course line, so at exactly this speed the tape follows the sensor bearing but the
	 * course line is still drawn.
	 */
	private static final float MINIMUM_GPS_SPEED = 0.4f;

    /** Paint object to draw the circle borders */
    private Paint circlePaint;

    /** Paint object to draw all other lines on the screen */
    private Paint markerPaint;

    /** Paint object to draw all text on the screen */
    private Paint textPaint;

    /** Paint object to draw the text for numeric indicators */
    private Paint numericPaint;

    /**
     * Set once in initHorizonView from a measured text width, then recomputed from the view width
     * at the start of every onDraw; GAP in onDraw reads it before that recomputation, so it uses
     * the value left by the previous frame.
     */
    private int textHeight;

    /**
     * Created anew in each onDraw and reused for the slip ball and the state lights, so it is null
     * until the first frame has reached that point.
     */
    private Paint glassPaint;

    /** the measured bearing in degrees */
    private float bearing;

    /** the measured pitch (nose up/down) in degrees */
    private float pitch;

    /** the measured roll (left/right) in degrees */
    private float roll;

    /** the measured slip */
    private float slip;

    /** the measured bearing from the GPS in degrees */
    private float gpsBearing;

    /** the GPS ground speed in the ground speed display unit */
    private float gpsGS;
    /**
     * Used by setGpsGS at call time; changing it later does not reconvert the stored gpsGS.
     */
    private SpeedUnit unitGS = SpeedUnit.kmh;

    /** the GPS vertical speed in the vertical speed display unit */
    private float gpsVS;
    private SpeedUnit unitVS = SpeedUnit.mps;

    /** the GPS (MSL) altitude in the altitude display unit */
    private float gpsAlt;
    private AltitudeUnit unitAlt = AltitudeUnit.ft;

    /**
     * Chooses the on or off look of the GPS light.
     */
    private boolean gpsOn;

    /**
     * useExt only adds the AHRS light; extState separately gates the voltage, current and battery
     * text in onDraw.
     */
    private boolean useExt;
    private float extVolt;
    private int extAmp;
    private int extPwr;
    /**
     * Shared with the caller through setExternalErrors. EXCESS turns the B/P/R readout to
     * errColor, VOLT does the same for the power values, and every entry is listed at the bottom
     * right by drawErrors.
     */
    private EnumSet<AHRSError> extErrors = EnumSet.noneOf(AHRSError.class);
    private boolean extState;

    /**
     * Each constructor passes through to the matching View constructor and then runs
     * initHorizonView, so paints and colour fields are ready before the first measure or draw.
     */
    public HorizonView(Context context)
    {
        super(context);
        initHorizonView();
    }

    public HorizonView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initHorizonView();
    }

    public HorizonView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initHorizonView();
    }

    /**
     * Builds the long-lived paints, the gradient colour and stop arrays used by onDraw and
     * drawCompass, and the colour fields looked up from resources; text sizes are not final here
     * because onDraw rescales them to the view width.
     */
    protected void initHorizonView()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) // disable hardware acceleration
        {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        setFocusable(true);

        Resources resources = this.getResources();

        // init paint for the sphere
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(resources.getColor(R.color.background_color));
        circlePaint.setStrokeWidth(1);
        circlePaint.setStyle(Paint.Style.STROKE);

        // init paint for all text (labels and numeric)
        textColor = resources.getColor(R.color.text_color);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setFakeBoldText(true);
        textPaint.setSubpixelText(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
        // A provisional value only: it is the width of a sample string at the default text size,
        // replaced by onDraw.
        textHeight = (int) textPaint.measureText("yY");

        // init paint for the numeric indicators
        numericPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        numericPaint.setColor(resources.getColor(R.color.numeric_indicator_border));
        numericPaint.setSubpixelText(true);
        numericPaint.setTextAlign(Paint.Align.RIGHT);
        numericPaint.setStyle(Paint.Style.STROKE);

        // init paint for all lines other than the inner grid
        markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markerPaint.setColor(resources.getColor(R.color.marker_color));
        markerPaint.setAlpha(200);
        markerPaint.setStrokeWidth(1);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setShadowLayer(2, 1, 1, resources.getColor(R.color.shadow_color));

        // create a gradient for the circle border
        borderGradientColors = new int[4];
        borderGradientPositions = new float[4];
        borderGradientColors[3] = resources.getColor(R.color.outer_border);
        borderGradientColors[2] = resources.getColor(R.color.inner_border_one);
        borderGradientColors[1] = resources.getColor(R.color.inner_border_two);
        borderGradientColors[0] = resources.getColor(R.color.inner_border);
        borderGradientPositions[3] = 0f;
        borderGradientPositions[2] = 0.97f;
        borderGradientPositions[1] = 0.94f;
        borderGradientPositions[0] = 1f;

        // glass like cover for the inner circle
        glassGradientColors = new int[5];
        // Glass stops: alpha rises from 0 at the centre through 10, 40 and 70 to 90 at the rim
        // (stops 0, 0.8, 0.9, 0.94, 1), so only the outer ring of the horizon disc is darkened.
        glassGradientPositions = new float[5];
        int colorBase = 30;
        glassGradientColors[4] = Color.argb(90, colorBase, colorBase, colorBase);
        glassGradientColors[3] = Color.argb(70, colorBase, colorBase, colorBase);
        glassGradientColors[2] = Color.argb(40, colorBase, colorBase, colorBase);
        glassGradientColors[1] = Color.argb(10, colorBase, colorBase, colorBase);
        glassGradientColors[0] = Color.argb(0, colorBase, colorBase, colorBase);
        glassGradientPositions[4] = 1f;
        glassGradientPositions[3] = 0.94f;
        glassGradientPositions[2] = 0.90f;
        glassGradientPositions[1] = 0.80f;
        glassGradientPositions[0] = 0.0f;

        // create an inner compass dial
        compassGradientColors = new int[5];
        // Compass overlay stops run left to right: alpha 0 at both ends and 80 at the middle,
        // which brightens the centre of the heading tape and fades toward its edges.
        compassGradientPositions = new float[5];
        colorBase = 255;
        compassGradientColors[4] = Color.argb(0, colorBase, colorBase, colorBase);
        compassGradientColors[3] = Color.argb(40, colorBase, colorBase, colorBase);
        compassGradientColors[2] = Color.argb(80, colorBase, colorBase, colorBase);
        compassGradientColors[1] = Color.argb(40, colorBase, colorBase, colorBase);
        compassGradientColors[0] = Color.argb(0, colorBase, colorBase, colorBase);
        compassGradientPositions[4] = 1f;
        compassGradientPositions[3] = 0.80f;
        compassGradientPositions[2] = 0.500f;
        compassGradientPositions[1] = 0.19999999f;
        compassGradientPositions[0] = 0f;

        // fill color lookup
        markerColor = resources.getColor(R.color.marker_color);    // markers (lines + text) over all the screen (except inner circle)
        skyHorizonColorFrom = resources.getColor(R.color.horizon_sky_from);
        skyHorizonColorTo = resources.getColor(R.color.horizon_sky_to);
        groundHorizonColorFrom = resources.getColor(R.color.horizon_ground_from);
        groundHorizonColorTo = resources.getColor(R.color.horizon_ground_to);
        aircraftColor = resources.getColor(R.color.aircraft);
        compassMarkerColor = resources.getColor(R.color.compass_marker);
        slipIndicatorBackgroundColor = resources.getColor(R.color.slip_indicator_background);
        slipIndicatorForegroundColor = resources.getColor(R.color.slip_indicator_foreground);
        slipIndicatorBorderColor = resources.getColor(R.color.slip_indicator_border);
        numericIndicatorBorderColor = resources.getColor(R.color.numeric_indicator_border);
        numericIndicatorTitleColor = resources.getColor(R.color.numeric_indicator_title);
        trueCourseIndicatorColor = resources.getColor(R.color.true_course_indicator);
        onColor = resources.getColor(R.color.light_on);
        offColor = resources.getColor(R.color.light_off);
        errColor = resources.getColor(R.color.err_color);
    }

    /**
     * Reads the three unit choices from the default shared preferences, falling back to km/h, m/s
     * and feet. Speed strings go through SpeedUnit.getFromString, but the altitude string goes
     * through Enum.valueOf, which throws IllegalArgumentException if the stored text is not an
     * exact constant name.
     */
    public void onUpdateSettings()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        unitGS = SpeedUnit.getFromString(prefs.getString("prefGyroGS", SpeedUnit.kmh.toString()));
        unitVS = SpeedUnit.getFromString(prefs.getString("prefGyroVS", SpeedUnit.mps.toString()));
        unitAlt = AltitudeUnit.valueOf(prefs.getString("prefGyroALT", AltitudeUnit.ft.toString()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthRequirement = measure(widthMeasureSpec);
        int heightRequirement = measure(heightMeasureSpec);
        this.setMeasuredDimension(widthRequirement, heightRequirement);
    }

    /**
     * Returns 200 px when the parent imposes no limit; for both EXACTLY and AT_MOST it takes the
     * full offered size, so wrap_content fills the space the parent allows.
     */
    private int measure(int measureSpec)
    {
        int result;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        if (mode == MeasureSpec.UNSPECIFIED)
        {
            // no size given: use a default
            result = 200;
        }
        else
        {
            result = size;
        }
        return result;
    }

    /**
     * A slip of this magnitude or more puts the ball at the end of the slip arc.
     */
    private static final int MAX_SLIP_ANGLE = 10;
    /**
     * Sweep of the slip arc in degrees around the bottom of the disc; the ball may move at most
     * half of this, 23 degrees, either side of centre.
     */
    private static final int SLIP_INDICATOR_WIDTH = 46;
    /**
     * Text size at a 240 px wide view; onDraw scales it linearly, so a 480 px view gets size 20.
     */
    private static final float TEXTSIZE = 10.0f;
    /**
     * Heading range in degrees spanned by the full compass width, so each degree takes width/120
     * pixels.
     */
    private static final float COMPASS_ANGLE = 120.0f;
    /**
     * Colour fields filled from resources in initHorizonView and read by onDraw and its helpers.
     */
    int aircraftColor;
    int slipIndicatorForegroundColor;
    int slipIndicatorBackgroundColor;
    int slipIndicatorBorderColor;
    int markerColor;
    int compassMarkerColor;
    int numericIndicatorBorderColor;
    int numericIndicatorTitleColor;
    int trueCourseIndicatorColor;
    int onColor;
    int offColor;
    int[] glassGradientColors;
    float[] glassGradientPositions;
    int[] compassGradientColors;
    float[] compassGradientPositions;
    int[] borderGradientColors;
    float[] borderGradientPositions;
    int textColor;
    int skyHorizonColorFrom;
    int skyHorizonColorTo;
    int groundHorizonColorFrom;
    int groundHorizonColorTo;
    int errColor;

    @Override
    protected void onDraw(Canvas canvas)
    {
        final int PIXEL_MARGIN = 2;    // The minimum distance between the edge and the elements
        // Width of the ring between the outer circle and the horizon disc where the roll labels
        // and ticks go; it must leave room for one line of label text.
        final int GAP = textHeight + 4; // Must be >= textHeight + 4
        int height = this.getHeight();
        int width = this.getWidth();

        textHeight = (int) (TEXTSIZE * this.getMeasuredWidth() / 240.f);
        textPaint.setTextSize(textHeight);

        int halfWidth = width / 2;
        int halfHeight = height / 2;

        Point center = new Point(halfWidth, halfHeight);
        // Despite the name this is a radius: half the smaller side less the margin. For a 480x800
        // view, halfWidth 240 and halfHeight 400 give 238, so r spans x 2..478 and y 162..638.
        int diameter = Math.min(halfWidth, halfHeight) - PIXEL_MARGIN;
        RectF r = new RectF(center.x - diameter, center.y - diameter, center.x + diameter, center.y + diameter);
        // The horizon disc is r inset by GAP on every side, so horizonRadius is diameter minus
        // GAP.
        RectF rHorizon = new RectF(center.x - diameter + GAP, center.y - diameter + GAP, center.x + diameter - GAP, center.y + diameter - GAP);
        float horizonRadius = (rHorizon.height() / 2);

        RadialGradient gradient = new RadialGradient(halfWidth, halfHeight, diameter, borderGradientColors, borderGradientPositions, Shader.TileMode.CLAMP);
        Paint p = new Paint();
        p.setShader(gradient);

        Path path = new Path();
        path.addOval(r, Path.Direction.CW);
        canvas.drawPath(path, p);

        // Horizon Colors
        LinearGradient linearGradientSky = new LinearGradient(center.x, rHorizon.top, center.x, rHorizon.bottom, skyHorizonColorFrom, skyHorizonColorTo, Shader.TileMode.CLAMP);
        Paint psh = new Paint();
        psh.setShader(linearGradientSky);
        LinearGradient linearGradientGround = new LinearGradient(center.x, rHorizon.top, center.x, rHorizon.bottom, groundHorizonColorFrom, groundHorizonColorTo, Shader.TileMode.CLAMP);
        Paint pgh = new Paint();
        pgh.setShader(linearGradientGround);

        // restrict pitch angle to -90..90
        float modPitch = pitch;
        // Folds pitch into -90..90 by reflecting past the limit, for example 100 becomes -80; NaN
        // fails both tests and leaves the loop at once.
        while (modPitch > 90f || modPitch < -90f)
        {
            if (modPitch > 90f)
            {
                modPitch = -90f + (modPitch - 90f);
            }
            if (modPitch < -90f)
            {
                modPitch = 90f - (90f + modPitch);
            }
        }

        // restrict roll angle to -180..180
        float modRoll = roll;
        // Same folding for roll, for example 190 becomes -170.
        while (modRoll > 180f || modRoll < -180f)
        {
            if (modRoll > 180f)
            {
                modRoll = -180f + (modRoll - 180f);
            }
            if (modRoll < -180f)
            {
                modRoll = 180f - (180f + modRoll);
            }
        }

        // Fifty degrees of pitch equal the horizon radius; with a radius of 200 px that is 4 px
        // per degree.
        float pixelsPerDegree = ((rHorizon.height() / 2) / 50f); // Scale
        // Because horizonRadius equals rHorizon.height()/2, this is asin(modPitch/50): pitch 25
        // gives asin(0.5), 30 degrees, the angle at which the horizon chord meets the disc rim.
        float angle1 = (float) Math.toDegrees(Math.asin((modPitch * pixelsPerDegree) / horizonRadius)); // HorizonHeight = (rollPitch * pixelsPerDegree / horizonRadius);
        double pitchOffset = (-modPitch * pixelsPerDegree);

        // Saved so the roll rotation applied below can be undone before the fixed parts are drawn.
        canvas.save(); // Save the not rotated draw context

        Path clipOval = new Path();
        // Android arcs start at 3 o'clock and run clockwise, so with pitch 25 the arc goes from 30
        // to 150 degrees through the bottom; filling the closed path colours the chord segment
        // below y = centre + 0.5 * radius, the same line the horizon marker uses. Negative pitch
        // gives a negative start and a sweep above 180, so more ground.
        clipOval.addArc(rHorizon, angle1, 180 - 2 * angle1);

        // Rotating the canvas after the clip path is built still turns the path, because paths are
        // transformed when drawn.
        canvas.rotate(-modRoll, halfWidth, halfHeight); // The future drawing will be rotated

        canvas.drawOval(rHorizon, psh); // Background horizon = sky

        // NaN fails this test. So for |modPitch| of 50 or more, the else branch fills the whole
        // disc with one paint, chosen by the sign of modPitch.
        if (angle1 < 90f) // The ellipse's height is inside. The y =0 is in top part
        {
            canvas.drawPath(clipOval, pgh); // Lower horizon = earth
        }
        else
        {
            // For positive pitch at or past 50 nothing is drawn here, so the whole disc stays sky.
            if (modPitch < 0) // The ellipse's height is outside. The y =0 is in bottom part
            {
                canvas.drawOval(rHorizon, pgh); // Whole horizon = earth
            }
        }

        markerPaint.setStrokeWidth(2);
        // Half the chord length at the horizon line, radius times cos(angle1), so the white line
        // ends exactly on the disc rim.
        float horizonMarkerHalfSize = (float) (horizonRadius * Math.cos(Math.toRadians(angle1)));
        canvas.drawLine(halfWidth - horizonMarkerHalfSize, halfHeight + modPitch * pixelsPerDegree, halfWidth + horizonMarkerHalfSize, halfHeight + modPitch * pixelsPerDegree, markerPaint); // Horizontal line is drawn in rotated canvas
        markerPaint.setStrokeWidth(1);

        // Draw the pitch markers (degrees) over the sphere ========
        int markerLen = diameter / 6;
        // Long rungs span a third of the outer radius, centred on the disc.
        final int markerLenx1 = center.x - markerLen;
        final int markerLenx2 = center.x + markerLen;
        // The screen y of the horizon line, centre plus pitch times pixels per degree; rung i sits
        // i * pixelsPerDegree below it and is labelled -i, so with zero pitch and 4 px per degree
        // the rung 40 px below centre reads -10.
        double justPitchy = center.y - pitchOffset;

        for (int i = 90; i >= -90; i -= 5) // draw scale
        {
            if (0 != i) // OK, not the horizon marker
            {
                double iypos = justPitchy + i * pixelsPerDegree;
                // The test is made in the rotated frame and keeps a rung and its label at least
                // one text height inside the disc's top and bottom.
                if (!(iypos < rHorizon.top + textHeight) && !(iypos > rHorizon.bottom - textHeight)) // Only when in the canvas range
                {
                    if (i % 10 == 0) // Larger markers?
                    {
                        canvas.drawLine(markerLenx1, (float) iypos, markerLenx2, (float) iypos, markerPaint); // Horizontal line is drawn in rotated canvas
                        int iabs = -i;
                        String iabsv = String.valueOf(iabs);
                        float iabvsLen = textPaint.measureText(iabsv);
                        canvas.drawText(iabsv, (int) (markerLenx1 - iabvsLen - 1.0F), (int) (iypos) + (textHeight / 2), textPaint); // Left Text
                        canvas.drawText(iabsv, markerLenx2 + 1, (int) (iypos) + (textHeight / 2), textPaint); // Right Text
                    }
                    else // Small Markers
                    {
                        // Five-degree rungs appear only at ±5 and ±15 and are half as long as the
                        // ten-degree ones.
                        if (-20 < i && i < 20) // Check for small marker range
                        {

                            canvas.drawLine(markerLenx1 + (markerLen / 2), (float) iypos, markerLenx2 - (markerLen / 2), (float) iypos, markerPaint); // Horizontal line is drawn in rotated canvas
                        }
                    }
                }
            }
        }

        // Drawn while the canvas is still rotated, so this small triangle at the top of the disc
        // turns with roll and points at the roll scale.
        int markHalfLen = 4;
        Path path3 = new Path(); // Arrow on top
        path3.moveTo(center.x - markHalfLen, (int) rHorizon.top + 10);
        path3.lineTo(center.x, (int) rHorizon.top + 5);
        path3.lineTo(center.x + markHalfLen, rHorizon.top + 10);
        path3.close();
        markerPaint.setStrokeWidth(2);
        markerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawPath(path3, markerPaint);
        // Balances the save before the roll rotation.
        canvas.restore(); // The future drawing will not be rotated

        canvas.save();
        // After this 180 degree turn, each pass draws its label at the top of the canvas and then
        // turns 30 degrees more. Pass k has total rotation 180 + 30k and label 180 - 30k, so 0
        // lands upright at the top, 30 lands 30 degrees left of it, -30 lands 30 degrees right,
        // and 180 lands at the bottom upside down.
        canvas.rotate(180f, center.x, center.y); // rotate because we draw indicator with labels inside
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(2);

        for (int i = -180; i < 180; i += 30) // Roll scale labels and marks
        {
            final int rollShadowOffset = 1;
            final int r1delta = 6;
            final int rollMarkLenShort = 10;
            final int rollMarkLenLong = 20;
            int irev = i * -1;
            String irevs = String.valueOf(irev);
            float irevsLen = textPaint.measureText(irevs);
            PointF pos = new PointF(center.x - irevsLen / 2 + rollShadowOffset, r.top + 1 + textHeight);
            // Draw the numbers
            canvas.drawText(irevs, pos.x, pos.y, textPaint);
            // Draw the roll markers
            for (int j = rollMarkLenShort; j <= rollMarkLenLong; j += 10) // Small and large marks
            {
                double ir = Math.toRadians(j);
                float irs = (float) Math.sin(ir);
                float irc = (float) Math.cos(ir);
                // r1 and r2 are horizonRadius + 6 and horizonRadius + 1, so each tick runs from 1
                // to 6 px outside the horizon disc, at 10 and 20 degrees clockwise of the current
                // label.
                float r1 = center.y - (rHorizon.top - r1delta);
                float r2 = center.y - (rHorizon.top - 1);
                canvas.drawLine(center.x + r1 * irs, center.y - r1 * irc, center.x + r2 * irs, center.y - r2 * irc, markerPaint);
            }
            // Each turn accumulates on top of the previous ones until the restore below.
            canvas.rotate(30f, center.x, center.y); // Rotate the future drawing
        }
        canvas.restore(); // The future drawing will not be rotated
        // The glass shading uses the horizon radius so its darkest stop lands on the horizon rim.
        int shadowWidth = (int) (horizonRadius);    // Shadow depth....

        // Glass like cover for the horizon sphere
        gradient = new RadialGradient(halfWidth, halfHeight, shadowWidth, glassGradientColors, glassGradientPositions, Shader.TileMode.CLAMP);
        // Kept in a field so the slip ball and state lights drawn later in this frame reuse the
        // same shading.
        glassPaint = new Paint();
        glassPaint.setShader(gradient);

        canvas.drawOval(rHorizon, glassPaint);
        // New border drawn over everything else
        canvas.drawOval(r, circlePaint);
        // The horizon rim is drawn with a 2 px stroke, then the width goes back to 1 for the next
        // frame's outer border.
        circlePaint.setStrokeWidth(2);

        canvas.drawOval(rHorizon, circlePaint);
        circlePaint.setStrokeWidth(1);

        // Draw center of circle (aircraft)
        final float acWidth = horizonRadius / 6.0f;
        // The aircraft symbol is fixed to the view: a centre dot, a U-shaped arc of radius
        // horizonRadius/6 and two wings reaching 0.6 radius either side.
        final int acLenText = 10;
        final float acWingspan = horizonRadius * 1.2f;
        Paint pc = new Paint(Paint.ANTI_ALIAS_FLAG);
        pc.setColor(aircraftColor);
        pc.setStrokeWidth(5);
        pc.setStrokeCap(Paint.Cap.ROUND);
        pc.setStyle(Paint.Style.STROKE);

        canvas.drawOval(new RectF(halfWidth - 1, halfHeight - 1, halfWidth + 1, halfHeight + 1), pc);
        // Start 0 and sweep 180 run clockwise from 3 o'clock through 6 o'clock, so this is the
        // lower half circle.
        canvas.drawArc(new RectF(halfWidth - acWidth, halfHeight - acWidth, halfWidth + acWidth, halfHeight + acWidth), 0, 180, false, pc);
        canvas.drawLine(halfWidth - acWingspan / 2, halfHeight, halfWidth - acWidth, halfHeight, pc);
        canvas.drawLine(halfWidth + acWidth, halfHeight, halfWidth + acWingspan / 2, halfHeight, pc);
        pc.setStrokeWidth(3);
        // Fixed roll reference at the top rim, pointing down 10 px; the rotating arrow drawn
        // earlier is read against it.
        canvas.drawLine(halfWidth, halfHeight - horizonRadius, halfWidth, halfHeight - horizonRadius + acLenText, pc); // roll reference mark

        // draw slip indicator
        final float heightDiff = horizonRadius / 4.0f;
        // heightDiff, a quarter of the horizon radius, is the band thickness; the rectangle below
        // is inset by half of it so the band's outer edge touches the disc rim.
        final float slipIndWidth = SLIP_INDICATOR_WIDTH;

        pc = new Paint(Paint.ANTI_ALIAS_FLAG);
        pc.setColor(slipIndicatorBorderColor);
        pc.setStrokeWidth(heightDiff);
        pc.setStrokeCap(Paint.Cap.ROUND);
        pc.setStyle(Paint.Style.STROKE);

        RectF slipRect = new RectF(halfWidth - horizonRadius + heightDiff / 2, halfHeight - horizonRadius + heightDiff / 2,
                halfWidth + horizonRadius - heightDiff / 2, halfHeight + horizonRadius - heightDiff / 2);
        // Arc centred on 90 degrees, the bottom of the disc, from 67 to 113 degrees; the border
        // stroke is redrawn 4 px thinner in the background colour, leaving a 2 px rim on each
        // side.
        canvas.drawArc(slipRect, 90 - slipIndWidth / 2, slipIndWidth, false, pc);

        // background
        pc.setColor(slipIndicatorBackgroundColor);
        pc.setStrokeWidth(heightDiff - 4);
        canvas.drawArc(slipRect, 90 - slipIndWidth / 2, slipIndWidth, false, pc);

        // the slip ball
        float slipInd = slip / MAX_SLIP_ANGLE * slipIndWidth / 2;
        // slipInd is an angle: slip 5 gives 5/10 * 23 = 11.5 degrees; any slip of 10 or more in
        // either direction is clamped to 23 degrees.
        if (slipInd > slipIndWidth / 2)
        {
            slipInd = slipIndWidth / 2;
        }
        else if (slipInd < -slipIndWidth / 2)
        {
            slipInd = -slipIndWidth / 2;
        }

        // The ball lies on the middle of the band, at radius horizonRadius - heightDiff / 2, and
        // positive slip moves it right of the bottom point.
        float slipIndX = (float) (halfWidth + (horizonRadius - heightDiff / 2) * Math.sin(Math.toRadians(slipInd)));
        float slipIndY = (float) (halfHeight + (horizonRadius - heightDiff / 2) * Math.cos(Math.toRadians(slipInd)));

        // Ball radius is 5 px less than half the band; with horizonRadius 200 and heightDiff 50 it
        // is 20, and the ball centre at 11.5 degrees sits near (cx + 34.9, cy + 171.5).
        float circleSize = heightDiff / 2 - 5;
        pc.setStrokeWidth(1);
        pc.setStyle(Paint.Style.FILL_AND_STROKE);
        pc.setColor(slipIndicatorForegroundColor);
        slipRect = new RectF(slipIndX - circleSize, slipIndY - circleSize, slipIndX + circleSize, slipIndY + circleSize);
        canvas.drawOval(slipRect, pc);
        // The glass gradient is centred on the view, not the ball, so the ball gets the shading of
        // whatever ring it lies on.
        canvas.drawOval(slipRect, glassPaint);

        // short markers beside the centered ball position
        int markerOffset = 3;
        // The sine of the angle at which the guide marks sit: 2 px beyond the edge of a centred
        // ball at the band's mid radius, for example (20 + 2) / 175 ≈ 0.126.
        float slipMarkerSin = (circleSize + 2) / (horizonRadius - heightDiff / 2);
        float slipMarkerCos = (float) Math.sqrt(1 - slipMarkerSin * slipMarkerSin);

        // Each mark spans radially from 3 px inside the band's inner edge to 3 px inside the disc
        // rim, mirrored about the vertical axis.
        float slipMarkerX1 = (horizonRadius - heightDiff + markerOffset) * slipMarkerSin;
        float slipMarkerY1 = halfHeight + (horizonRadius - heightDiff + markerOffset) * slipMarkerCos;
        float slipMarkerX2 = (horizonRadius - markerOffset) * slipMarkerSin;
        float slipMarkerY2 = halfHeight + (horizonRadius - markerOffset) * slipMarkerCos;

        pc.setStrokeWidth(3);
        pc.setColor(groundHorizonColorFrom);
        canvas.drawLine(halfWidth - slipMarkerX1, slipMarkerY1, halfWidth - slipMarkerX2, slipMarkerY2, pc);
        canvas.drawLine(halfWidth + slipMarkerX1, slipMarkerY1, halfWidth + slipMarkerX2, slipMarkerY2, pc);

        // GPS activity indicator
        int gpsDeltaX = 5;
        int gpsDeltaY = 5;
        int gpsWidth = 3;
        // A square 3 text heights wide, 5 px in from the top-right corner of the outer circle's
        // bounding box.
        RectF rGPS = new RectF(r.right - gpsDeltaX - (gpsWidth * textHeight), r.top + gpsDeltaY, r.right - gpsDeltaX, r.top + gpsDeltaY + (gpsWidth * textHeight));
        drawStateLight(canvas, rGPS, "GPS", gpsOn);
        // The AHRS light is placed near the bottom-right of the same box and only when an external
        // device is in use.
        if (useExt)
        {
            rGPS = new RectF(r.right - gpsDeltaX - (gpsWidth * textHeight), r.bottom - textHeight / 2f, r.right - gpsDeltaX, r.bottom - textHeight / 2f - (gpsWidth * textHeight));
            drawStateLight(canvas, rGPS, "AHRS", extState);
        }

        // draw numeric directions
        if (extErrors.contains(AHRSError.EXCESS))
        {
            textPaint.setColor(errColor);
        }
        // Rounded to one decimal, for example 123.456 becomes 1235 / 10 = 123.5; lines are spaced
        // 1.2 text heights apart. The pitch and roll shown are the raw values, not the folded
        // ones.
        canvas.drawText("B: " + Math.round(bearing * 10) / 10f, r.left, r.top + textHeight * 1.2f, textPaint);
        canvas.drawText("P: " + Math.round(pitch * 10) / 10f, r.left, r.top + textHeight * 2 * 1.2f, textPaint);
        canvas.drawText("R: " + Math.round(roll * 10) / 10f, r.left, r.top + textHeight * 3 * 1.2f, textPaint);

        textPaint.setColor(textColor);
        // The compass occupies the full width above the outer circle, from the top of the view to
        // r.top - 2, which has room only when the view is taller than it is wide.
        drawCompass(canvas, new RectF(0, 0, width, halfHeight - diameter));

        // draw digital indicators for speed, vertical speed and mean sea level altitude
        float lowerHalfTop = r.bottom + 1;
        // Three equal columns fill the area below the outer circle; the last argument of each call
        // is a sample string that sets how large the value text is drawn.
        int leftSectionRight = width / 3 - 1;
        int centerSectionRight = width * 2 / 3 - 1;
        drawNumericIndicator(canvas, new RectF(1, lowerHalfTop, leftSectionRight, height - 1), "GS:", "" + Math.round(gpsGS), getUnitGS().toString(), "1000");
        drawNumericIndicator(canvas, new RectF(width / 3, lowerHalfTop, centerSectionRight, height - 1), "VS:", "" + Math.round(gpsVS * 10) / 10f, getUnitVS().toString(), "-20.0");
        drawNumericIndicator(canvas, new RectF(width * 2 / 3, lowerHalfTop, width - 1, height - 1), "ALT MSL:", "" + Math.round(gpsAlt), getUnitAlt().toString(), "33333");

        // External power values
        if (extState)
        {
            // VOLT colours all three power lines, and a value of zero hides its line.
            if (extErrors.contains(AHRSError.VOLT))
            {
                textPaint.setColor(errColor);
            }
            if (extAmp != 0)
            {
                canvas.drawText("A: " + extAmp, r.left, r.bottom - textHeight * 2.9f, textPaint);
            }
            if (extVolt != 0)
            {
                canvas.drawText("V: " + extVolt, r.left, r.bottom - textHeight * 1.7f, textPaint);
            }
            if (extPwr != 0)
            {
                canvas.drawText("Batt: " + extPwr + "%", r.left, r.bottom - textHeight / 2f, textPaint);
            }
            textPaint.setColor(textColor);
        }

        // Errors are right-aligned at the bottom-right corner and stack upward.
        drawErrors(canvas, r.right, r.bottom - textHeight / 2f);
    }

    /**
     * Draws one line per error in the set's iteration order, which for an EnumSet is declaration
     * order; entry n sits 1.2 * n text heights above y. Colour and alignment are reset afterwards
     * because textPaint is shared with the rest of onDraw.
     */
    private void drawErrors(Canvas canvas, float x, float y)
    {
        if (!extErrors.isEmpty())
        {
            int line = 0;
            textPaint.setColor(errColor);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            // getText receives the view's Context, so each error can be given text from resources.
            for (AHRSError extError : extErrors)
            {
                canvas.drawText(extError.getText(getContext()), x, y - textHeight * (line) * 1.2f, textPaint);
                line++;
            }
            textPaint.setColor(textColor);
            textPaint.setTextAlign(Paint.Align.LEFT);
        }
    }

    /**
     * Draws a heading tape centred on a reference heading, with labels every 30 degrees, ticks
     * every 10, a sensor bearing line, a GPS course line and a shaded overlay. r must start at x =
     * 0, since visibility is checked against the tape width rather than its right edge.
     */
    private void drawCompass(Canvas canvas, RectF r)
    {
        // Index i/30 picks the label, so entry 3 is drawn at 90 degrees.
        String[] compLabel = {"N", "30", "60", "E", "120", "150", "S", "210", "240", "W", "300", "330"};

        // The tape is inset 8 px top and bottom; the two triangles below fill that gap and point
        // at the tape centre.
        RectF compass = new RectF(r.left, r.top + 8, r.right, r.bottom - 8);

        float compassCenterX = compass.centerX();
        float compassCenterY = compass.centerY();
        float compassWidth = compass.width();

        markerPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        Path path3;
        path3 = new Path();
        int markReverseSize = 8;
        path3.moveTo(compassCenterX, (int) compass.top + 1);
        path3.lineTo(compassCenterX - markReverseSize, (int) r.top + 1);
        path3.lineTo(compassCenterX + markReverseSize, (int) r.top + 1);
        path3.close();
        canvas.drawPath(path3, textPaint);

        path3 = new Path();
        path3.moveTo(compassCenterX, (int) compass.bottom);
        path3.lineTo(compassCenterX - markReverseSize, (int) r.bottom);
        path3.lineTo(compassCenterX + markReverseSize, (int) r.bottom);
        path3.close();
        canvas.drawPath(path3, textPaint);

        // The tape centres on the GPS track when moving faster than the threshold, otherwise on
        // the sensor bearing.
        float comp = bearing;
        if (gpsGS > MINIMUM_GPS_SPEED)
        {
            comp = gpsBearing;
        }

        float textHeight = textPaint.getTextSize();

        float textHeight2 = textHeight * 1.7f;
        textPaint.setTextSize(textHeight2);
        for (int i = 0; i < 360; i += 10)
        {
            // Offset of mark i from the reference, wrapped into (-180, 180]: with comp 350 and i
            // 10 it is 20, placed 20/120 of the width left of centre. Adding 360 before the loop
            // relies on comp being below 360 + i, since the loop only subtracts.
            float dxf = i - comp + 360;
            while (dxf > 180f)
            {
                dxf -= 360f;
            }
            dxf = (compassCenterX - dxf / COMPASS_ANGLE * compassWidth);
            // Marks more than 60 degrees off centre fall outside the tape and are skipped.
            if (0f < dxf && dxf < compassWidth)
            {
                if (i % 30 == 0)
                {
                    String label = compLabel[i / 30];
                    float dirLen = textPaint.measureText(label);
                    canvas.drawText(label, dxf - dirLen / 2, compassCenterY + 0.30f * textHeight2, textPaint);
                }
                else
                {
                    // Ticks are 12 px tall and drawn only where no label sits.
                    canvas.drawLine(dxf, compassCenterY - 6, dxf, compassCenterY + 6, markerPaint);
                }
            }
        }
        textPaint.setTextSize(textHeight);

        Paint cc;
        cc = new Paint();
        cc.setColor(compassMarkerColor);
        // Marks the sensor bearing relative to the reference: at the centre when the tape follows
        // the sensor, otherwise offset by the difference from the GPS track. The new Paint has
        // default stroke width 0, a one-pixel hairline.
        float dx = bearing - comp + 360;
        while (dx > 180f)
        {
            dx -= 360f;
        }
        dx = (compassCenterX - dx / COMPASS_ANGLE * compassWidth);
        if (0f < dx && dx < compassWidth)
        {
            canvas.drawLine(dx, compass.top, dx, compass.bottom, cc);
        }

        // When the tape follows the GPS track this line falls at the centre.
        if (gpsGS >= MINIMUM_GPS_SPEED)
        {
            markerPaint.setColor(trueCourseIndicatorColor);
            dx = gpsBearing - comp + 360;
            while (dx > 180f)
            {
                dx -= 360f;
            }
            dx = (compassCenterX - dx / COMPASS_ANGLE * compassWidth);
            if (0f < dx && dx < compassWidth)
            {
                canvas.drawLine(dx, compass.top, dx, compass.bottom, markerPaint);
            }
            // Restores the shared marker colour changed just above.
            markerPaint.setColor(markerColor);
        }

        // glass-like overlay over the compass
        LinearGradient lg = new LinearGradient(compass.left, compassCenterY, compass.right, compassCenterY, compassGradientColors, compassGradientPositions, Shader.TileMode.CLAMP);
        // The overlay is drawn last so it shades both labels and lines.
        Paint p = new Paint();
        p.setShader(lg);
        canvas.drawRect(compass, p);
    }

    /**
     * Draws a rounded box with a centred title, a unit at the bottom right and a value
     * right-aligned against the unit. Text sizes come from the box: the title is height/4 and the
     * unit is scaled so it is a third of the width, capped at height/4. The value is scaled so the
     * sample string measure fills the width left of the unit, so values wider than the sample run
     * further left.
     */
    private void drawNumericIndicator(Canvas canvas, RectF r, String label, String value, String unit, String measure)
    {
        // draw a rectangle
        numericPaint.setColor(numericIndicatorBorderColor);
        numericPaint.setStyle(Paint.Style.STROKE);
        numericPaint.setStrokeWidth(1);
        canvas.drawRoundRect(r, 10, 10, numericPaint);

        float txtWidth = r.height() / 4;
        numericPaint.setTextSize(txtWidth);
        numericPaint.setColor(numericIndicatorTitleColor);
        numericPaint.setStrokeWidth(1);
        numericPaint.setFakeBoldText(false);
        numericPaint.setTextAlign(Paint.Align.CENTER);
        numericPaint.setStyle(Paint.Style.FILL);
        canvas.drawText(label, r.centerX(), r.top + txtWidth + 2, numericPaint);

        float unitWidth = numericPaint.measureText(unit);
        // For example, in a 160 px wide box with title size 20, a unit measuring 80 px at that
        // size gets 20 * (53.3 / 80) ≈ 13.3.
        txtWidth = (txtWidth * (r.width() / 3 / unitWidth));
        if (txtWidth > r.height() / 4)
        {
            txtWidth = r.height() / 4;
        }
        numericPaint.setTextSize(txtWidth);
        unitWidth = numericPaint.measureText(unit);
        numericPaint.setColor(textColor);
        numericPaint.setFakeBoldText(false);
        numericPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(unit, r.right - unitWidth - 2, r.bottom - r.height() / 10, numericPaint);

        float valueWidth = numericPaint.measureText(measure);
        // Starting from the unit size, the value size is scaled by the free width over the
        // sample's width at that size, leaving a 4 px gap.
        txtWidth = (txtWidth * ((r.width() - unitWidth - 4) / valueWidth));
        numericPaint.setTextSize(txtWidth);
        numericPaint.setColor(textColor);
        numericPaint.setFakeBoldText(true);
        numericPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        numericPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(value, r.right - unitWidth - 2, r.bottom - r.height() / 10, numericPaint);
    }

    /**
     * Fills an oval in onColor or offColor, shades it with glassPaint from the current frame and
     * puts a centred label over it: white when on, black and struck through when off.
     * markerPaint's colour is restored, but its style is left as FILL.
     */
    private void drawStateLight(Canvas canvas, RectF r, String label, boolean state)
    {
        if (state)
        {
            markerPaint.setColor(onColor);
        }
        else
        {
            markerPaint.setColor(offColor);
        }
        markerPaint.setStrokeWidth(1);
        markerPaint.setStyle(Paint.Style.FILL);
        canvas.drawOval(r, markerPaint);
        // glassPaint is set earlier in onDraw, so this must only be called after that point.
        canvas.drawOval(r, glassPaint);
        markerPaint.setColor(markerColor);

        Paint opc = new Paint();
        if (state)
        {
            opc.setColor(Color.WHITE);
        }
        else
        {
            opc.setColor(Color.BLACK);
        }
        opc.setTextSize(textHeight);
        opc.setTextAlign(Paint.Align.CENTER);
        opc.setAntiAlias(true);
        if (!state)
        {
            opc.setStrikeThruText(true);
        }
        canvas.drawText(label, r.centerX() - 1, r.centerY() + opc.getTextSize() / 3, opc);
    }

    public float getBearing()
    {
        return bearing;
    }

    /**
     * Like all the attitude setters this only stores the value; the new reading appears on the
     * next redraw.
     */
    public void setBearing(float bearing)
    {
        this.bearing = bearing;
    }

    public float getPitch()
    {
        return pitch;
    }

    /**
     * Any float is accepted; onDraw folds it into -90..90 for the horizon, while the readout shows
     * it unchanged.
     */
    public void setPitch(float pitch)
    {
        this.pitch = pitch;
    }

    public float getRoll()
    {
        return roll;
    }

    public void setRoll(float roll)
    {
        this.roll = roll;
    }

    public float getSlip()
    {
        return slip;
    }

    public void setSlip(float slip)
    {
        this.slip = slip;
    }

    public float getGpsBearing()
    {
        return gpsBearing;
    }

    public void setGpsBearing(float gpsBearing)
    {
        this.gpsBearing = gpsBearing;
    }

    public float getGpsGS()
    {
        return gpsGS;
    }

    /**
     * Takes an SI value and stores it already converted to unitGS, so getGpsGS returns the display
     * value, not what was passed in; setGpsVS and setGpsAlt work the same way with their units.
     */
    public void setGpsGS(float gpsGS)
    {
        this.gpsGS = getUnitGS().convertFromSI(gpsGS);
    }

    public float getGpsVS()
    {
        return gpsVS;
    }

    public void setGpsVS(float gpsVS)
    {
        this.gpsVS = getUnitVS().convertFromSI(gpsVS);
    }

    public float getGpsAlt()
    {
        return gpsAlt;
    }

    public void setGpsAlt(float gpsAlt)
    {
        this.gpsAlt = getUnitAlt().convertFromSI(gpsAlt);
    }

    public SpeedUnit getUnitGS()
    {
        return unitGS;
    }

    /**
     * Does not convert the stored ground speed; only later setGpsGS calls use the new unit.
     */
    public void setUnitGS(SpeedUnit unitGS)
    {
        this.unitGS = unitGS;
    }

    public SpeedUnit getUnitVS()
    {
        return unitVS;
    }

    public void setUnitVS(SpeedUnit unitVS)
    {
        this.unitVS = unitVS;
    }

    public AltitudeUnit getUnitAlt()
    {
        return unitAlt;
    }

    public void setUnitAlt(AltitudeUnit unitAlt)
    {
        this.unitAlt = unitAlt;
    }

    public boolean isGpsOn()
    {
        return gpsOn;
    }

    public void setGpsOn(boolean gpsOn)
    {
        this.gpsOn = gpsOn;
    }

    /**
     * A zero in any of the three values hides its line in onDraw, and the values are shown only
     * while extState is true.
     */
    public void setExternalPower(float volt, int amp, int pwr)
    {
        this.extVolt = volt;
        this.extAmp = amp;
        this.extPwr = pwr;
    }

    /**
     * The set is stored by reference and read on every draw; a null set would fail at the first
     * contains call in onDraw.
     */
    public void setExternalErrors(EnumSet<AHRSError> errors)
    {
        this.extErrors = errors;
    }

    /**
     * Controls only whether the AHRS light is drawn.
     */
    public void setUseExternalDevice(boolean useExt)
    {
        this.useExt = useExt;
    }

    /**
     * Drives the AHRS light colour and whether the power values are drawn.
     */
    public void setExternalState(boolean state)
    {
        this.extState = state;
    }
}
