/*
 * Exercises the Dialogs helpers, plus MailRuUtils.displayDialogWebView, through Robolectric
 * shadows. It covers the platform alert forms, the custom three-button layout, the licence dialog
 * and the WebView dialogs. Each check inspects the latest dialog the shadows recorded, so it must
 * come right after the call that made that dialog. The text helper reads a view only while it is
 * visible, which lets assertNull prove that a title or button is hidden.
 */
package mitalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.mitalia.k9.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private final Activity act = Robolectric.buildActivity(Activity.class).setup().get();

    private static String text(Dialog d, int id) {
        View v = d.findViewById(id);
        // A hidden view gives null rather than its text, so null means hidden, not empty.
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
    }

    @Test
    public void messageAndListDialogs() {
        Dialogs.show(act, "Saved");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saved", shadowOf(d).getMessage().toString());
        // The one-message form adds a positive button labelled OK.
        assertEquals("OK", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        List<Integer> picked = new ArrayList<>();
        // The listener receives the clicked item's index, so clicking item 1 records 1.
        Dialogs.show(act, "Pick", new String[]{"a", "b"}, (dlg, which) -> picked.add(which));
        ShadowAlertDialog s = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Pick", s.getTitle().toString());
        assertEquals("b", s.getItems()[1].toString());
        s.clickOnItem(1);
        assertEquals(List.of(1), picked);

        // The form with a title, message and items accepts a null listener.
        Dialogs.show(act, "Title", "Message", new String[]{"x"}, null);
        s = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Title", s.getTitle().toString());
        assertEquals("x", s.getItems()[0].toString());
    }

    @Test
    public void threeButtonDialogHidesShortLabelsAndDismissesOnClick() {
        List<String> clicked = new ArrayList<>();
        // Button labels run left to right: 'Cancel' with no listener, 'X' for the centre, 'Delete'
        // for the right.
        Dialogs.show(act, "Delete account", "All local mail is removed.", "Cancel", null,
                "X", v -> clicked.add("center"), "Delete", v -> clicked.add("right"));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("Delete account", text(d, R.id.textViewDialogTitle));
        assertEquals("All local mail is removed.", text(d, R.id.textViewDialogMessage));
        assertEquals("Cancel", text(d, R.id.buttonDialogLeft));
        assertNull(text(d, R.id.buttonDialogCenter)); // one letter: hidden
        assertEquals("Delete", text(d, R.id.buttonDialogRight));
        // One click both runs the right button's listener and dismisses the dialog.
        d.findViewById(R.id.buttonDialogRight).performClick();
        assertEquals(List.of("right"), clicked);
        assertFalse(d.isShowing());

        // The one-button form: no title, the label on the left button; a null listener still dismisses.
        Dialogs.show(act, "Done", "Fine", null);
        d = ShadowDialog.getLatestDialog();
        assertNull(text(d, R.id.textViewDialogTitle));
        assertEquals("Done", text(d, R.id.textViewDialogMessage));
        assertEquals("Fine", text(d, R.id.buttonDialogLeft));
        assertNull(text(d, R.id.buttonDialogCenter));
        d.findViewById(R.id.buttonDialogLeft).performClick();
        assertFalse(d.isShowing());
    }

    @Test
    public void licenceDialogShowsTheEulaLines() throws Exception {
        Dialogs.displayLicense(act.getLayoutInflater(), act);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String lic = ((TextView) d.findViewById(R.id.textviewLic)).getText().toString();
        assertTrue(lic.startsWith("Ak Mail licence\n\n"));
        assertTrue(lic.endsWith("your own mail.\n"));
        String raw = new String(act.getResources().openRawResource(R.raw.eula).readAllBytes());
        // The dialog text is the raw eula resource with one newline ensured at the end; a file
        // that already ends in a newline gets no second one.
        assertEquals(raw.endsWith("\n") ? raw : raw + "\n", lic);
        assertEquals("Close", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void webDialogsLoadTheirPage() {
        Dialogs.displayguideDialog(act, null, true);
        // A null URL shows no dialog at all, so the shadows have recorded none yet.
        assertNull(ShadowDialog.getLatestDialog());
        Dialogs.displayguideDialog(act, "file:///android_asset/guide.html", true);
        WebView wv = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("file:///android_asset/guide.html", shadowOf(wv).getLastLoadedUrl());
        // The boolean argument turns JavaScript on in the WebView: true here, false for
        // about:blank below.
        assertTrue(wv.getSettings().getJavaScriptEnabled());
        Dialogs.displayguideDialog(act, "about:blank", false);
        wv = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertFalse(wv.getSettings().getJavaScriptEnabled());

        MailRuUtils.displayDialogWebView(act, "https://connect.mail.ru/help", null);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // This dialog is not an AlertDialog, so the WebView is reached as the first child of the
        // first child of the content view.
        wv = (WebView) ((ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals("https://connect.mail.ru/help", shadowOf(wv).getLastLoadedUrl());
        // With a null URL and HTML text, the text is loaded as data instead of a page.
        MailRuUtils.displayDialogWebView(act, null, "<b>hi</b>");
        d = ShadowDialog.getLatestDialog();
        wv = (WebView) ((ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals("<b>hi</b>", shadowOf(wv).getLastLoadData().data);
    }
}
