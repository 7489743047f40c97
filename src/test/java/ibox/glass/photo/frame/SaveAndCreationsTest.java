/*
 * Tests FinalActivity, which shows ResultHolder.bitmap and saves it, and CreationActivity, whose
 * grid lists the saved folder. Save is checked three ways. A good save writes a PNG that decodes
 * back equal to the result, asks the media scanner to scan it, and opens CreationActivity. A save
 * where the folder path is a plain file, and a save with no result at all, both toast and start
 * nothing. The static ResultHolder.bitmap is reset after each test so no result leaks into the
 * next.
 */
package ibox.glass.photo.frame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ImageView;

import ibox.glass.photo.frame.activity.AppConstants;
import ibox.glass.photo.frame.activity.CreationActivity;
import ibox.glass.photo.frame.activity.CreationViewActivity;
import ibox.glass.photo.frame.activity.FinalActivity;
import ibox.glass.photo.frame.activity.ResultHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * FinalActivity's Save and its failure, and CreationActivity's grid with its tap into the viewer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveAndCreationsTest {

    private static File folder() {
        // Save and the grid both use this folder on external storage.
        return new File(Environment.getExternalStorageDirectory(), AppConstants.FOLDER_NAME);
    }

    @After
    public void clearResult() {
        ResultHolder.bitmap = null;
    }

    @Test
    public void saveWritesTheResultIntoTheCreationsFolderAndOpensCreations() {
        Bitmap result = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        result.eraseColor(Color.BLUE);
        // One odd pixel means a save that drops or shifts pixels fails sameAs, not just one with
        // the wrong size.
        result.setPixel(3, 4, Color.RED);
        ResultHolder.bitmap = result;

        Activity activity = Robolectric.buildActivity(FinalActivity.class).setup().get();
        ImageView shown = activity.findViewById(R.id.img_final);
        // The screen shows the very bitmap in ResultHolder, not a copy.
        assertSame(result, ((BitmapDrawable) shown.getDrawable()).getBitmap());
        activity.findViewById(R.id.btn_save).performClick();

        File[] saved = folder().listFiles();
        assertEquals(1, saved.length);
        Bitmap decoded = BitmapFactory.decodeFile(saved[0].getPath());
        assertTrue("saved image differs from the result", result.sameAs(decoded));
        // The saved file's absolute path must have been passed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getAbsolutePath()));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreationActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void saveThatCannotWriteToastsAndStays() throws Exception {
        // The result is valid, so the only cause of failure is the blocked folder.
        ResultHolder.bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        // A plain file where the creations folder belongs: nothing can be written into it.
        assertTrue(folder().createNewFile());

        Activity activity = Robolectric.buildActivity(FinalActivity.class).setup().get();
        activity.findViewById(R.id.btn_save).performClick();

        assertEquals(activity.getString(R.string.error_went_wrong), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void saveWithNoResultToastsAndLeavesNoFile() {
        // clearResult has left ResultHolder.bitmap null, so Save has nothing to write.
        Activity activity = Robolectric.buildActivity(FinalActivity.class).setup().get();
        activity.findViewById(R.id.btn_save).performClick();

        assertEquals(activity.getString(R.string.error_went_wrong), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // listFiles returning an empty array means the folder exists as a directory but holds no
        // file.
        assertEquals(0, folder().listFiles().length);
    }

    @Test
    public void gridListsTheFolderAndATapOpensTheViewerAtThatFile() throws Exception {
        folder().mkdirs();
        for (int i = 0; i < 3; i++) {
            assertTrue(new File(folder(), "photo_" + i + ".png").createNewFile());
        }
        // Paths are read in listFiles order, and the intent's array is compared element by element
        // in that order.
        File[] files = folder().listFiles();
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            paths[i] = files[i].getAbsolutePath();
        }

        Activity activity = Robolectric.buildActivity(CreationActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.grid_creations);
        assertEquals(3, grid.getAdapter().getCount());
        // Tapping the second cell returns true only if a click listener handled it.
        assertTrue(shadowOf(grid).performItemClick(1));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreationViewActivity.class.getName(), intent.getComponent().getClassName());
        // The viewer gets the tapped position, every path and the count.
        assertEquals(1, intent.getIntExtra("position", -1));
        assertArrayEquals(paths, intent.getStringArrayExtra("filepath"));
        assertEquals(3, intent.getIntExtra("size", -1));
    }
}
