/*
 * Tests for small view helpers: recursive visibility and enabled changes, lookup by tag, nested
 * EditText detection, margins and decor-view visibility; plus an adapter's getView, a folder
 * comparator and signature formatting. Each test gets a freshly built activity as its context.
 */
package mitalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitalia.k9.activity.FolderInfoHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * JUnit makes a new instance for each test method, so each test has its own activity.
     */
    private final Activity act = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void treeHelpersReachEveryDepth() {
        // The tree is root holding a Button and a FrameLayout, which holds a TextView; the
        // TextView sits two levels down, so each helper must recurse to reach it.
        LinearLayout root = new LinearLayout(act);
        FrameLayout mid = new FrameLayout(act);
        TextView deep = new TextView(act);
        Button first = new Button(act);
        root.addView(first);
        root.addView(mid);
        mid.addView(deep);
        deep.setTag("deep");
        first.setTag("first");

        // hide gives INVISIBLE, gone gives GONE, show gives VISIBLE, each checked on the deepest
        // view.
        Views.hide(root);
        assertEquals(View.INVISIBLE, deep.getVisibility());
        Views.gone(root);
        assertEquals(View.GONE, deep.getVisibility());
        Views.show(root);
        assertEquals(View.VISIBLE, deep.getVisibility());
        Views.disable(root);
        // The OR is false only if all three levels were disabled.
        assertFalse(deep.isEnabled() || mid.isEnabled() || root.isEnabled());
        Views.enable(root);
        assertTrue(deep.isEnabled());

        assertSame(deep, Views.findViewByTag(root, "deep"));
        // Finds a match one level down as well as two levels down.
        assertSame(first, Views.findViewByTag(root, "first"));
        assertNull(Views.findViewByTag(root, "none"));

        // false before any EditText exists, true once one is nested inside mid.
        assertFalse(Views.isEditText(root));
        assertFalse(Views.isEditText(new LinearLayout(act)));
        mid.addView(new EditText(act));
        assertTrue(Views.isEditText(root));

        // mid got layout params when it was added to the LinearLayout; 3 landing in rightMargin
        // shows the third argument is the right margin.
        Views.setMargins(mid, 1, 2, 3, 4);
        assertEquals(3, ((ViewGroup.MarginLayoutParams) mid.getLayoutParams()).rightMargin);
        Views.setMargins(root, 1, 2, 3, 4); // no layout params: left alone
        assertNull(root.getLayoutParams());

        // root becomes the activity content, so decorView reaches it through the window.
        act.setContentView(root);
        Views.decorView(act, View.GONE);
        assertEquals(View.GONE, deep.getVisibility());
        // A value that is not a visibility constant changes nothing.
        Views.decorView(act, 12345); // ignored
        assertEquals(View.GONE, deep.getVisibility());
        Views.decorView(act, View.VISIBLE);
        assertEquals(View.VISIBLE, deep.getVisibility());
    }

    @Test
    public void adapterOnlyHandsBackTheRecycledView() {
        ListViews.MyArrayAdapter adapter = new ListViews.MyArrayAdapter(act, android.R.layout.simple_list_item_1);
        adapter.add("a");
        TextView recycled = new TextView(act);
        // A passed-in view comes back as it is; with no view to reuse, the result is null.
        assertSame(recycled, adapter.getView(0, recycled, null));
        assertNull(adapter.getView(0, null, null));
    }

    private static FolderInfoHolder folder(String name) {
        FolderInfoHolder f = new FolderInfoHolder();
        f.name = name;
        return f;
    }

    @Test
    public void inboxSortsFirstAndTheRestKeepTheirOrder() {
        List<FolderInfoHolder> list = new ArrayList<>(Arrays.asList(folder("Sent"), folder("Trash"),
                folder("Inbox"), folder("Drafts")));
        // Collections.sort is stable, so "Inbox" moving first while Sent, Trash and Drafts keep
        // their order, which is not alphabetical, shows the others compare equal.
        Collections.sort(list, new FolderListComparator("Inbox"));
        StringBuilder names = new StringBuilder();
        for (FolderInfoHolder f : list) names.append(f.name).append(' ');
        assertEquals("Inbox Sent Trash Drafts ", names.toString());
        // Two nulls compare as equal.
        assertEquals(0, new FolderListComparator("Inbox").compare(null, null));
    }

    @Test
    public void signatureAlwaysGetsALeadingLineBreak() {
        // Text without a leading CRLF gets one, text that has one is left as it is, and empty or
        // null comes back unchanged.
        assertEquals("\r\n-- Bob", Signature.formatSignature("-- Bob"));
        assertEquals("\r\nBob", Signature.formatSignature("\r\nBob"));
        assertEquals("", Signature.formatSignature(""));
        assertNull(Signature.formatSignature(null));
    }
}
