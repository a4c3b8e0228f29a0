/*
 * Confirms that a group was joined, using the group id and title put into the intent extras by the
 * activation screen. onCreate starts a background thread that refreshes the group feed through
 * ApiManager, loads the group's image from its local database record with Glide in grayscale, and
 * fills a formatted welcome text with the profile name and group title. The next button makes
 * MainActivity the root of a fresh task.
 */
package dbg.de.konapp;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.splashscreen.SplashScreen;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import dbg.de.konapp.managers.ApiManager;
import dbg.de.konapp.managers.DatabaseManager;
import dbg.de.konapp.managers.ProfileManager;
import dbg.de.konapp.models.Group;
import dbg.de.konapp.utils.AccessibilityHelper;
import dbg.de.konapp.utils.EdgeToEdgeHelper;

public class ActivateSuccessActivity extends AppCompatActivity {

    /**
     * Reference to this activity for use inside the anonymous Runnable and click listener.
     */
    private ActivateSuccessActivity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate_success);

        mActivity = this;

        EdgeToEdgeHelper.handleKeyboard(this);

        // Light navigation bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            View decor = getWindow().getDecorView();
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }

        // Load data for new groups immediately
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                ApiManager api = ApiManager.getInstance(mActivity);
                api.updateGroupFeed();
            }
        });
        t.start();

        ProfileManager profileManager = ProfileManager.getInstance(mActivity);
        ImageView imageGroup = findViewById(R.id.imageBackgroundGroup);

        ImageView imageBackgroundOverlay = findViewById(R.id.imageBackgroundOverlay);
        imageBackgroundOverlay.setImageDrawable(profileManager.getOverlayDrawable());

        // Headline
        TextView textHeadline = findViewById(R.id.textActivateSuccessHeadline);
        EdgeToEdgeHelper.updateTopViewPadding(textHeadline);

        AccessibilityHelper.toHeadline(textHeadline);

        // Set group information
        int groupId = getIntent().getIntExtra("groupId", -1);
        String groupTitle = getIntent().getStringExtra("groupTitle");
        if (groupId >= 0) {
            DatabaseManager databaseManager = DatabaseManager.getInstance(ActivateSuccessActivity.this);
            Group group = databaseManager.getGroup(groupId);

            // The image fades in over 200 ms, then the grayscale filter is applied to the view.
            Glide.with(ActivateSuccessActivity.this).load(group.getImageUrl()).transition(DrawableTransitionOptions.withCrossFade(200)).into(imageGroup);
            imageGroup.setColorFilter(ProfileManager.getGrayscaleColorMatrixFilter());
        }

        // Open the main activity after user clicks on next button
        findViewById(R.id.buttonActivateSuccessNext).setOnClickListener(
                getOnClickListenerForStartingMainActivity()
        );

        TextView textActivateSuccessBody = findViewById(R.id.textActivateSuccessBody);

        // The string resource takes the profile name first and the group title second; a missing
        // title extra is null, which String.format prints as "null", and Html.fromHtml renders any
        // markup in the resource.
        String formattedBody = String.format(getResources().getString(R.string.text_activate_success_body), profileManager.getName(), groupTitle);
        textActivateSuccessBody.setText(Html.fromHtml(formattedBody));

    }

    private View.OnClickListener getOnClickListenerForStartingMainActivity() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flags make MainActivity the root of a fresh task, so back does not return to
                // the activation screens.
                Intent newIntent = new Intent(mActivity, MainActivity.class);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(newIntent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        };
    }

}
