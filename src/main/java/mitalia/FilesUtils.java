/*
 * Helpers for locating shared and app-private folders, writing text to files, copying and reading
 * files, and listing storage roots. The write helpers append the given string plus a line
 * separator. They return a file Uri or File, or log and return null when a folder is missing,
 * storage is not mounted or writing fails. The five-argument saveStringToPublicFile guards
 * existing content: it copies the file to a cache temp file with copyTemp, optionally deletes the
 * original, then appends. On failure it copies the backup back with copy. getStorageDirectories
 * stands apart and derives its paths from environment variables.
 */
package mitalia;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class FilesUtils {
	
	/**
	 * Splits absolute paths on '/' so getStorageDirectories can read the last folder name.
	 */
	private static final Pattern DIR_SEPORATOR = Pattern.compile("/");
	
	/**
	 * Returns the public Downloads directory, or its named subfolder when folder is non-empty,
	 * creating it if needed. Returns null when it can't be created.
	 */
	public static File createPublicFolder(final String  folder)
{		File dir=null;
		if (TextUtils.isEmpty(folder))
		dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		else
		dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), folder);

		// Make sure the path directory exists.
		if (!dir.mkdirs())
				{
					// mkdirs also returns false when the directory already exists, so isDirectory
					// decides between success and failure.
					if (!dir.isDirectory())
						return null;
				}
		return dir;												
				
}

/**
 * Milliseconds since the epoch, or 0 when the file does not exist or can't be read.
 */
public static long getTimeModification(File filed)
{ 
	return filed.lastModified();

}

/**
 * Same create-or-confirm pattern as createPublicFolder, always for the top Downloads directory.
 */
public static File getDownloadsFolder()
{ 
	
	final File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

	// Make sure the path directory exists.
	if (!dir.mkdirs())
	{
		if (!dir.isDirectory())
			return null;
	}
	return dir;

}

public static File getPicturesFolder()
{
	final File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

	// Make sure the path directory exists.
	if (!dir.mkdirs())
	{
		if (!dir.isDirectory())
			return null;
	}
	return dir;
}

public static File getFilesPrivateFolder(Context ct)
{
	final File dir=ct.getFilesDir();

	// Make sure the path directory exists.
	if (!dir.mkdirs())
	{
		if (!dir.isDirectory())
			return null;
	}
	return dir;
}

/**
 * Appends data and a line break to filename in the app's internal files directory, creating the
 * file when absent. Returns its file Uri, or null on failure.
 */
public static Uri saveStringToPrivateFile(Context ct,final String filename, final String data)
{
	File dir= null;
	BufferedWriter bufWriter = null;
	try {
		dir=ct.getFilesDir();
		
		if (dir!=null){
		File file = new File(dir,filename);
		// The true flag opens in append mode, so repeated calls add lines instead of overwriting.
		FileWriter fileWriter = new FileWriter(file,true);
		bufWriter = new BufferedWriter(fileWriter);
		bufWriter.append(data);
		bufWriter.newLine();
		bufWriter.flush();
		bufWriter.close();
		return Uri.fromFile(file);}
		else
			{
			Log.v("Sampledev", "can not create public folder at (FilesUtils.java:88)");
			return null;	
			}
	} catch(Exception e) {
		ThrowableExtension.printStackTrace(e);
		if (bufWriter!=null)
		try {
			bufWriter.close();
		} catch (Exception e1) {
			ThrowableExtension.printStackTrace(e1);
		}
	
		return null;
	}
}

/**
 * Like the private variant, but writes to the public Downloads folder or its subfolder and only
 * when external storage is mounted writable. Read-only or absent media return null.
 */
public static Uri saveStringToPublicFile(final String name, final String folder, final String data)
{
	final String sdState = Environment.getExternalStorageState();

	if (Environment.MEDIA_MOUNTED.equals(sdState)) {
			 
						File file=null;
						BufferedWriter bufWriter = null;
			              try {
							          File dir=createPublicFolder(folder);
							
							if (dir!=null){
							file = new File(dir,name);
							FileWriter fileWriter = new FileWriter(file,true);
							bufWriter = new BufferedWriter(fileWriter);
							bufWriter.append(data);
							bufWriter.newLine();
							bufWriter.flush();
							bufWriter.close();
							return Uri.fromFile(file);}
							else
								{
								Log.v("Sampledev", "can not create public folder at (FilesUtils.java:138)");
								return null;	
								}
						} catch(Exception e) {
								ThrowableExtension.printStackTrace(e);
								if (bufWriter!=null)
								try {
										bufWriter.close();
										} catch (Exception e1) {
												ThrowableExtension.printStackTrace(e1);
										}
								return null;
					          }
	}
	else
					{ 	                                   
						if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdState)) {
							{
								Log.v("Sampledev", "no media store at (FilesUtils.java:125)");
									return null;
								}
						} else {
							{
								Log.v("Sampledev", "no media store at (FilesUtils.java:128)");
								return null;
								}
						
						}
					}
	
}

