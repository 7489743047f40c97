/*
 * Provides a full-screen editor that masks the picture from the "FINAL_URI" intent extra to the
 * shape_rect drawable and shows it over a selectable frame background, with effects, before
 * confirming. Frames come from FrameLoader into the bitmaps list and are shown in a Gallery;
 * tapping one sets bgImage. EffectAdapter lists effects in a horizontal RecyclerView, and each
 * selection recopies sourceBitmap, applies the library effect and re-masks the result. Confirming
 * draws imageContainer into the static ResultHolder.bitmap and opens FinalActivity, either at once
 * or when an interstitial closes. onCreate loads the image before setupEffects, which copies
 * sourceBitmap.
 */
package ibox.garden.photo.frame.activity;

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
import ibox.glass.photo.frame.activity.FinalActivity;
import ibox.glass.photo.frame.activity.FrameLoader;
import ibox.glass.photo.frame.activity.ResultHolder;
import ibox.glass.photo.frame.activity.BitmapLoader;
import ibox.glass.photo.frame.activity.EffectController;
import ibox.glass.photo.frame.activity.EffectAdapter;
import ibox.glass.photo.frame.activity.EffectConstants;
import ibox.glass.photo.frame.activity.FrameGalleryAdapter;
import ibox.glass.photo.frame.activity.ToastUtils;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.NoSuchPaddingException;

public class EditActivity extends Activity implements View.OnClickListener {
    Gallery frameGallery;
    /**
     * Index of the frame most recently passed to showImage.
     */
    int currentIndex;
    /**
     * The last tapped gallery item, used when frames must be reloaded; initialGalleryPosition is
     * the gallery selection applied at startup.
     */
    int galleryPosition = 0;
    int initialGalleryPosition = 0;
    NewTouchImageView mainImage;

    ImageView bgImage, frameButton, effectButton, confirmButton;
    EffectController effectController;
    ArrayList<Bitmap> bitmaps;
    RelativeLayout imageContainer;
    RelativeLayout overlayLayout;
    /**
     * sourceBitmap is the decoded picture, never drawn on here; workingBitmap is a mutable
     * ARGB_8888 copy that effects are applied to.
     */
    Bitmap sourceBitmap, workingBitmap;
    RecyclerView effectRecycler;
    EffectAdapter effectAdapter;
    int selectedEffect;
    AdView adView;
    private InterstitialAd interstitialAd;
    private String extra = "";

    /**
     * Builds a request tagged with a test device id and loads the interstitial; called at setup
     * and again after each close.
     */
    private void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID").build();
        interstitialAd.loadAd(adRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_edit);
        effectController = new EffectController(this);
        findViews();

