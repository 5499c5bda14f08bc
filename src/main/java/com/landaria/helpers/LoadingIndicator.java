/*
 * Shows and hides a circular loading spinner inside a fragment's layout, styled from AppConfig.
 * displayLoading picks either the top-bar container or the link container, then sets the spinner's
 * colour, position, size, optional shadow and overlay, and records when it was shown. hideLoading
 * reads that shared timestamp to put off hiding briefly after a recent show that may be a
 * redirect; otherwise it hides both containers and stops their animations. showAndHideLoading
 * combines the two on a timer.
 */
package com.landaria.helpers;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.landaria.R;
import com.landaria.config.entities.AppConfig;
import com.landaria.utils.UDebug;
import com.landaria.utils.UScreen;

public class LoadingIndicator
{

    /**
     * Spinner size in dp, multiplied by screen density to get pixels.
     */
    private static final int CIRCLE_DIAMETER = 40;

    private static final int SHADOW_ELEVATION = 4;

    private static final int CIRCLE_BG_LIGHT = 0xfffafafa;

    /**
     * How long a possible-redirect hide waits before checking for a newer show.
     */
    private static final long DELAY_BETWEEN_HIDING_TO_AVOID_REDIRECTION_MILLISECONDS = 500L;

    /**
     * Hides requested within this many milliseconds of the last show may be delayed as possible
     * redirects.
     */
    private static final int SURE_THAT_IS_NOT_REDIRECTION_MILLISECONDS = 10000;

    /**
     * Shared by every fragment that uses this class; written on each show and read by hideLoading.
     */
    private static long lastTimeShownTimestamp = 0;

    public static void displayLoading(Fragment fragment, boolean forceLinkContainer)
    {
        try
        {
            View loadingInsteadOfView;

            // The top-bar container is used only when the top bar is on, the position is
            // "top_right" and the caller didn't force the link container.
            if (AppConfig.instance().navigation.isTopbarEnabled && AppConfig.instance().styling.spinnerPosition.equals("top_right") && !forceLinkContainer)
            {
                loadingInsteadOfView = fragment.getView().findViewById(R.id.topbar_loading_container);
            }
            else
            {
                loadingInsteadOfView = fragment.getView().findViewById(R.id.loading_link_container);
            }

            // A container that is already visible is left untouched, so repeated calls while
            // loading don't restart the spinner or the timestamp.
            if (AppConfig.instance().styling.spinnerShowingState && loadingInsteadOfView.getVisibility() == View.GONE)
            {

                final CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(fragment.getActivity());

                circularProgressDrawable.setStyle(CircularProgressDrawable.DEFAULT);

                if (AppConfig.instance().navigation.isTopbarEnabled && AppConfig.instance().styling.spinnerPosition.equals("top_right") && !forceLinkContainer)
                {
                    circularProgressDrawable.setColorSchemeColors(Color.parseColor(AppConfig.instance().styling.topbarLoadingSpinnerColor));
                }
                else
                {
                    circularProgressDrawable.setColorSchemeColors(Color.parseColor(AppConfig.instance().styling.spinnerColor));
                }

                final ImageView loadingSpinnerView = loadingInsteadOfView.findViewById(R.id.progress_background);

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

                // The positions "top" and "bottom" pin the spinner 25 dp from that edge, and
                // unknown values centre it.
                switch (AppConfig.instance().styling.spinnerPosition)
                {
                    case "top":
                        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

                        layoutParams.setMargins(0, (int) UScreen.convertDpToPixel(25f, loadingInsteadOfView.getContext()), 0, 0);
                        break;
                    case "bottom":
                        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                        layoutParams.setMargins(0, 0, 0, (int) UScreen.convertDpToPixel(25f, loadingInsteadOfView.getContext()));
                        break;
                    case "top_right":
                        // A "top_right" spinner in the top bar keeps plain wrap-content params;
                        // in the link container it falls through and is centred.
                        if (AppConfig.instance().navigation.isTopbarEnabled && !forceLinkContainer)
                        {
                            break;
                        }

                    default:
                        layoutParams.gravity = Gravity.CENTER;
                        break;
                }


                //Applying layout changes


                loadingSpinnerView.setLayoutParams(layoutParams);


                loadingSpinnerView.setImageDrawable(circularProgressDrawable);

                circularProgressDrawable.start();


                //Size the spinner to the circle diameter

                DisplayMetrics metrics = fragment.getResources().getDisplayMetrics();

                int diameter = (int) (CIRCLE_DIAMETER * metrics.density);
                // Shifts the view down by one diameter; with density 2.0 the diameter is 40 × 2 =
                // 80 px, both for this offset and for the size below.
                ViewCompat.offsetTopAndBottom(loadingSpinnerView, diameter);

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) loadingSpinnerView.getLayoutParams();

                params.width = diameter;
                params.height = diameter;

                loadingSpinnerView.setLayoutParams(params);

                // The shadow and light circle are added everywhere except the top-bar spinner, the
                // same case that picks the top-bar container.
                if (forceLinkContainer || !AppConfig.instance().navigation.isTopbarEnabled || !AppConfig.instance().styling.spinnerPosition.equals("top_right"))
                {
                    addSpinnerShadowAndBackgroundColor(loadingSpinnerView, metrics);
                }

                if (AppConfig.instance().styling.spinnerOverlayState)
                {
                    final FrameLayout progressOverlay = AppConfig.instance().navigation.isTopbarEnabled && AppConfig.instance().styling.spinnerPosition.equals("top_right") && !forceLinkContainer ? fragment.getView().findViewById(R.id.topbar_progress_overlay) : fragment.getView().findViewById(R.id.progress_overlay);

                    // Opacity comes as a string such as "0.5"; an unparsable value throws and is
                    // caught below, leaving the container hidden and the timestamp unchanged.
                    progressOverlay.setAlpha(Float.parseFloat(AppConfig.instance().styling.spinnerOverlayOpacity));
                    progressOverlay.setBackgroundColor(Color.parseColor(AppConfig.instance().styling.spinnerOverlayColor));

                    progressOverlay.setVisibility(View.VISIBLE);
                }

                loadingInsteadOfView.setVisibility(View.VISIBLE);

                lastTimeShownTimestamp = System.currentTimeMillis();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            UDebug.printExceptionStackTrace(e);
        }
    }

