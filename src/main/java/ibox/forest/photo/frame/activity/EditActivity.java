/*
 * Edits one picked photo: it is decoded from the FINAL_URI extra, cut to the shape_rect mask and
 * shown above a background frame chosen from a gallery, while a horizontal list applies effects.
 * originalBitmap keeps the decoded photo, and each chosen effect works on a fresh mutable copy in
 * editedBitmap that is then masked and shown. Frames come from FrameLoader into bitmaps, which the
 * gallery adapter and showImage both index. onCreate loads frames, then the photo, then builds the
 * effect adapter, because setupEffects copies originalBitmap. Confirming captures the framed
 * container, either at once or after a loaded interstitial closes.
 */
package ibox.forest.photo.frame.activity;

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
import ibox.glass.photo.frame.activity.EffectController;
import ibox.glass.photo.frame.activity.ResultHolder;
import ibox.glass.photo.frame.activity.BitmapLoader;
import ibox.glass.photo.frame.activity.EffectAdapter;
import ibox.glass.photo.frame.activity.EffectConstants;
import ibox.glass.photo.frame.activity.FrameGalleryAdapter;
import ibox.glass.photo.frame.activity.FrameLoader;
import ibox.glass.photo.frame.activity.FinalActivity;
import ibox.glass.photo.frame.activity.ToastUtils;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.NoSuchPaddingException;

/**
 * Puts the picked photo over a frame from FrameLoader and applies optional effects. The framed
 * container is then captured into ResultHolder.bitmap for FinalActivity.
 */
public class EditActivity extends Activity implements View.OnClickListener {

	ImageView frameButton, effectButton, confirmButton, bgImage;
	NewTouchImageView mainImage;
    RelativeLayout imageContainer, tempLayout;
	/**
	 * Frame images from FrameLoader; the gallery adapter and showImage both index this list.
	 */
	ArrayList<Bitmap> bitmaps;
    Gallery frameGallery;
	int currentIndex;
    RecyclerView effectList;
    EffectAdapter effectAdapter;
	EffectController effectController;
	/**
	 * Frame last tapped in the gallery; showImage and onResume use it to put that frame back after
	 * the list is reloaded.
	 */
	int selectedPosition = 0;
	int galleryPosition = 0;
    /**
     * originalBitmap is only read, copied and masked here; editedBitmap is the mutable ARGB_8888
     * copy that effects are applied to.
     */
    Bitmap originalBitmap, editedBitmap;
    int selectedEffect;
    AdView adView;
    private InterstitialAd interstitialAd;
    private String pendingUri = "";

    /**
     * Requests a new interstitial; called once at start and again after each close so the next
     * confirm can show one.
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
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_edit);

		effectController = new EffectController(this);
        bindViews();

        // The banner is only requested while a network is connected or connecting; the listener
        // below only logs the outcome.
        if (isNetworkAvailable()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        adView.setAdListener(new AdListener(){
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

        interstitialAd = new InterstitialAd(this);
        // The interstitial is only set up when the isAdVisible resource is true; otherwise
        // isLoaded stays false and confirming captures at once.
        if (getResources().getBoolean(R.bool.isAdVisible)) {
            interstitialAd.setAdUnitId(getString(R.string.INTRESTITIAL_AD_PUB_ID));
            interstitialAd.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdClosed() {
                    // The capture and launch wait until the ad closes, so the ad is seen first and
                    // FinalActivity opens right after it.
                    Intent intent=new Intent(EditActivity.this, FinalActivity.class);
                    ResultHolder.bitmap = captureView(imageContainer);
                    startActivity(intent);
                    loadInterstitial();
                }
            });

            loadInterstitial();
        }

		// Frames load before showImage below, which needs a list to index.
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
        // Must follow loadImage, since setupEffects copies originalBitmap to make editedBitmap.
        setupEffects();
		showImage(currentIndex);
		// The gallery adapter is only set here when frames loaded; onResume sets a new one in any
		// case.
		if (bitmaps.size() != 0) {
			frameGallery.setAdapter(new FrameGalleryAdapter(EditActivity.this, bitmaps));
		}

        // The effect list scrolls horizontally and uses the adapter built in setupEffects.
        effectList = findViewById(R.id.effect_recycleview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        effectList.setLayoutManager(layoutManager);
        effectList.setAdapter(effectAdapter);
	}

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

	private void bindViews() {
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
		tempLayout = new RelativeLayout(this);
		frameGallery = findViewById(R.id.galleryFrame);

		frameGallery.setSelection(galleryPosition);
		frameGallery.setUnselectedAlpha(0.8f);
		// Tapping a frame records it as selectedPosition and puts that frame behind the photo.
		frameGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
									int position, long id) {

				selectedPosition = position;
				showImage(position);
			}
		});

	}

	/**
	 * Replaces bitmaps with the list from FrameLoader; if loading throws, bitmaps stays the empty
	 * list made just before and the error is only logged.
	 */
	private void loadBitmaps() {
		try {
			bitmaps = new ArrayList<>();
			if (bitmaps.size() == 0) {
				bitmaps = FrameLoader.loadFrames(getApplicationContext());
			}

		} catch (IOException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
			e.printStackTrace();
		}
	}

