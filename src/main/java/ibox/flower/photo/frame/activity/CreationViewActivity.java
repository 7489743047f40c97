/*
 * Pages through saved images whose paths come in the launching intent, starting at a given index,
 * with a counter and back, share and delete buttons. onCreate turns the path array into the static
 * files array; PhotoPagerAdapter counts that array, and each Fragment_comman page loads its image
 * from filePaths by index. files and filePaths must stay index-aligned, and removePage rebuilds
 * both after each delete so every page is recreated. Share and delete always act on the pager's
 * current item. Leaving, by either back control, shows an interstitial if one has loaded and
 * finishes when it closes; otherwise the activity finishes at once.
 */
package ibox.flower.photo.frame.activity;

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

public class CreationViewActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Static, so PhotoPagerAdapter and later instances see the same array; each entry matches
     * filePaths at the same index, and removal replaces the array rather than editing it.
     */
    static File[] files;
    /**
     * Paths from the intent's "filepath" extra; every Fragment_comman receives this whole array
     * plus its own index.
     */
    static String[] filePaths;
    ViewPager viewPager;
    /**
     * Bundle key for the saved current page.
     */
    String pageKey = "pageno";
    /**
     * restoredPage is filled in onRestoreInstanceState; size holds the intent's "size" extra, 0
     * when absent.
     */
    int restoredPage, size;
    PhotoPagerAdapter pagerAdapter;
    TextView countLabel;
    LinearLayout backButton, shareButton, deleteButton;
    /**
     * Start page from the intent's "position" extra, also used to index files when setting
     * currentFile.
     */
    private static int position;
    /**
     * Both arrays are sized to files.length in onCreate.
     */
    String[] names, labels;
    /**
     * First the app folder on external storage, then replaced by the start page's file.
     */
    File currentFile;
    private InterstitialAd interstitialAd;
    AdView bannerAd;
    /**
     * Last delete toast, kept so the next delete can cancel it instead of queueing behind it.
     */
    private Toast toast;

    /**
     * Requests a new interstitial; called during setup and again from the close handler.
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
        AdRequest adRequest;
        // The banner is requested only with an active network that is connected or connecting; the
        // listener below only logs load results.
        if(isOnline()) {
            adRequest = new AdRequest.Builder().build();
            bannerAd.loadAd(adRequest);
        }
        bannerAd.setAdListener(new AdListener()
        {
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

        // The intent supplies start position, path array and size; position is read through
        // getExtras() directly.
        Intent in = getIntent();
        if (in != null) {
            position = in.getExtras().getInt("position");
            filePaths = in.getStringArrayExtra("filepath");
            size = in.getIntExtra("size", 0);
        }

        try {
            String state = Environment.getExternalStorageState();
            // Without mounted external storage a toast is shown and files is left empty, so the
            // pager below gets no pages.
            if (!state.equals(Environment.MEDIA_MOUNTED)) {
                Toast.makeText(this, "No SDCARD Found!", Toast.LENGTH_LONG)
                        .show();
                files = new File[0];
            } else {
                // The folder is the external storage root joined with AppConstants.FOLDER_NAME by
                // the platform separator.
                currentFile = new File(Environment.getExternalStorageDirectory() + File.separator + AppConstants.FOLDER_NAME);
            }
            boolean success;
            // The folder is created on first use. If mkdirs() fails, files is not set.
            if (!currentFile.exists())
                success = currentFile.mkdirs();
            else
                success = true;

            if (success && currentFile.isDirectory()) {
                // Page count and the counter both follow this array's length. It holds the
                // intent's paths, so each page shares and deletes the file it shows.
                files = new File[filePaths.length];
                for (int i = 0; i < files.length; i++) {
                    files[i] = new File(filePaths[i]);
                }

                labels = new String[files.length];
                names = new String[files.length];
                // position must lie in 0..filePaths.length-1 for this index.
                currentFile = files[position].getAbsoluteFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The adapter is set before setCurrentItem so the pager has pages to move to;
            // updateCounter then reads that item.
            pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(position);
            updateCounter();
        } catch (Exception e) {
            e.printStackTrace();
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                try {

                    if (files.length > 0)
                        updateCounter();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        interstitialAd = new InterstitialAd(this);
        // The interstitial gets an ad unit and loads only when the isAdVisible resource is true;
        // otherwise it never loads, isLoaded() stays false, and back finishes directly.
        if (getResources().getBoolean(R.bool.isAdVisible)) {
            interstitialAd.setAdUnitId(getString(R.string.INTRESTITIAL_AD_PUB_ID));
            interstitialAd.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {

                }

                // The interstitial is only shown when leaving, so closing it completes the exit
                // with finish().
                @Override
                public void onAdClosed() {

                    finish();
                    loadInterstitial();
                }
            });

            loadInterstitial();
        }

    }

    /**
     * Returns true only when an active network exists and is connected or connecting; no active
     * network gives null and false.
     */
    public boolean isOnline()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }

    /**
     * Must run after setContentView; the three buttons share this activity's onClick, which
     * switches on view id.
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
        // The visible page goes under pageKey; onRestoreInstanceState reads it back into
        // restoredPage, 0 if missing.
        if (viewPager != null) {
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_backfullgallery:

                // Same rule as the system back: show a loaded interstitial, whose close handler
                // finishes, or finish now.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
                else {
                    finish();
                }
                break;

            case R.id.btn_sharefullgallery:

                shareCurrentPhoto();
                break;

            case R.id.btn_deletefullgallery:

                // Once the dialog's checkbox has stored delete_image_alert as true, deletes skip
                // the confirmation.
                if (CreationActivity.readBoolean(getApplicationContext(), "delete_image_alert", false)) {
                    deleteCurrentPhoto();
                } else {
                    showDeleteConfirm();
                }
                break;
        }
    }

    /**
     * Shares the current page's file as a FileProvider content URI under the authority given, with
     * AppConstants.SHARE_TEXT, through a chooser; a missing file shows an error and closes the
     * activity.
     */
    private void shareCurrentPhoto() {
        try {

            File file = files[viewPager.getCurrentItem()].getAbsoluteFile();
            if (file.exists()) {
                Uri contentUri = FileProvider.getUriForFile(
                        CreationViewActivity.this,
                        "ibox.flower.photo.frame.provider", file);
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/*");
                share.putExtra(Intent.EXTRA_TEXT, AppConstants.SHARE_TEXT);
                share.putExtra(Intent.EXTRA_STREAM,
                        contentUri);

                try {
                    startActivity(Intent.createChooser(share, "Share photo"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.error_img_not_found), Toast.LENGTH_SHORT).show();

                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the file's MediaStore row by matching the DATA column, first against the canonical
     * path, and only if that deletes nothing and the absolute path differs (a path through a
     * symbolic link, for example), against the absolute path; a failing getCanonicalPath ends it
     * with no delete.
     */
    public void deleteFromMediaStore(final ContentResolver resolver, final File file) {
        try {
            String canonicalPath = file.getCanonicalPath();
            final Uri uri = MediaStore.Files.getContentUri("external");
            final int result = resolver.delete(uri,
                    MediaStore.Files.FileColumns.DATA + "=?", new String[]{canonicalPath});
            if (result == 0) {
                final String absolutePath = file.getAbsolutePath();
                if (!absolutePath.equals(canonicalPath)) {
                    resolver.delete(uri,
                            MediaStore.Files.FileColumns.DATA + "=?", new String[]{absolutePath});
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the current page's file from MediaStore and disk, drops it from the adapter's
     * arrays, then refreshes the counter or finishes when no page is left.
     */
    private void deleteCurrentPhoto() {
        try {

            File file = files[viewPager.getCurrentItem()].getAbsoluteFile();
            if (file.exists()) {
                deleteFromMediaStore(getContentResolver(), file);
                file.delete();

                int current = viewPager.getCurrentItem();


                // removePage shifts later entries down, so the pager shows the next file at the
                // same index, or the previous one when the last was removed; deleting index 1 of 3
                // files leaves two and the counter reads "2/2".
                pagerAdapter.removePage(current);

                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(getApplicationContext(), "Delete photo successfully", Toast.LENGTH_SHORT);
                toast.show();

                if (pagerAdapter.getCount() != 0) {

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

    /**
     * The counter is 1-based over files.length: current item 0 with five files reads "1/5".
     */
    private void updateCounter() {
        String counterText = viewPager.getCurrentItem() + 1 + "/" + files.length;

        countLabel.setText(counterText);
    }

    private void showDeleteConfirm() {
        // Not cancelable, so only DELETE or CANCEL closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertSelectStyle);
        builder.setTitle("Delete this photo?");
        builder.setCancelable(false);

        LinearLayout layoutCustomDialog = new LinearLayout(this);
        layoutCustomDialog.setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = getLayoutInflater();
        // The checkbox comes from its own layout and is placed in a vertical LinearLayout; the
        // margins below are raw pixels, not dp.
        final CheckBox checkBox = (CheckBox) inflater.inflate(R.layout.checkbox_delete, null);

        LinearLayout.LayoutParams checkBoxLayoutParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        checkBoxLayoutParam.leftMargin = 35;
        checkBoxLayoutParam.topMargin = 10;

        layoutCustomDialog.addView(checkBox, checkBoxLayoutParam);
        builder.setView(layoutCustomDialog);

        builder.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // A ticked box is stored before the delete, so later deletes go straight to
                // deleteCurrentPhoto.
                if (checkBox.isChecked()) {

                    CreationActivity.writeBoolean(getApplicationContext(), "delete_image_alert", true);
                }

                deleteCurrentPhoto();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }


    @Override
    public void onBackPressed() {
         // super is not called; leaving goes through the interstitial when one has loaded.
         if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
        else {
            finish();
        }
    }

    /**
     * One page per entry in the static files array; each page is a new Fragment_comman built from
     * its index and the current filePaths.
     */
    public class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);

        }


        @Override
        public int getCount() {
            return files.length;
        }


        @Override
        public Fragment getItem(int position) {

            // The whole path array is passed; the fragment picks filePaths[position] itself.
            return Fragment_comman.newInstance(position, filePaths);
        }

        /**
         * Rebuilds files and filePaths without the entry at position, keeping them aligned; paths
         * [a, b, c] with position 1 become [a, c]; an index outside the arrays removes nothing.
         */
        public void removePage(int position) {
            try {
                ArrayList<File> tempFileList = new ArrayList<>();
                ArrayList<String> tempStringList = new ArrayList<>();
                for (int i = 0; i < files.length; i++) {

                    if (position != i) {
                        tempFileList.add(files[i]);
                        tempStringList.add(filePaths[i]);
                    }

                }
                files = tempFileList.toArray(new File[tempFileList.size()]);
                filePaths = tempStringList.toArray(new String[tempStringList.size()]);

                notifyDataSetChanged();

            } catch (Exception e) {
                e.printStackTrace();
            }


        }


        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager recreate every page on notifyDataSetChanged, so
            // fragments holding the old index and array are replaced after a removal.
            return POSITION_NONE;
        }


    }


    /**
     * One page: Glide loads a single path into imgRow, and the imgPreview image is cleared once
     * that load succeeds.
     */
    public static class Fragment_comman extends Fragment {

        public static final String PAGE_ARG = "ARG_PAGE";
        public static final String FILE_PATH_ARG = "FILE_PATH";
        String[] filePaths;
        ImageView previewView;
        private int pageIndex;


        /**
         * Index and paths travel as arguments, so they are restored when the FragmentManager
         * recreates the fragment.
         */
        public static Fragment_comman newInstance(int pageIndex, String[] imgPath) {


            Bundle args = new Bundle();
            args.putInt(PAGE_ARG, pageIndex);
            args.putStringArray(FILE_PATH_ARG, imgPath);
            Fragment_comman fragment = new Fragment_comman();
            fragment.setArguments(args);
            return fragment;
        }


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Needs the arguments that newInstance sets.
            pageIndex = getArguments().getInt(PAGE_ARG);
            filePaths = getArguments().getStringArray(FILE_PATH_ARG);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.creationview_fragment, container, false);
            final ImageView iv_img = rootView.findViewById(R.id.imgRow);
            previewView = rootView.findViewById(R.id.imgPreview);
            try {

                if (filePaths != null) {

                    // dontAnimate skips Glide's default fade; both listener methods return false,
                    // so Glide still delivers the result or failure to the target.
                    Glide.with(getActivity()).load(filePaths[pageIndex]).dontAnimate().listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {

                            // Only a successful load clears the preview; after a failure it stays.
                            previewView.setImageBitmap(null);
                            return false;
                        }
                    }).into(iv_img);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return rootView;
        }
    }
}
