package us.dorbenia.library.holocolor;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.mitalia.k9.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerTest {

    private final Activity act = Robolectric.buildActivity(Activity.class).setup().get();

    private ColorPicker picker(String pointerRadius) {
        ColorPicker p = pointerRadius == null ? new ColorPicker(act) : new ColorPicker(act,
                Robolectric.buildAttributeSet().addAttribute(R.attr.pointerRadius, pointerRadius)
                        .addAttribute(R.attr.wheelStrokeWidth, "8").build());
        // Measured and laid out at 300 by 300, which puts the wheel's centre at (150,150), the
        // point the touch coordinates are figured from.
        int spec = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        p.measure(spec, spec);
        p.layout(0, 0, 300, 300);
        return p;
    }

    private static void touch(View v, int action, float x, float y) {
        // obtain takes downTime, eventTime, action, x, y and metaState. The times are 0, since
        // only the position matters here.
        v.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void dragFromThePointerTurnsTheWheel() {
        // pointerRadius 100 puts the pointer 50 px above the centre (150,150): a press at (150,100)
        // grabs it. With the default radius 48 the pointer sits at y=48, outside the 48 px hit box.
        ColorPicker big = picker("100");
        ColorPicker plain = picker(null);
        assertEquals(0xFF80FF00, big.getColor()); // top of the wheel
        for (ColorPicker p : new ColorPicker[]{big, plain}) {
            touch(p, MotionEvent.ACTION_DOWN, 150, 100);
            touch(p, MotionEvent.ACTION_MOVE, 300, 150); // angle 0
        }
        assertEquals(0xFFFF0000, big.getColor());
        // The press missed the default pointer, so the move did not turn the plain wheel.
        assertEquals(0xFF80FF00, plain.getColor());
        touch(big, MotionEvent.ACTION_MOVE, 150, 300); // angle pi/2
        assertEquals(0xFF8000FF, big.getColor());
        touch(big, MotionEvent.ACTION_UP, 150, 300);
        touch(big, MotionEvent.ACTION_MOVE, 0, 150); // released: no change
        assertEquals(0xFF8000FF, big.getColor());
    }

    @Test
    public void setColorKeepsTheHueAndStateSurvives() {
        ColorPicker p = picker(null);
        // Every stop of the wheel comes back as itself; otherwise the lowest channel drops to 0 and
        // the highest rises to 255, the middle one kept as it is.
        int[][] cases = {{0xFFFF0000, 0xFFFF0000}, {0xFFFF00FF, 0xFFFF00FF}, {0xFF0000FF, 0xFF0000FF},
                {0xFF00FFFF, 0xFF00FFFF}, {0xFF00FF00, 0xFF00FF00}, {0xFFFFFF00, 0xFFFFFF00},
                {0xFFFF8000, 0xFFFF8000}, {0xFF402010, 0xFFFF2000}, {0xFF123456, 0xFF0034FF}};
        for (int[] c : cases) {
            p.setColor(c[0]);
            assertEquals(Integer.toHexString(c[0]), c[1], p.getColor());
        }
        p.setColor(0xFF00FFFF);
        // Saved state is keyed by view id, so both pickers get the same id. The restoring picker
        // has another pointer radius, which the colour does not depend on.
        p.setId(7);
        SparseArray<Parcelable> state = new SparseArray<>();
        p.saveHierarchyState(state);
        ColorPicker q = picker("100");
        q.setId(7);
        q.restoreHierarchyState(state);
        assertEquals(0xFF00FFFF, q.getColor());
    }
}
