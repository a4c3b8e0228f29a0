/*
 * Shows one image full screen and plays the shared-element enter transition only after Glide
 * finishes loading, whether it succeeds or fails. The caller passes the transition name and the
 * image URL as extras; the name is set on the image view so it can pair with the caller's shared
 * view. A semi-transparent toolbar with title and back button is shown at start. showToolbar and
 * hideToolbar fade it and record the state in isToolbarVisible, which toggleToolbar reads to pick
 * between them.
 */
package dbg.de.konapp;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.splashscreen.SplashScreen;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import dbg.de.konapp.utils.AccessibilityHelper;

public class ImageDetailActivity extends AppCompatActivity {

    public static final String EXTRA_TRANSITION_NAME = "TRANSITION_NAME";
    public static final String EXTRA_IMAGE_URL = "IMAGE_URL";
    final private String LOG_TAG = "IMAGE_DETAIL_ACTIVITY";

    ImageDetailActivity mActivity;

    TextView mTextTitleImageDetail;
    ImageButton mBackBtn;
    Toolbar mToolbar;
    private boolean isToolbarVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        // Held back so the shared-element animation does not run against an empty image view; each
        // Glide callback below releases it.
        postponeEnterTransition();
        getWindow().getDecorView().setBackgroundColor(Color.BLACK);
        setContentView(R.layout.activity_image_detail);
        mActivity = this;

        Intent intent = getIntent();

        ImageView imageView = findViewById(R.id.imageViewDetail);
        imageView.setTransitionName(intent.getStringExtra(EXTRA_TRANSITION_NAME));

        mToolbar = findViewById(R.id.toolbarImageDetail);
        mTextTitleImageDetail = findViewById(R.id.textTitleImageDetail);
        mBackBtn = findViewById(R.id.buttonImageDetailBack);

        AccessibilityHelper.toHeadline(mTextTitleImageDetail);

        mBackBtn.setOnClickListener(view -> {
            onBackPressed();
        });

        showToolbar();

        String url = intent.getStringExtra(EXTRA_IMAGE_URL);
        if (url != null) {
            Glide.with(this).load(url)
                    .transition(DrawableTransitionOptions.withCrossFade(200))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Released on failure too, otherwise the screen would wait for a
                            // transition that never starts.
                            startPostponedEnterTransition();
                            // Returning false lets Glide go on with its normal handling of the
                            // target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            startPostponedEnterTransition();
                            return false;
                        }
                    }).into(imageView);
        }
    }

    private void showToolbar() {
        // The toolbar background fades to half opacity while the title and back button become
        // fully opaque; hideToolbar fades all three to zero.
        mToolbar.animate().alpha(0.5f);
        mTextTitleImageDetail.animate().alpha(1);
        mBackBtn.animate().alpha(1);
        isToolbarVisible = true;
    }

    private void hideToolbar() {
        mToolbar.animate().alpha(0.0f);
        mTextTitleImageDetail.animate().alpha(0);
        mBackBtn.animate().alpha(0);
        isToolbarVisible = false;
    }

    private void toggleToolbar() {
        if (isToolbarVisible) {
            hideToolbar();
        } else {
            showToolbar();
        }
    }

}
