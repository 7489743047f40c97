package ibox.glass.photo.frame.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.NoSuchPaddingException;

/**
 * Loads the frame images shipped in the assets folder "frames", in name order. They are plain
 * PNGs; the throws clause stays because the callers catch those exceptions.
 */
public class FrameLoader {

    public static ArrayList<Bitmap> loadFrames(Context context)
            throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
        String[] names = context.getAssets().list("frames");
        Arrays.sort(names);
        for (String name : names) {
            InputStream in = context.getAssets().open("frames/" + name);
            try {
                frames.add(BitmapFactory.decodeStream(in));
            } finally {
                in.close();
            }
        }
        return frames;
    }
}