/**
 * Appends to filename inside the directory path, which is not created here. A missing path makes
 * FileWriter throw, and the method returns null.
 */
public static Uri saveStringToPrivateFile(final String path,final String filename, final String data)
{
	BufferedWriter bufWriter = null;
	try {	
	File dir=new File(path);
		File file = new File(dir,filename);
		FileWriter fileWriter = new FileWriter(file,true);
		bufWriter = new BufferedWriter(fileWriter);
		bufWriter.append(data);
		bufWriter.newLine();
		bufWriter.flush();
		bufWriter.close();
		return Uri.fromFile(file);
	} catch(Exception e) {
		ThrowableExtension.printStackTrace(e);
		if (bufWriter!=null)
		try {
			bufWriter.close();
		} catch (Exception e1) {
			ThrowableExtension.printStackTrace(e1);
		}
	
		return null;

	}
}

/**
 * Writes into the public folder and returns the File. With replaceIfExist an existing file ends up
 * holding only data plus a line separator; otherwise data is appended. Example: existing content
 * "a\n" with data "b" gives "a\nb\n" when appending, or "b\n" when replacing. The backup is
 * deleted after a successful write.
 */
public static File saveStringToPublicFile(final String name, final String folder, final String data,boolean replaceIfExist,Context ct)
{
	final String sdState = Environment.getExternalStorageState();

	if (Environment.MEDIA_MOUNTED.equals(sdState)) {
			 
						File file=null;
			              try {
							          File dir=createPublicFolder(folder);
							
							if (dir!=null){
							file = new File(dir,name);
							File backupfile=null;

							//Backup (if exist) and append if not
							if (file.exists()){

								// copyTemp throws if the file can't be read, which jumps to the
								// outer catch before the original is deleted.
								backupfile=copyTemp(file,ct);		
								if (replaceIfExist)file.delete();						
								}
							
							BufferedWriter bufWriter = null;
							try {
							FileWriter fileWriter = new FileWriter(file,true);
							bufWriter = new BufferedWriter(fileWriter);
							bufWriter.append(data);
							bufWriter.newLine();
							bufWriter.flush();
							bufWriter.close();
							if (backupfile!=null&&backupfile.exists()) backupfile.delete();
							return file;
							} catch(Exception e) {
								// Restore the previous content from the backup
								if (backupfile!=null) copy(backupfile,file);
								Log.e("Sampledev","Error exception :"+e.getMessage()+" at (FilesUtils.java:249)");

								if (bufWriter!=null)
								try {
										bufWriter.close();
										} catch (Exception e1) {
												Log.e("Sampledev","Error exception :"+e.getMessage()+" at (FilesUtils.java:257)");

										}
								return null;
							}
							}
							else
								{
								Log.v("Sampledev", "can not create public folder at (FilesUtils.java:222)");
								return null;	
								}
						} catch(Exception e) {
								// Reached when createPublicFolder, copyTemp or restoring the
								// backup throws.
								ThrowableExtension.printStackTrace(e);
								Log.e("Sampledev","Error exception :"+e.getMessage()+" at (FilesUtils.java:265)");
								return null;
					          }
	}
	else
					{ 	                                   
						if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdState)) {
							{
								Log.v("Sampledev", "no media store at (FilesUtils.java:209)");
									return null;
								}
						} else {
							{
								Log.v("Sampledev", "no media store at (FilesUtils.java:212)");
								return null;
								}
						
						}
					}
	
}

/**
 * Builds Downloads/filename.mime without creating the file; e.g. ("report", "csv") gives
 * Downloads/report.csv. Returns null if Downloads can't be created.
 */
