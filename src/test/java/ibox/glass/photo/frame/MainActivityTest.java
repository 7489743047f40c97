/*
 * Checks MainActivity's buttons. Start requests an image and forwards the picked uri to
 * EditActivity as the FINAL_URI string; a cancelled pick starts nothing; My creations opens
 * CreationActivity. Each test gets a fresh activity and answers its requests through
 * ShadowActivity.
 */
package ibox.glass.photo.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import ibox.glass.photo.frame.activity.CreationActivity;
import ibox.glass.photo.frame.activity.EditActivity;
import ibox.glass.photo.frame.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity main;
    private ShadowActivity shadow;

    @Before
    public void launch() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadow = shadowOf(main);
    }

    /** Taps Start and answers the photo request it makes with the given result. */
    private void pick(int resultCode, Intent data) {
        main.findViewById(R.id.btn_start).performClick();
        // Taking the request removes it from the queue, so the caller's next
        // getNextStartedActivity sees only what the result caused.
        Intent request = shadow.getNextStartedActivity();
        assertEquals("image/*", request.getType());
        // This delivers the result to the activity as if the picker had returned it.
        shadow.receiveResult(request, resultCode, data);
    }

    @Test
    public void startOpensThePickedPhotoInTheEditScreen() {
        Uri photo = Uri.parse("content://media/external/images/media/7");
        pick(Activity.RESULT_OK, new Intent().setData(photo));
        Intent edit = shadow.getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        // The uri arrives as data and is passed on as its string form.
        assertEquals(photo.toString(), edit.getStringExtra("FINAL_URI"));
    }

    @Test
    public void cancelledPickStartsNothing() {
        // A cancelled pick comes back with no data Intent at all.
        pick(Activity.RESULT_CANCELED, null);
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void myCreationsOpensCreationActivity() {
        main.findViewById(R.id.btn_creations).performClick();
        assertEquals(CreationActivity.class.getName(),
                shadow.getNextStartedActivity().getComponent().getClassName());
    }
}
