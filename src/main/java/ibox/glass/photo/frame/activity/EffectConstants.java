package ibox.glass.photo.frame.activity;

/**
 * The effect names shown in the effect bar; position i is EffectFragment effect i.
 */
public class EffectConstants {

    public static final String[] ITEMS = {
            "Grey", "Sepia", "Invert", "Hue 120", "Hue 240", "Swap RB", "Swap RG", "Swap GB",
            "Bright", "Dark", "Contrast", "Soft", "Poster", "B&W", "Solarize", "Red", "Green",
            "Blue", "Warm", "Cool", "Red only", "Green only", "Blue only", "Vivid", "Muted",
            "Light", "Deep", "Faded", "Night", "Duotone", "Cyan", "Comic", "Grey neg", "Red pop"
    };
}
