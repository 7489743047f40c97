/*
 * Order in onCreate matters: frames load first, then the picked image into originalBitmap, then
 * setupEffects, which copies that bitmap, then frame 0 is shown. The frame Gallery and the effect
 * RecyclerView share one panel area: the frame and effect buttons show one and hide the other, and
 * a second tap on the same button hides both. Tapping a frame sets the background through
 * showImageAt. Choosing an effect rebuilds workingBitmap from originalBitmap and masks it again
 * before display. onResume reloads frames whenever the list is empty and resets the gallery
 * adapter each time.
 */
package ibox.flower.photo.frame.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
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
 * Shows the decoded FINAL_URI image, shape-masked, over a selectable frame background, with
 * optional effects. Confirming captures imageContainer into ResultHolder for FinalActivity.
 */
public class EditActivity extends Activity implements View.OnClickListener {

    // Gallery & RecyclerView components
    Gallery frameGallery;
    /**
     * Bound in onCreate after the effect adapter exists, not in bindViews.
     */
    RecyclerView effectList;
    EffectAdapter effectAdapter;

    // Images
    ArrayList<Bitmap> bitmaps;
    /**
     * Decoded source image; effects never draw on it, as each one starts from a new copy.
     */
    Bitmap originalBitmap;
    /**
     * Mutable ARGB_8888 copy that effects run on before masking.
     */
    Bitmap workingBitmap;

    // Views
    NewTouchImageView mainImage;
    ImageView bgImage, frameButton, effectButton, confirmButton;
    RelativeLayout imageContainer, placeholderLayout;

    // Tracking
    int currentIndex;
    /**
     * Last frame tapped; used to pick a frame after a reload.
     */
    int selectedPosition = 0;
    /**
     * Only read by setSelection in bindViews.
     */
    int galleryPosition = 0;
    /**
     * Updated by the effect adapter's index listener.
     */
    int selectedEffect;

    EffectController effectController;

    // Ad
    private InterstitialAd interstitialAd;
    AdView bannerAd;
    private String label = "";

    /**
     * Requests a new interstitial; called at setup and after each close so a later confirm can
     * show one.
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
        // Full-screen flags are set before the layout is inflated.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_edit);

        effectController = new EffectController(this);
        bindViews();

        AdRequest adRequest ;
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

        interstitialAd = new InterstitialAd(this);

        // Without the isAdVisible resource the interstitial never loads, so confirm always takes
        // the direct path.
        if (getResources().getBoolean(R.bool.isAdVisible)) {
            interstitialAd.setAdUnitId(getString(R.string.INTRESTITIAL_AD_PUB_ID));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {

                }

                @Override
                public void onAdClosed() {
                    // After the ad closes, FinalActivity starts from here and the next ad is
                    // requested.
                    Intent intent = new Intent(EditActivity.this, FinalActivity.class);
                    ResultHolder.bitmap = captureView(imageContainer);
                    startActivity(intent);
                    loadInterstitial();
                }
            });

            loadInterstitial();
        }

        loadBitmaps();

        try {
            Intent intent = getIntent();
            if (intent != null) {
                // Uri.parse fails on a missing extra; the catch leaves originalBitmap unset.
                loadImageFromUri(Uri.parse(intent.getStringExtra("FINAL_URI")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Frame 0 is shown and the effect list is built.
        currentIndex = 0;
        // setupEffects needs originalBitmap, so it comes after the image load.
        setupEffects();
        showImageAt(currentIndex);

        // With no frames the gallery gets no adapter here; onResume sets one.
        if (bitmaps.size() != 0) {
            frameGallery.setAdapter(new FrameGalleryAdapter(this, bitmaps));
        }

        // The effect list scrolls horizontally.
        effectList = findViewById(R.id.effect_recycleview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        effectList.setLayoutManager(linearLayoutManager);
        effectList.setAdapter(effectAdapter);
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnectedOrConnecting());

    }

    /**
     * Must run after setContentView; the three buttons share this activity's onClick.
     */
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

        placeholderLayout = new RelativeLayout(this);

