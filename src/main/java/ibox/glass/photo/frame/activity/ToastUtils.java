package ibox.glass.photo.frame.activity;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short toasts of string resources.
 */
public class ToastUtils {

    public static void show(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
