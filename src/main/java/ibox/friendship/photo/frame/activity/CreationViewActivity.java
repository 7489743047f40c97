/*
 * Shows saved images full screen, one page each, from the paths passed in the launching intent.
 * The screen has a page counter, share and delete actions, a banner ad, and an interstitial shown
 * on leaving. onCreate binds the views, reads the start position and the path array, builds the
 * File array from those paths, then attaches the pager adapter and selects the start page. The
 * static files and filePaths arrays are shared by the activity, its adapter and the delete code.
 * They must stay the same length and order, because the adapter counts files while each page loads
 * its image from filePaths.
 */
package ibox.friendship.photo.frame.activity;

import android.content.ContentResolver;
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
    ViewPager viewPager;
    ImagePagerAdapter pagerAdapter;
    LinearLayout btnShare,btnDelete,btnBack;
    /**
     * Static, so it holds the start index from the most recent launching intent; it only chooses
     * the first page shown.
     */
    private static int position;
    private Toast toast;
    /**
     * Shared with the adapter and the delete code. onCreate rebuilds it from filePaths, and
     * removeItem replaces it together with filePaths.
     */
    static File[] files;
    File folder;
    String[] displayNames;
    String[] secondaryNames;
    TextView lbl_count;
    int totalCount;
    /**
     * Bundle key under which onSaveInstanceState stores the current page index.
     */
    String pageNoKey = "pageno";
    int restoredPage;
    private InterstitialAd interstitialAd;
    /**
     * Index-aligned with files. Every page fragment receives this whole array and reads only the
     * entry at its own index.
     */
    static String[] filePaths;
    AdView adView;

    private void loadInterstitialAd() {
        // A fresh request is built on each call. The close handler calls this again, so a later
        // exit can show another ad.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID").build();
        interstitialAd.loadAd(adRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_creationview);
        // Views must be bound first, because the ad setup and pager code below dereference adView
        // and viewPager.
        bindViews();

        // The banner is requested only when a network is active or connecting. Its listener only
        // logs whether loading succeeded or failed.
        if(isNetworkAvailable()){
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.e("TAG", "onAdLoaded: loaded" );
            }

            @Override
            public void onAdFailedToLoad(int i) {
                Log.e("TAG", "onAdFailedToLoad: fail" );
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
        Intent intent = getIntent();
        if (intent != null) {
            // When the position extra is missing, getInt yields 0 and the pager starts on the
            // first page.
            position = intent.getExtras().getInt("position");
            filePaths = intent.getStringArrayExtra("filepath");
            totalCount = intent.getIntExtra("size", 0);
        }
        try {
            String state = Environment.getExternalStorageState();
            // Without mounted storage, files becomes empty and folder stays unset. The folder
            // check below then throws into the catch, and the pager opens with no pages.
            if(!state.equals(Environment.MEDIA_MOUNTED)){
                Toast.makeText(this,"No SDCARD Found!",Toast.LENGTH_LONG).show();
                files = new File[0];
            } else {
                folder = new File(Environment.getExternalStorageDirectory() + File.separator + AppConstants.FOLDER_NAME);
            }
            boolean success = true;
            // Creates the app folder if it is absent. The intent paths become pages only when it
            // exists as a directory.
            if (!folder.exists()) {
                success = folder.mkdirs();
            }

            if (success && folder.isDirectory()) {
                // Built from the intent's paths, so each page shares and deletes the file it shows.
                files = new File[filePaths.length];
                for (int i = 0; i < files.length; i++) {
                    files[i] = new File(filePaths[i]);
                }
                displayNames = new String[files.length];
                secondaryNames = new String[files.length];
                folder = files[position].getAbsoluteFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The adapter must be attached before setCurrentItem, and the counter updated after
            // it, so the counter reflects the start page. For example, position 2 with 5 files
            // shows 3/5.
            pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(position);
            this.updateCounter();
        }catch (Exception e){
            e.printStackTrace();
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            // Keeps the page counter in sync with the shown page
            @Override
            public void onPageSelected(int position) {
                try {
                    if(files.length > 0)
                        updateCounter();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The interstitial is always created so the back handlers can query isLoaded. Without the
        // ad flag it gets no unit and no request, so isLoaded stays false and those handlers
        // finish directly.
        interstitialAd = new InterstitialAd(this);
        if (this.getResources().getBoolean(R.bool.isAdVisible)) {
            interstitialAd.setAdUnitId(getString(R.string.INTRESTITIAL_AD_PUB_ID));
            interstitialAd.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdClosed() {
                    // Closing the ad is the exit path. The back handlers skip finish when they
                    // show the ad, so the activity finishes here.
                    finish();
                    CreationViewActivity.this.loadInterstitialAd();
                }
            });
            loadInterstitialAd();
        }
    }

    /**
     * Returns true when an active network exists and is connected or connecting. With no active
     * network the info is null and the result is false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting())
            return true;

        return false;
    }

    private void bindViews() {
        adView = findViewById(R.id.adView);
        viewPager = findViewById(R.id.viewpager);
        lbl_count = findViewById(R.id.lbl_count);
        btnBack = findViewById(R.id.img_backfullgallery);
        btnShare = findViewById(R.id.btn_sharefullgallery);
        btnDelete = findViewById(R.id.btn_deletefullgallery);
        btnBack.setOnClickListener(this);
        btnShare.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // viewPager is null only if saving happens before bindViews. Otherwise the shown page
        // index is stored under pageNoKey.
        if(viewPager!=null){
            outState.putInt(pageNoKey, viewPager.getCurrentItem());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if(savedInstanceState!=null){
            restoredPage = savedInstanceState.getInt(pageNoKey, 0);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_deletefullgallery:
                // The stored flag is set from the delete dialog's checkbox. When it is true, the
                // confirmation is skipped and the delete runs at once.
                if (CreationActivity.readBoolean(getApplicationContext(), "delete_image_alert", false)) {
                    deleteCurrentPhoto();
                } else {
                    showDeleteDialog();
                }
                break;
            case R.id.btn_sharefullgallery:
                shareCurrentPhoto();
                break;
            case R.id.img_backfullgallery:
                 // A loaded interstitial is shown and its close handler finishes the activity;
                 // otherwise the screen closes immediately.
                 if (this.interstitialAd.isLoaded()){
                    this.interstitialAd.show();
                }else{
                    finish();
                }
                break;
                default:
                break;
        }
    }
    public class ImagePagerAdapter extends FragmentStatePagerAdapter {
        public ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int i) {
            // Each page gets its index plus the current path array. Both are stored in its
            // arguments, so the page can be recreated with the same data.
            return Fragment_comman.newInstance(i,filePaths);
        }
        @Override
        public int getCount() {
            // Counts files, so filePaths must be at least as long, or a page would index past the
            // end of its array.
            return files.length;
        }
        /**
         * Rebuilds both arrays without index position, keeping them aligned. For example, removing
         * position 1 from 4 files leaves 3, and old indices 2 and 3 become 1 and 2. A position
         * outside the range leaves the contents unchanged. If filePaths is shorter than files, the
         * loop throws before either array is replaced.
         */
        public void removeItem(int position) {
            try {
                int size = files.length;
                List<File> keptFiles = new ArrayList<>();
                List<String> keptPaths = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    if (position != i) {
                        keptFiles.add(files[i]);
                        keptPaths.add(filePaths[i]);
                    }

                }
                files = keptFiles.toArray(new File[keptFiles.size()]);
                filePaths = keptPaths.toArray(new String[keptPaths.size()]);
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE marks every page as changed on notifyDataSetChanged. After a removal,
            // all pages are rebuilt with the shortened filePaths and shifted indices instead of
            // keeping stale fragments.
            return POSITION_NONE;
        }
    }

    /**
     * A page fragment that takes its index and path array only from its arguments, which the
     * framework restores when it recreates the fragment.
     */
    public static class Fragment_comman extends Fragment {
        public static final String pageArgKey = "ARG_PAGE";
        public static final String filePathKey = "FILE_PATH";
        private int page;
        ImageView previewImage;
        String[] filePaths;
        public static Fragment_comman newInstance(int page,String[] filePaths) {
            Bundle args = new Bundle();
            args.putInt(pageArgKey, page);
            args.putStringArray(filePathKey, filePaths);
            Fragment_comman fragment = new Fragment_comman();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Arguments are read here so that page and filePaths are set before onCreateView uses
            // them.
            page = getArguments().getInt(pageArgKey);
            filePaths= getArguments().getStringArray(filePathKey);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.creationview_fragment, container, false);
            ImageView imgRow = rootView.findViewById(R.id.imgRow);
            previewImage = rootView.findViewById(R.id.imgPreview);
            try {
                // A null path array leaves the page blank. An out-of-range page index throws into
                // the catch, and the empty view is still returned.
                if(filePaths != null){
                    Glide.with(getActivity()).load(filePaths[page]).dontAnimate().listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            // Returning false keeps Glide's default failure handling.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromCache, boolean isFirstResource) {
                            // Once the image is ready, the preview view is cleared so only the
                            // loaded picture shows. Returning false still lets Glide place the
                            // resource into imgRow.
                            previewImage.setImageBitmap(null);
                            return false;
                        }
                    }).into(imgRow);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return rootView;
        }
    }
    private void shareCurrentPhoto() {
        try {
            // Shares the file behind the page currently shown. An index outside files throws into
            // the outer catch.
            File file = files[viewPager.getCurrentItem()].getAbsoluteFile();
            if (file.exists()) {
                // FileProvider builds a content URI for the file under this authority. The
                // authority must match a provider configured for the app, or the call throws into
                // the outer catch.
                final Uri photoURI = FileProvider.getUriForFile(this, "ibox.friendship.photo.frame.provider", file);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_TEXT, AppConstants.SHARE_TEXT);
                shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
                try {
                    // A failure to start the chooser is only logged, and the screen stays open.
                    startActivity(Intent.createChooser(shareIntent, "Share photo"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                // If the file is gone, an error toast is shown and the viewer closes.
                Toast.makeText(getApplicationContext(), getString(R.string.error_img_not_found), Toast.LENGTH_SHORT).show();
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void deleteFromMediaStore(ContentResolver contentResolver, File file) {
        try {
            // Media rows are matched on the DATA column, first by the canonical path.
            String canonicalPath = file.getCanonicalPath();
            Uri uri = MediaStore.Files.getContentUri( "external");
            int deletedRows = contentResolver.delete(uri,
                    MediaStore.Images.Media.DATA + "=?",
                    new String[]{canonicalPath});
            // If nothing matched and the absolute path differs from the canonical one, as when a
            // symbolic link is in the path, the delete is retried with the absolute path. When the
            // two paths are equal, a retry could not match anything new.
            if (deletedRows == 0) {
                String absolutePath = file.getAbsolutePath();
                if (!absolutePath.equals(canonicalPath)) {
                    contentResolver.delete(uri,
                            MediaStore.Images.Media.DATA + "=?",
                            new String[]{absolutePath});
                }
            }
        } catch (IOException e) {
            // If the canonical path cannot be resolved, no media row is removed.
            e.printStackTrace();
        }
    }


    /**
     * Order: remove the media row and the file, then the adapter entry at the current page, then
     * replace the toast, then refresh the counter or close. The previous toast is cancelled so
     * rapid deletes don't queue messages.
     */
    private void deleteCurrentPhoto() {
        try {
            File file = files[viewPager.getCurrentItem()].getAbsoluteFile();
            if (file.exists()) {
                deleteFromMediaStore(getContentResolver(), file);
                file.delete();
                // Read again after deletion. It still names the same page, because the pager has
                // not changed yet.
                int pos = viewPager.getCurrentItem();
                pagerAdapter.removeItem(pos);
                if(toast != null){
                    toast.cancel();
                }
                toast = Toast.makeText(getApplicationContext(), "Delete photo successfully", Toast.LENGTH_SHORT);
                toast.show();
                // After the removal the pager clamps its current item into the new range. Deleting
                // the last of 3 pages at index 2 shows 2/2; deleting the only page closes the
                // viewer.
                if(pagerAdapter.getCount()!=0)
                    updateCounter();
                else
                    finish();
            }else{
                Toast.makeText(getApplicationContext(), getString(R.string.error_img_not_found), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateCounter() {
        // Shows a 1-based index over the current file count; for example, index 0 with 4 files
        // gives 1/4.
        int currentIndex = viewPager.getCurrentItem() + 1;
        int total = files.length;

        String counter = currentIndex + "/" + total ;
        lbl_count.setText(counter);
    }

    private void showDeleteDialog() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertSelectStyle);
        alertDialogBuilder.setTitle("Delete this photo?");
        // Not cancelable, so only the DELETE or CANCEL button closes it.
        alertDialogBuilder.setCancelable(false);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // The checkbox is wrapped in a vertical layout so it can take the margins below, which are
        // given in pixels.
        final CheckBox checkBox = (CheckBox) getLayoutInflater().inflate(R.layout.checkbox_delete, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = 35;
        layoutParams.topMargin = 10;
        linearLayout.addView(checkBox, layoutParams);
        alertDialogBuilder.setView(linearLayout);
        alertDialogBuilder.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Ticking the box stores the flag that onClick checks, so later deletes skip this
                // dialog.
                if (checkBox.isChecked()) {
                    CreationActivity.writeBoolean(getApplicationContext(), "delete_image_alert", true);
                }
                deleteCurrentPhoto();
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialogBuilder.create().show();
    }

    @Override
    public void onBackPressed() {
        // Same rule as the back button: show a loaded interstitial, whose close handler finishes,
        // or finish now.
        if (this.interstitialAd.isLoaded()){
            this.interstitialAd.show();
        }else{
            finish();
        }
    }
}
