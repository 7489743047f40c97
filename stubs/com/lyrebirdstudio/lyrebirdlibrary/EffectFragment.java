// A stand-in for the image-effect library the app was built with (which no package registry
// serves): 34 plain per-pixel colour effects, written for this project.
package com.lyrebirdstudio.lyrebirdlibrary;

import android.graphics.Bitmap;

/**
 * Applies one of 34 colour effects (index 0..33) to a mutable bitmap in place. Alpha is kept.
 */
public class EffectFragment {

    /** The number of effects; null until a() sets it. */
    public static Integer d;

    public static void a() {
        d = 34;
    }

    /**
     * Applies effect index to every pixel of bitmap, which must be mutable.
     */
    public static void a(int index, Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = effect(index, pixels[i]);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    private static int effect(int index, int color) {
        int r = (color >> 16) & 0xff;
        int g = (color >> 8) & 0xff;
        int b = color & 0xff;
        int l = (r * 299 + g * 587 + b * 114) / 1000;
        int nr = r, ng = g, nb = b;
        switch (index) {
            case 0: // grey
                nr = ng = nb = l;
                break;
            case 1: // sepia
                nr = (r * 393 + g * 769 + b * 189) / 1000;
                ng = (r * 349 + g * 686 + b * 168) / 1000;
                nb = (r * 272 + g * 534 + b * 131) / 1000;
                break;
            case 2: // invert
                nr = 255 - r; ng = 255 - g; nb = 255 - b;
                break;
            case 3: // hue +120
                nr = b; ng = r; nb = g;
                break;
            case 4: // hue +240
                nr = g; ng = b; nb = r;
                break;
            case 5: // swap red and blue
                nr = b; nb = r;
                break;
            case 6: // swap red and green
                nr = g; ng = r;
                break;
            case 7: // swap green and blue
                ng = b; nb = g;
                break;
            case 8: // brighter
                nr = r + 40; ng = g + 40; nb = b + 40;
                break;
            case 9: // darker
                nr = r - 40; ng = g - 40; nb = b - 40;
                break;
            case 10: // more contrast
                nr = 128 + (r - 128) * 3 / 2; ng = 128 + (g - 128) * 3 / 2; nb = 128 + (b - 128) * 3 / 2;
                break;
            case 11: // less contrast
                nr = 128 + (r - 128) * 3 / 5; ng = 128 + (g - 128) * 3 / 5; nb = 128 + (b - 128) * 3 / 5;
                break;
            case 12: // posterize, 4 levels a channel
                nr = r / 64 * 85; ng = g / 64 * 85; nb = b / 64 * 85;
                break;
            case 13: // black and white threshold
                nr = ng = nb = l < 128 ? 0 : 255;
                break;
            case 14: // solarize
                nr = r > 128 ? 255 - r : r; ng = g > 128 ? 255 - g : g; nb = b > 128 ? 255 - b : b;
                break;
            case 15: // red tint
                nr = (l + 255) / 2; ng = l / 2; nb = l / 2;
                break;
            case 16: // green tint
                nr = l / 2; ng = (l + 255) / 2; nb = l / 2;
                break;
            case 17: // blue tint
                nr = l / 2; ng = l / 2; nb = (l + 255) / 2;
                break;
            case 18: // warm
                nr = r + 30; nb = b - 30;
                break;
            case 19: // cool
                nr = r - 30; nb = b + 30;
                break;
            case 20: // red channel only
                ng = 0; nb = 0;
                break;
            case 21: // green channel only
                nr = 0; nb = 0;
                break;
            case 22: // blue channel only
                nr = 0; ng = 0;
                break;
            case 23: // more saturation
                nr = l + (r - l) * 2; ng = l + (g - l) * 2; nb = l + (b - l) * 2;
                break;
            case 24: // less saturation
                nr = l + (r - l) / 2; ng = l + (g - l) / 2; nb = l + (b - l) / 2;
                break;
            case 25: // light gamma (square root curve)
                nr = (int) Math.sqrt(r * 255); ng = (int) Math.sqrt(g * 255); nb = (int) Math.sqrt(b * 255);
                break;
            case 26: // deep gamma (square curve)
                nr = r * r / 255; ng = g * g / 255; nb = b * b / 255;
                break;
            case 27: // faded: blacks lifted
                nr = 60 + r * 7 / 10; ng = 60 + g * 7 / 10; nb = 60 + b * 7 / 10;
                break;
            case 28: // night vision
                nr = 0; ng = l; nb = 0;
                break;
            case 29: // duotone, blue shadows to yellow lights
                nr = l; ng = l; nb = 255 - l;
                break;
            case 30: // cyanotype
                nr = l * 3 / 10; ng = l * 7 / 10; nb = l;
                break;
            case 31: // comic, 2 levels a channel
                nr = r < 128 ? 0 : 255; ng = g < 128 ? 0 : 255; nb = b < 128 ? 0 : 255;
                break;
            case 32: // grey negative
                nr = ng = nb = 255 - l;
                break;
            case 33: // red pop: reds kept, the rest grey
                if (r <= g + 40 || r <= b + 40) {
                    nr = ng = nb = l;
                }
                break;
        }
        return (color & 0xff000000) | (clamp(nr) << 16) | (clamp(ng) << 8) | clamp(nb);
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
