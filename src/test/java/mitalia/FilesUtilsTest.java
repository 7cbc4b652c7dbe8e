/*
 * Tests for the file helpers: appending lines to private files and to files under the public
 * Downloads folder, replacing versus appending public writes with temporary backups, copying,
 * public folder creation, the storage directory fallback, and the log sender when no log lines can
 * be saved. External storage state is switched through ShadowEnvironment to cover the unmounted,
 * read-only and mounted cases. Both mitalia.FilesUtils and mitalia.utils.FilesUtils are checked
 * for the same folder results.
 */
package mitalia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import mitalia.utils.SendLogs;

@RunWith(RobolectricTestRunner.class)
public class FilesUtilsTest {

    /**
     * Robolectric's application context; its files and cache folders are fresh for each test.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Root of every public path checked below.
     */
    private static File downloads() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    @Test
    public void appendsAddALineEachCall() throws Exception {
        // The context form writes into getFilesDir() and returns a Uri; the path form given the
        // same folder appends to the same file. Each call adds the text plus a newline, so "one"
        // then "two" reads "one\ntwo\n".
        Uri uri = FilesUtils.saveStringToPrivateFile(ctx, "log.txt", "one");
        FilesUtils.saveStringToPrivateFile(ctx.getFilesDir().getPath(), "log.txt", "two");
        File f = new File(uri.getPath());
        assertEquals(new File(ctx.getFilesDir(), "log.txt"), f);
        assertEquals("one\ntwo\n", FilesUtils.readFile(f));
        // The path form needs an existing folder; public appends need mounted storage.
        assertNull(FilesUtils.saveStringToPrivateFile("/nonexistent/dir", "x.txt", "x"));

        // Read-only storage counts as not writable, so the public append returns null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertNull(FilesUtils.saveStringToPublicFile("a.txt", "sub", "x"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Two appends to Downloads/sub/a.txt; the Uri of the second points at the same file.
        FilesUtils.saveStringToPublicFile("a.txt", "sub", "x");
        uri = FilesUtils.saveStringToPublicFile("a.txt", "sub", "y");
        assertEquals(new File(new File(downloads(), "sub"), "a.txt").getPath(), uri.getPath());
        assertEquals("x\ny\n", FilesUtils.readFile(new File(uri.getPath())));
        // A missing file reads as null instead of throwing.
        assertNull(FilesUtils.readFile(new File(downloads(), "missing.txt")));
    }

    @Test
    public void publicWriteReplacesOrAppendsAndDropsItsBackup() throws Exception {
        // This five-argument form returns a File and takes a flag: true replaces the content,
        // false appends.
        assertNull(FilesUtils.saveStringToPublicFile("r.txt", null, "x", true, ctx)); // not mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File f = FilesUtils.saveStringToPublicFile("r.txt", null, "old", true, ctx);
        assertEquals(new File(downloads(), "r.txt"), f);
        // false appends "more" after "old".
        FilesUtils.saveStringToPublicFile("r.txt", null, "more", false, ctx);
        assertEquals("old\nmore\n", FilesUtils.readFile(f));
        // true drops all earlier lines, leaving only "new\n".
        FilesUtils.saveStringToPublicFile("r.txt", null, "new", true, ctx);
        assertEquals("new\n", FilesUtils.readFile(f));
        assertEquals(0, ctx.getCacheDir().list().length); // backups removed after the write

        // copyTemp puts the copy in the cache folder.
        File tmp = FilesUtils.copyTemp(f, ctx);
        assertEquals(ctx.getCacheDir(), tmp.getParentFile());
        File big = new File(ctx.getFilesDir(), "big");
        // 3000 zero bytes, larger than the copy's current 4-byte content.
        Files.write(big.toPath(), new byte[3000]);
        FilesUtils.copy(big, tmp); // overwrites, in several chunks
        // A length of exactly 3000 shows the earlier "new\n" was overwritten, not kept in front.
        assertEquals(3000, tmp.length());
    }

    @Test
    public void publicFoldersAndFiles() {
        // An empty name gives the Downloads root itself.
        assertEquals(downloads(), FilesUtils.createPublicFolder(""));
        // A nested path creates both levels.
        File sub = FilesUtils.createPublicFolder("a/b");
        assertTrue(sub.isDirectory());
        // Calling again for a folder that exists returns it instead of failing.
        assertEquals(sub, FilesUtils.createPublicFolder("a/b")); // existing folder accepted
        assertEquals(sub, mitalia.utils.FilesUtils.createPublicFolder("a/b"));
        // The utils version treats null like an empty name and returns the root.
        assertEquals(downloads(), mitalia.utils.FilesUtils.createPublicFolder(null));
        // Name and extension are joined with a dot under Downloads: "report", "txt" gives
        // Downloads/report.txt.
        assertEquals(new File(downloads(), "report.txt"), FilesUtils.getPublicFile("report", "txt"));
        // A plain file in the way: no folder.
        FilesUtils.saveStringToPrivateFile(downloads().getPath(), "file", "x");
        // A regular file with that name makes both versions return null.
        assertNull(FilesUtils.createPublicFolder("file"));
        assertNull(mitalia.utils.FilesUtils.createPublicFolder("file"));
        // This JVM has none of the storage variables: the fixed fallback.
        assertArrayEquals(new String[]{"/storage/sdcard0"}, FilesUtils.getStorageDirectories());
    }

    @Test
    public void sendLogsWithoutLogcatShowsTheToastAndOpensNothing() {
        // Saving log lines needs mounted storage; otherwise null.
        assertNull(SendLogs.saveLogCatLinesMetaToSd("l.txt", "logs", "")); // not mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        // send finishes later and reports through the main looper, so the loop keeps idling it
        // until a toast shows up or 10 seconds pass.
        SendLogs.send(act);
        long end = System.currentTimeMillis() + 10000;
        while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Error with file logs, may be caused for storage mounted system", ShadowToast.getTextOfLatestToast());
        // No activity is started, so nothing is sent on.
        assertNull(shadowOf(act).getNextStartedActivity());
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing()); // progress closed
        // The folder named after the package is still created under Downloads, even though the log
        // file never appears.
        File folder = new File(downloads(), act.getPackageName());
        assertTrue(folder.isDirectory());
        assertFalse(new File(folder, "logCat.txt").exists());
    }
}
