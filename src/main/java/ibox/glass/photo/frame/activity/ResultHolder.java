package ibox.glass.photo.frame.activity;

import android.graphics.Bitmap;

/**
 * Hands the composed capture from EditActivity to FinalActivity.
 */
public class ResultHolder {

    public static Bitmap bitmap;
}
