/*
 * Collects the device log into a file on public external storage and offers it as an email
 * attachment. send starts an AsyncTask in three steps. onPreExecute shows a progress dialog, and
 * doInBackground calls saveLogCatLinesMetaToSd to dump logcat into a folder named after the
 * package. onPostExecute hands the resulting Uri to an email intent and closes the dialog. A null
 * Uri marks any failure and stops the email from being sent.
 */
package mitalia.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.mitalia.k9.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;

public class SendLogs {


    /**
     * Call this on the UI thread, because AsyncTask.execute runs onPreExecute on the calling
     * thread.
     */
    public static void send(Activity act) {
        SaveLogAsyncTask saveLogAsyncTask = new SaveLogAsyncTask(act);
        saveLogAsyncTask.execute();
    }






    /**
     * Runs logcat with -d, which dumps the current buffer and exits, and with -v long output. It
     * keeps only the lines that contain onlyThisContains and writes them to fileName inside a
     * public folder named folderName. Returns the file's Uri, or null when storage is not mounted,
     * when the folder cannot be created or when any step throws.
     */
    public static Uri saveLogCatLinesMetaToSd(String fileName, String folderName, CharSequence onlyThisContains)
    {
        // get directory state
        String extStorageState = Environment.getExternalStorageState();
        // first check if you can save data
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            // sd card ready for writing
            Log.i(folderName, "saving log... at (LogST.java:534)");

            File logFile = null;
            BufferedWriter bufferedWriter = null;
            BufferedReader bufferedReader = null;
            String line = "";

            try {
                //get device folder in public externa directory
                File publicFolder = FilesUtils.createPublicFolder(folderName);
                if (publicFolder == null) {
                    return null;
                }
                // The writer below opens this file with append set to false, so each run replaces
                // the previous log.
                logFile = new File(publicFolder, fileName);
                // creates shell command
                String cmd[] = {"logcat", "-d", "-v", "long"};
                // run command
                java.lang.Process logMetaDataProcess = Runtime.getRuntime().exec(cmd);
                // retrieve output from process
                bufferedWriter = new BufferedWriter(new FileWriter(logFile, false));
                bufferedReader = new BufferedReader(new InputStreamReader(logMetaDataProcess.getInputStream()));
                //get each line and save it
                while ((line = bufferedReader.readLine()) != null) {
                    // Lines without the filter text are dropped; readLine returns null once logcat
                    // exits, which ends the loop.
                    if (line.contains(onlyThisContains)) {
                        bufferedWriter.append(line);
                        bufferedWriter.newLine();
                    }
                }
                //flush and close alls (file and buffers)
                bufferedWriter.flush();
                // The writer is flushed and closed before returning, so the file is complete by
                // the time its Uri reaches the mail app.
                bufferedWriter.close();

                bufferedReader.close();
                return Uri.fromFile(logFile);
            } catch (Exception e) {
                e.printStackTrace();
                // On failure, each stream that was opened is closed, and the method falls through
                // to return null; a partly written file can remain on storage.
                try {
                    if (bufferedReader != null) {
                        bufferedReader.close();
                    }
                    if (bufferedWriter != null) {
                        bufferedWriter.close();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        return null;
    }


    /**
     * Keeps the Activity for the whole task, to show the dialog and the toast and to start the
     * chooser.
     */
    private static class SaveLogAsyncTask extends AsyncTask<Void, Void, Uri> {


        Activity act;
        ProgressDialog progressDialog;

        SaveLogAsyncTask(Activity act) {
            this.act = act;
        }


        @Override
        protected Uri doInBackground(Void... voids) {
            // Runs off the UI thread. The file is logCat.txt in a folder named after the package,
            // and the same name is used as the log tag.
            return saveLogCatLinesMetaToSd("logCat.txt", act.getPackageName(), "");
        }


        @Override
        protected void onPreExecute() {

            // The dialog is shown before the background work starts, so the user sees progress
            // while logcat is dumped.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(act);
            }
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Uri uri) {
            super.onPostExecute(uri);
            // A null Uri still reaches sendFeedBack, which then sends nothing, so this toast is
            // the only sign of the failure.
            if (uri == null){
                Toast.makeText(act, "Error with file logs, may be caused for storage mounted system", Toast.LENGTH_SHORT).show();
            }
            sendFeedBack(uri);
            // The dialog is cancelled only if it is still showing, and the reference is dropped
            // afterwards.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                progressDialog = null;
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }


        /**
         * Builds an ACTION_SEND email to the address in R.string.dev_mail with the log attached.
         * The chooser starts only when a Uri is present and some activity can handle the intent;
         * otherwise the method does nothing. FLAG_ACTIVITY_NEW_TASK is set on the send intent, not
         * on the chooser.
         */
        public void sendFeedBack(Uri path) {

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{act.getString(R.string.dev_mail)});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "feedback " + act.getPackageName());
            emailIntent.putExtra(Intent.EXTRA_TEXT, "");
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (path != null) {
                emailIntent.putExtra(Intent.EXTRA_STREAM, path);
                // You can also attach multiple items by passing an ArrayList of Uris
                emailIntent.setType("message/rfc822");
                if (emailIntent.resolveActivity(act.getPackageManager()) != null) {
                    act.startActivity(Intent.createChooser(emailIntent, "Error Logs Report"));
                }
            }
        }
    }
}
