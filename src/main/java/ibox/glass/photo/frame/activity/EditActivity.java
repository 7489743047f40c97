/*
 * Editing screen that shows a photo, passed as a URI string in the "FINAL_URI" extra, masked to a
 * shape and laid over a chosen background frame, with a frame gallery, an effect list, a banner ad
 * and an interstitial. onCreate loads the frame bitmaps, decodes the source and shows it through
 * applyFrameMask, builds the effect adapter from sourceBitmap, then fills the gallery and the
 * effect RecyclerView. Picking a frame swaps the background image; picking an effect recopies
 * sourceBitmap into workingBitmap, applies the effect and masks the result again, so each effect
 * starts from the unaltered photo. Confirming captures imageContainer as a bitmap into
 * ResultHolder and opens FinalActivity, after the interstitial when one is loaded.
 */
package ibox.glass.photo.frame.activity;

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

import ibox.glass.photo.frame.R;
import ibox.glass.photo.frame.utils.NewTouchImageView;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.NoSuchPaddingException;

public class EditActivity extends Activity implements View.OnClickListener {

    ImageView frameButton,effectButton,confirmButton;
    Gallery frameGallery;
    RecyclerView effectList;
    EffectController effectController;
    AdView bannerAd;

    /**
     * Last frame tapped in the gallery; showImage falls back to it after reloading an empty frame
     * list.
     */
    int selectedFrame = 0;
    /**
     * Updated by the effect adapter's index listener.
     */
    int selectedEffect;

