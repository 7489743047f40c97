/*
 * Runs every test once per viewer package, loading that package's CreationViewActivity by
 * reflection. Each test fills a cleared creations folder with solid-colour PNGs through creations.
 * It gets the launch intent by tapping a real CreationActivity grid in tap, then starts the viewer
 * with that intent retargeted in start. MediaRows answers deletes under the MediaStore authority,
 * and the resolver's shadow records them, so deletedPaths can check their uri, selection and
 * order. assertPhoto identifies the shown file by drawing the visible page's image and comparing
 * its centre pixel with the colour colorOf recorded for that path.
 */
package ibox.glass.photo.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import ibox.glass.photo.frame.activity.AppConstants;
import ibox.glass.photo.frame.activity.CreationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The viewer's browse, share, delete, back and missing file, run over all six
 * CreationViewActivity classes. Each viewer is started from CreationActivity's own grid tap, so the
 * extras are the app's; only the target class is swapped for the parameter's.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreationViewActivityTest {

    /**
     * One colour per file index; creations indexes this array, so it can write at most three
     * files.
     */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};

    /**
     * The "{0}" name labels each run with its package name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> viewers() {
        List<Object[]> list = new ArrayList<Object[]>();
        for (String p : new String[] {"glass", "flower", "forest", "friendship", "fruits", "garden"}) {
            list.add(new Object[] {p});
        }
        return list;
    }

    private final String pkg;
    private final Class<? extends Activity> viewer;
    /** Colour of each photo written, by absolute path. */
    private final Map<String, Integer> colorOf = new HashMap<String, Integer>();

    public CreationViewActivityTest(String pkg) throws ClassNotFoundException {
        this.pkg = pkg;
        // Builds the class name from the package, so "glass" loads
        // ibox.glass.photo.frame.activity.CreationViewActivity. A missing class fails
        // construction.
        viewer = Class.forName("ibox." + pkg + ".photo.frame.activity.CreationViewActivity")
                .asSubclass(Activity.class);
    }

    @Before
    public void mountStorage() {
        // Storage is set to mounted before every test; the storage-gone test switches it to
        // removed partway through.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Sends resolver calls for the MediaStore authority to MediaRows, so deletes succeed and
        // are recorded.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaRows());
    }

    @Test
    public void opensAtPositionAndPagingUpdatesCounterAndPhoto() {
        File[] files = creations(3);
        // Tapping the second cell of three makes the 1-based counter read "2/3".
        Activity activity = open(1);
        assertEquals("2/3", counter(activity));
        assertPhoto(activity, files[1]);

        pager(activity).setCurrentItem(2);
        // Idling lets the page change and the new page's creation run before the counter and photo
        // are read.
        idle();
        assertEquals("3/3", counter(activity));
        assertPhoto(activity, files[2]);
    }

    @Test
    public void shareSendsTheFileThroughItsOwnProviderAuthority() {
        File[] files = creations(2);
        Activity activity = open(1);
        activity.findViewById(R.id.btn_sharefullgallery).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(AppConstants.SHARE_TEXT, send.getStringExtra(Intent.EXTRA_TEXT));
        // The expected uri uses the parameter's own provider authority, so a viewer that shares
        // through another package's authority fails here.
        Uri expected = FileProvider.getUriForFile(activity, "ibox." + pkg + ".photo.frame.provider", files[1]);
        assertEquals(expected, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteAsksThenDropsPagesAndATickSkipsLaterDialogs() throws Exception {
        File[] files = creations(3);
        Activity activity = open(0);

        AlertDialog dialog = tapDelete(activity);
        assertEquals("Delete this photo?", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // Cancelling must leave no delete statement and keep all three pages.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("1/3", counter(activity));
        assertTrue(deletedPaths(activity).isEmpty());

        dialog = tapDelete(activity);
        // The tick box is found by type in the dialog's view tree.
        find(dialog.getWindow().getDecorView(), CheckBox.class).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Compared as canonical paths, the form the viewer must pass as the selection argument.
        assertEquals(Arrays.asList(files[0].getCanonicalPath()), deletedPaths(activity));
        assertFalse("the file itself is deleted", files[0].exists());
        assertTrue(files[1].exists());
        assertEquals("Delete photo successfully", ShadowToast.getTextOfLatestToast());
        // After the first of three is deleted, the page stays at index 0 and now shows the former
        // second file.
        assertEquals("1/2", counter(activity));
        assertPhoto(activity, files[1]);

        // Ticked: the next delete goes straight through, with no new dialog.
        activity.findViewById(R.id.btn_deletefullgallery).performClick();
        idle();
        // The same dialog object being the latest shows that no new dialog was built.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(Arrays.asList(files[0].getCanonicalPath(), files[1].getCanonicalPath()),
                deletedPaths(activity));
        assertEquals("1/1", counter(activity));

        assertFalse(activity.isFinishing());
        // Deleting the last remaining photo must finish the viewer.
        activity.findViewById(R.id.btn_deletefullgallery).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFileAddedAfterTheGridListedKeepsPagesOnTheGridsPaths() throws Exception {
        File[] files = creations(2);
        Intent intent = tap(1);
        // Added after the tap captured the paths. Deleting page 2 must remove files[1], not a page
        // taken from a new folder listing.
        File later = new File(files[0].getParentFile(), "later.png");
        assertTrue(later.createNewFile());
        Activity activity = start(intent);
        assertEquals("2/2", counter(activity));
        tapDelete(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList(files[1].getCanonicalPath()), deletedPaths(activity));
        assertTrue(later.exists());
    }

    @Test
    public void storageGoneWhenTheViewerOpensToastsAndShowsNoPages() {
        creations(1);
        Intent intent = tap(0);
        // Storage goes away between the tap and the viewer's start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Activity activity = start(intent);
        assertEquals("No SDCARD Found!", ShadowToast.getTextOfLatestToast());
        // With no storage the pager must have no pages at all.
        assertEquals(0, pager(activity).getAdapter().getCount());
    }

    @Test
    public void backButtonAndBackKeyFinish() {
        creations(1);
        Activity activity = open(0);
        activity.findViewById(R.id.img_backfullgallery).performClick();
        assertTrue(activity.isFinishing());

        activity = open(0);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Both down and up are sent because the back key is acted on at key up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sharingAVanishedFileShowsErrorAndCloses() {
        File[] files = creations(2);
        Activity activity = open(1);
        // The file vanishes after the viewer opened on it, so only the share action meets its
        // absence.
        assertTrue(files[1].delete());
        activity.findViewById(R.id.btn_sharefullgallery).performClick();

        assertEquals(activity.getString(R.string.error_img_not_found), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // No share chooser may be started for the missing file.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** A fresh creations folder with n solid-colour PNGs; returns them in listFiles() order. */
    private File[] creations(int n) {
        File folder = new File(Environment.getExternalStorageDirectory(), AppConstants.FOLDER_NAME);
        folder.mkdirs();
        // Clearing the folder makes listFiles return only this test's files.
        for (File old : folder.listFiles()) {
            old.delete();
        }
        long stamp = System.nanoTime(); // fresh names, so no image cache can answer for another test
        for (int i = 0; i < n; i++) {
            File file = new File(folder, "photo_" + stamp + "_" + i + ".png");
            Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(COLORS[i]);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            colorOf.put(file.getAbsolutePath(), COLORS[i]);
        }
        // Returns the folder's listing, not the write order, so files[i] is the file in grid cell
        // i, as CreationActivity lists them.
        return folder.listFiles();
    }

    /** Taps item i of CreationActivity's grid and starts the parameter's viewer with that intent. */
    private Activity open(int i) {
        return start(tap(i));
    }

    /** The intent that a tap on item i of CreationActivity's grid starts. */
    private Intent tap(int i) {
        // A new CreationActivity each time; setup runs onResume, which lists the folder as it is
        // now.
        Activity creations = Robolectric.buildActivity(CreationActivity.class).setup().get();
        GridView grid = creations.findViewById(R.id.grid_creations);
        // performItemClick returns true only when the grid has an item click listener.
        assertTrue(shadowOf(grid).performItemClick(i));
        // The activity the tap started, carrying the position, paths and size extras.
        return shadowOf(creations).getNextStartedActivity();
    }

    /** Starts the parameter's viewer with the grid's intent. */
    private Activity start(Intent intent) {
        // Copying the intent and changing only its class keeps the grid's extras while starting
        // the parameter's viewer.
        Activity activity = Robolectric.buildActivity(viewer, new Intent(intent).setClass(
                RuntimeEnvironment.getApplication(), viewer)).setup().get();
        // Runs posted main-thread work, such as the pager's page setup, before the test looks at
        // the views.
        idle();
        return activity;
    }

    private AlertDialog tapDelete(Activity activity) {
        activity.findViewById(R.id.btn_deletefullgallery).performClick();
        idle();
        // The dialog the tap just showed, checked to be visible.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** The paths whose MediaStore rows the viewer asked to delete, in order. */
    private List<String> deletedPaths(Activity activity) {
        List<String> paths = new ArrayList<String>();
        for (ShadowContentResolver.DeleteStatement s
                : shadowOf(activity.getContentResolver()).getDeleteStatements()) {
            assertEquals(MediaStore.Files.getContentUri("external"), s.getUri());
            // Each delete must target the external files uri with a DATA=? selection, so the first
            // selection argument is the path.
            assertEquals(MediaStore.MediaColumns.DATA + "=?", s.getWhere());
            paths.add(s.getSelectionArgs()[0]);
        }
        return paths;
    }

    /** Waits for Glide to fill the current page's imgRow, then checks it shows that file's colour. */
    private void assertPhoto(Activity activity, File file) {
        ImageView row = null;
        // ViewPager keeps neighbour pages alive, so a page having a view is not enough; the
        // user-visible hint picks the current one.
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (f.getUserVisibleHint() && f.getView() != null) {
                row = f.getView().findViewById(R.id.imgRow);
            }
        }
        assertNotNull("no current page", row);
        // Polls up to 200 times, idling the main looper and sleeping 10 ms each time, about two
        // seconds for Glide's background decode.
        for (int i = 0; i < 200 && row.getDrawable() == null; i++) {
            idle();
            sleep();
        }
        Drawable drawable = row.getDrawable();
        assertNotNull("page shows no photo", drawable);
        Bitmap shown = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The photos are solid colour, so the pixel at the centre of a 4x4 drawing shows the
        // file's colour.
        drawable.setBounds(0, 0, 4, 4);
        drawable.draw(new Canvas(shown));
        assertEquals(colorOf.get(file.getAbsolutePath()).intValue(), shown.getPixel(2, 2));
    }

    /** Stands in for the MediaStore: every delete finds its row; the resolver records each call. */
    public static class MediaRows extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Reports one removed row for every delete, so the viewer treats each delete as found.
         */
        @Override public int delete(Uri uri, String where, String[] args) { return 1; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Depth-first search that returns the first view of the given type, or null when there is
     * none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static ViewPager pager(Activity activity) {
        return activity.findViewById(R.id.viewpager);
    }

    private static String counter(Activity activity) {
        return ((TextView) activity.findViewById(R.id.lbl_count)).getText().toString();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, which tests use in place of real waiting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep() {
        try {
            // Gives Glide's background threads time to finish between looper idles.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
