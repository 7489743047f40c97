/*
 * Full-screen pager over saved photo paths handed in by the launching intent, with back, share and
 * delete buttons, a banner ad and an interstitial ad. onCreate copies the starting position and
 * path array into static fields, builds a File array parallel to filePaths, and gives the
 * ViewPager a PhotoPagerAdapter whose pages are Fragment_comman instances that each load one path
 * with Glide. files and filePaths must keep the same length and order, because sharing and
 * deleting index files by the pager's current item while each fragment indexes the path array it
 * was built with. A delete removes the entry from both arrays, rebuilds every page and refreshes
 * the counter label, and finishes the activity when nothing is left. Leaving the screen goes
 * through the interstitial when one is loaded, and its close handler is what finishes the
 * activity.
 */
package ibox.glass.photo.frame.activity;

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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CreationViewActivity extends AppCompatActivity implements View.OnClickListener{
    ViewPager viewPager;
    /**
     * Static, so both arrays belong to the class rather than to one instance; PhotoPagerAdapter
     * reads them directly for its count and its pages.
     */
    static File[] files;
    static String[] filePaths;

    LinearLayout shareButton,deleteButton,backButton;
    TextView countLabel;
    PhotoPagerAdapter pagerAdapter;
    int fileSize;
    String[] fileNames;
    String[] fileTitles;
    /**
     * Filled from the saved "pageno" value in onRestoreInstanceState.
     */
    int restoredPage;
    String pageKey = "pageno";
    /**
     * Starting page from the intent's "position" extra; it also indexes files to set currentFile,
     * so it has to be below filePaths.length.
     */
    static private int position = 0;
    /**
     * First the app folder under external storage, then, once the folder check passes, the file
     * shown on the starting page.
     */
    File currentFile;
    AdView bannerAd;
    private Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_creationview);
        bindViews();
        if (isOnline()) {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            bannerAd.loadAd(adRequest);
        }
        bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                Log.e("TAG", "onAdLoaded: loaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                Log.e("TAG", "onAdFailedToLoad: fail");
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when when the user is about to return
                // to the app after tapping on an ad.
            }
        });
        Intent i = getIntent();
        if (i != null){
            // The intent supplies the starting page and the full path list, and filePaths then
            // drives both the files array and every fragment.
            position = i.getExtras().getInt("position");
            filePaths = i.getStringArrayExtra("filepath");
            fileSize = i.getIntExtra("size",0);
        }
        try {
            // Only the mounted state counts as present; in any other state files becomes an empty
            // array, so the pager has no pages.
            boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

            if (!isSDPresent) {
                Toast.makeText(this, "No SDCARD Found!", Toast.LENGTH_LONG).show();
                files = new File[0];
            } else {

                currentFile = new File(Environment.getExternalStorageDirectory()
                        + File.separator + AppConstants.FOLDER_NAME);
            }

            // The folder is only read when it exists or could be created
            boolean dirReady = true;
            // mkdirs returns false when the folder cannot be created, which leaves dirReady false
            // and skips building the arrays below.
            if (!(currentFile.exists()))
                dirReady = currentFile.mkdirs();

            if (dirReady && currentFile.isDirectory()) {
                // The intent's paths, so each page shares and deletes the file it shows.
                files = new File[filePaths.length];
                // Index k in files matches index k in filePaths, e.g. paths {a.jpg, b.jpg} give
                // files {File(a.jpg), File(b.jpg)}.
                for (int k = 0; k < files.length; k++) {
                    files[k] = new File(filePaths[k]);
                }
                fileNames = new String[files.length];
                fileTitles = new String[files.length];

                // position must be a valid index into files here; an out-of-range value jumps to
                // the catch below, where it is only printed.
                currentFile = files[position].getAbsoluteFile();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try{
            // Kept in its own try so the page listener and the ad setup after it still run if
            // building the adapter throws.
            pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            // setCurrentItem comes after setAdapter because the pager has no pages to move to
            // until it has an adapter.
            viewPager.setCurrentItem(position);
            updateCounter();
        } catch(Exception e) {
            e.printStackTrace();
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }
            @Override
            public void onPageSelected(int i) {
                try {
                    // The length check keeps updateCounter from running once the list is empty.
                    if (files.length > 0) {
                        updateCounter();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        // Created whether or not ads are on, because onClick and onBackPressed call isLoaded on
        // it; with ads off it gets no ad unit id and no load request, so those paths simply
        // finish.
        mInterstitialAd = new InterstitialAd(this);

        if(getResources().getBoolean(R.bool.isAdVisible)) {

            mInterstitialAd.setAdUnitId(getString(R.string.INTRESTITIAL_AD_PUB_ID));
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                }

                @Override
                public void onAdClosed() {

                    // Back and the back button show the interstitial instead of finishing, so the
                    // finish they deferred happens here when it closes; a new one is then
                    // requested.
                    finish();
                    requestNewInterstitial();
                }

            });
            requestNewInterstitial();
        }

    }

    public boolean isOnline() {
        ConnectivityManager cm =
                ( ConnectivityManager ) getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A null active network means offline; only the banner request is gated by this check.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
    private InterstitialAd mInterstitialAd;

    /**
     * Builds a test-device request and loads the next interstitial; runs at setup and again after
     * each close.
     */
    private void requestNewInterstitial(){
        final AdRequest adRequest = new AdRequest.Builder().addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID").build();
        mInterstitialAd.loadAd(adRequest);
    }
    private void bindViews(){

        bannerAd = findViewById(R.id.adView);
        viewPager  = findViewById(R.id.viewpager);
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
        if (viewPager != null) {
            // Saved under pageKey so onRestoreInstanceState can read the page back into
            // restoredPage.
            outState.putInt(pageKey, viewPager.getCurrentItem());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            restoredPage = savedInstanceState.getInt(pageKey, 0);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * Builds pages from the static files and filePaths arrays, so getCount and getItem follow
     * whatever removePage last assigned.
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
            // Each fragment receives its index together with the current path array rather than a
            // single path.
            return Fragment_comman.newInstance(position,filePaths);
        }

        /**
         * Builds new arrays without index pos and keeps the rest in order, e.g. pos 1 of {a, b, c}
         * leaves {a, c}; both arrays change together so their indices keep matching, and a pos
         * outside the range removes nothing.
         */
        public void removePage(int pos) {
            try {
                List<File> tempFiles = new ArrayList<File>();
                List<String> tempFilepath = new ArrayList<String>();

                for (int i = 0; i < files.length; i++) {
                    if (pos != i) {
                        tempFiles.add(files[i]);
                        tempFilepath.add(filePaths[i]);

                    }
                }
                files = tempFiles.toArray(new File[tempFiles.size()]);
                filePaths = tempFilepath.toArray(new String[tempFilepath.size()]);
                // With getItemPosition returning POSITION_NONE, this makes the pager drop and
                // recreate every page, so no fragment keeps an index into the old array.
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Forces all pages to be rebuilt after a removal
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.img_backfullgallery:

                // A loaded interstitial is shown and finish is left to its close listener;
                // otherwise the activity finishes right away.
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
                else {
                    finish();
                }

                break;
            case R.id.btn_sharefullgallery:
                shareCurrentPhoto();
                break;
            case R.id.btn_deletefullgallery:
                // The "delete_image_alert" flag is stored once the user ticks the confirmation
                // dialog's checkbox, and from then on deletes skip the dialog.
                boolean alert = CreationActivity.readBoolean(getApplicationContext(),"delete_image_alert",false);
                if(alert){
                    deleteCurrentPhoto();
                }else{
                    showDeleteConfirm();
                }
                break;
        }
    }
    /**
     * Share currently viewing photo
     */
    private void shareCurrentPhoto() {
        try {

            // Current view
            int currentPosition = viewPager.getCurrentItem();
            // The pager index lines up with files because removePage keeps both arrays in step.
            File fileWithinMyDir = files[currentPosition].getAbsoluteFile();

            if (fileWithinMyDir.exists()) {

                // The authority has to match a FileProvider declared for the app; the content URI
                // lets the receiving app read the file without being handed a raw path.
                Uri contentUri = FileProvider.getUriForFile(this, "ibox.glass.photo.frame.provider", fileWithinMyDir);


                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_TEXT, AppConstants.SHARE_TEXT);
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

                try {
                    startActivity(Intent.createChooser(shareIntent,
                            "Share photo"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // file not found
                Toast.makeText(getApplicationContext(),
                        getString(R.string.error_img_not_found),
                        Toast.LENGTH_SHORT).show();
                // When the file no longer exists the viewer closes after showing the toast.
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Removes the media index row whose DATA column equals the file's path, trying the canonical
     * path first and, only when no row matched and the absolute path differs from it, the absolute
     * path.
     */
    public void deleteFromMediaStore(ContentResolver resolver, File file) {
        try {
            // getCanonicalPath can throw IOException, which is caught and printed, leaving the
            // index untouched.
            final String filePath = file.getCanonicalPath();
            final Uri contentUri = MediaStore.Files.getContentUri("external");
            final int deletedRows = resolver.delete(contentUri,
                    MediaStore.MediaColumns.DATA + "=?",
                    new String[] { filePath });

            if (deletedRows == 0) {
                // Unable to delete using canonical path, trying again with system one
                final String systemFilePath = file.getAbsolutePath();
                if (!systemFilePath.equals(filePath)) {
                    resolver.delete(contentUri,
                            MediaStore.MediaColumns.DATA + "=?",
                            new String[] { systemFilePath });
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delete currently viewing photo
     */
    private void deleteCurrentPhoto() {
        try {
            // Current view
            int currentPosition = viewPager.getCurrentItem();

            File fileWithinMyDir = files[currentPosition].getAbsoluteFile();
            if (fileWithinMyDir.exists()) {
                try {
                    // The media index entry goes first, then the file itself; the page is removed
                    // from the pager whatever File.delete returns.
                    deleteFromMediaStore(getContentResolver(),fileWithinMyDir);
                    fileWithinMyDir.delete();
                    int pos = viewPager.getCurrentItem();
                    pagerAdapter.removePage(pos);
                    // Cancelling the previous toast means rapid deletes replace the message
                    // instead of queuing one per delete.
                    if(toast!=null)
                        toast.cancel();
                    toast = Toast.makeText(getApplicationContext(),"Delete photo successfully", Toast.LENGTH_SHORT);
                    toast.show();
                    // An empty adapter closes the viewer; otherwise the label is recomputed
                    // against the shorter list.
                    if (pagerAdapter.getCount() != 0) {
                        updateCounter();
                    } else {
                        finish();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.error_img_not_found),
                        Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateCounter() {
        // Produces a one-based label, e.g. current item 2 with 5 files shows "3/5".
        int current = viewPager.getCurrentItem() + 1;
        int total = files.length;
        String textValue = (current) + "/" + total;
        countLabel.setText(textValue);
    }
    /**
     * Builds a non-cancelable dialog holding a checkbox; pressing DELETE with the box ticked
     * stores the flag that lets onClick delete without asking next time, and CANCEL only
     * dismisses.
     */
    private void showDeleteConfirm(){
        AlertDialog.Builder alert = new AlertDialog.Builder(CreationViewActivity.this,R.style.AlertSelectStyle);
        alert.setTitle("Delete this photo?");
        alert.setCancelable(false);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final CheckBox checkBox = (CheckBox)getLayoutInflater().inflate(R.layout.checkbox_delete,null);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 35;
        params.topMargin = 10;
        layout.addView(checkBox,params);
        alert.setView(layout);

        alert.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                boolean flag = checkBox.isChecked();
                if(flag){
                    CreationActivity.writeBoolean(getApplicationContext(),"delete_image_alert",true);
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
        // Same path as the back button: the interstitial if loaded, otherwise finish.
        if(mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
        else{
            finish();
        }
    }

    /**
     * One pager page, which reads its index and path array from its arguments and loads
     * paths[page] into the main image.
     */
    public static class Fragment_comman extends Fragment {
        private int page;
        public static final String ARG_PAGE_KEY = "ARG_PAGE";
        public static final String FILE_PATH_KEY="FILE_PATH";
        ImageView preview;
        String[] paths;
        public static Fragment_comman newInstance(int page,String[] filePaths) {
            Bundle args = new Bundle();
            args.putInt(ARG_PAGE_KEY, page);
            args.putStringArray(FILE_PATH_KEY,filePaths);
            Fragment_comman fragment = new Fragment_comman();
            fragment.setArguments(args);
            return fragment;
        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Read from arguments in onCreate, so a page recreated by the state adapter gets its
            // index and paths back.
            page = getArguments().getInt(ARG_PAGE_KEY);
            paths = getArguments().getStringArray(FILE_PATH_KEY);
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View itemView = inflater.inflate(R.layout.creationview_fragment, container, false);
            ImageView imageView = itemView.findViewById(R.id.imgRow);
            preview = itemView.findViewById(R.id.imgPreview);
            try {
                // With no path array the page stays blank; paths[page] assumes page is inside the
                // array the fragment was given.
                if(paths!=null){
                    Glide.with(getActivity())
                            .load(paths[page])
                            .dontAnimate()
                            .listener(new RequestListener<String, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                    // Returning false lets Glide handle the failure in its usual
                                    // way.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromCache, boolean isFirstResource) {
                                    // Clears the preview image once the photo is ready; returning
                                    // false still lets Glide set the drawable on the target.
                                    preview.setImageBitmap(null);
                                    return false;
                                }
                            })
                            .into(imageView);
                }

            } catch(Exception e) {
                e.printStackTrace();
            }
            return itemView;
        }
    }

}
