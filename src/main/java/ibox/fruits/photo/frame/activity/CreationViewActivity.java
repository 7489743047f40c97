/*
 * Shows a swipeable full-screen viewer over the image paths passed in the launching intent,
 * opening at the given position, with share and delete actions for the page in view and a
 * one-based page counter. The path array and a parallel File array are static fields. The pager
 * adapter reads them for its page count and its pages, and deleting rebuilds both so they stay
 * aligned index for index. Each page is a fragment that receives the whole path array plus its own
 * index and loads that path with Glide. Leaving by the back button or the back key shows a loaded
 * interstitial first, and closing it finishes the screen; with no loaded ad the screen finishes at
 * once.
 */
package ibox.fruits.photo.frame.activity;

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

public class CreationViewActivity extends AppCompatActivity implements  View.OnClickListener {
    /**
     * viewPager is this instance's. filePaths is static, so every instance of this activity shares
     * it and the last one created overwrites it.
     */
    ViewPager viewPager;
    static String[] filePaths;

    TextView countLabel;
    LinearLayout shareButton, deleteButton, backButton;

    int size;
    String[] pathList, nameList;
    File currentFile;
    /**
     * Parallel to filePaths: files[k] is built from filePaths[k], and removePage drops the same
     * index from both. Like filePaths it is static, so every instance shares it.
     */
    static File[] files;
    PhotoPagerAdapter adapter;
    /**
     * Receives the page saved under pageNoKey from onRestoreInstanceState, or 0 when the bundle
     * lacks that key.
     */
    int savedPage;
    String pageNoKey = "pageno";
    AdView bannerAd;

    /**
     * Page index from the intent's position extra. It picks the opening page and the file first
     * assigned to currentFile.
     */
    private static int position;
    /**
     * The last delete toast, kept so the next delete cancels it instead of queueing a second
     * message behind it.
     */
    private Toast toast;

    private InterstitialAd interstitialAd;

    /**
     * Requests the next interstitial. It runs at setup and again after each close, so a later exit
     * has an ad ready to show.
     */
    private void loadInterstitialAd() {
        interstitialAd.loadAd(new AdRequest.Builder()
                .addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID")
                .build());
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_creationview);
        bindViews();


