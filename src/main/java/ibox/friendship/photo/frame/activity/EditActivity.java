/*
 * Loads the picture named by the FINAL_URI extra and keeps the unmasked original in sourceBitmap.
 * A masked copy is shown over a frame background chosen in the gallery, and an effects strip
 * reapplies a filter and then the mask to a fresh copy. onCreate binds the views, sets up the
 * banner and interstitial, loads the frames, loads the image, builds the effect adapter and shows
 * frame 0. setupEffects must run after the image loads because it copies sourceBitmap. The frame
 * and effect buttons toggle their panels, and the two panels are never shown at the same time.
 */
package ibox.friendship.photo.frame.activity;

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
import ibox.glass.photo.frame.activity.BitmapLoader;
import ibox.glass.photo.frame.activity.FrameLoader;
import ibox.glass.photo.frame.activity.EffectAdapter;
import ibox.glass.photo.frame.activity.EffectConstants;
import ibox.glass.photo.frame.activity.EffectController;
import ibox.glass.photo.frame.activity.FrameGalleryAdapter;
import ibox.glass.photo.frame.activity.ResultHolder;
import ibox.glass.photo.frame.activity.ToastUtils;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.NoSuchPaddingException;

/**
 * Edit screen. It masks the image from "FINAL_URI" with shape_rect and lets the user pick a frame
 * bitmap as background or an effect. Confirming snapshots imageContainer into
 * ResultHolder.bitmap for FinalActivity.
 */
public class EditActivity extends Activity implements View.OnClickListener {
    NewTouchImageView mainImage;
    ImageView backgroundImage;
    ImageView frameButton,effectButton,confirmButton;
    /**
     * Frame backgrounds from FrameLoader. An empty list means loading failed, which triggers a
     * reload in showImage and onResume.
     */
    ArrayList<Bitmap> bitmaps;

    EffectController effectController;
    Gallery frameGallery;

    /**
     * selectedPosition is the last gallery tap, and is the index reused when frames must be
     * reloaded; galleryPosition only sets the gallery's first selection.
     */
    int selectedPosition = 0;
    int galleryPosition = 0;

    int currentIndex;
    RelativeLayout overlayLayout;

    /**
     * sourceBitmap is the unmasked decoded image and is never filtered. editedBitmap is the
     * working copy that each effect is applied to.
     */
    Bitmap sourceBitmap;
    Bitmap editedBitmap;

    private String lastPath = "";
    private InterstitialAd interstitialAd;
    AdView adView;

    private void loadInterstitialAd() {
        // Called at setup and again after each close, so the next confirm can show a fresh ad.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID").build();
        interstitialAd.loadAd(adRequest);
    }