public static File getPublicFile(String filename,String mime)
{

		     File dir=createPublicFolder(null);

		     if (dir!=null && dir.exists()){
		         return new File(dir,filename +"."+mime);      
		     }else
		            return null;
		
}
/**
 * Copies src over dst in 1 KiB chunks; both streams are closed, also when an exception is thrown.
 */
public static void copy( File src,  File dst) throws IOException {
    // The output stream opens without append, so dst is truncated and then holds exactly src's
    // bytes.
    try (FileInputStream fin = new FileInputStream(src);
         FileOutputStream fos = new FileOutputStream(dst)) {
        byte[] b = new byte[1024];
        int noOfBytes = 0;
        while( (noOfBytes = fin.read(b)) > 0 ) {
            fos.write(b, 0, noOfBytes);
        }
    }
}
/**
 * Copies src into a new uniquely named temp file in the app cache directory and returns it for the
 * caller to delete. The input is opened first, so a missing src creates no temp file.
 */
public static File copyTemp(File src, Context ct) throws IOException {
    try (FileInputStream fin = new FileInputStream(src)) {
        File dst=File.createTempFile("tempfile",".tmp", ct.getCacheDir());
        try (FileOutputStream fos = new FileOutputStream(dst)) {
            byte[] b = new byte[1024];
            int noOfBytes = 0;
            while( (noOfBytes = fin.read(b)) > 0 ) {
                fos.write(b, 0, noOfBytes);
            }
        }
        return dst;
    }
}

/**
 * Reads the whole file into memory and decodes it with the platform default charset; returns null
 * on any IO error. The int cast requires the file to be smaller than 2 GiB.
 */
public static String readFile(final File file) {
    
	try (RandomAccessFile reader = new RandomAccessFile(file, "r")) {
		byte[] bytes = new byte[(int) reader.length()];
		reader.readFully(bytes);
		return new String(bytes);
	} catch (FileNotFoundException e) {
		ThrowableExtension.printStackTrace(e);
	} catch (IOException e) {
		ThrowableExtension.printStackTrace(e);
	}
    return null;
}

/**
 * Collects candidate storage roots from EXTERNAL_STORAGE, EMULATED_STORAGE_TARGET and
 * SECONDARY_STORAGE. A HashSet drops duplicates, so the returned array's order is unspecified.
 */
public static String[] getStorageDirectories() {
    // Final set of paths
    final Set<String> storageDirs = new HashSet<String>();
    // Primary physical SD-CARD (not emulated)
    final String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
    // All Secondary SD-CARDs (all exclude primary) separated by ":"
    final String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
    // All Emulated Storages (primary and secondary)
    final String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");

    if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
        // Device has physical external storage; use plain paths.
        if (TextUtils.isEmpty(rawExternalStorage)) {
            // EXTERNAL_STORAGE undefined; falling back to default.
                storageDirs.add("/storage/sdcard0");
        } else {
            storageDirs.add(rawExternalStorage);
        }
    } else {
        // Device has emulated storage; external storage paths should have
        // userId burned into them.
        final String rawUserId;
        // Below API 17 no per-user suffix is appended.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            rawUserId = "";
        } else {
            final String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            // Example: /storage/emulated/0 splits with "0" last. That parses as an integer, so
            // rawUserId is "0" and the added path is EMULATED_STORAGE_TARGET/0. A non-numeric last
            // folder leaves rawUserId empty and the bare target is used.
            final String[] folders = DIR_SEPORATOR.split(path);
            final String lastFolder = folders[folders.length - 1];
            boolean isDigit = false;
            try {
                Integer.valueOf(lastFolder);
                isDigit = true;
            } catch (NumberFormatException ignored) {
            }
            rawUserId = isDigit ? lastFolder : "";
        }
        // /storage/emulated/0[1,2,...]
        if (TextUtils.isEmpty(rawUserId)) {
            storageDirs.add(rawEmulatedStorageTarget);
        } else {
            storageDirs.add(rawEmulatedStorageTarget + File.separator + rawUserId);
        }
    }
    // Add all secondary storages
    if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
        // All Secondary SD-CARDs splited into array
        final String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);
        // Entries are added as split, so adjacent separators contribute an empty string.
        Collections.addAll(storageDirs, rawSecondaryStorages);
    }
    return storageDirs.toArray(new String[storageDirs.size()]);
}


}
