/*
 * Custom view that draws a hue ring with a draggable pointer and maps the pointer's angle to a
 * color. All geometry uses a frame centered on the view. onMeasure fixes a square size and the
 * ring radius, onDraw translates the canvas to the center, and onTouchEvent subtracts the same
 * offset before computing angles. The only selection state is mAngle in radians: calculateColor
 * turns it into a color by interpolating between COLORS, and colorToAngle inverts that mapping for
 * setColor. The angle is saved across instance-state restores in a Bundle alongside the parent
 * state.
 */
package us.dorbenia.library.holocolor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.mitalia.k9.R;

public class ColorPicker extends View {

    private static final String STATE_PARENT = "parent";
    private static final String STATE_ANGLE = "angle";

    /**
     * Seven stops that span six equal arcs of 2π/6 each; the first and last entries are equal, so
     * the gradient and the interpolation close up at angle 0 without a seam.
     */
    private final static int COLORS[] = new int[] {
            0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000
    };

    /**
     * Half the measured side length; both the canvas translation and the touch coordinates use it
     * to put the origin at the view center.
     */
    private float mTranslationOffset;

    private int mColorWheelStrokeWidth;
    /**
     * Ring radius, set in onMeasure to the half side minus mPointerRadius, so the pointer halo
     * stays inside the view.
     */
    private float mColorWheelRadius;
    private RectF mColorWheelRectangle = new RectF();
    private Paint mColorWheelPaint;

    private Paint mPointerPaint;
    private Paint mPointerHaloPaint;
    private int mPointerRadius;

    /**
     * Pointer angle in radians as produced by Math.atan2, so between -π and π. 0 points right of
     * center, and positive values turn clockwise on screen because y grows downward.
     */
    private float mAngle;

    /**
     * Set only when a touch starts on the pointer; ACTION_MOVE changes the angle only while this
     * is true.
     */
    private boolean mUserIsMovingPointer = false;

    public ColorPicker(Context context) {
        super(context);

        init(null, 0);
    }

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public ColorPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {

        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ColorPicker, defStyle, 0);
        // Stroke width and pointer radius come from XML attributes, with defaults of 16 and 48
        // pixels.
        mColorWheelStrokeWidth = a.getInteger(R.styleable.ColorPicker_wheelStrokeWidth, 16);
        mPointerRadius = a.getInteger(R.styleable.ColorPicker_pointerRadius, 48);
        a.recycle();

        // Initialize paint
        SweepGradient s = new SweepGradient(0, 0, COLORS, null);

        mColorWheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mColorWheelPaint.setShader(s);
        mColorWheelPaint.setStyle(Paint.Style.STROKE);
        mColorWheelPaint.setStrokeWidth(mColorWheelStrokeWidth);

        // Initialize pointer halo color
        mPointerHaloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPointerHaloPaint.setColor(0xff000000);
        mPointerHaloPaint.setStrokeWidth(5);
        mPointerHaloPaint.setAlpha(0x60);

        // Initialize pointer color
        mPointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPointerPaint.setStrokeWidth(5);

        // Initialize the angle to -90 degrees (top of the circle)
        mAngle = (float) (- Math.PI / 2);
        // Worked example: -π/2 gives unit 0.75 and p 4.5, so the color lies halfway between
        // COLORS[4] and COLORS[5]. Red is 0 + round(0.5 × 255) = 128, while green and blue stay
        // 255 and 0, which gives 0xFF80FF00.
        mPointerPaint.setColor(calculateColor(mAngle));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // All of our positions are using our internal coordinate system.
        // Instead of translating
        // them we let Canvas do the work for us.
        canvas.translate(mTranslationOffset, mTranslationOffset);

        // Draw the color wheel.
        canvas.drawOval(mColorWheelRectangle, mColorWheelPaint);

        // Pointer center on the ring at mAngle, in the translated frame. The halo uses
        // mPointerRadius and the inner disc uses that radius divided by 1.2, e.g. 48 and 40.
        float[] pointerPosition = calculatePointerPosition(mAngle);

        // Draw the pointer's "halo"
        canvas.drawCircle(pointerPosition[0], pointerPosition[1], mPointerRadius, mPointerHaloPaint);

        // Draw the pointer (lighter color)
        canvas.drawCircle(pointerPosition[0], pointerPosition[1], (float) (mPointerRadius / 1.2), mPointerPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);

