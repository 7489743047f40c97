package ibox.glass.photo.frame.activity;

import android.app.Activity;

/**
 * Created by each EditActivity in onCreate with the activity itself. Nothing else is called on it.
 */
public class EffectController {

    Activity activity;

    public EffectController(Activity activity) {
        this.activity = activity;
    }
}
