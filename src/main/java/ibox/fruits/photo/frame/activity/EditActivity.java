/*
 * The photo from the FINAL_URI extra is kept unmasked in originalBitmap. Each effect pick starts
 * from a fresh copy of it and reapplies the mask, so effects never stack. Frames come from
 * FrameLoader into the bitmaps list, and a gallery click swaps the background through showPreview.
 * The frame panel and the effect panel toggle so that at most one is visible. Confirming goes
 * through a dialog, and when an interstitial is loaded the capture waits until that ad closes.
 */
package ibox.fruits.photo.frame.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.lyrebirdstudio.lyrebirdlibrary.EffectFragment;

import ibox.glass.photo.frame.utils.NewTouchImageView;
import ibox.glass.photo.frame.R;
import ibox.glass.photo.frame.activity.EffectConstants;
import ibox.glass.photo.frame.activity.EffectAdapter;
import ibox.glass.photo.frame.activity.ToastUtils;
import ibox.glass.photo.frame.activity.FrameLoader;
import ibox.glass.photo.frame.activity.FrameGalleryAdapter;
import ibox.glass.photo.frame.activity.EffectController;
import ibox.glass.photo.frame.activity.BitmapLoader;
import ibox.glass.photo.frame.activity.ResultHolder;
import ibox.glass.photo.frame.activity.FinalActivity;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.NoSuchPaddingException;

/**
 * Shows the incoming photo, cut by the shape mask, over a chosen frame. On confirm, the container
 * view is captured and handed to FinalActivity through ResultHolder.
 */
public class EditActivity extends Activity implements View.OnClickListener {

    NewTouchImageView mainImage;
    ImageView confirmButton;
    ImageView bgImage;
    ImageView frameButton, effectButton;
    /**
     * Frame bitmaps from FrameLoader. An empty list marks a failed load and makes showPreview and
     * onResume try again.
     */
    ArrayList<Bitmap> bitmaps;
    int currentIndex;
    RelativeLayout imageContainer;
    RelativeLayout tempLayout;
    /**
     * Index of the last frame clicked in the gallery, used when the frames must be reloaded before
     * one is shown.
     */
    int selectedFrame = 0;
    int defaultFrame = 0;
    EffectController effectController;
    Gallery frameGallery;
    /**
     * Unmasked decode of the incoming image, which is the base for every effect.
     */
    Bitmap originalBitmap;
    AdView bannerAd;
    private InterstitialAd interstitialAd;

    private void loadInterstitialAd() {
        interstitialAd.loadAd(new AdRequest.Builder()
                .addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID")
                .build());
    }

