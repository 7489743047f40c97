/*
 * Handles both buttons in one onClick, switching on the view id. Start sends an ACTION_GET_CONTENT
 * request for any image type under request code PICK_IMAGE. The pick comes back in
 * onActivityResult, which starts EditActivity with the picked uri turned into a String in the
 * FINAL_URI extra.
 */
package ibox.glass.photo.frame.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import ibox.glass.photo.frame.R;

/**
 * Start screen: "Start" picks a photo and opens EditActivity with it; "My creations" opens
 * CreationActivity.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Marks the picker's result, so onActivityResult ignores results of any other request.
     */
    private static final int PICK_IMAGE = 1;

    Button startButton, creationsButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        startButton = findViewById(R.id.btn_start);
        creationsButton = findViewById(R.id.btn_creations);
        startButton.setOnClickListener(this);
        creationsButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A click from any view other than these two buttons does nothing.
        switch (v.getId()) {
            case R.id.btn_start:
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                // The MIME pattern lets the picker offer images of every format and only images.
                pick.setType("image/*");
                startActivityForResult(pick, PICK_IMAGE);
                break;
            case R.id.btn_creations:
                startActivity(new Intent(MainActivity.this, CreationActivity.class));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one without a uri, does nothing.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            Intent intent = new Intent(MainActivity.this, EditActivity.class);
            // The extra holds a String, not a Uri, so the receiving screen reads it as text.
            intent.putExtra("FINAL_URI", uri.toString());
            startActivity(intent);
        }
    }
}
