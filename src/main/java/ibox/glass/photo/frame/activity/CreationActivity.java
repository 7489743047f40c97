/*
 * Keeps one File array as shared state. onResume replaces it with a fresh listing of the creations
 * folder and gives the grid a new adapter. Both the adapter and the tap listener read the array
 * when they run, so a tap sends the paths of the listing the grid was last built from. The tapped
 * position, every path and the count go to CreationViewActivity as extras. Two static helpers read
 * and write booleans in one private SharedPreferences file.
 */
package ibox.glass.photo.frame.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import ibox.glass.photo.frame.R;

import java.io.File;

/**
 * "My creations": a grid of the files in the creations folder. A tap opens CreationViewActivity
 * at that file, with the paths in listFiles() order, the order the viewer pages in.
 */
public class CreationActivity extends AppCompatActivity {

    private static final String PREFS_NAME = "photo_frame_prefs";

    GridView creationGrid;
    /**
     * Starts as an empty array rather than null, so the adapter and the listener never see null
     * before onResume fills it.
     */
    File[] files = new File[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_creation);
        creationGrid = findViewById(R.id.grid_creations);
        creationGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // All paths are sent, not only the tapped one, so the viewer can page through
                // them. A tap on the second cell of three gives position 1 into a three-path
                // array.
                String[] paths = new String[files.length];
                for (int j = 0; j < files.length; j++) {
                    paths[j] = files[j].getAbsolutePath();
                }
                Intent intent = new Intent(CreationActivity.this, CreationViewActivity.class);
                intent.putExtra("position", i);
                intent.putExtra("filepath", paths);
                // The same number as paths.length.
                intent.putExtra("size", files.length);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The viewer may have deleted files, so the folder is listed again on every resume.
        File folder = new File(Environment.getExternalStorageDirectory(), AppConstants.FOLDER_NAME);
        // Creates the folder on first run, so the listing below has a folder to read.
        folder.mkdirs();
        files = folder.listFiles();
        // listFiles returns null when the folder cannot be listed. The empty array then gives an
        // empty grid instead of a crash in getCount.
        if (files == null) {
            files = new File[0];
        }
        // A new adapter is needed so the grid redraws from the array just assigned, since the
        // adapter reads the outer field.
        creationGrid.setAdapter(new CreationAdapter());
    }

    /**
     * One square-ish ImageView per file.
     */
    class CreationAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return files.length;
        }

        @Override
        public Object getItem(int position) {
            return files[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = (ImageView) convertView;
            // Only a newly made view gets the layout and scale settings; a recycled convertView
            // already has them.
            if (imageView == null) {
                imageView = new ImageView(CreationActivity.this);
                imageView.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, 300));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            // Glide loads the file in the background; a recycled view gets the new file's request
            // in place of the old one.
            Glide.with(CreationActivity.this).load(files[position]).into(imageView);
            return imageView;
        }
    }

    /**
     * Returns defValue when the key was never written to the photo_frame_prefs file.
     */
    public static boolean readBoolean(Context context, String key, boolean defValue) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(key, defValue);
    }

    public static void writeBoolean(Context context, String key, boolean value) {
        // apply() writes to disk in the background, but a readBoolean straight after already sees
        // the new value.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }
}
