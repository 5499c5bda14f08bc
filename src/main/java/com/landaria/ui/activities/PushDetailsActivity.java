/*
 * Shows one push notification in full: title, description, date and an optional image. All four
 * are read as string extras from the launching intent under the BUNDLE_* keys. onCreate reads the
 * extras before init, because init binds the layout views and immediately fills them from those
 * fields. It then styles the top bar with config colors and a back arrow that calls onBackPressed.
 */
package com.landaria.ui.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.landaria.R;
import com.landaria.config.entities.AppConfig;
import com.landaria.helpers.TopbarHelper;
import com.landaria.utils.UString;
import com.squareup.picasso.Picasso;

public class PushDetailsActivity extends BaseActivity {

    protected TextView title;
    protected TextView description;
    protected TextView date;
    protected ImageView large_image;

    /**
     * Extra keys a caller must use when building the intent; any extra left out stays null, and
     * its view keeps the layout's default content.
     */
    public static final String BUNDLE_TITLE_STR = "push_details_title";
    public static final String BUNDLE_IMAGE_URL_STR = "push_details_image_url";
    public static final String BUNDLE_DESCRIPTION_STR = "push_details_description";
    public static final String BUNDLE_DATE = "push_details_DATE";

    protected String mTitle;
    protected String mImageURl;
    protected String mDescription;
    protected String mDate;

    private Toolbar topbar;

    private final View.OnClickListener mFooterBackBtnCallback = new View.OnClickListener() {
        public void onClick(View v) {
            onBackPressed();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before init looks up views by id, or every lookup would return
        // null.
        setContentView(R.layout.a_push_details);

        getIntentExtras();
        init();
    }

    private void init() {
        title = (TextView) findViewById(R.id.a_push_details_title);
        large_image = (ImageView) findViewById(R.id.a_push_details_image);
        description = (TextView) findViewById(R.id.a_push_details_description);
        date = (TextView) findViewById(R.id.a_push_details_date);

        topbar = findViewById(R.id.topbar);

        populateViews();
        configureTopbar();
    }

    protected void configureTopbar() {
        TopbarHelper.setBackgroundColor(this);
        // The logo banner is applied only when a logo URL is configured; the background color is
        // set either way.
        if (!AppConfig.instance().styling.topbarLogoUrl.isEmpty()) {
            TopbarHelper.setBanner(this);
        }

        Drawable upArrow = TopbarHelper.getDrawableFromAttribute(this, R.attr.homeAsUpIndicator);
        // Color.parseColor throws IllegalArgumentException if the configured back-button color is
        // not a valid color string.
        upArrow.setColorFilter(Color.parseColor(AppConfig.instance().styling.topbarBackButtonColor), PorterDuff.Mode.SRC_ATOP);
        topbar.setNavigationIcon(upArrow);
        topbar.setNavigationOnClickListener(mFooterBackBtnCallback);
    }

    private void getIntentExtras() {
        Intent intent = getIntent();
        mTitle = intent.getStringExtra(BUNDLE_TITLE_STR);
        mImageURl = intent.getStringExtra(BUNDLE_IMAGE_URL_STR);
        mDescription = intent.getStringExtra(BUNDLE_DESCRIPTION_STR);
        mDate = intent.getStringExtra(BUNDLE_DATE);
    }

    private void populateViews() {
        if (UString.stringExists(mTitle)) {
            title.setText(mTitle);
        }
        if (UString.stringExists(mImageURl)) {
            // Picasso loads the image in the background and sets it on the view once it arrives.
            Picasso.with(this)
                    .load(mImageURl)
                    .into(large_image);
        }
        if (UString.stringExists(mDescription)) {
            description.setText(mDescription);
        }
        if (UString.stringExists(mDate)) {
            date.setText(mDate);
        }
    }

    /**
     * This screen opts out of the welcome, login and configuration-selection modals.
     */
    @Override
    protected boolean supportsWelcomeScreenModal() {
        return false;
    }

    @Override
    protected boolean supportsLoginModal() {
        return false;
    }

    @Override
    protected boolean supportsConfigurationSelectionScreenModal() {
        return false;
    }
}