	/**
	 * index must be within bitmaps; an out-of-range index throws and shows the generic error
	 * toast. With no frames loaded, it reloads and shows selectedPosition.
	 */
	private void showImage(int index) {
		try {
			currentIndex = index;
			if (bitmaps.size() != 0) {
				bgImage.setImageBitmap(bitmaps.get(index));
			} else {
				// If the list is still empty after reloading, get throws and the catch shows the
				// generic error toast.
				loadBitmaps();
				bgImage.setImageBitmap(bitmaps.get(selectedPosition));
			}
		} catch (Exception e) {
			ToastUtils.show(getApplicationContext(), R.string.error_went_wrong);
		}
	}

	/**
	 * Yes either shows a ready interstitial, leaving the capture and launch to its close listener,
	 * or captures imageContainer and opens FinalActivity at once. ResultHolder.bitmap is set
	 * before startActivity so the next screen can read it.
	 */
	private void confirmEdit() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(EditActivity.this, R.style
                .AlertSelectStyle);
		alertBuilder.setTitle("Confirmation");
		alertBuilder.setMessage("Are you sure to confirm this image ?");
		alertBuilder.setCancelable(true);
		alertBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    Intent intent=new Intent(EditActivity.this, FinalActivity.class);
                    ResultHolder.bitmap = captureView(imageContainer);
                    startActivity(intent);
                }

				dialog.cancel();
			}
		});

		alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertBuilder.create().show();
	}

	@Override
	public void onClick(View v) {
		// Frame and Effect each toggle their own panel and always hide the other, so at most one
		// panel shows; tapping the button of the open panel hides both.
		switch (v.getId()) {
			case R.id.btnFrame:
				if (frameGallery.getVisibility() == View.GONE) {
                    effectList.setVisibility(View.GONE);
					frameGallery.setVisibility(View.VISIBLE);
				} else {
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
	 * Draws the view into a new ARGB_8888 bitmap of its current size, flattening the frame, the
	 * photo and any other child into one image. A view that is not yet laid out has a width or
	 * height of 0, createBitmap throws, and null is returned.
	 */
	private Bitmap captureView(View v) {
		Bitmap outputBmp = null;
		try {
			outputBmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(outputBmp);
			v.draw(canvas);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return outputBmp;
	}

	/**
	 * Decodes the picked photo through BitmapLoader, keeps it as originalBitmap and shows its
	 * masked copy; any failure shows the image-not-found toast, and a null uri does nothing.
	 */
	private void loadImage(Uri uri) {
		if (uri != null) {
			try {
				originalBitmap = BitmapLoader.load(getApplicationContext(), uri);
                Bitmap maskedBitmap = applyShapeMask(getApplicationContext(),originalBitmap);
                mainImage.setImageBitmap(maskedBitmap);
			} catch (Exception e) {
				ToastUtils.show(getApplicationContext(), R.string.error_img_not_found);
			}
		}
	}

    /**
     * Returns a new bitmap the size of src in which only pixels under the opaque parts of
     * shape_rect survive. The source is drawn first, then the mask is drawn over it with DST_IN,
     * which keeps destination pixels scaled by the mask's alpha. Example: for a 400x300 photo the
     * mask is stretched to 400x300, and wherever its alpha is 0 the result is transparent.
     */
    private Bitmap applyShapeMask(Context context,Bitmap src) {
        int width = src.getWidth();
        int height = src.getHeight();

        Bitmap dest = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
        Bitmap scaledSrc = Bitmap.createScaledBitmap( src, width, height, false );
        Bitmap mask = BitmapFactory.decodeResource(context.getResources(), R.drawable.shape_rect);
        Bitmap scaledMask = Bitmap.createScaledBitmap( mask, width, height, false );

        Canvas c = new Canvas(dest);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Keep only the parts of the source covered by the mask
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        c.drawBitmap(scaledSrc, 0, 0, null);
        c.drawBitmap(scaledMask, 0, 0, p);

        p.setXfermode(null);
        p.setStyle(Paint.Style.STROKE);
        return dest;
    }

	@Override
	protected void onResume() {
		super.onResume();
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

    /**
     * Builds the effect list adapter over EffectConstants.ITEMS. editedBitmap is first made as a
     * mutable copy of originalBitmap, and EffectFragment.a() is called while EffectFragment.d is
     * null. Any exception is only logged, which leaves effectAdapter unset.
     */
    public void setupEffects() {
        try {

            if (editedBitmap == null) {
                editedBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }

            if (EffectFragment.d == null) {
                EffectFragment.a();
            }

            effectAdapter = new EffectAdapter(EffectConstants.ITEMS, new EffectAdapter.EffectSelectListener() {
                @Override
                public void onEffectSelected(int index) {

                    // Each pick starts again from a fresh copy of originalBitmap, so effects
                    // replace each other instead of stacking.
                    if(editedBitmap!=null){
                        editedBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    }

                    // Indexes above 33 skip the effect call, so the plain copy is masked and
                    // shown.
                    if (index <= 33) {
                        EffectFragment.a(index, editedBitmap);
                    }
                    final Bitmap maskedBitmap = applyShapeMask(getApplicationContext(),editedBitmap);
                    mainImage.setImageBitmap(maskedBitmap);
                    mainImage.invalidate();

                }
            }, R.color.lib_footer_second_bg, R.color.colorText, 100, false);

            // Keeps the index the adapter reports in selectedEffect.
            effectAdapter.setEffectIndexListener(new EffectAdapter.EffectIndexListener() {
                @Override
                public void onEffectIndexChanged(int selectedIndex) {
                    selectedEffect = selectedIndex;
                }
            });


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