    NewTouchImageView mainImage;
    ImageView backgroundImage;
    RelativeLayout imageContainer;
    RelativeLayout overlayLayout;
    ArrayList<Bitmap> bitmaps;
    int currentPosition;
    int initialSelection = 0;
    EffectAdapter effectAdapter;
    /**
     * Decoded photo; it stays unchanged so every effect pick starts over from it.
     */
    Bitmap sourceBitmap;
    /**
     * Mutable ARGB_8888 copy of sourceBitmap that the effect is applied to before masking.
     */
    Bitmap workingBitmap;
    private String pathCache = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_edit);
        effectController = new EffectController(EditActivity.this);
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

        mInterstitialAd = new InterstitialAd(EditActivity.this);

        if(getResources().getBoolean(R.bool.isAdVisible)) {

            mInterstitialAd.setAdUnitId(getString(R.string.INTRESTITIAL_AD_PUB_ID));
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                }

                @Override
                public void onAdClosed() {
                    // The view is captured at the moment the interstitial closes, so it holds the
                    // frame and effect on screen at that time.
                    Intent intent = new Intent(EditActivity.this, FinalActivity.class);
                    // The capture is handed over through the static ResultHolder.bitmap field
                    // rather than the intent, so it has to be set before FinalActivity starts.
                    ResultHolder.bitmap = captureView(imageContainer);
                    startActivity(intent);
                    requestNewInterstitial();
                }

            });
            requestNewInterstitial();
        }

        // Frames have to be loaded before showImage and the gallery adapter below, both of which
        // read bitmaps.
        loadBitmaps();
        try {
            Intent intent = getIntent();
            if (intent != null) {
                Uri sourceUri = Uri.parse(intent.getStringExtra("FINAL_URI"));
                // loadSourceImage decodes the URI into sourceBitmap and shows it masked; the catch
                // below only prints failures.
                loadSourceImage(sourceUri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        currentPosition = 0;
        // setupEffects copies sourceBitmap, so it runs after the photo has been loaded.
        setupEffects();
        showImage(currentPosition);
        // The gallery only gets an adapter here when frames loaded; onResume sets a fresh one
        // again in any case.
        if (bitmaps.size() != 0) {
            FrameGalleryAdapter adapter = new FrameGalleryAdapter(this, bitmaps);
            frameGallery.setAdapter(adapter);
        }
        effectList = findViewById(R.id.effect_recycleview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        effectList.setLayoutManager(layoutManager);
        effectList.setAdapter(effectAdapter);
    }

    public boolean isOnline() {
        ConnectivityManager cm =
                ( ConnectivityManager ) getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }


    private void bindViews(){

        bannerAd = findViewById(R.id.adView);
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

            // Tapping a gallery item stores its index in selectedFrame and shows that frame as the
            // background.
            frameGallery = findViewById(R.id.galleryFrame);
        frameGallery.setSelection(initialSelection);
        frameGallery.setUnselectedAlpha(0.8f);
        frameGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                selectedFrame = i;
                showImage(i);
            }
        });


    }

    /**
     * Assigns a new list and fills it from FrameLoader; an IO or crypto exception from FrameLoader
     * is only printed, leaving bitmaps as the new empty list.
     */
    private void loadBitmaps(){

        try {
            bitmaps = new ArrayList<Bitmap>();
        if(bitmaps.size()==0){
            bitmaps = FrameLoader.loadFrames(getApplicationContext());
        }

        }catch(IOException e) {
            e.printStackTrace();
        }
        catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        catch(NoSuchPaddingException e) {
            e.printStackTrace();
        }
        catch(InvalidKeyException e) {
            e.printStackTrace();
        }



    }
    /**
     * position indexes bitmaps. An empty list triggers a reload, then selectedFrame is shown. An
     * out-of-range index throws and shows a generic error toast.
     */
    private void showImage(int position)
    {
        try {
            currentPosition = position;
            if (bitmaps.size() != 0) {
                backgroundImage.setImageBitmap(bitmaps.get(position));
            } else {
                loadBitmaps();
                backgroundImage.setImageBitmap(bitmaps.get(selectedFrame));
            }
        }catch(Exception e) {
            ToastUtils.show(getApplicationContext(), R.string.error_went_wrong);
        }
    }

    /**
     * Yes either shows a loaded interstitial, whose close listener then captures the view and
     * opens FinalActivity, or captures and opens it directly; both paths hand over the result the
     * same way.
     */
    private void confirmEdit()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(EditActivity.this,R.style.AlertSelectStyle);
        alert.setTitle("Confirmation");
        alert.setMessage("Are you sure to confirm this image ?");
        alert.setCancelable(true);
        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
                else {
                    Intent intent = new Intent(EditActivity.this, FinalActivity.class);
                    ResultHolder.bitmap = captureView(imageContainer);
                    startActivity(intent);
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
        switch (v.getId()){
            // The frame and effect buttons each toggle their own panel and always hide the other,
            // so at most one panel is visible at a time.
            case R.id.btnFrame:
                if(frameGallery.getVisibility()==View.GONE){
                    effectList.setVisibility(View.GONE);
                    frameGallery.setVisibility(View.VISIBLE);
                }else{
                    frameGallery.setVisibility(View.GONE);
                    effectList.setVisibility(View.GONE);
                }
                break;
            case R.id.btnEffect:
                if(effectList.getVisibility()==View.GONE){
                    frameGallery.setVisibility(View.GONE);
                    effectList.setVisibility(View.VISIBLE);
                }else{
                    frameGallery.setVisibility(View.GONE);
                    effectList.setVisibility(View.GONE);
                }
                break;

            case R.id.btn_confirmedit:

                confirmEdit();
                break;
        }
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap of its current size; a view with zero width or
     * height makes createBitmap throw, and null is returned.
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
    private InterstitialAd mInterstitialAd;
    /**
     * Builds a test-device request and loads the next interstitial; runs at setup and again after
     * each close.
     */
    private void requestNewInterstitial(){
        final AdRequest adRequest = new AdRequest.Builder().addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID").build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * A null URI leaves the main image empty; any exception from decoding or masking shows the
     * not-found toast instead.
     */
    private void loadSourceImage(Uri source) {
        if (source != null) {
            try {
                sourceBitmap = BitmapLoader.load(getApplicationContext(), source);
                Bitmap b = applyFrameMask(getApplicationContext(),sourceBitmap);
                mainImage.setImageBitmap(b);

            } catch (Exception e) {
                ToastUtils.show(getApplicationContext(), R.string.error_img_not_found);
            }
        }
    }


    /**
     * Draws the photo, then draws the shape_rect drawable over it with DST_IN, so photo pixels
     * survive only where the shape is opaque and their alpha is scaled by it; the output keeps the
     * input size, e.g. an 800x600 photo gives an 800x600 result.
     */
    private Bitmap applyFrameMask(Context context, Bitmap inputBitmap)
    {
        int targetW = inputBitmap.getWidth();
        int targetH = inputBitmap.getHeight();
        Bitmap outputBitmap = Bitmap.createBitmap(targetW, targetH,Bitmap.Config.ARGB_8888);

        // Scaling the photo to its own size keeps it unchanged, while the shape is stretched to
        // the same width and height so the two line up pixel for pixel.
        Bitmap bs = Bitmap.createScaledBitmap(inputBitmap,targetW,targetH,false);
        Bitmap cs = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.shape_rect),targetW,targetH,false);
        Canvas canvas = new Canvas(outputBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(bs,0,0,null);
        canvas.drawBitmap(cs,0,0,paint);
        paint.setXfermode(null);
        paint.setStyle(Paint.Style.STROKE);

        return outputBitmap;
    }
    @Override
    protected void onResume() {
        super.onResume();

        // Frames are reloaded on resume only when the list is empty, for example after a failed
        // load in onCreate, and the saved frame is shown again.
        if(bitmaps.size()==0){
            loadBitmaps();
            showImage(selectedFrame);
        }
        // The adapter is rebuilt on every resume, over the list a reload may have replaced;
        // bitmaps is non-null here because onCreate already ran loadBitmaps.
        FrameGalleryAdapter adapter = new FrameGalleryAdapter(this, bitmaps);
        frameGallery.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * workingBitmap is only created here when it is still null; the listener recopies it on each
     * pick, and positions above 33 skip the effect call and just show the photo masked again.
     */
    public void setupEffects() {
        try {

            if (workingBitmap == null) {
                workingBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            if (EffectFragment.d == null) {
                EffectFragment.a();
            }

            effectAdapter = new EffectAdapter(EffectConstants.ITEMS, new EffectAdapter.EffectSelectListener() {
                @Override
                public void onEffectSelected(int position) {
                    if (workingBitmap != null) {
                        workingBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    }
                    if (position <= 33) {
                        EffectFragment.a(position, workingBitmap);
                    }
                    Bitmap b = applyFrameMask(getApplicationContext(),workingBitmap);
                    mainImage.setImageBitmap(b);
                    mainImage.invalidate();
                }
            }, R.color.lib_footer_second_bg, R.color.colorText, 100, false);
            effectAdapter.setEffectIndexListener(new EffectAdapter.EffectIndexListener() {
                @Override
                public void onEffectIndexChanged(int index) {
                    // Keeps the index the adapter reports in selectedEffect.
                    selectedEffect = index;
                }
            });


        }catch(Exception e) {
            e.printStackTrace();
        }
    }
}