        // The banner is requested only while a network is active or connecting; with none it is
        // not loaded at all.
        if (isNetworkAvailable()) {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            bannerAd.loadAd(adRequest);
        }
        // logs the banner's load results
        bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.e("TAG", "onAdLoaded: loaded");
            }

            @Override
            public void onAdFailedToLoad(int i) {
                Log.e("TAG", "onAdFailedToLoad: fail");
            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdClosed() {

            }
        });
        // The extras fill position, the static filePaths and size (0 when absent). The file array,
        // the adapter and the opening page below all depend on filePaths and position being set
        // here.
        Intent i = getIntent();
        if (i != null) {
            position = i.getExtras().getInt("position");
            filePaths = i.getStringArrayExtra("filepath");
            size = i.getIntExtra("size", 0);
        }

        try {
            String state = Environment.getExternalStorageState();

            // When storage is not mounted, a toast is shown and there are no pages. currentFile
            // stays unset and the catch below skips the rest of the block.
            if (!state.equals(Environment.MEDIA_MOUNTED)) {
                Toast.makeText(CreationViewActivity.this, "No SDCARD Found!", Toast.LENGTH_LONG).show();
                files = new File[0];
            } else {
                // This is the app folder under external storage. It is checked and created below,
                // but the pages come from filePaths, not from listing this folder.
                currentFile = new File(Environment.getExternalStorageDirectory() + File.separator + AppConstants.FOLDER_NAME);
            }
            boolean success = true;
            // Creates the folder on first use. If that fails, files is not set.
            if (!currentFile.exists()) {
                success = currentFile.mkdirs();
            }
            if (success && currentFile.isDirectory()) {
                // Page order is the intent's path order, so a page's file is the one it shows.
                files = new File[filePaths.length];
                for (int k = 0; k < files.length; k++) {
                    files[k] = new File(filePaths[k]);
                }
                pathList = new String[files.length];
                nameList = new String[files.length];
                // Example: three paths with position 2 give a files array of length 3 and set
                // currentFile to the third path's absolute file.
                currentFile = files[position].getAbsoluteFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            adapter = new PhotoPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(adapter);
            // Moves to the launching page before the counter is drawn, so the label reads position
            // + 1 over the file count.
            viewPager.setCurrentItem(position);
            updateCounter();
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                try {
                    // The length check stops the counter from updating when there are no pages.
                    if (files.length > 0) {
                        updateCounter();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        interstitialAd = new InterstitialAd(this);
        // The interstitial gets a unit id, a listener and a load request only when the isAdVisible
        // resource is true. Otherwise it never loads, isLoaded stays false, and every exit
        // finishes directly.
        if (getResources().getBoolean(R.bool.isAdVisible)) {
            interstitialAd.setAdUnitId(getString(R.string.INTRESTITIAL_AD_PUB_ID));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {

                }

                @Override
                public void onAdClosed() {

                    // Closing the ad ends the screen, so the exit paths that show the ad depend on
                    // this call to leave.
                    CreationViewActivity.this.finish();
                    loadInterstitialAd();
                }
            });
            loadInterstitialAd();
        }

    }

    /**
     * True only when an active network exists and reports connected or connecting.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Must run right after setContentView, because onCreate uses bannerAd and viewPager straight
     * away. All three buttons route their clicks to onClick.
     */
    private void bindViews() {
        bannerAd = findViewById(R.id.adView);
        viewPager = findViewById(R.id.viewpager);
        countLabel = findViewById(R.id.lbl_count);
        backButton = findViewById(R.id.img_backfullgallery);
        shareButton = findViewById(R.id.btn_sharefullgallery);
        deleteButton = findViewById(R.id.btn_deletefullgallery);

        backButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the page in view under pageNoKey, and skips this when the pager was never bound.
        if (viewPager != null) {
            outState.putInt(pageNoKey, viewPager.getCurrentItem());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            savedPage = savedInstanceState.getInt(pageNoKey, 0);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * One pager page. Its arguments carry its index and the full path array, and onCreateView
     * loads paths[index].
     */
    public static class Fragment_comman extends Fragment {
        public static final String ARG_PAGE_KEY = "ARG_PAGE";
        public static final String FILE_PATH_KEY = "FILE_PATH";
        private int page;
        ImageView previewImage;
        String[] paths;

        /**
         * Factory used by PhotoPagerAdapter. Keeping the data in the arguments lets the framework
         * rebuild the fragment with the same page and paths.
         */
        public static Fragment_comman newInstance(int page, String[] paths) {
            Bundle args = new Bundle();
            args.putInt(ARG_PAGE_KEY, page);
            args.putStringArray(FILE_PATH_KEY, paths);
            Fragment_comman fragment = new Fragment_comman();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            page = getArguments().getInt(ARG_PAGE_KEY);
            paths = getArguments().getStringArray(FILE_PATH_KEY);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.creationview_fragment, container, false);
            ImageView rowImage = rootView.findViewById(R.id.imgRow);
            previewImage = rootView.findViewById(R.id.imgPreview);
            try {
                if (paths != null) {
                    // Loads the page's path into the row image without animation. When the image
                    // is ready the preview image is cleared, and returning false from either
                    // callback lets Glide carry on with its normal handling of the result or
                    // error.
                    Glide.with(getActivity())
                            .load(paths[page])
                            .dontAnimate()
                            .listener(new RequestListener<String, GlideDrawable>() {
                                @Override
                                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean fromCache, boolean isFirstResource) {
                                    previewImage.setImageBitmap(null);
                                    return false;
                                }

                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                    return false;
                                }
                            })
                            .into(rowImage);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return rootView;
        }
    }

    /**
     * The count comes from files and each page from filePaths, so the two static arrays must have
     * equal length for every index the pager asks for.
     */
    public class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);

        }

        @Override
        public int getCount() {
            return files.length;
        }

        @Override
        public Fragment getItem(int position) {
            return Fragment_comman.newInstance(position, filePaths);
        }

        /**
         * Rebuilds both arrays without the given index and keeps their order. Example: paths A, B
         * and C with index 1 leave A and C, and page 1 now shows C.
         */
        public void removePage(int index) {
            try {
                List<File> myFileList = new ArrayList<File>();
                List<String> myPathList = new ArrayList<String>();
                for (int i = 0; i < files.length; i++) {
                    if (index != i) {
                        myFileList.add(files[i]);
                        myPathList.add(filePaths[i]);
                    }
                }
                files = myFileList.toArray(new File[myFileList.size()]);
                filePaths = myPathList.toArray(new String[myPathList.size()]);
                notifyDataSetChanged();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged.
            // Pages after a removed index are then rebuilt with the shifted paths instead of
            // keeping their old fragments.
            return POSITION_NONE;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.img_backfullgallery:
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    finish();

                }
                break;
            case R.id.btn_sharefullgallery:
                shareCurrentPhoto();
                break;

            case R.id.btn_deletefullgallery:
                // A stored true for delete_image_alert, written when the dialog's checkbox is
                // ticked, makes later deletes skip the confirmation. The default false shows the
                // dialog.
                boolean skipDialog = CreationActivity.readBoolean(getApplicationContext(), "delete_image_alert", false);
                if (skipDialog) {
                    deleteCurrentPhoto();
                } else {
                    showDeleteConfirmation();
                }
                break;
        }
    }

    /**
     * Shares the page in view through a FileProvider content URI, which lets the receiving app
     * read the file. If the file no longer exists, an error toast shows and the screen closes.
     */
    private void shareCurrentPhoto() {
        try {
            final int index = viewPager.getCurrentItem();
            File imageFile = files[index].getAbsoluteFile();
            if (imageFile.exists()) {
                Uri uri = FileProvider.getUriForFile(CreationViewActivity.this, "ibox.fruits.photo.frame.provider", imageFile);
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/*");
                share.putExtra(Intent.EXTRA_TEXT, AppConstants.SHARE_TEXT);
                share.putExtra(Intent.EXTRA_STREAM, uri);
                try {
                    startActivity(Intent.createChooser(share, "Share photo"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_img_not_found), Toast.LENGTH_SHORT).show();
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Removes the file's MediaStore entry, retrying with the absolute path if the canonical one matched nothing
    public void deleteFromMediaStore(ContentResolver resolver, File file) {
        String canonicalPath;
        try {
            canonicalPath = file.getCanonicalPath();
            Uri uri = MediaStore.Files.getContentUri("external");
            // The DATA column holds the stored path text, so a row matches only when the path
            // string is identical.
            int result = resolver.delete(uri,
                    MediaStore.Files.FileColumns.DATA + "=?", new String[]{canonicalPath});
            if (result == 0) {
                final String absolutePath = file.getAbsolutePath();
                if (!absolutePath.equals(canonicalPath)) {
                    resolver.delete(uri,
                            MediaStore.Files.FileColumns.DATA + "=?", new String[]{absolutePath});
                }
            }
        } catch (IOException e) {
            // If the canonical path cannot be resolved, neither delete runs.
            e.printStackTrace();
        }
    }

    private void deleteCurrentPhoto() {
        try {
            int index = viewPager.getCurrentItem();
            // The steps run in a fixed order: the MediaStore row is removed, then the file, then
            // the page from both static arrays.
            File imageFile = files[index].getAbsoluteFile();
            if (imageFile.exists()) {
                deleteFromMediaStore(getContentResolver(), imageFile);
                imageFile.delete();
                adapter.removePage(index);
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(getApplicationContext(), "Delete photo successfully", Toast.LENGTH_SHORT);
                toast.show();
                // With pages left, the counter is refreshed after the pager has clamped its
                // current item into range. Example: deleting page 3 of 3 leaves 2 files, and the
                // counter reads 2/2. Deleting the only remaining page finishes the screen.
                if (adapter.getCount() != 0) {
                    updateCounter();
                } else {
                    finish();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_img_not_found), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateCounter() {
        // The counter is one-based: current item 0 of 5 files reads 1/5.
        String counter = viewPager.getCurrentItem() + 1 + "/" + files.length;
        countLabel.setText(counter);
    }

    private void showDeleteConfirmation() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AlertSelectStyle);
        alert.setTitle("Delete this photo?");
        // Not cancelable, so only DELETE or CANCEL closes the dialog.
        alert.setCancelable(false);
        LinearLayout parent = new LinearLayout(this);
        parent.setOrientation(LinearLayout.VERTICAL);
        final CheckBox checkBox = (CheckBox) getLayoutInflater().inflate(R.layout.checkbox_delete, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 35;
        params.topMargin = 10;
        parent.addView(checkBox, params);
        alert.setView(parent);
        alert.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Ticking the box saves delete_image_alert as true before the delete runs, so the
                // next delete from onClick skips this dialog.
                if (checkBox.isChecked()) {
                    CreationActivity.writeBoolean(getApplicationContext(), "delete_image_alert", true);
                }
                deleteCurrentPhoto();
                dialog.dismiss();
            }
        });
        alert.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.create().show();
    }

    @Override
    public void onBackPressed() {
        // This is the same exit as the back button: a loaded interstitial is shown, and its close
        // listener finishes the screen.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            finish();
        }
    }
}
