/*
 * Overlay that covers the page when a web page or the app configuration cannot be loaded, telling
 * the user why and offering a try-again button and a send-email button. Views are found in
 * onFinishInflate, so the show methods change nothing on screen until inflation has supplied the
 * label. Callers register refresh and send-email listeners, and the buttons only forward clicks to
 * them. show and showConfigUnavailable log the error, report severe ones to analytics and make the
 * overlay visible. hide schedules a delayed GONE on a shared handler, and each show call cancels
 * that pending hide first.
 */
package com.landaria.ui.customviews;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.landaria.R;
import com.landaria.config.entities.AppConfig;
import com.landaria.config.entities.ConfStyling;
import com.landaria.config.managers.MConfigSingletonBase;
import com.landaria.helpers.HAnalytics;
import com.landaria.ui.customviews.interfaces.IThemeSpecific;
import com.landaria.ui.customviews.interfaces.SendEmailButtonListener;
import com.landaria.utils.UString;
import com.landaria.utils.UUrl;
import com.landaria.utils.UViews;
import com.landaria.webview.IUrlNavigation;
import com.landaria.webview.TUrlNavigation;

import java.util.Locale;

public class PageUnavailableOverlayView extends LinearLayout implements IThemeSpecific{

    // TAG for logging
    private static final String TAG = UString.makeTag(PageUnavailableOverlayView.class);

    // delay in ms before hiding the overlay
    private static final int HIDE_DELAY_MS            = 5 * 1000;

    // views:
    private       CardView mRefreshCard;
    private       CardView mSendEmailCard;
    private       TextView label;
    private       TextView mBtn;
    private       TextView  mSendEmailBtn;

    // refresh callback:
    private SwipeRefreshLayout.OnRefreshListener   mRefreshCallback;
    // send a mail callback button:
    private SendEmailButtonListener                mSendEmailButtonListener;

    // handler for the delayed hide
    private final Handler mHideDelayHandler = new Handler();
    /**
     * A single Runnable instance lets removeCallbacks cancel exactly the hide posted by hide(); if
     * hide() was called twice, one removeCallbacks drops both pending posts.
     */
    private final Runnable mHideDelayRunnable = () -> setVisibility(GONE);

    public PageUnavailableOverlayView(Context context) {
        super(context);
    }

    public PageUnavailableOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageUnavailableOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setLightTheme() {
        // The null checks let this run before inflation or with a layout lacking the buttons; only
        // the button caption colors change.
        if (mBtn != null) {
            mBtn.setTextColor(UViews.getColor(getContext(), R.color.page_unavailable_overlay_btn_caption_light));
        }
        if (mSendEmailBtn != null) {
            mSendEmailBtn.setTextColor(UViews.getColor(getContext(), R.color.page_unavailable_overlay_btn_caption_light));
        }
    }

