/*
 * Styles a screen's top bar from the app configuration. Each public overload finds the R.id.topbar
 * view in an activity, or in a fragment's view, and hands it to a shared private routine that sets
 * the background color or loads the logo with Picasso. The fragment overloads call getView, so the
 * fragment's view must already exist.
 */
package com.landaria.helpers;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;

import com.landaria.R;
import com.landaria.config.entities.AppConfig;
import com.landaria.utils.UString;
import com.landaria.utils.UViews;
import com.squareup.picasso.Picasso;

/**
 * Styles the top bar (R.id.topbar) of an activity or fragment from the configured styling.
 */
public class TopbarHelper {

    public static void setBackgroundColor(Activity activity) {
        applyBackgroundColor(activity.findViewById(R.id.topbar));
    }

    public static void setBackgroundColor(Fragment fragment) {
        applyBackgroundColor(fragment.getView().findViewById(R.id.topbar));
    }

    public static void setBanner(Activity activity) {
        applyBanner(activity.findViewById(R.id.topbar));
    }

    public static void setBanner(Fragment fragment) {
        applyBanner(fragment.getView().findViewById(R.id.topbar));
    }

    /**
     * Resolves the theme attribute to its resource id, following references because resolveRefs is
     * true, and loads that drawable through AppCompatResources.
     */
    public static Drawable getDrawableFromAttribute(AppCompatActivity activity, int attr) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(attr, value, true);
        return AppCompatResources.getDrawable(activity, value.resourceId);
    }

    private static void applyBackgroundColor(View topbar) {
        UViews.parseAndSetBackgroundColor(topbar, AppConfig.instance().styling.topbarBackgroundColor);
    }

    /** Loads the configured logo into the top bar's logo view, adding that view when the layout has none. */
    private static void applyBanner(View topbar) {
        String logoUrl = AppConfig.instance().styling.topbarLogoUrl;
        // Without a configured logo URL, the bar keeps its layout unchanged.
        if (!UString.stringExists(logoUrl))
            return;

        ImageView logo = topbar.findViewById(R.id.topbar_logo);
        // A layout without a logo view gets one added under the same id, so later calls reuse it
        // instead of adding another; the cast requires the top bar to be a ViewGroup.
        if (logo == null) {
            logo = new ImageView(topbar.getContext());
            logo.setId(R.id.topbar_logo);
            ((ViewGroup) topbar).addView(logo);
        }
        Picasso.with(topbar.getContext()).load(logoUrl).into(logo);
    }
}
