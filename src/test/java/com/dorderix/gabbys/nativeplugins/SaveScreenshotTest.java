/*
 * Checks that saving a screenshot copies a cache file into the device's image collection, and that
 * a missing source file adds no row. Each test builds its own activity under Robolectric and
 * writes a source file in its cache directory, or skips writing it. It then calls the save on the
 * shared instance and reads the collection back through gallery(), whose column order the
 * assertions index by position.
 */
package com.dorderix.gabbys.nativeplugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.MediaStore;

import com.elbetor.gabbysdollhouse.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaveScreenshotTest {

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /**
     * Queries the whole external image collection with no selection, so it returns every row
     * inserted during the test; columns come back as display name, MIME type, relative path,
     * pending flag and file path.
     */
    private Cursor gallery() {
        return activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE,
                        MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING,
                        MediaStore.MediaColumns.DATA}, null, null, null);
    }

    @Test
    public void savesTheFileAsAGalleryImageUnderDcim() throws Exception {
        File source = new File(activity.getCacheDir(), "screenshot.png");
        byte[] bytes = new byte[3000];
        // Each byte is the low byte of its index, so the content is not uniform and a truncated or
        // shifted copy fails the comparison; for example byte 256 is 0 and byte 257 is 1.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        Files.write(source.toPath(), bytes);

        SaveScreenshot.instance().SaveImage("shot.png", source.getPath(), activity);
        try (Cursor cursor = gallery()) {
            assertEquals(1, cursor.getCount());
            assertTrue(cursor.moveToFirst());
            assertEquals("shot.png", cursor.getString(0));
            assertEquals("image/png", cursor.getString(1));
            assertEquals("DCIM", cursor.getString(2));
            // A pending flag of 0 shows the row was published rather than left mid-write.
            assertEquals(0, cursor.getInt(3));
            // Opens the file the row points at and compares every byte with the source.
            assertArrayEquals(bytes, Files.readAllBytes(new File(cursor.getString(4)).toPath()));
        }
    }

    @Test
    public void aMissingFileInsertsNothing() {
        // The permission check answers 1 here, so the empty result below comes from the missing
        // file and not from a refused permission.
        assertEquals(1, SaveScreenshot.CheckPermission(activity));
        SaveScreenshot.instance().SaveImage("none.png", new File(activity.getCacheDir(), "none.png").getPath(), activity);
        try (Cursor cursor = gallery()) {
            assertEquals(0, cursor.getCount());
        }
    }
}