        frameGallery = findViewById(R.id.galleryFrame);
        frameGallery.setSelection(galleryPosition);
        frameGallery.setUnselectedAlpha(0.8f);
        // A tapped frame is recorded for later reloads and shown at once as the background.
        frameGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedPosition = position;
                showImageAt(position);
            }
        });
    }

    /**
     * Replaces bitmaps with FrameLoader's frames; the caught checked exceptions are those
     * loadFrames can throw.
     */
    private void loadBitmaps() {
        try {
            bitmaps = new ArrayList<>();
            if (bitmaps.size() == 0) {
                // If loadFrames throws, bitmaps stays the empty list created above.
                bitmaps = FrameLoader.loadFrames(getApplicationContext());
            }
        } catch (IOException | NoSuchAlgorithmException | NoSuchPaddingException |
                InvalidKeyException e) {
            e.printStackTrace();
        }
    }

    /**
     * With no frames loaded, reloads them and shows the last gallery choice; if none load, that
     * throws into the toast.
     */
    private void showImageAt(int index) {
        try {
            currentIndex = index;
            // index must be within bitmaps; anything outside it throws into the same toast.
            if (bitmaps.size() != 0) {
                bgImage.setImageBitmap(bitmaps.get(index));
            } else {
                loadBitmaps();
                bgImage.setImageBitmap(bitmaps.get(selectedPosition));
            }
        } catch (Exception e) {
            ToastUtils.show(getApplicationContext(), R.string.error_went_wrong);
        }
    }

    /**
     * On Yes, either the loaded interstitial is shown or FinalActivity starts directly; Cancel or
     * a tap outside just closes the dialog.
     */
    private void showConfirmDialog() {
        AlertDialog.Builder builder = new
                AlertDialog.Builder(this, R.style.AlertSelectStyle);
        builder.setTitle("Confirmation");
        builder.setMessage("Are you sure to confirm this image ?");
        builder.setCancelable(true);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Both paths set ResultHolder.bitmap before starting FinalActivity. The ad
                // path does it in its close handler.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    Intent intent = new Intent(EditActivity.this, FinalActivity.class);
                    ResultHolder.bitmap = captureView(imageContainer);
                    startActivity(intent);
                }
                dialog.cancel();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirmedit:
                showConfirmDialog();
                break;

            case R.id.btnFrame:
                // Showing one panel always hides the other; tapping the button of the visible
                // panel hides both.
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

    /**
     * Draws the view at its laid-out size into a new ARGB_8888 bitmap; zero width or height makes
     * createBitmap throw, and null is returned.
     */
    private Bitmap captureView(View view) {
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(view.getWidth(),
                    view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private void loadImageFromUri(Uri uri) {
        if (uri != null) {
            try {
                // Any failure in decoding or masking shows the not-found toast and leaves the main
                // image unchanged.
                originalBitmap = BitmapLoader.load(this.getApplicationContext(), uri);
                Bitmap maskedBitmap = applyShapeMask(this.getApplicationContext(), originalBitmap);
                mainImage.setImageBitmap(maskedBitmap);
            } catch (Exception e) {
                ToastUtils.show(this.getApplicationContext(), R.string.error_img_not_found);
            }
        }
    }

    /**
     * Draws the source, then the shape_rect drawable scaled to the same size with DST_IN, so each
     * pixel keeps the source color with its alpha multiplied by the mask's alpha; a fully
     * transparent mask pixel gives a transparent output pixel, an opaque one keeps the source
     * pixel.
     */
    private Bitmap applyShapeMask(Context context, Bitmap sourceBitmap) {
        int width = sourceBitmap.getWidth();
        int height = sourceBitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Bitmap stretchedSource = Bitmap.createScaledBitmap(sourceBitmap, width, height, false);
        Bitmap maskImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.shape_rect);
        Bitmap scaledMask = Bitmap.createScaledBitmap(maskImage, width, height, false);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(stretchedSource, 0, 0, null);
        canvas.drawBitmap(scaledMask, 0, 0, paint);
        paint.setXfermode(null);
        paint.setStyle(Paint.Style.STROKE);
        return output;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-set on every resume, after any reload, which also fills the gallery when onCreate
        // skipped it for an empty list.
        if (bitmaps.size() == 0) {
            loadBitmaps();
            showImageAt(selectedPosition);
        }
        frameGallery.setAdapter(new FrameGalleryAdapter(this, bitmaps));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Builds the effect adapter over EffectConstants.ITEMS; with originalBitmap null the copy
     * throws, no adapter is built, and the effect list stays empty.
     */
    public void setupEffects() {
        try {
            if (workingBitmap == null) {
                workingBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }

            if (EffectFragment.d == null) {
                EffectFragment.a();
            }

            effectAdapter = new EffectAdapter(EffectConstants.ITEMS, new EffectAdapter.EffectSelectListener() {
                @Override
                public void onEffectSelected(int index) {
                    // Each choice restarts from a new copy of originalBitmap, so effects do not
                    // stack.
                    if (workingBitmap != null) {
                        workingBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    }

                    // Indexes above 33 skip EffectFragment.a and show the plain copy, masked.
                    if (index <= 33) {
                        EffectFragment.a(index, workingBitmap);
                    }

                    // Effects run on the unmasked copy, so the mask is applied again after each
                    // one.
                    Bitmap maskedBitmap = applyShapeMask(getApplicationContext(), workingBitmap);
                    mainImage.setImageBitmap(maskedBitmap);
                    mainImage.invalidate();
                }
            }, R.color.lib_footer_second_bg, R.color.colorText, 100, false);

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
