/*
 * Displays an app's name and icon, the name of a folder and a preview grid of up to nine icon
 * URLs, all read from intent extras and loaded through Picasso. The two arrow views loop an
 * animation until onStop clears it. The open-folder button starts MainActivity with the folder
 * name. onStop also drops the shown URLs from Picasso's cache.
 */
package com.selsarix.i7launcher.ui.activities.dialogs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.crashlytics.android.Crashlytics;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.core.logging.Logger;
import com.selsarix.i7launcher.helpers.util.ScreenParams;
import com.selsarix.i7launcher.ui.activities.MainActivity;

public class SmartSortingActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView arrowOne;
    private ImageView arrowTwo;
    private String folderName;
    private String appIconUrl;
    private String[] appIconUrls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.setString("Activity", "SmartSortingActivity");
        setContentView(R.layout.activity_smart_sorting);

        bindExtras();
        arrowOne = findViewById(R.id.arrow1);
        arrowTwo = findViewById(R.id.arrow2);
        animateArrow(arrowOne);
        animateArrow(arrowTwo);
        setClickListeners();
    }

    private void bindExtras() {
        Bundle extras = getIntent().getExtras();
        // Without extras the layout keeps its own contents and the URL fields stay null, which the
        // null checks in onStop allow for.
        if (extras == null) return;

        ((TextView) findViewById(R.id.newAppName)).setText(extras.getString("app_name"));

        appIconUrl = extras.getString("app_icon");
        Picasso.with(this).load(Uri.parse(appIconUrl))
                .into((ImageView) findViewById(R.id.newAppIcon));

        folderName = extras.getString("folder_name");
        ((TextView) findViewById(R.id.folderName)).setText(folderName);

        appIconUrls = extras.getStringArray("apps_icons");
        // Without an icon array the grid is neither filled nor padded with empty cells.
        if (appIconUrls == null) return;

        GridLayout gridLayout = findViewById(R.id.grid_in_cell);
        for (String appIconUrl : appIconUrls) {
            ImageView imageView = (ImageView) LayoutInflater.from(getApplicationContext())
                    .inflate(R.layout.cell_inside_folder, gridLayout, false);
            gridLayout.addView(imageView);

            // Each preview cell is a quarter of the item width: 200 px gives 50 px. Any result
            // under 10, such as 36 / 4 = 9, falls back to 40 px.
            int dimenPx = ScreenParams.getItemWidthPx() / 4;
            if (dimenPx < 10) { // prevention
                Logger.logError("dimen shouldn't be negative but from some reason it happens sometimes");
                dimenPx = 40;
            }
            Picasso.with(this).load(Uri.parse(appIconUrl)).centerInside().resize(dimenPx, dimenPx).into(imageView);

            // Stops at nine children, counting any views the grid already held, so extra URLs are
            // never shown.
            if (gridLayout.getChildCount() == 9) break;
        }

        // fill the folder preview with empty cells
        while (gridLayout.getChildCount() < 9) {
            // With attachToRoot true the inflater adds the cell itself, so the child count rises
            // and the loop ends; four icons get five empty cells.
            LayoutInflater.from(getApplicationContext())
                    .inflate(R.layout.cell_inside_folder, gridLayout, true);
        }
    }

    private void animateArrow(final View v) {
        // The arrow loops by starting a freshly loaded copy each time one ends, with a 100 ms gap,
        // and hands the same listener on; it runs until clearArrowAnimation stops it.
        final Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.sorting_arrows);
        v.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                final Animation nextAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.sorting_arrows);
                nextAnimation.setStartOffset(100);
                nextAnimation.setAnimationListener(this);
                v.startAnimation(nextAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void setClickListeners() {
        findViewById(R.id.btn_open_folder).setOnClickListener(this);
        findViewById(R.id.choice_helper_x).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.choice_helper_x:
                finish();
                break;
            case R.id.btn_open_folder:
                Logger.logDebug("onClick btn_open_folder, folderName: " + folderName);
                // Opens the folder in MainActivity; this dialog is not finished here and stays
                // behind it.
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("extra_folder_name", folderName);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        clearArrowAnimation(arrowOne);
        clearArrowAnimation(arrowTwo);

        // Invalidating these URLs makes the next display fetch the icons again rather than reuse
        // Picasso's cached copies.
        if (appIconUrl != null) {
            Picasso.with(this).invalidate(Uri.parse(appIconUrl));
        }
        if (appIconUrls != null) {
            for (String s : appIconUrls) {
                if (s != null) Picasso.with(this).invalidate(Uri.parse(s));
            }
        }
    }

    /**
     * Cancels and detaches the arrow's current animation; null arrows or arrows with no animation
     * are skipped.
     */
    private void clearArrowAnimation(View arrow) {
        if (arrow != null) {
            Animation animation = arrow.getAnimation();
            if (animation != null) animation.cancel();
            arrow.clearAnimation();
        }
    }
}
