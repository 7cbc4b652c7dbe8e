package mitalia.utils;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

public class FilesUtils {
    /**
     * Creates public folder inside Download directory.
     * @param folderName
     * @return File representing folder or null if some error ocurred
     */
    public static File createPublicFolder(String folderName){
        // An empty or null name selects the Downloads directory itself.
        File folder;
        if (TextUtils.isEmpty(folderName))
            folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        else
            folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),folderName);

        // mkdirs() returns false when the folder already exists, so isDirectory() is needed to
        // accept an existing folder.
        if(folder.mkdirs()|| folder.isDirectory())
            return folder;
        else return null;

    }
}