        // The view is made square using the smaller side. For example, 400 by 600 becomes 400 by
        // 400, with offset 200 and, at the default pointer radius, a ring radius of 200 - 48 =
        // 152.
        int min = Math.min(width, height);

        setMeasuredDimension(min, min);

        mTranslationOffset = min * 0.5f;
        mColorWheelRadius = mTranslationOffset - mPointerRadius;

        // The oval's bounding box is centered on the origin to match the translated canvas.
        mColorWheelRectangle.set(-mColorWheelRadius, -mColorWheelRadius, mColorWheelRadius, mColorWheelRadius);
    }

    public int getColor() { return calculateColor(mAngle); }

    /**
     * Moves the pointer to the angle of the given color. The pointer then shows calculateColor of
     * that angle, which can differ from the input. Every ring color has alpha 255, with one
     * channel at 0 and one at 255.
     */
    public void setColor(int color) {
        mAngle = colorToAngle(color);
        mPointerPaint.setColor(calculateColor(mAngle));
        invalidate();
    }

    /**
     * Inverts calculateColor. normalizeColor projects the color onto the ring, and clearing the
     * middle channel finds the stop it starts from. The middle channel's fraction then gives the
     * position inside the adjacent arc. Traced for red 255, green 0, blue 128: the stop is
     * COLORS[0], the next stop differs in blue, iColor = 128/255 ≈ 0.502 and angleFactor = 0.502,
     * so the angle is 0.502 × 2π / 6 ≈ 0.526. If no stop matches, 0 is returned.
     */
    private float colorToAngle(int color) {
        float angle = 0;
        // Subsequent calculations to find the angle with a particular color inside COLORS array
        // can be optimized by assigning 0 to Red Color, 1 to green Color and 2 to blue Color.
        int[] rgb = normalizeColor(color);
        int subColor = rgb[0];
        int iSubColor = rgb[1];
        int shift = rgb[2];

        // Clearing the middle channel leaves alpha 255 and every channel at 0 or 255, the same
        // form as each COLORS entry.
        color = subColor & ~iSubColor;
        double iColor;
        for (int i = 0; i < COLORS.length - 1; i++) {
            if (COLORS[i] == color) {
                int nextColor = COLORS[i + 1];
                iColor = (subColor >> shift & 0xff) / (double) 255;

                double angleFactor;
                // If the next stop changes the middle channel, the color lies on the arc after
                // stop i; otherwise it lies on the arc before it. Comparing the stops as signed
                // ints decides whether the fraction counts forward from one stop or back from the
                // other.
                if ((nextColor & iSubColor) != (color & iSubColor)) {
                    if (nextColor < color) {
                        angleFactor = i + 1 - iColor;
                    } else {
                        angleFactor = i + iColor;
                    }
                } else {
                    // Index 0 wraps to the last index, whose stop equals COLORS[0], so the arc
                    // before it is the last one; the loop breaks right after this match.
                    if (i == 0) {
                        i = COLORS.length - 1;
                    }
                    int nextColor2 = COLORS[i - 1];
                    if (nextColor2 < color) {
                        angleFactor = (i - 1 + iColor);
                    } else {
                        angleFactor = i - iColor;
                    }
                }
                angle =  (float) (angleFactor * 2 * Math.PI / (COLORS.length - 1));
                // Angles above π are shifted down by 2π so they stay within the -π to π range that
                // touch input produces through atan2.
                if (angle > Math.PI) {
                    angle = (float) (angle - 2 * Math.PI);
                }
                break;
            }
        }

        return angle;
    }

    /**
     * Projects a color onto the ring: the largest channel becomes 255, the smallest becomes 0 and
     * the middle one is kept. It returns that color, a mask for the middle channel with alpha 0
     * (so masking with its complement keeps alpha), and the middle channel's bit shift: 0 for
     * blue, 8 for green, 16 for red. Ties fall into the later branches; white, for example, ends
     * with red as its middle channel.
     */
    private int[] normalizeColor(int color) {
        int subColor;
        int iSubColor;
        int shift;

        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        if (red <= green && red < blue) {
            if (green > blue) {
                subColor = Color.argb(255, 0, 255, blue);
                iSubColor = Color.argb(0, 0, 0, 255);
                shift = 0;
            } else {
                subColor = Color.argb(255, 0, green, 255);
                iSubColor = Color.argb(0, 0, 255, 0);
                shift = 8;
            }
        } else if (green < red && green < blue) {
            if (red > blue) {
                subColor = Color.argb(255, 255, 0, blue);
                iSubColor = Color.argb(0, 0, 0, 255);
                shift = 0;
            } else {
                subColor = Color.argb(255, red, 0, 255);
                iSubColor = Color.argb(0, 255, 0, 0);
                shift = 16;
            }
        } else {
            if (red > green) {
                subColor = Color.argb(255, 255, green, 0);
                iSubColor = Color.argb(0, 0, 255, 0);
                shift = 8;
            } else {
                subColor = Color.argb(255, red, 255, 0);
                iSubColor = Color.argb(0, 255, 0, 0);
                shift = 16;
            }
        }

        return new int[] { subColor, iSubColor, shift };
    }

    /**
     * Maps an angle in radians to a ring color. A negative angle is wrapped once into a fraction
     * of a full turn, which is then split into six arcs, and the two stops that bound the arc are
     * blended channel by channel by the position inside it. Angles of a full turn or more return
     * the last stop. An angle of 0, or below -2π, returns COLORS[0].
     */
    private static int calculateColor(float angle) {
        float unit = (float) (angle / (2 * Math.PI));
        if (unit < 0) {
            unit += 1;
        }

        if (unit <= 0) {
            return COLORS[0];
        }
        if (unit >= 1) {
            return COLORS[COLORS.length - 1];
        }

        float p = unit * (COLORS.length - 1);
        int i = (int) p;
        p -= i;

        // now p is just the fractional part [0...1) and i is the index
        int c0 = COLORS[i];
        int c1 = COLORS[i+1];
        int a = ave(Color.alpha(c0), Color.alpha(c1), p);
        int r = ave(Color.red(c0), Color.red(c1), p);
        int g = ave(Color.green(c0), Color.green(c1), p);
        int b = ave(Color.blue(c0), Color.blue(c1), p);

        return Color.argb(a, r, g, b);
    }

    /**
     * Linear blend rounded to the nearest int; e.g. s 255, d 0 and p 0.25 give 255 + round(-63.75)
     * = 255 - 64 = 191.
     */
    private static int ave(int s, int d, float p) {
        return s + Math.round(p * (d - s));
    }

    /**
     * A random angle in [0, 2π) picks a random ring color; calculateColor uses no view fields, so
     * no instance is needed.
     */
    public static int getRandomColor() {
        return calculateColor((float) (Math.random() * 2 * Math.PI));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch coordinates are shifted into the same center-origin frame that onDraw uses.
        float x = event.getX() - mTranslationOffset;
        float y = event.getY() - mTranslationOffset;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float[] pointerPosition = calculatePointerPosition(mAngle);

                // A drag starts only inside a fixed 48-pixel box around the pointer center,
                // regardless of mPointerRadius.
                if (x >= (pointerPosition[0] - 48) && x <= (pointerPosition[0] + 48) &&
                    y >= (pointerPosition[1] - 48) && y <= (pointerPosition[1] + 48)) {

                    mUserIsMovingPointer = true;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mUserIsMovingPointer) {
                    // atan2 uses only the direction from the center, so the pointer stays on the
                    // ring even when the finger moves off it.
                    mAngle = (float) Math.atan2(y, x);
                    mPointerPaint.setColor(calculateColor(mAngle));
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                mUserIsMovingPointer = false;
                break;
        }
        // Every event is consumed, so the view keeps receiving the MOVE and UP events of a
        // gesture.
        return true;
    }

    private float[] calculatePointerPosition(float angle) {
        float x = (float) (mColorWheelRadius * Math.cos(angle));
        float y = (float) (mColorWheelRadius * Math.sin(angle));

        return new float[] { x, y };
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        Bundle state = new Bundle();
        // The parent state is nested under STATE_PARENT; onRestoreInstanceState casts the incoming
        // state back to Bundle, so it expects this same format.
        state.putParcelable(STATE_PARENT, superState);
        state.putFloat(STATE_ANGLE, mAngle);
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle savedState = (Bundle) state;
        Parcelable superState = savedState.getParcelable(STATE_PARENT);
        super.onRestoreInstanceState(superState);
        mAngle = savedState.getFloat(STATE_ANGLE);
        // Only the angle is saved, so the pointer paint is recomputed from it here.
        mPointerPaint.setColor(calculateColor(mAngle));
    }
}
