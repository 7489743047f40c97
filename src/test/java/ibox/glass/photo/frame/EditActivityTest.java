/*
 * Runs the same edit-screen checks against six EditActivity classes. Each class is loaded by
 * package name and launched with an Intent carrying the photo uri as a string. Before every test a
 * fresh 200x100 two-colour PNG is written and the static ResultHolder.bitmap is cleared, so each
 * test starts from the same photo with no leftover capture. Tests drive the screen through clicks,
 * gallery item clicks, RecyclerView taps and built MotionEvents, and idle the main looper before
 * reading views. Expected images are rebuilt separately: frames from FrameLoader.loadFrames,
 * effects from EffectFragment.a, and the mask from shape_rect scaled to the photo size.
 */
package ibox.glass.photo.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.lyrebirdstudio.lyrebirdlibrary.EffectFragment;

import ibox.glass.photo.frame.activity.EffectConstants;
import ibox.glass.photo.frame.activity.FinalActivity;
import ibox.glass.photo.frame.activity.FrameLoader;
import ibox.glass.photo.frame.activity.ResultHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The edit screen's features, run over the six EditActivity classes, each started as the app starts
 * it: an Intent whose FINAL_URI extra is the picked photo's uri.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditActivityTest {

    /**
     * Two different opaque colours fill the photo's halves, so a pixel read back from a capture
     * shows which half of the photo it came from.
     */
    private static final int LEFT = 0xFFCC3322, RIGHT = 0xFF2255AA;

    /**
     * The "{0}" pattern labels each run with its package word, so a failure names the class that
     * failed.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> packages() {
        List<Object[]> list = new ArrayList<>();
        // Each word becomes one class name in the constructor; for example "flower" gives
        // ibox.flower.photo.frame.activity.EditActivity.
        for (String p : new String[]{"glass", "flower", "forest", "friendship", "fruits", "garden"}) {
            list.add(new Object[]{p});
        }
        return list;
    }

    private final Class<? extends Activity> cls;
    private Context ctx;
    private Bitmap photo;
    private File photoFile;

    public EditActivityTest(String pkg) throws ClassNotFoundException {
        // Class.forName throws if a package has no such class, and asSubclass throws
        // ClassCastException if it is not an Activity, so a bad package fails at construction.
        cls = Class.forName("ibox." + pkg + ".photo.frame.activity.EditActivity").asSubclass(Activity.class);
    }

    /** A 200x100 photo, left half LEFT, right half RIGHT, saved as a PNG. */
    @Before
    public void writePhoto() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // ARGB_8888 stores each colour exactly, so later pixel comparisons can use equality.
        photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 100; y++) {
                // Columns 0..99 get LEFT and columns 100..199 get RIGHT.
                photo.setPixel(x, y, x < 100 ? LEFT : RIGHT);
            }
        }
        photoFile = new File(ctx.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photoFile)) {
            // PNG is lossless, so the activity decodes exactly the pixels of photo, which
            // assertMasked compares one by one.
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The field is static and outlives a test, so the confirm test's null check after Cancel
        // only holds if it is cleared here.
        ResultHolder.bitmap = null;
    }

    @Test
    public void open_showsMaskedPhotoOverFrameZero() throws Exception {
        Uri content = Uri.parse("content://media/external/images/media/7");
        shadowOf(ctx.getContentResolver()).registerInputStream(content, new FileInputStream(photoFile));
        for (Uri uri : new Uri[]{Uri.fromFile(photoFile), content}) {
            Activity a = start(uri);
            assertMasked(photo, shown(a));
            // Frame 0 is the background shown before any tap; sameAs compares pixels, because
            // loadFrames returns new bitmaps.
            assertTrue(bitmapOf(bg(a)).sameAs(frames().get(0)));
        }
    }

    @Test
    public void frame_galleryHoldsEveryFrameAndTapShowsIt() throws Exception {
        Activity a = start(Uri.fromFile(photoFile));
        Gallery gallery = a.findViewById(R.id.galleryFrame);
        List<Bitmap> frames = frames();
        // Every asset under frames must yield exactly one frame.
        assertEquals(ctx.getAssets().list("frames").length, frames.size());
        assertEquals(frames.size(), gallery.getAdapter().getCount());
        // The loop runs from the last frame down, so each tap changes the background; a first tap
        // on frame 0 would match the frame already shown and prove nothing.
        for (int i = frames.size() - 1; i >= 0; i--) {
            gallery.performItemClick(gallery.getAdapter().getView(i, null, gallery), i, i);
            assertTrue("frame " + i, bitmapOf(bg(a)).sameAs(frames.get(i)));
        }
    }

    @Test
    public void effect_tapAppliesEffectToFreshCopyThenMask() {
        Activity a = start(Uri.fromFile(photoFile));
        RecyclerView list = a.findViewById(R.id.effect_recycleview);
        a.findViewById(R.id.btnEffect).performClick();
        // Idling lets the RecyclerView bind its holders, which tapEffect looks up by position.
        idle();
        assertEquals(EffectConstants.ITEMS.length, list.getAdapter().getItemCount());
        // In EffectFragment, index 2 inverts each channel and index 1 is sepia.
        int i = 2, j = 1;
        tapEffect(list, i);
        Bitmap alone = shown(a);
        // The copy must be mutable because EffectFragment.a rewrites the bitmap in place.
        Bitmap expected = photo.copy(Bitmap.Config.ARGB_8888, true);
        EffectFragment.a(i, expected);
        // This guards against an effect that leaves LEFT unchanged, which would let assertMasked
        // pass with no effect applied.
        assertNotEquals(photo.getPixel(10, 50), expected.getPixel(10, 50));
        assertMasked(expected, alone);
        // Tapping j and then i again must equal applying i alone. That holds only if each effect
        // starts from a fresh copy of the photo; inverting the sepia image would give different
        // pixels.
        tapEffect(list, j);
        tapEffect(list, i);
        assertTrue("effects stack", shown(a).sameAs(alone));
    }

    @Test
    public void panels_eachButtonOpensItsPanelAndClosesTheOther() {
        Activity a = start(Uri.fromFile(photoFile));
        View frame = a.findViewById(R.id.btnFrame), effect = a.findViewById(R.id.btnEffect);
        // Both panels start hidden. Each button toggles its own panel and hides the other.
        assertPanels(a, View.GONE, View.GONE);
        frame.performClick();
        assertPanels(a, View.VISIBLE, View.GONE);
        effect.performClick();
        assertPanels(a, View.GONE, View.VISIBLE);
        frame.performClick();
        assertPanels(a, View.VISIBLE, View.GONE);
        frame.performClick();
        assertPanels(a, View.GONE, View.GONE);
        effect.performClick();
        assertPanels(a, View.GONE, View.VISIBLE);
        effect.performClick();
        assertPanels(a, View.GONE, View.GONE);
    }

    @Test
    public void moveAndZoom_dragMovesAndPinchZooms() {
        Activity a = start(Uri.fromFile(photoFile));
        ImageView main = a.findViewById(R.id.img_main);
        float[] before = values(main);
        // All events of one gesture share the same down time.
        long t = SystemClock.uptimeMillis();
        // A drag of (40, 30) must move the image matrix by exactly that and leave the scale alone.
        touch(main, t, t, MotionEvent.ACTION_DOWN, 100, 100);
        touch(main, t, t + 10, MotionEvent.ACTION_MOVE, 140, 130);
        touch(main, t, t + 20, MotionEvent.ACTION_UP, 140, 130);
        float[] moved = values(main);
        assertEquals(before[Matrix.MTRANS_X] + 40, moved[Matrix.MTRANS_X], 0.01f);
        assertEquals(before[Matrix.MTRANS_Y] + 30, moved[Matrix.MTRANS_Y], 0.01f);
        assertEquals(before[Matrix.MSCALE_X], moved[Matrix.MSCALE_X], 0.0001f);

        t += 1000;
        // Pointer index 1 is shifted into the action bits, so the action reports the second
        // finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(main, t, t, MotionEvent.ACTION_DOWN, 60, 200);
        touch(main, t, t, MotionEvent.ACTION_POINTER_DOWN | second, 60, 200, 260, 200);
        // The fingers start 200 px apart and move 2d further apart each step, ending 300 px apart
        // at d = 50 (a ratio of 1.5). The check only asks for more than 1.2.
        for (int d = 10; d <= 50; d += 10) {
            touch(main, t, t + d, MotionEvent.ACTION_MOVE, 60 - d, 200, 260 + d, 200);
        }
        touch(main, t, t + 100, MotionEvent.ACTION_POINTER_UP | second, 10, 200, 310, 200);
        touch(main, t, t + 100, MotionEvent.ACTION_UP, 10, 200);
        assertTrue("pinch zooms", values(main)[Matrix.MSCALE_X] > moved[Matrix.MSCALE_X] * 1.2f);
    }

    @Test
    public void confirm_cancelKeepsAllAndYesCapturesRelImgIntoFinalActivity() {
        Activity a = start(Uri.fromFile(photoFile));
        ImageView main = a.findViewById(R.id.img_main);
        // These objects are kept so that Cancel can be shown to replace neither bitmap
        // (assertSame, not sameAs).
        Bitmap shownBefore = shown(a), bgBefore = bitmapOf(bg(a));

        AlertDialog dialog = confirm(a);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertNull(ResultHolder.bitmap);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertSame(shownBefore, shown(a));
        assertSame(bgBefore, bitmapOf(bg(a)));

        // Yes captures the rel_img view into ResultHolder.bitmap, so the capture has rel_img's
        // size.
        confirm(a).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        View rel = a.findViewById(R.id.rel_img);
        Bitmap capture = ResultHolder.bitmap;
        assertEquals(rel.getWidth(), capture.getWidth());
        assertEquals(rel.getHeight(), capture.getHeight());
        int frameColour = frames().get(0).getPixel(0, 0);
        assertEquals(frameColour, capture.getPixel(1, 1));
        // Photo point (5, 5) lies where the mask is clear, so the capture shows the frame there.
        assertEquals(frameColour, pixelAt(capture, main, 5, 5)); // masked away: frame behind
        // Points inside each half of the photo keep their original colour in the capture.
        assertEquals(LEFT, pixelAt(capture, main, 60, 50));
        assertEquals(RIGHT, pixelAt(capture, main, 140, 50));
        assertEquals(FinalActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unreadableImage_toastsNotFoundAndScreenStaysUsable() throws Exception {
        File notImage = new File(ctx.getCacheDir(), "note.txt");
        try (FileOutputStream out = new FileOutputStream(notImage)) {
            out.write("not an image".getBytes());
        }
        // Both a missing file and a file that is not an image must give the not-found toast.
        for (File f : new File[]{new File(ctx.getCacheDir(), "missing.png"), notImage}) {
            ShadowToast.reset();
            Activity a = start(Uri.fromFile(f));
            assertEquals(ctx.getString(R.string.error_img_not_found), ShadowToast.getTextOfLatestToast());
            // No photo is set, but the default frame, the frame gallery and the confirm dialog
            // still work.
            assertNull(((ImageView) a.findViewById(R.id.img_main)).getDrawable());
            assertTrue(bitmapOf(bg(a)).sameAs(frames().get(0)));
            a.findViewById(R.id.btnFrame).performClick();
            assertPanels(a, View.VISIBLE, View.GONE);
            Gallery gallery = a.findViewById(R.id.galleryFrame);
            gallery.performItemClick(gallery.getAdapter().getView(1, null, gallery), 1, 1);
            assertTrue(bitmapOf(bg(a)).sameAs(frames().get(1)));
            confirm(a);
        }
    }

    @Test
    @Config(instrumentedPackages = "ibox.glass.photo.frame.activity", shadows = UnreadableFrames.class)
    public void unreadableFrames_toastWentWrongAndScreenStaysUp() {
        Activity a = start(Uri.fromFile(photoFile));
        assertEquals(ctx.getString(R.string.error_went_wrong), ShadowToast.getTextOfLatestToast());
        // With no frames there is no background drawable, but the photo is still shown masked;
        // frames() is not called here because it would throw too.
        assertNull(bg(a).getDrawable());
        assertMasked(photo, shown(a));
    }

    /** Frame assets that cannot be read. */
    @Implements(FrameLoader.class)
    public static class UnreadableFrames {
        @Implementation
        protected static ArrayList<Bitmap> loadFrames(Context context) throws IOException {
            // It throws unconditionally, so the activity never receives a frame.
            throw new IOException("frames unreadable");
        }
    }

    // ---- helpers

    private Activity start(Uri uri) {
        // The activity reads the picked photo from the FINAL_URI extra, as a uri string.
        Intent intent = new Intent(ctx, cls).putExtra("FINAL_URI", uri.toString());
        // setup() runs the activity through create, start and resume, and makes it visible.
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        // Work posted to the main looper during setup has run before the caller checks views.
        idle();
        return a;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Bitmap> frames() {
        try {
            // Assets are reloaded on each call, so comparisons use sameAs rather than identity.
            // The checked exception is wrapped so the call can sit inside expressions.
            return FrameLoader.loadFrames(ctx);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static ImageView bg(Activity a) {
        return a.findViewById(R.id.img_bg);
    }

    private static Bitmap shown(Activity a) {
        return bitmapOf(a.findViewById(R.id.img_main));
    }

    private static Bitmap bitmapOf(View imageView) {
        // This throws ClassCastException if the drawable is not a BitmapDrawable, or
        // NullPointerException if there is none.
        return ((BitmapDrawable) ((ImageView) imageView).getDrawable()).getBitmap();
    }

    /** shown is expected with shape_rect (stretched to its size) cut out of it. */
    private void assertMasked(Bitmap expected, Bitmap shown) {
        int w = expected.getWidth(), h = expected.getHeight();
        assertEquals(w, shown.getWidth());
        assertEquals(h, shown.getHeight());
        // The mask is stretched without filtering to the photo's size (200x100 here), so each
        // shown pixel has one mask pixel at the same place.
        Bitmap mask = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(ctx.getResources(), R.drawable.shape_rect), w, h, false);
        int clear = 0, kept = 0;
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                // The unsigned shift yields alpha in 0..255.
                int alpha = mask.getPixel(x, y) >>> 24;
                // Where the mask is fully clear, shown must be fully clear. Where it is fully
                // opaque, shown must equal expected. Partly transparent mask pixels are skipped
                // because their blended colour is not checked.
                if (alpha == 0) {
                    assertEquals("alpha at " + x + "," + y, 0, shown.getPixel(x, y) >>> 24);
                    clear++;
                } else if (alpha == 255) {
                    assertEquals("pixel at " + x + "," + y, expected.getPixel(x, y), shown.getPixel(x, y));
                    kept++;
                }
            }
        }
        // The mask must have both kinds of pixel, or the check would pass with nothing compared.
        assertTrue(clear > 0 && kept > 0);
    }

    private static void assertPanels(Activity a, int gallery, int effects) {
        assertEquals(gallery, a.findViewById(R.id.galleryFrame).getVisibility());
        assertEquals(effects, a.findViewById(R.id.effect_recycleview).getVisibility());
    }

    private static void tapEffect(RecyclerView list, int i) {
        // findViewHolderForAdapterPosition returns null for an item that is not laid out, so this
        // throws before the click.
        View item = list.findViewHolderForAdapterPosition(i).itemView;
        // The label check confirms that position i is the effect EffectConstants.ITEMS names.
        assertEquals(EffectConstants.ITEMS[i], ((TextView) item).getText().toString());
        item.performClick();
    }

    private static AlertDialog confirm(Activity a) {
        // The earlier dialog is compared by identity, proving this tap built a new dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        a.findViewById(R.id.btn_confirmedit).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(before, dialog);
        assertTrue(dialog.isShowing());
        // The title is looked up by the appcompat id because the dialog is the support
        // AlertDialog.
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals("Confirmation", title.getText().toString());
        return dialog;
    }

    private static float[] values(ImageView view) {
        float[] v = new float[9];
        // The nine matrix values are read by the Matrix.MTRANS_X and MSCALE_X index constants.
        view.getImageMatrix().getValues(v);
        return v;
    }

    /** The capture's pixel where photo point (x, y) is shown (img_main sits at rel_img's origin). */
    private static int pixelAt(Bitmap capture, ImageView main, float x, float y) {
        float[] p = {x, y};
        // mapPoints turns photo coordinates into img_main coordinates, and img_main's left/top
        // then shift them into rel_img's capture. For example, with scale 1, translation (10, 0)
        // and img_main at (0, 0), photo point (60, 50) reads capture pixel (70, 50).
        main.getImageMatrix().mapPoints(p);
        return capture.getPixel(main.getLeft() + Math.round(p[0]), main.getTop() + Math.round(p[1]));
    }

    /** Dispatches one event; xy holds x, y for each pointer (ids 0, 1, ...). */
    private static void touch(View view, long down, long time, int action, float... xy) {
        // xy holds pairs, so n is the pointer count. Pointer ids 0..n-1 equal their indices, which
        // the POINTER_DOWN index bits rely on.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int k = 0; k < n; k++) {
            props[k] = new MotionEvent.PointerProperties();
            props[k].id = k;
            props[k].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[k] = new MotionEvent.PointerCoords();
            coords[k].x = xy[2 * k];
            coords[k].y = xy[2 * k + 1];
            coords[k].pressure = 1;
            coords[k].size = 1;
        }
        // The trailing arguments set meta state 0, button state 0, precision 1 and 1, device 0,
        // edge flags 0, source 0 and flags 0.
        MotionEvent e = MotionEvent.obtain(down, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(e);
        // The event goes back to the pool once dispatch has finished with it.
        e.recycle();
    }
}
