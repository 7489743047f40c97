package ibox.glass.photo.frame.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import ibox.glass.photo.frame.R;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Shows the composed image from ResultHolder. Save writes it as a PNG into the creations folder
 * and opens CreationActivity.
 */
public class FinalActivity extends AppCompatActivity implements View.OnClickListener {

    ImageView finalImage;
    Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_final);
        finalImage = findViewById(R.id.img_final);
        saveButton = findViewById(R.id.btn_save);
        finalImage.setImageBitmap(ResultHolder.bitmap);
        saveButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        try {
            saveImage(ResultHolder.bitmap);
            startActivity(new Intent(FinalActivity.this, CreationActivity.class));
        } catch (Exception e) {
            ToastUtils.show(getApplicationContext(), R.string.error_went_wrong);
        }
    }

    /**
     * Writes the bitmap under a time-based name and hands it to the media scanner, so that the
     * viewer's delete finds its MediaStore row. A null bitmap or a failed write throws and leaves no file.
     */
    private void saveImage(Bitmap bitmap) throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), AppConstants.FOLDER_NAME);
        folder.mkdirs();
        File file = new File(folder, "photo_" + System.currentTimeMillis() + ".png");
        FileOutputStream out = new FileOutputStream(file);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new Exception("compress failed");
            }
        } catch (Exception e) {
            file.delete();
            throw e;
        } finally {
            out.close();
        }
        MediaScannerConnection.scanFile(this, new String[] { file.getAbsolutePath() }, null, null);
    }
}