    private RelativeLayout imageContainer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen flags are set before the content view is inflated.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_edit);
        effectController = new EffectController(EditActivity.this);
        bindViews();
        // The banner is requested only when a network is available; its listener only logs the
        // result.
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
        this.interstitialAd = new InterstitialAd(this);
        // Without the ad flag the interstitial has no unit and no request, so isLoaded stays false
        // and confirming goes straight to FinalActivity.
        if (this.getResources().getBoolean(R.bool.isAdVisible)) {
            this.interstitialAd.setAdUnitId(getString(R.string.INTRESTITIAL_AD_PUB_ID));
            this.interstitialAd.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdClosed() {
                    // When the ad closes, the container is captured into ResultHolder.bitmap and
                    // FinalActivity starts, with this activity still open beneath it.
                    Intent intent = new Intent(EditActivity.this, FinalActivity.class);
                    ResultHolder.bitmap = captureView(imageContainer);
                    startActivity(intent);
                    EditActivity.this.loadInterstitialAd();
                }
            });
            loadInterstitialAd();
        }

        loadBitmaps();

        try {
            Intent intent = getIntent();
            if (intent != null) {
                // A missing extra makes Uri.parse throw, which is caught here and leaves
                // sourceBitmap unset. The copy in setupEffects then fails inside its own catch.
                String str = intent.getStringExtra("FINAL_URI");
                Uri uri = Uri.parse(str);
                loadImageFromUri(uri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Frame 0 is shown first. The gallery adapter is attached here only when frames loaded,
        // while onResume attaches it in any case.
        currentIndex = 0;
        setupEffects();
        showImage(currentIndex);
        if (bitmaps.size() != 0) {
            frameGallery.setAdapter(new FrameGalleryAdapter(EditActivity.this, bitmaps));
        }
        // Bound after setupEffects, since effectAdapter is created there.
        effectRecycler = findViewById(R.id.effect_recycleview);
        LinearLayoutManager llm = new LinearLayoutManager(EditActivity.this);
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        effectRecycler.setLayoutManager(llm);
        effectRecycler.setAdapter(effectAdapter);
    }
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting())
            return true;

        return false;
    }
    private void bindViews() {
        adView = findViewById(R.id.adView);
        frameButton = findViewById(R.id.btnFrame);
        effectButton = findViewById(R.id.btnEffect);
        confirmButton = findViewById(R.id.btn_confirmedit);
        mainImage = findViewById(R.id.img_main);
        backgroundImage = findViewById(R.id.img_bg);
        imageContainer = findViewById(R.id.rel_img);
        frameButton.setOnClickListener(this);
        effectButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        overlayLayout = new RelativeLayout(this);
        frameGallery = findViewById(R.id.galleryFrame);
        // The selection is set before any adapter exists. A tap on an item records its index and
        // swaps the background frame.
        frameGallery.setSelection(galleryPosition);
        // Frames that are not selected are drawn at 80% opacity.
        frameGallery.setUnselectedAlpha(0.8f);
        frameGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                selectedPosition = position;
                showImage(selectedPosition);
            }
        });
    }

    private void loadBitmaps() {
        try{
            // The new list is empty, so frames are always loaded. FrameLoader's IO and crypto
            // exceptions leave bitmaps as the empty list rather than null.
            bitmaps = new ArrayList<>();
            if(bitmaps.size() == 0){
                bitmaps = FrameLoader.loadFrames(getApplicationContext());
            }
        }catch (IOException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e){
            e.printStackTrace();
        }
    }

    /**
     * index must be within bitmaps; an out-of-range index is caught and shows a toast. With no
     * frames loaded, it reloads them and shows selectedPosition.
     */
    private void showImage(int index) {
        try {
            currentIndex = index;
            if (bitmaps.size() != 0) {
                backgroundImage.setImageBitmap(bitmaps.get(index));
            }else{
                loadBitmaps();
                backgroundImage.setImageBitmap(bitmaps.get(selectedPosition));
            }
        } catch (Exception e) {
            ToastUtils.show(getApplicationContext(), R.string.error_went_wrong);
        }
    }

    private void confirmEdit() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertSelectStyle);
        alertDialogBuilder.setTitle("Confirmation");
        alertDialogBuilder.setMessage("Are you sure to confirm this image ?");
        // Back or a tap outside the dialog dismisses it without confirming.
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // If the interstitial is loaded, it is shown and the capture waits for its close
                // handler. Otherwise the container is captured and FinalActivity starts now.
                if (interstitialAd.isLoaded()){
                    interstitialAd.show();
                }else{
                    Intent intent = new Intent(EditActivity.this, FinalActivity.class);
                    ResultHolder.bitmap = captureView(imageContainer);
                    startActivity(intent);
                }
                dialogInterface.cancel();
            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.cancel();
            }
        });
        alertDialogBuilder.create().show();
    }
    RecyclerView effectRecycler;
    EffectAdapter effectAdapter;
    int selectedEffect;
    @Override
    public void onClick(View view) {
        int i = view.getId();
        switch (i) {
            case R.id.btnEffect:
                // Each button opens its own panel and closes the other, and tapping it while its
                // panel is open hides both. For example, with frames shown, tapping Effect hides
                // frames and shows effects; tapping Effect again hides both.
                if (effectRecycler.getVisibility() == View.GONE) {
                    frameGallery.setVisibility(View.GONE);
                    effectRecycler.setVisibility(View.VISIBLE);
                }else {
                    frameGallery.setVisibility(View.GONE);
                    effectRecycler.setVisibility(View.GONE);
                }
                break;
            case R.id.btnFrame:
                if (frameGallery.getVisibility() == View.GONE) {
                    effectRecycler.setVisibility(View.GONE);
                    frameGallery.setVisibility(View.VISIBLE);
                }else {
                    frameGallery.setVisibility(View.GONE);
                    effectRecycler.setVisibility(View.GONE);
                }
                break;
            case R.id.btn_confirmedit:
                confirmEdit();
                break;
        }
    }
    private Bitmap captureView(View view) {
        Bitmap bitmap = null;
        try {
            // The bitmap matches the view's current size. Before layout that size is 0,
            // createBitmap throws, and null is returned.
            bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            // Drawing the container renders its children, the frame background and the masked
            // image, into the bitmap.
            view.draw(new Canvas(bitmap));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }


    private void loadImageFromUri(Uri uri) {
        if (uri != null) {
            try {
                // The original stays in sourceBitmap for later effects, and only the masked result
                // is displayed. Any failure shows an error toast instead.
                sourceBitmap = BitmapLoader.load(getApplicationContext(), uri);
                Bitmap bitmap = applyMask(getApplicationContext(), sourceBitmap);
                mainImage.setImageBitmap(bitmap);
            } catch (Exception e) {
                ToastUtils.show(getApplicationContext(), R.string.error_img_not_found);
            }
        }
    }
    private Bitmap applyMask(Context context, Bitmap originBitmap) {
        int width = originBitmap.getWidth();
        int height = originBitmap.getHeight();
        Bitmap finalBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Scaling to the same size yields a copy with the original dimensions.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(originBitmap, width, height, false);
        Bitmap mask = BitmapFactory.decodeResource(context.getResources(), R.drawable.shape_rect);
        // The mask is stretched to the image's size, so its shape follows the image's aspect
        // ratio.
        Bitmap maskBitmap = Bitmap.createScaledBitmap(mask, width, height, false);
        Canvas canvas = new Canvas(finalBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_IN keeps the image pixels already on the canvas and multiplies their alpha by the
        // mask's alpha. Where the mask is opaque the pixel stays, where it is half transparent the
        // alpha halves, and where it is transparent the pixel vanishes.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(scaledBitmap, 0.0f, 0.0f, null);
        canvas.drawBitmap(maskBitmap, 0.0f, 0.0f, paint);
        paint.setXfermode(null);
        paint.setStyle(Paint.Style.STROKE);
        return finalBitmap;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Frames are reloaded and shown again only if the list is empty, while the gallery adapter
        // is reset on every resume.
        if (bitmaps.size() == 0) {
            loadBitmaps();
            showImage(selectedPosition);
        }
        frameGallery.setAdapter(new FrameGalleryAdapter(EditActivity.this, bitmaps));
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    public void setupEffects() {
        try {
            // Made once as a mutable ARGB_8888 copy of the original, for effects to work on.
            if (this.editedBitmap == null) {
                this.editedBitmap = this.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            if (EffectFragment.d == null) {
                EffectFragment.a();
            }
            this.effectAdapter = new EffectAdapter(EffectConstants.ITEMS, new EffectAdapter.EffectSelectListener() {
                @Override
                public void onEffectSelected(int index) {
                    // Each selection starts from a fresh copy of sourceBitmap, so effects never
                    // stack. Choosing effect 3 and then effect 5 shows only effect 5 over the
                    // original.
                    if (editedBitmap != null) {
                        editedBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    }
                    // Indices above 33 skip the EffectFragment call, so the copy is masked without
                    // a filter.
                    if (index <= 33) {
                        EffectFragment.a(index, editedBitmap);
                    }
                    // The mask is reapplied to the result and the image view is redrawn.
                    Bitmap bitmap = applyMask(getApplicationContext(), editedBitmap);
                    mainImage.setImageBitmap(bitmap);
                    mainImage.invalidate();
                }

            }, R.color.lib_footer_second_bg, R.color.colorText, 100, false);
            this.effectAdapter.setEffectIndexListener(new EffectAdapter.EffectIndexListener() {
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
