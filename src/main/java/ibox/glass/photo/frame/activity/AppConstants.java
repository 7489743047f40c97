package ibox.glass.photo.frame.activity;

/**
 * Names shared by the screens.
 */
public class AppConstants {
    // Folder under external storage that holds the saved creations.
    public static final String FOLDER_NAME = "PhotoFrame";
    // Text sent along with a shared photo.
    public static final String SHARE_TEXT = "Made with Photo Frame";
}