        // The banner is requested only when a network is connected or connecting; its listener
        // only logs.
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
        // Created even when ads are off so confirmEdit can call isLoaded(); the ad unit id and
        // listener are set only when the isAdVisible flag is true.
        interstitialAd = new InterstitialAd(this);
        if (getResources().getBoolean(R.bool.isAdVisible)) {
            interstitialAd.setAdUnitId(getString(R.string.INTRESTITIAL_AD_PUB_ID));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdClosed() {
                    Intent intent = new Intent(EditActivity.this, FinalActivity.class);
                    // The result is handed over through the static ResultHolder.bitmap, not
                    // the intent. It is captured when the ad closes, so it shows the container as
                    // it is then.
                    ResultHolder.bitmap = captureBitmap(imageContainer);
                    EditActivity.this.startActivity(intent);
                    // Requests the next ad so a later confirm can show one again.
                    loadInterstitial();
                }
            });
            loadInterstitial();
        }
        // Frames are loaded before showImage and the gallery adapter below read the bitmaps list.
        loadBitmaps();
        try {
            Intent intent = getIntent();
            if (intent != null) {
                // A missing or unparsable extra lands in the catch and leaves sourceBitmap null;
                // setupEffects then fails inside its own try, and effectAdapter stays unset.
                String bitmapUrl = intent.getStringExtra("FINAL_URI");
                Uri bitmapUri = Uri.parse(bitmapUrl);
                loadImage(bitmapUri);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        currentIndex = 0;
        setupEffects();
        // Shows frame 0 behind the picture, or the not-found-frames path in showImage when the
        // list is empty.
        showImage(currentIndex);
        // The adapter is attached only when frames exist here; onResume attaches a new one in any
        // case.
        if (bitmaps.size() != 0) {
            frameGallery.setAdapter(new FrameGalleryAdapter(this, bitmaps));
        }


        effectRecycler = findViewById(R.id.effect_recycleview);
        // Lays the effect thumbnails out in one horizontal row.
        LinearLayoutManager horizontalLayoutManager
                = new LinearLayoutManager(this);
        horizontalLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        effectRecycler.setLayoutManager(horizontalLayoutManager);
        effectRecycler.setAdapter(effectAdapter);


    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }


    private void findViews() {
        adView = findViewById(R.id.adView);
        frameButton = findViewById(R.id.btnFrame);
        effectButton = findViewById(R.id.btnEffect);
        confirmButton = findViewById(R.id.btn_confirmedit);
        mainImage = findViewById(R.id.img_main);
        bgImage = findViewById(R.id.img_bg);
        imageContainer = findViewById(R.id.rel_img);
        frameButton.setOnClickListener(this);
        effectButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        overlayLayout = new RelativeLayout(this);
        frameGallery = findViewById(R.id.galleryFrame);
        // Starts the gallery at initialGalleryPosition and dims unselected frames to 80% alpha.
        frameGallery.setSelection(initialGalleryPosition);
        frameGallery.setUnselectedAlpha(0.8f);
        frameGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                galleryPosition = position;
                showImage(position);
            }
        });
    }

    /**
     * If FrameLoader throws, the assignment never happens and bitmaps stays the empty list.
     */
    private void loadBitmaps() {
        try {
            bitmaps = new ArrayList<>();
            if (bitmaps.size() == 0) {
                // FrameLoader declares I/O and javax.crypto/security exceptions; each one below is
                // only printed.
                bitmaps = FrameLoader.loadFrames(getApplicationContext());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the frame at position behind the image. With no frames it reloads them and shows
     * galleryPosition, the last tapped frame. An exception, such as an out-of-range index, ends in
     * a toast.
     */
    private void showImage(int position) {
        try {
            currentIndex = position;
            if (bitmaps.size() != 0) {
                bgImage.setImageBitmap(bitmaps.get(position));
            } else {
                loadBitmaps();
                bgImage.setImageBitmap(bitmaps.get(galleryPosition));
            }
        } catch (Exception ex) {
            ToastUtils.show(getApplicationContext(), R.string.error_went_wrong);
        }
    }

    /**
     * On Yes, a loaded interstitial is shown and its close handler opens FinalActivity; otherwise
     * the capture and launch happen here. Either way this activity stays underneath, so back
     * returns to the editor.
     */
    private void confirmEdit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(EditActivity.this, R.style.AlertSelectStyle);
        builder.setTitle("Confirmation");
        builder.setMessage("Are you sure to confirm this image ?");
        builder.setCancelable(true);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }

                else {
                    Intent intent = new Intent(EditActivity.this, FinalActivity.class);
                    ResultHolder.bitmap = captureBitmap(imageContainer);
                    EditActivity.this.startActivity(intent);
                }

                dialog.cancel();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Each panel button shows its own panel and hides the other, so at most one panel is
        // visible; pressing the button of the open panel hides both.
        int id = v.getId();
        switch (id) {
            case R.id.btnEffect:
                if (effectRecycler.getVisibility() == View.GONE) {
                    frameGallery.setVisibility(View.GONE);
                    effectRecycler.setVisibility(View.VISIBLE);
                } else {
                    frameGallery.setVisibility(View.GONE);
                    effectRecycler.setVisibility(View.GONE);
                }
                break;
            case R.id.btnFrame:
                if (frameGallery.getVisibility() == View.GONE) {
                    effectRecycler.setVisibility(View.GONE);
                    frameGallery.setVisibility(View.VISIBLE);
                } else {
                    frameGallery.setVisibility(View.GONE);
                    effectRecycler.setVisibility(View.GONE);
                }
                break;
            case R.id.btn_confirmedit:
                confirmEdit();
                break;
            default:
                break;
        }
    }

    /**
     * Draws the view into an ARGB_8888 bitmap at its current size. A view not yet laid out has
     * width or height 0, createBitmap throws, and null is returned.
     */
    private Bitmap captureBitmap(View v) {
        Bitmap b = null;
        try {
            b = Bitmap.createBitmap(
                    v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            v.draw(c);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return b;
    }

    /**
     * Decodes the URI through BitmapLoader and shows the masked result; any failure, including a
     * null decode, ends in the not-found toast.
     */
    private void loadImage(Uri imageUri) {
        if (imageUri != null) {
            try {
                sourceBitmap = BitmapLoader.load(getApplicationContext(), imageUri);
                Bitmap maskedBitmap = applyFrameMask(getApplicationContext(), sourceBitmap);
                mainImage.setImageBitmap(maskedBitmap);
            } catch (Exception ex) {
                ToastUtils.show(getApplicationContext(), R.string.error_img_not_found);
            }
        }
    }

    // Clips the bitmap to the alpha of the shape_rect drawable scaled to the same size
    private Bitmap applyFrameMask(Context context, Bitmap sourceBitmap) {
        int width = sourceBitmap.getWidth();
        int height = sourceBitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Scaling to the bitmap's own width and height makes a same-size copy; the mask is scaled
        // to that size too, so the two line up pixel for pixel.
        Bitmap source = Bitmap.createScaledBitmap(sourceBitmap, width, height, false);
        Bitmap mask = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.shape_rect);
        mask = Bitmap.createScaledBitmap(mask, width, height, false);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_IN keeps the drawn source only where the mask is opaque, multiplying its alpha by
        // the mask's; a fully transparent mask pixel gives a transparent output pixel.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(source, 0, 0, null);
        canvas.drawBitmap(mask, 0, 0, paint);
        paint.setXfermode(null);
        paint.setStyle(Paint.Style.STROKE);
        return output;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads frames and redraws the last tapped one only when the list is empty, then always
        // attaches a fresh gallery adapter.
        if (bitmaps.size() == 0) {
            loadBitmaps();
            showImage(galleryPosition);
        }
        frameGallery.setAdapter(new FrameGalleryAdapter(this, bitmaps));
    }

    @Override
    public void onBackPressed() {
        // The superclass call already finishes the activity; the explicit finish follows it.
        super.onBackPressed();
        finish();
    }

    public void setupEffects() {
        try {
            // The working copy is made once, from the loaded picture; without one this throws into
            // the catch.
            if (workingBitmap == null) {
                workingBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            if (EffectFragment.d == null) {
                EffectFragment.a();

            }
            effectAdapter = new EffectAdapter(EffectConstants.ITEMS,
                    new EffectAdapter.EffectSelectListener() {
                        @Override
                        public void onEffectSelected(int position) {
                            // Each selection restarts from a fresh copy of sourceBitmap, so
                            // effects never stack; for example, choosing effect 5 and then 7 shows
                            // only 7 applied to the original. Positions above 33 skip the library
                            // call and show the plain copy.
                            if (workingBitmap != null) {
                                workingBitmap = sourceBitmap.
                                        copy(Bitmap.Config.ARGB_8888, true);
                            }
                            if (position <= 33) {
                                EffectFragment.a(position, workingBitmap);
                            }
                            // The effect result is re-masked before display, matching the shape
                            // loadImage applied.
                            Bitmap b = applyFrameMask(getApplicationContext(), workingBitmap);
                            mainImage.setImageBitmap(b);
                            mainImage.invalidate();
                        }
                    }, R.color.lib_footer_second_bg, R.color.colorText, 100, false);
            // Records the most recently reported effect index in selectedEffect.
            effectAdapter.setEffectIndexListener(new EffectAdapter.EffectIndexListener() {
                @Override
                public void onEffectIndexChanged(int i) {
                    selectedEffect = i;
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