    /**
     * Hides the loading indicators. When it may be a redirection shortly after showing, hiding is delayed
     * and skipped if the indicator was shown again in the meantime.
     *
     * @param fragment         the fragment that contains the indicators
     * @param mayBeRedirection whether the hiding may be caused by a redirection
     */
    public static void hideLoading(final Fragment fragment, boolean mayBeRedirection)
    {
        if (fragment.getView() == null)
        {
            return;
        }

        // The show time is captured now so the delayed check can tell whether a newer show
        // happened.
        final long rememberedLastTimeShownTimestamp = lastTimeShownTimestamp;

        // For example, a show 3 s ago with mayBeRedirection gives 3000 < 10000, so hiding waits
        // 500 ms; a show 12 s ago, or a plain hide, hides at once.
        if ((System.currentTimeMillis() - rememberedLastTimeShownTimestamp) < SURE_THAT_IS_NOT_REDIRECTION_MILLISECONDS && mayBeRedirection)
        {
            // This Handler posts to the calling thread's looper, so hideLoading must be called on
            // a thread that has one, such as the main thread.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    //hide only if nothing was shown again meanwhile
                    if (rememberedLastTimeShownTimestamp == lastTimeShownTimestamp)
                    {
                        // Passing false makes this second call hide right away instead of delaying
                        // again.
                        hideLoading(fragment, false);
                    }
                }
            }, DELAY_BETWEEN_HIDING_TO_AVOID_REDIRECTION_MILLISECONDS);
        }
        else
        {
            //If the hide loading wasn't delayed, it will hide every loading indicators
            View topbarLoadingContainer = fragment.getView().findViewById(R.id.topbar_loading_container);
            View linkLoadingContainer = fragment.getView().findViewById(R.id.loading_link_container);
            // Both containers are hidden, whichever one was shown.
            linkLoadingContainer.setVisibility(View.GONE);
            topbarLoadingContainer.setVisibility(View.GONE);
            // The spinners' endless animations stop with them; the next show starts a new one.
            for (View container : new View[]{topbarLoadingContainer, linkLoadingContainer})
            {
                Drawable spinner = ((ImageView) container.findViewById(R.id.progress_background)).getDrawable();
                if (spinner instanceof Animatable)
                {
                    ((Animatable) spinner).stop();
                }
            }
        }
    }

    /**
     * Simple method to display a loading indicator for {@code showThenHideDurationMs}
     *
     * @param fragment               the fragment that contains the indicator to use
     * @param showThenHideDurationMs milliseconds to show the loading indicator
     */
    public static void showAndHideLoading(final Fragment fragment, int showThenHideDurationMs)
    {
        displayLoading(fragment, true);
        // The main-looper Handler runs the hide on the UI thread after the given delay, and
        // because it passes false the hide is not skipped by a newer show.
        new Handler(Looper.getMainLooper()).postDelayed(() -> hideLoading(fragment, false), showThenHideDurationMs);
    }

    /**
     * Gives the spinner a light oval background and a 4 dp elevation, which is 12 px at density
     * 3.0.
     */
    private static void addSpinnerShadowAndBackgroundColor(ImageView loadingSpinner, DisplayMetrics metrics)
    {
        float density = metrics.density;

        ShapeDrawable backgroundDrawable = new ShapeDrawable(new OvalShape());

        ViewCompat.setElevation(loadingSpinner, SHADOW_ELEVATION * density);

        ViewCompat.setBackground(loadingSpinner, backgroundDrawable);

        Paint paint = backgroundDrawable.getPaint();

        paint.setColor(CIRCLE_BG_LIGHT);
    }

}