    @Override
    public void setDarkTheme() {
        if (mBtn != null) {
            mBtn.setTextColor(UViews.getColor(getContext(), R.color.page_unavailable_overlay_btn_caption_dark));
        }
        if (mSendEmailBtn != null) {
            mSendEmailBtn.setTextColor(UViews.getColor(getContext(), R.color.page_unavailable_overlay_btn_caption_dark));
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // init needs the child views, which exist only once inflation has finished, so it runs
        // here rather than in the constructors.
        init();
    }

    public void setRefreshListener(SwipeRefreshLayout.OnRefreshListener callback) {
        this.mRefreshCallback = callback;
    }

    public void setSendEmailButtonListener(SendEmailButtonListener listener) {
        this.mSendEmailButtonListener = listener;
    }

    public void show(Context context, String url, IUrlNavigation.AvailabilityStatus status, TUrlNavigation navType) {
        // Cancels any pending delayed hide. Without this, a hide() called 2 s earlier would turn
        // the new overlay off 3 s later.
        mHideDelayHandler.removeCallbacks(mHideDelayRunnable);

        // log and track error:
        String exceptionStr = String.format(Locale.ROOT, "Page error occurred(%s, %d, %s, %s)", status.toString(),
                status.getErrorCode(), status.getDescription(), status.getFailingUrl());
        // Locale.ROOT keeps the logged text independent of the device locale; the status is logged
        // even when the overlay cannot be shown.
        Log.e(TAG,exceptionStr);

        // Only severe statuses go to analytics, wrapped in UnavailablePageException so they are
        // reported as exceptions without being thrown.
        if (status.isSevere())
            HAnalytics.instance().safeLogException(new UnavailablePageException(exceptionStr));

        // With a null context, or before inflation, the error is still logged but the overlay
        // stays as it was.
        if (context != null && label != null) {
            // show and bring to front
            if(navType == TUrlNavigation.INTERNAL) {
                // Internal pages name only the app, while external pages also name the failing
                // URL's domain. Any other navigation type keeps the previous label text but still
                // shows the overlay.
                label.setText(String.format(getContext().getString(R.string.page_unavailable_overlay_label_internal), getContext().getString(R.string.app_name)));
            } else if(navType == TUrlNavigation.EXTERNAL) {
                label.setText(String.format(getContext().getString(R.string.page_unavailable_overlay_label_external), context.getResources().getString(R.string.app_name), UUrl.getDomain(url)));
            }
            setVisibility(VISIBLE);
            bringToFront();
        }
    }

    public void showConfigUnavailable(Context context,MConfigSingletonBase.ConfigErrorType configErrorType) {
        // As in show(), a pending delayed hide must not hide this message.
        mHideDelayHandler.removeCallbacks(mHideDelayRunnable);
        if (context != null && label != null) {

            String exceptionStr = configErrorType.name() + " config error occurred";

            Log.e(TAG,exceptionStr);

            if (configErrorType.isSevere())
                HAnalytics.instance().safeLogException(new UnavailablePageException(exceptionStr));

            // Fallback ending, kept for UNDEFINED and for any other error type.
            int endTextId = R.string.config_unavailable_label_error_end_undefined;

            switch (configErrorType) {

                // With no connection the email card is made INVISIBLE, which hides it but keeps
                // its space in the layout; every other case shows it. For example, WRONG_APP_KEY
                // shows the card and ends the message with the wrong-app-key text.
                case NO_INTERNET_CONNECTION:
                    mSendEmailCard.setVisibility(INVISIBLE);
                    endTextId = R.string.config_unavailable_label_error_end_check_connection;
                    break;

                case CONFIG_PARSING_ERROR:
                    mSendEmailCard.setVisibility(VISIBLE);
                    endTextId = R.string.config_unavailable_label_error_end_corrupted_config;
                    break;

                case WRONG_APP_KEY:
                    mSendEmailCard.setVisibility(VISIBLE);
                    endTextId = R.string.config_unavailable_label_error_end_wrong_app_key;
                    break;

                case UNDEFINED:
                    mSendEmailCard.setVisibility(VISIBLE);
                    break;

                default:
                    mSendEmailCard.setVisibility(VISIBLE);
                    break;
            }

            // The message is the start template filled with the app name and the chosen ending.
            label.setText(String.format(getContext().getString(R.string.config_unavailable_label_error_start), context.getResources().getString(R.string.app_name), context.getResources().getString(endTextId)));
            if (label != null) {
                // These config-failure colors replace the theme colors from init; show() does not
                // touch them, so they remain after a later page error.
                label.setTextColor(UViews.getColor(getContext(), R.color.config_fail_overlay_text_color));
            }
            if (mBtn != null) {
                mBtn.setTextColor(UViews.getColor(getContext(), R.color.config_fail_overlay_button_text_color));
            }
            if (mSendEmailBtn != null) {
                mSendEmailBtn.setTextColor(UViews.getColor(getContext(), R.color.config_fail_overlay_button_text_color));
            }
            if (mRefreshCard != null) {
                // A failing color lookup is logged, and the card keeps its current background.
                try {
                    mRefreshCard.setBackgroundColor(UViews.getColor(getContext(), R.color.config_fail_overlay_button_background_color));
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
            if (mSendEmailCard != null) {
                try {
                    mSendEmailCard.setBackgroundColor(UViews.getColor(getContext(), R.color.config_fail_overlay_button_background_color));
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, e.getMessage());
                }
            }

            setVisibility(VISIBLE);
        }
    }

    /**
     * Hides overlay view, but with a delay
     */
    public void hide() {
        // hide with delay
        mHideDelayHandler.postDelayed(mHideDelayRunnable, HIDE_DELAY_MS);
    }

    /**
     * Hides overlay view immediately
     */
    public void hideImmediately() {
        // Sets GONE at once; a delayed hide that is already posted still runs later.
        setVisibility(GONE);
    }

    public boolean isVisible() {
       // INVISIBLE and GONE both count as not visible.
       return getVisibility() == VISIBLE;
    }

    /*
        Init controls:
     */
    private void init() {
        // Each lookup returns null if the inflated layout lacks that id, which is why later uses
        // check for null.
        label = (TextView) findViewById(R.id.page_unavailable_overlay_label);

        mRefreshCard = (CardView) findViewById(R.id.page_unavailable_overlay_try_again_card);
        mSendEmailCard = (CardView) findViewById(R.id.page_unavailable_overlay_try_send_email_card);

        mBtn = (TextView) findViewById(R.id.page_unavailable_overlay_try_again_btn);
        mSendEmailBtn = (TextView) findViewById(R.id.page_unavailable_overlay_send_email_btn);

        // The click-listener fields are initialized at construction, before onFinishInflate calls
        // init, so they are non-null here even though they are declared further down.
        if (mRefreshCard != null)
            mRefreshCard.setOnClickListener(mRefreshClickListener);

        if (mSendEmailCard != null)
            mSendEmailCard.setOnClickListener(mSendEmailClickListener);

        ConfStyling styling = AppConfig.instance().styling;

        // The light theme is used when the configured androidTheme is LIGHT; every other value
        // gets the dark theme.
        if (ConfStyling.TAndroidTheme.LIGHT.isOfType((AppConfig.instance().styling.androidTheme))) {
            setLightTheme();
        } else {
            setDarkTheme();
        }

        if (mRefreshCard != null) {
            try {
                // Color.parseColor throws IllegalArgumentException on a malformed configured
                // color; the error is logged, and the card keeps its default background.
                mRefreshCard.setBackgroundColor(Color.parseColor(styling.webPageUnavailableBtnColor));
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        if (mSendEmailCard != null) {
            try {
                mSendEmailCard.setBackgroundColor(Color.parseColor(styling.webPageUnavailableBtnColor));
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /*
        On refresh btn click listener
     */
    private final View.OnClickListener mRefreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks before a listener is set do nothing.
            if (mRefreshCallback != null)
                mRefreshCallback.onRefresh();
        }
    };

    private final View.OnClickListener mSendEmailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (mSendEmailButtonListener != null)
                mSendEmailButtonListener.onSendEmailButtonClicked();
        }
    };

    // exception reported to analytics
    private class UnavailablePageException extends RuntimeException {
        /**
         * Carries the formatted error text to analytics; it is created only for reporting and
         * never thrown here.
         */
        UnavailablePageException(String exceptionStr) {
            super(exceptionStr);
        }
    }
}