    RecyclerView effectList;
    EffectAdapter effectAdapter;
    /**
     * Mutable ARGB_8888 copy of originalBitmap that an effect is applied to before masking.
     */
    Bitmap editedBitmap;
    int selectedEffect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_edit);
        effectController = new EffectController(EditActivity.this);

        bindViews();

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

        interstitialAd = new InterstitialAd(this);
        if (getResources().getBoolean(R.bool.isAdVisible)) {
            interstitialAd.setAdUnitId(getString(R.string.INTRESTITIAL_AD_PUB_ID));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {

                }

                @Override
                public void onAdClosed() {
                    Intent i = new Intent(EditActivity.this, FinalActivity.class);
                    // The snapshot is taken and stored in ResultHolder before FinalActivity
                    // starts, so it is ready when that screen reads it.
                    ResultHolder.bitmap = captureView(imageContainer);
                    startActivity(i);
                    loadInterstitialAd();
                }
            });
            loadInterstitialAd();
        }
        // The order matters. The frames load first for showPreview, loadImage fills
        // originalBitmap, and setupEffects copies originalBitmap, so it has to follow loadImage.
        loadBitmaps();
        try {
            Intent intent = getIntent();
            if (intent != null) {
                loadImage(Uri.parse(intent.getStringExtra("FINAL_URI")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        currentIndex = 0;
        setupEffects();
        showPreview(currentIndex);
        // The gallery gets an adapter here only when frames loaded; onResume sets one in either
        // case.
        if (bitmaps.size() != 0) {
            frameGallery.setAdapter(new FrameGalleryAdapter(EditActivity.this, bitmaps));
        }
        effectList = findViewById(R.id.effect_recycleview);
        // The effect list scrolls horizontally and uses the adapter built by setupEffects.
        LinearLayoutManager manager = new LinearLayoutManager(EditActivity.this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        effectList.setLayoutManager(manager);
        effectList.setAdapter(effectAdapter);
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    private void bindViews() {
        bannerAd = findViewById(R.id.adView);
        frameButton = findViewById(R.id.btnFrame);
        effectButton = findViewById(R.id.btnEffect);
        confirmButton = findViewById(R.id.btn_confirmedit);
        mainImage = findViewById(R.id.img_main);
        bgImage = findViewById(R.id.img_bg);
        imageContainer = findViewById(R.id.rel_img);
        frameButton.setOnClickListener(this);
        effectButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        tempLayout = new RelativeLayout(this);

        frameGallery = findViewById(R.id.galleryFrame);
        // The gallery starts at frame 0 (defaultFrame), with unselected items at 80% opacity. A
        // click records the frame and swaps the background.
        frameGallery.setSelection(defaultFrame);
        frameGallery.setUnselectedAlpha(0.8f);
        frameGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                selectedFrame = pos;
                showPreview(selectedFrame);
            }
        });
    }

    private void loadBitmaps() {
        try {
            // The list is reset to empty before loading. If FrameLoader throws one of the caught
            // exceptions, bitmaps ends up empty instead of holding old frames.
            bitmaps = new ArrayList<>();
            if (bitmaps.size() == 0) {
                bitmaps = FrameLoader.loadFrames(getApplicationContext());
            }
        } catch (IOException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
            e.printStackTrace();
        }
    }

    private void showPreview(int index) {
        try {
            currentIndex = index;
            // With frames present, index picks the background. With none, the frames reload and
            // selectedFrame is used instead; if the list is still empty, get throws and the
            // generic error toast shows.
            if (bitmaps.size() != 0) {
                bgImage.setImageBitmap(bitmaps.get(index));
            } else {
                loadBitmaps();
                bgImage.setImageBitmap(bitmaps.get(selectedFrame));
            }
        } catch (Exception e) {
            ToastUtils.show(getApplicationContext(), R.string.error_went_wrong);
        }
    }

    private void showConfirmDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AlertSelectStyle);
        alert.setTitle("Confirmation");
        alert.setMessage("Are you sure to confirm this image ?");
        alert.setCancelable(true);
        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // A loaded ad is shown, and the capture waits for its onAdClosed. Without one, the
                // container is captured and FinalActivity starts right away.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    Intent i = new Intent(EditActivity.this, FinalActivity.class);
                    ResultHolder.bitmap = captureView(imageContainer);
                    startActivity(i);
                }
                dialog.cancel();
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.create().show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirmedit:
                showConfirmDialog();
                break;
            case R.id.btnFrame:
                // The two panels share one space. Opening one hides the other, and tapping the
                // button of the open one hides both.
                if (frameGallery.getVisibility() == View.GONE) {
                    effectList.setVisibility(View.GONE);
                    frameGallery.setVisibility(View.VISIBLE);
                } else {
                    frameGallery.setVisibility(View.GONE);
                    effectList.setVisibility(View.GONE);
                }
                break;

            case R.id.btnEffect:
                if (effectList.getVisibility() == View.GONE) {
                    frameGallery.setVisibility(View.GONE);
                    effectList.setVisibility(View.VISIBLE);
                } else {
                    frameGallery.setVisibility(View.GONE);
                    effectList.setVisibility(View.GONE);
                }
                break;

        }
    }

    private Bitmap captureView(View view) {
        Bitmap outputimage = null;
        try {
            // The bitmap matches the view's current size, so the view must already be laid out. A
            // zero width or height makes createBitmap throw, and the caught exception leaves the
            // result null. ARGB_8888 keeps the masked-out areas transparent.
            outputimage = Bitmap.createBitmap(view.getWidth(),
                    view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(outputimage);
            view.draw(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outputimage;
    }

    private void loadImage(Uri uri) {
        if (uri != null) {
            try {
                // originalBitmap keeps the unmasked image for effects, and only the masked copy is
                // shown. Any failure, a bad URI included, shows the not-found toast.
                originalBitmap = BitmapLoader.load(getApplicationContext(), uri);
                Bitmap temp_bmp = applyShapeMask(getApplicationContext(), originalBitmap);
                mainImage.setImageBitmap(temp_bmp);
            } catch (Exception e) {
                ToastUtils.show(getApplicationContext(), R.string.error_img_not_found);
            }
        }
    }

    // Keeps only the part of the photo covered by the rectangular shape drawable
    private Bitmap applyShapeMask(Context context, Bitmap bmp) {
        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();
        Bitmap result = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
        Bitmap photo = Bitmap.createScaledBitmap(bmp, bmpWidth, bmpHeight, false);
        Bitmap mask = BitmapFactory.decodeResource(context.getResources(), R.drawable.shape_rect);
        // The mask is scaled to the photo's size so that their pixels line up one to one.
        mask = Bitmap.createScaledBitmap(mask, bmpWidth, bmpHeight, false);
        Canvas c = new Canvas(result);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        c.drawBitmap(photo, 0, 0, null);
        // With DST_IN the photo already drawn is kept, and its alpha is multiplied by the mask's.
        // Where the mask alpha is 0 the pixel becomes transparent, at 255 it is unchanged, and at
        // 128 it is about half visible.
        c.drawBitmap(mask, 0, 0, p);
        p.setXfermode(null);
        p.setStyle(Paint.Style.STROKE);
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Frames reload when an earlier load left the list empty. The gallery adapter is rebuilt
        // on every resume, so it always reflects the current list.
        if (bitmaps.size() == 0) {
            loadBitmaps();
            showPreview(selectedFrame);
        }
        frameGallery.setAdapter(new FrameGalleryAdapter(this, bitmaps));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }


    public void setupEffects() {

        try {
            if (editedBitmap == null) {
                // Made once here; each effect pick then replaces it with a new copy of
                // originalBitmap.
                editedBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }

            if (EffectFragment.d == null) {
                EffectFragment.a();
            }
            effectAdapter = new EffectAdapter(EffectConstants.ITEMS, new EffectAdapter.EffectSelectListener() {
                @Override
                public void onEffectSelected(int index) {
                    if (editedBitmap != null) {
                        // A fresh copy for each pick means that choosing effect 5 and then effect
                        // 2 shows only effect 2 on the original, not both.
                        editedBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    }

                    // Indexes up to 33 go through EffectFragment.a together with the copy. Higher
                    // indexes leave the plain original copy, which is then masked.
                    if (index <= 33) {
                        EffectFragment.a(index, editedBitmap);
                    }
                    Bitmap temp_bmp = applyShapeMask(getApplicationContext(), editedBitmap);
                    mainImage.setImageBitmap(temp_bmp);
                    mainImage.invalidate();
                }
            }, R.color.lib_footer_second_bg, R.color.colorText, 100, false);

            // Stores the selected index in selectedEffect, separately from the selection callback
            // above.
            effectAdapter.setEffectIndexListener(new EffectAdapter.EffectIndexListener() {
                @Override
                public void onEffectIndexChanged(int index) {
                    selectedEffect = index;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
