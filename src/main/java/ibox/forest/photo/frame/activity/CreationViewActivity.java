/*
 * Shows saved photos full screen in a swipeable pager and lets the user share or delete the photo
 * on screen, with a banner ad and an interstitial shown on the way out. onCreate reads the start
 * index and the path array from the launching intent into the static filePaths and files arrays.
 * The pager adapter, the count label and the share and delete actions all index those arrays by
 * the pager's current item. Deleting goes through PhotoPagerAdapter.removePhoto, which rebuilds
 * both arrays together so they keep the same length and order. Each page fragment gets the path
 * array and its own index as arguments, and back either shows a loaded interstitial, whose close
 * listener finishes, or finishes at once.
 */
package ibox.forest.photo.frame.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import ibox.glass.photo.frame.R;
import ibox.glass.photo.frame.activity.AppConstants;
import ibox.glass.photo.frame.activity.CreationActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CreationViewActivity extends AppCompatActivity implements View.OnClickListener {
    String pageKey = "pageno";
    ViewPager viewPager;
    /**
     * Paths from the intent's "filepath" extra; entry i always names the same photo as files[i],
     * and removePhoto rebuilds both arrays together.
     */
    static String[] filePaths;
    String[] fileNames;
    int photoCount;
    File currentFile;
    TextView countLabel;
    LinearLayout deleteButton, shareButton, backButton;
    PhotoPagerAdapter pagerAdapter;
    int savedPage;
    /**
     * One File per entry of filePaths, in the same order; its length is the pager's page count and
     * the total in the count label.
     */
    static File[] files;
    String[] displayNames;
    /**
     * Start page from the intent's "position" extra; it also picks the entry of files that
     * currentFile points at.
     */
    private static int position;
    /**
     * Last delete toast, cancelled before a new one is shown so quick repeated deletes replace the
     * message instead of queueing it.
     */
    private Toast toast;
    AdView adView;
    private InterstitialAd interstitialAd;

    /**
     * Requests a new interstitial; called once at start and again from the close listener so a
     * later exit can have an ad ready.
     */
    private void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID")
                .build();
        interstitialAd.loadAd(adRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_creationview);

        bindViews();

        // The banner is only requested while a network is connected or connecting; the listener
        // below only logs the outcome.
        if (isNetworkAvailable()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.e("TAG", "onAdLoaded: loaded");

            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.e("TAG", "onAdFailedToLoad: fail");

            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
            }

        });

        Intent intent = getIntent();
        // getExtras is dereferenced directly, so a launching intent must carry extras with the
        // start index and the path array.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            position = bundle.getInt("position");
            filePaths = intent.getStringArrayExtra("filepath");
            photoCount = intent.getIntExtra("size", 0);
        }
        try {
            // Without mounted external storage a toast is shown and files becomes empty; otherwise
            // currentFile points at the app folder under external storage.
            if (!Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                Toast.makeText(this, "No SDCARD Found!", Toast.LENGTH_LONG)
                        .show();
                files = new File[0];
            } else {
                currentFile = new File(Environment.getExternalStorageDirectory() + File.separator +
                        AppConstants.FOLDER_NAME);
            }
            // Creates the app folder when it is absent. The intent's photos are taken only when
            // the path really is a directory.
            boolean directoryReady = currentFile.exists() || currentFile.mkdirs();
            if (directoryReady && currentFile.isDirectory()) {
                // Wraps each path in a File in the same order, so files[i] matches filePaths[i];
                // position must be a valid index into this array.
                files = new File[filePaths.length];
                for (int i = 0; i < files.length; i++) {
                    files[i] = new File(filePaths[i]);
                }
                displayNames = new String[files.length];
                fileNames = new String[files.length];
                currentFile = files[position].getAbsoluteFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The adapter reads files and filePaths whenever it is asked, so it is attached only
            // after the arrays exist; setCurrentItem then jumps to the start photo, e.g. position
            // 2 of 5 photos gives the label 3/5.
            pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(position);
            updateCountLabel();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Refreshes the count label on each page change; the length check skips it when there are
        // no photos.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int page) {
                try {
                    if (files.length > 0) {
                        updateCountLabel();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrolled(int page, float offset, int offsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });

        // The interstitial is configured and loaded only when the isAdVisible resource is true;
        // otherwise it never loads, isLoaded stays false and back simply finishes.
        interstitialAd = new InterstitialAd(this);
        if (getResources().getBoolean(R.bool.isAdVisible)) {

            interstitialAd.setAdUnitId(getString(R.string.INTRESTITIAL_AD_PUB_ID));
            interstitialAd.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdClosed() {
                    // The ad is only shown on the way out, so closing it ends the activity; a new
                    // load is started as well.
                    finish();
                    loadInterstitial();
                }
            });

            loadInterstitial();
        }
    }

    /**
     * True when the active network is connected or connecting; false when there is no active
     * network at all.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Must run right after setContentView, because onCreate uses adView and viewPager next; all
     * three action layouts send their clicks to onClick.
     */
    private void bindViews() {
        adView = findViewById(R.id.adView);
        viewPager = findViewById(R.id.viewpager);
        countLabel = findViewById(R.id.lbl_count);
        backButton = findViewById(R.id.img_backfullgallery);
        shareButton = findViewById(R.id.btn_sharefullgallery);
        deleteButton = findViewById(R.id.btn_deletefullgallery);
        backButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    /**
     * Stores the current page under pageKey before the framework saves the rest of the state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (viewPager != null) {
            outState.putInt(pageKey, viewPager.getCurrentItem());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Reads the saved page back, using 0 when the bundle has no entry under pageKey.
            savedPage = savedInstanceState.getInt(pageKey, 0);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // Back shows a ready interstitial, leaving the finish to its close listener; delete skips
        // the confirmation dialog once the "delete_image_alert" preference is true; share sends
        // the photo on screen.
        switch (v.getId()) {
            case R.id.img_backfullgallery:
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    finish();
                }
                break;
            case R.id.btn_deletefullgallery:
                if (CreationActivity.readBoolean(getApplicationContext(), "delete_image_alert",
                        false)) {
                    deleteCurrentPhoto();
                } else {
                    showDeleteDialog();
                }
                break;
            case R.id.btn_sharefullgallery:
                shareImage();
                break;
        }
    }

    /**
     * Shares the file at the current page through a FileProvider content URI with the authority
     * below, adding AppConstants.SHARE_TEXT; a missing file shows an error toast and closes the
     * viewer.
     */
    private void shareImage() {
        try {
            File file = files[viewPager.getCurrentItem()].getAbsoluteFile();
            if (file.exists()) {
                Uri uri = FileProvider.getUriForFile(
                        this, "ibox.forest.photo.frame.provider", file);

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_TEXT, AppConstants.SHARE_TEXT);
                intent.putExtra(Intent.EXTRA_STREAM, uri);

                try {
                    startActivity(Intent.createChooser(intent, "Share photo"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_img_not_found),
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the file's MediaStore row by matching the DATA column against its canonical path. If
     * no row matched and the absolute path differs, it tries again with that; e.g. a path through
     * a symbolic link has a canonical form that is not its absolute form. An IOException from
     * getCanonicalPath skips both deletes.
     */
    public void deleteFromMediaStore(ContentResolver contentResolver, File file) {
        try {
            String canonicalPath = file.getCanonicalPath();
            Uri uri = MediaStore.Files.getContentUri("external");

            int deletedRows = contentResolver.delete(uri, MediaStore.Files.FileColumns.DATA + "=?", new String[]{canonicalPath});
            if (deletedRows == 0) {
                // Retry with the non-canonical path when it differs
                String absolutePath = file.getAbsolutePath();
                if (!absolutePath.equals(canonicalPath)) {
                    contentResolver.delete(uri, MediaStore.Files.FileColumns.DATA + "=?", new String[]{absolutePath});
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the photo on screen in order: its MediaStore row, the file itself, then its slot in
     * both arrays. When the last photo goes the activity finishes; otherwise the label is rebuilt
     * from the shorter array, e.g. five photos become four and the total reads 4. A file already
     * gone only shows the not-found toast.
     */
    private void deleteCurrentPhoto() {
        try {
            File file = files[viewPager.getCurrentItem()].getAbsoluteFile();
            if (file.exists()) {
                deleteFromMediaStore(getContentResolver(), file);
                file.delete();
                int position = viewPager.getCurrentItem();
                pagerAdapter.removePhoto(position);
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(getApplicationContext(), "Delete photo successfully",
                        Toast.LENGTH_SHORT);
                toast.show();
                if (pagerAdapter.getCount() != 0) {
                    updateCountLabel();
                } else {
                    finish();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_img_not_found),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateCountLabel() {
        // One-based page over the total: current item 0 with 4 photos gives "1/4".
        String label = (viewPager.getCurrentItem() + 1) + "/" + files.length;
        countLabel.setText(label);
    }

    /**
     * Serves one page per entry of the static arrays; FragmentStatePagerAdapter lets off-screen
     * page fragments be destroyed and rebuilt from their saved arguments.
     */
    public class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        public PhotoPagerAdapter(FragmentManager fragment) {
            super(fragment);
        }


        @Override
        public Fragment getItem(int position) {
            // Each page gets the whole current path array plus its index, and picks its own path
            // from them.
            return Fragment_comman.newInstance(position, filePaths);
        }

        @Override
        public int getCount() {
            return files.length;
        }

        /**
         * Rebuilds files and filePaths without the entry at position, keeping the others in their
         * order, then tells the pager to refresh. An index outside the array removes nothing but
         * still triggers the refresh.
         */
        public void removePhoto(int position) {
            try {
                List<File> newList = new ArrayList<>();
                List<String> newPathList = new ArrayList<>();

                for (int i = 0; i < files.length; i++) {
                    if (position != i) {
                        newList.add(files[i]);
                        newPathList.add(filePaths[i]);
                    }
                }
                files = newList.toArray(new File[newList.size()]);
                filePaths = newPathList.toArray(new String[newPathList.size()]);
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes the pager rebuild all pages after
            // notifyDataSetChanged, so pages after a removed one are created again with their new
            // index and the shorter path array.
            return POSITION_NONE;
        }

    }

    /**
     * Asks before deleting and adds a checkbox inflated from checkbox_delete. If it is ticked when
     * DELETE is pressed, "delete_image_alert" is saved as true so later deletes skip this dialog.
     * The dialog is not cancelable, so only its two buttons close it.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertSelectStyle);
        builder.setTitle("Delete this photo?");
        builder.setCancelable(false);
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        final CheckBox checkBox = (CheckBox) getLayoutInflater().inflate(R.layout.checkbox_delete,
                null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams
                .MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = 35;
        layoutParams.topMargin = 10;
        container.addView(checkBox, layoutParams);
        builder.setView(container);
        builder.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (checkBox.isChecked()) {
                    CreationActivity.writeBoolean(getApplicationContext(), "delete_image_alert", true);
                }
                deleteCurrentPhoto();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * One pager page: it shows the photo at pageIndex of pathList, and both values come from its
     * arguments so the pager can rebuild it later.
     */
    public static class Fragment_comman extends Fragment {

        public static final String argPageKey = "ARG_PAGE";
        public static final String filePathKey = "FILE_PATH";
        private int pageIndex;
        String[] pathList;
        ImageView previewImage;

        /**
         * Puts the page index and path array into the fragment's arguments, which the framework
         * keeps when it recreates the fragment.
         */
        public static Fragment_comman newInstance(int page, String[] filePath) {

            Bundle args = new Bundle();
            args.putInt(argPageKey, page);
            args.putStringArray(filePathKey, filePath);
            Fragment_comman fragment = new Fragment_comman();
            fragment.setArguments(args);

            return fragment;

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            pageIndex = getArguments().getInt(argPageKey);
            pathList = getArguments().getStringArray(filePathKey);
        }

        @Override
        public View onCreateView(LayoutInflater
                                         inflater, ViewGroup container, Bundle savedInstanceState) {
            // Glide loads the path at pageIndex into imgRow without a fade. When the image is
            // ready the imgPreview bitmap is cleared, and both listener methods return false so
            // Glide still sets the result or the error itself.
            View rootView = inflater.inflate(R.layout.creationview_fragment, container, false);

            final ImageView rowImage = rootView.findViewById(R.id.imgRow);
            previewImage = rootView.findViewById(R.id.imgPreview);
            try {
                if (pathList != null) {
                    Glide.with(getActivity()).load(pathList[pageIndex]).dontAnimate()
                            .listener(new RequestListener<String, GlideDrawable>() {

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable>
                                        target, boolean isFromMemoryCache, boolean isFirstResource) {

                                    previewImage.setImageBitmap(null);
                                    return false;
                                }

                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> target,
                                        boolean isFirstResource) {
                                    return false;
                                }
                            }).into(rowImage);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return rootView;
        }

    }

    @Override
    public void onBackPressed() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            finish();
        }

    }
}
