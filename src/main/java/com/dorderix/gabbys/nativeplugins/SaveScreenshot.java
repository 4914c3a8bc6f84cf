/*
 * Copies an existing image file into the device's shared DCIM media collection and registers it
 * with MediaStore as a PNG. The public SaveImage passes an empty subdirectory to the private
 * overload. That overload stops early if the source file is missing or CheckPermission does not
 * return 1, then branches on API level. On Android Q and later it inserts a pending MediaStore row
 * with a relative path, streams the bytes into that row's URI and then clears the pending flag. On
 * older versions it writes a file under the public DCIM directory and inserts a row pointing at
 * its absolute path. CopyFileToOutputStream does the byte copy for both branches, and instance()
 * lazily creates one shared object.
 */
package com.dorderix.gabbys.nativeplugins;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;

public class SaveScreenshot {

    public static final String LOG_TAG = "[SagoPhoto]";
    private static SaveScreenshot m_instance;

    /**
     * Creates the object on the first call; every later call returns that same object.
     */
    public static SaveScreenshot instance()
    {
        if(m_instance == null)
        {
            m_instance = new SaveScreenshot();
        }
        return m_instance;
    }

    /**
     * With an empty subdirectory the image lands directly in DCIM on both API branches.
     */
    public void SaveImage(String _title, String _filepath, Activity _activity)
    {
        SaveImage(_title, _filepath, "",  _activity);
    }

    //title: Will be use title for out file
    //filepath: Path to file to read binary data from
    private void SaveImage(String _title, String _filepath, String _subdir, Activity _activity)
    {
        Log.e(LOG_TAG, "Will save file from filepath " + _filepath+ " using title: " + _title);
        File srcFile = new File(_filepath);
        // A missing source file ends the call after a log entry, before any MediaStore row is
        // created.
        if(srcFile.exists() == false)
        {
            Log.e(LOG_TAG, "Could not save image, file at path " + _filepath + " is not accessible!");
            return;
        }

        // Any result other than 1 aborts here, so nothing is inserted or written.
        if(CheckPermission(_activity.getApplicationContext()) != 1)
        {
            Log.e(LOG_TAG, "Could not save image, file at path " + _filepath + " no read/write permission!");
            return;
        }

        ContentResolver resolver = _activity.getContentResolver();
        ContentValues contentValues = new ContentValues();
        // The same title fills both TITLE and DISPLAY_NAME, and the MIME type is always image/png
        // whatever the source bytes are.
        contentValues.put(MediaStore.MediaColumns.TITLE, _title);
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, _title);
        // The capture time is the current time in milliseconds since the epoch.
        contentValues.put(MediaStore.MediaColumns.DATE_TAKEN, new Date().getTime());
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        contentValues.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            // For example, subdir "Shots" gives "DCIM/Shots", while null or "" gives just "DCIM".
            String subDirString = (_subdir == null || _subdir.isEmpty()) ? Environment.DIRECTORY_DCIM : Environment.DIRECTORY_DCIM + "/" + _subdir;
            contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, subDirString);
            // A pending row is hidden from other apps until IS_PENDING is set back to 0 after the
            // copy.
            contentValues.put(MediaStore.Images.Media.IS_PENDING, 1);
            Uri save_uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            // If insert returns null, nothing is written and nothing is logged.
            if (save_uri != null) {
                try {
                    // openOutputStream can throw FileNotFoundException, caught below. The copy
                    // helper closes the stream whether or not it succeeds.
                    if (CopyFileToOutputStream(srcFile, resolver.openOutputStream(save_uri))) {
                        // Clearing first means the update changes only IS_PENDING and leaves the
                        // other columns as inserted.
                        contentValues.clear();
                        contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
                        resolver.update(save_uri, contentValues, null, null);
                        Log.d(LOG_TAG, "Saved media to: " + save_uri.toString());
                    }
                } catch (FileNotFoundException e) {
                    Log.e(LOG_TAG, "Exception:", e);
                }
            }
        }
        else {
            String subDirString = (_subdir == null || _subdir.isEmpty()) ? "" : _subdir;
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), subDirString);
            // The output file name is the title exactly as given, placed under DCIM plus the
            // optional subdirectory.
            File dst = new File(dir, _title);
            try {
                // The FileOutputStream constructor throws FileNotFoundException if the file cannot
                // be opened; in that case no MediaStore row is inserted.
                if (CopyFileToOutputStream(srcFile, new FileOutputStream(dst))) {
                    // DATA holds the absolute path so the row refers to the written file, and it
                    // is inserted only after a successful copy.
                    contentValues.put(MediaStore.Images.ImageColumns.DATA, dst.getAbsolutePath());
                    resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    Log.d(LOG_TAG, "Saved media to: " + dst.getAbsolutePath());
                }
            } catch (FileNotFoundException e) {
                Log.e(LOG_TAG, "Exception:", e);
            }
        }
    }


    /**
     * Returns 1 when saving may proceed and 0 otherwise; on Q and later it returns 1 without
     * checking anything.
     */
    public static int CheckPermission(Context _context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            return 1;
        }

        boolean readPermission = false;
        boolean writePermission = false;

        // Both read and write storage permissions must already be granted; this only checks them
        // and never requests them.
        if (_context.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            readPermission = true;
        }

        if (_context.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)  == PackageManager.PERMISSION_GRANTED)
        {
            writePermission = true;
        }
        return (readPermission && writePermission) ? 1 : 0;
    }

    /**
     * Copies in 1024-byte chunks and returns false if opening, reading or writing throws. The
     * given stream is closed in every case, so callers must not reuse it.
     */
    private static boolean CopyFileToOutputStream(File _file, OutputStream _stream)
    {
        try
        {
            FileInputStream inStream = new FileInputStream(_file);
            try {
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of file, which ends the loop.
                while ((len = inStream.read(buf)) > 0) {
                    _stream.write(buf, 0, len);
                }
            }
            finally
            {
                // The inner finally closes the input even when a write throws, before the outer
                // catch logs the error and returns false.
                inStream.close ();
            }
        }
        catch(Exception e)
        {
            Log.e(LOG_TAG,"Exception:", e);
            return  false;
        }
        finally
        {
            try{
                // A failure to close is only logged; the method still returns true if the copy
                // itself completed.
                _stream.close();
            }
            catch(Exception e)
            {
                Log.e(LOG_TAG,"Exception:", e);
            }
        }
        return true;
    }
}
