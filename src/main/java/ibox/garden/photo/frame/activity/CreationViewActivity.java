/*
 * Shows a swipeable full-screen viewer over the image files whose paths arrive in the starting
 * intent, with share, delete and back actions plus banner and interstitial ads. onCreate reads the
 * start position and path array from the intent, builds the static files array from the paths, and
 * hands both to CreationPagerAdapter. Each page is a Fragment_comman that loads one path with
 * Glide. The static files and filePaths arrays are read by both the activity and the adapter, so
 * they must stay the same length and order; removePage rebuilds both together after a delete. The
 * page label is recomputed from the pager's current item and files.length after setup, on each
 * page change and after each delete.
 */
package ibox.garden.photo.frame.activity;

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

    ViewPager pager;
    /**
     * Read by the adapter's getCount and replaced by removePage; being static, it outlives this
     * instance and is rebuilt on each onCreate.
     */
    static File[] files;
    TextView pageLabel;

    LinearLayout shareButton;
    LinearLayout deleteButton;
    LinearLayout backButton;
    String[] titles;
    String[] labels;
    File currentFile;
    /**
     * Parallel to files, index for index; the whole array is passed to every page fragment, which
     * picks its own entry by page number.
     */
    static String[] filePaths;
    /**
     * Starting page from the intent's "position" extra; the page-change listener's parameter
     * shadows it and swipes do not update it.
     */
    static private int position;
    int size;
    CreationPagerAdapter pagerAdapter;
    AdView adView;
    /**
     * Bundle key under which onSaveInstanceState stores the current page; restoredPage receives
     * that value in onRestoreInstanceState.
     */
    String pageKey = "pageno";
    int restoredPage;
    private InterstitialAd interstitialAd;
    /**
     * Kept so that each new delete toast cancels the previous one instead of queueing behind it.
     */
    private Toast toast;

    /**
     * Builds a request tagged with a test device id and loads the interstitial; called at setup
     * and again after every close, so a later back press can show a fresh ad.
     */
    private void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID").build();
        interstitialAd.loadAd(adRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_creationview);
        findViews();

        // The banner is requested only when a network is connected or connecting; the listener
        // below only logs loads and failures.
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
        if (intent != null) {
            // Reads the "position", "filepath" and "size" extras set by the launching screen; size
            // falls back to 0 when absent.
            position = intent.getExtras().getInt("position");
            filePaths = intent.getStringArrayExtra("filepath");
            size = intent.getIntExtra("size", 0);
        }

        try {
            // Without mounted external storage, files becomes empty and currentFile stays unset,
            // so the existence check below throws into the catch and the pager is set up with zero
            // pages.
            boolean sdAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            if (!sdAvailable) {
                Toast.makeText(this, "No SDCARD Found!", Toast.LENGTH_LONG).show();
                files = new File[0];
            } else {
                // The app folder under external storage is created if missing, but the page list
                // comes only from the intent paths and not from listing this folder.
                currentFile = new File(Environment.getExternalStorageDirectory() + File.separator + AppConstants.FOLDER_NAME);
            }
            boolean sdDirCreated = true;
            if (!currentFile.exists()) {
                sdDirCreated = currentFile.mkdirs();
            }
            if (sdDirCreated && currentFile.isDirectory()) {
                // files holds the intent's paths; titles and labels are sized to it. currentFile
                // is then switched from the folder to the file at position.
                files = new File[filePaths.length];
                for (int i = 0; i < files.length; i++) {
                    files[i] = new File(filePaths[i]);
                }
                titles = new String[files.length];
                labels = new String[files.length];
                currentFile = files[position].getAbsoluteFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The adapter must be set before setCurrentItem so the jump has pages to land on; for
            // example, position 3 with 5 paths opens the fourth page and labels it "4/5".
            pagerAdapter = new CreationPagerAdapter(getSupportFragmentManager());
            pager.setAdapter(pagerAdapter);
            pager.setCurrentItem(position);
            updatePageLabel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                try {
                    if (files.length > 0) {
                        updatePageLabel();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });
        // Created even when ads are off so the back handlers can always call isLoaded(); the ad
        // unit id and listener are set only when the isAdVisible resource flag is true.
        interstitialAd = new InterstitialAd(this);
        if (getResources().getBoolean(R.bool.isAdVisible)) {
            interstitialAd.setAdUnitId(getString(R.string.INTRESTITIAL_AD_PUB_ID));


            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdClosed() {

                    // Closing the ad is what leaves the screen, because the back paths show the ad
                    // instead of finishing; a new ad is then requested.
                    finish();
                    loadInterstitial();
                }
            });
            loadInterstitial();
        }
    }

    /**
     * Returns false when there is no active network, otherwise whether it is connected or
     * connecting.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Binds the views and routes all three button clicks to this activity's onClick.
     */
    private void findViews() {
        adView = findViewById(R.id.adView);
        pager = findViewById(R.id.viewpager);
        pageLabel = findViewById(R.id.lbl_count);
        backButton = findViewById(R.id.img_backfullgallery);
        shareButton = findViewById(R.id.btn_sharefullgallery);
        deleteButton = findViewById(R.id.btn_deletefullgallery);
        backButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    /**
     * Stores the current page under pageKey before the superclass saves the view state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (pager != null) {
            outState.putInt(pageKey, pager.getCurrentItem());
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

    @Override
    public void onClick(View view) {

        // Delete consults the "delete_image_alert" preference: once the dialog's checkbox has been
        // ticked, it deletes at once; otherwise it asks first. Back shows a loaded interstitial,
        // whose close handler finishes, or else finishes directly.
        int id = view.getId();
        if(id != R.id.btn_deletefullgallery) {
            if(id != R.id.btn_sharefullgallery) {
                if(id == R.id.img_backfullgallery) {
                    if(interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    } else {
                        finish();
                    }
                }
            } else {
                shareImage();
            }
        } else {
            boolean skipDialog = CreationActivity.readBoolean(this.getApplicationContext(), "delete_image_alert", false);
            if(skipDialog) {
                deleteCurrentImage();
            } else {
                showDeleteDialog();
            }
        }

    }

    /**
     * Shares the current page's file through a FileProvider content URI built with this authority,
     * which FileProvider requires to match a provider declared for the app. If the file is gone,
     * it toasts and closes the viewer.
     */
    private void shareImage() {

        try {
            int currentItem = pager.getCurrentItem();
            File file = files[currentItem];
            File fileWithinMyDir = file.getAbsoluteFile();
            if (fileWithinMyDir.exists()) {
                Uri uriForFile = FileProvider.getUriForFile(this, "ibox.garden.photo.frame.provider", fileWithinMyDir);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_TEXT, AppConstants.SHARE_TEXT);
                intent.putExtra(Intent.EXTRA_STREAM, uriForFile);
                try {
                    startActivity(Intent.createChooser(intent, "Share photo"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_img_not_found), Toast.LENGTH_SHORT).show();
                finish();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Removes the file's MediaStore entry, trying the absolute path if the canonical one matched nothing
    public void deleteFromMediaStore(final ContentResolver cr, final File file) {
        try {
            final String canonicalPath = file.getCanonicalPath();
            final Uri uri = MediaStore.Files.getContentUri("external");
            final int result = cr.delete(uri,
                    MediaStore.Files.FileColumns.DATA + "=?",
                    new String[]{canonicalPath});
            // The DATA column may hold either form of the path. The canonical form resolves
            // symbolic links, so it can differ from the absolute one; the second delete runs only
            // when the first removed zero rows and the two strings differ.
            if (result == 0) {
                final String absolutePath = file.getAbsolutePath();
                if (!absolutePath.equals(canonicalPath))
                    cr.delete(uri,
                            MediaStore.Files.FileColumns.DATA + "=?",
                            new String[]{absolutePath});
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes the current page's MediaStore row and file, then the page itself. Nothing happens
     * beyond a toast if the file no longer exists.
     */
    private void deleteCurrentImage() {
        try {
            File file = files[pager.getCurrentItem()];
            File fileWithinMyDir = file.getAbsoluteFile();
            if (fileWithinMyDir.exists()) {
                // The MediaStore row is removed before the file itself, then the page is dropped
                // from the pager.
                deleteFromMediaStore(getContentResolver(), fileWithinMyDir);
                fileWithinMyDir.delete();
                // Read before removePage, which rebuilds files and filePaths without this index
                // and makes the pager rebuild every page.
                int currentPosition = pager.getCurrentItem();
                pagerAdapter.removePage(currentPosition);
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(getApplicationContext(), "Delete photo successfully", Toast.LENGTH_SHORT);
                toast.show();
                // With pages left, the label is recomputed from the shorter files array; for
                // example, deleting page 2 of 3 leaves the pager on index 1 and shows "2/2". With
                // none left, the viewer closes.
                if (pagerAdapter.getCount() != 0) {
                    updatePageLabel();
                } else {
                    finish();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_img_not_found), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The label is 1-based: current item 0 with 5 files shows "1/5".
     */
    private void updatePageLabel() {
        int current = pager.getCurrentItem() + 1;
        String text = current + "/" + files.length;
        pageLabel.setText(text);
    }

    /**
     * A non-cancelable dialog with a checkbox. On DELETE, a ticked box stores "delete_image_alert"
     * as true so later deletes skip this dialog, and then the current image is deleted. The 35 and
     * 10 margins are in pixels.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(CreationViewActivity.this, R.style.AlertSelectStyle);
        builder.setTitle("Delete this photo?");
        builder.setCancelable(false);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final CheckBox checkBox = (CheckBox) getLayoutInflater().inflate(R.layout.checkbox_delete, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 35;
        params.topMargin = 10;
        layout.addView(checkBox, params);
        builder.setView(layout);
        builder.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (checkBox.isChecked()) {
                    CreationActivity.writeBoolean(getApplicationContext(), "delete_image_alert", true);
                }
                deleteCurrentImage();
                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // Matches the back button: show a loaded interstitial, whose close finishes, or else
        // finish now.
        if(interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            finish();
        }
    }

    /**
     * One viewer page. The page index and full path array travel in its arguments bundle, so
     * FragmentStatePagerAdapter can re-create it from saved state.
     */
    public static class Fragment_comman extends Fragment {

        public static final String pageArgKey = "ARG_PAGE";
        private int page;
        public static final String filePathArgKey = "FILE_PATH";
        String[] filePaths;
        ImageView previewImage;

        public static Fragment_comman newInstance(int page, String[] filePaths) {
            Bundle args = new Bundle();
            args.putInt(pageArgKey, page);
            args.putStringArray(filePathArgKey, filePaths);
            Fragment_comman fragment = new Fragment_comman();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            page = getArguments().getInt(pageArgKey);
            filePaths = getArguments().getStringArray(filePathArgKey);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View layout = inflater.inflate(R.layout.creationview_fragment, container, false);
            ImageView rowImage = layout.findViewById(R.id.imgRow);
            previewImage = layout.findViewById(R.id.imgPreview);

            try {
                // Glide loads filePaths[page] into imgRow and clears imgPreview's bitmap once the
                // image is ready. Both listener methods return false, so Glide still applies its
                // default handling to the target.
                if (filePaths != null) {
                    Glide.with(getActivity())
                            .load(filePaths[page])
                            .dontAnimate()
                            .listener(new RequestListener<String, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    previewImage.setImageBitmap(null);
                                    return false;
                                }
                            })
                            .into(rowImage);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return layout;
        }
    }

    /**
     * The page count follows the static files array and getItem passes the current filePaths, so
     * the two must change together.
     */
    public class CreationPagerAdapter extends FragmentStatePagerAdapter {

        public CreationPagerAdapter(FragmentManager fm) {
            super(fm);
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
         * Copies every entry except currentPosition into new lists, keeping files and filePaths
         * aligned; for example, paths [a, b, c] with position 1 become [a, c]. An out-of-range
         * position removes nothing.
         */
        public void removePage(int currentPosition) {
            try {
                List<File> keptFiles = new ArrayList<File>();
                List<String> keptPaths = new ArrayList<String>();
                for (int i = 0; i < files.length; i++) {
                    if (currentPosition != i) {
                        keptFiles.add(files[i]);
                        keptPaths.add(filePaths[i]);
                    }
                }
                files = keptFiles.toArray(new File[keptFiles.size()]);
                filePaths = keptPaths.toArray(new String[keptPaths.size()]);
                notifyDataSetChanged();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * POSITION_NONE makes notifyDataSetChanged discard and rebuild every page, so pages after
         * a deleted one get fragments with the shifted index instead of showing stale images.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

    }

}
