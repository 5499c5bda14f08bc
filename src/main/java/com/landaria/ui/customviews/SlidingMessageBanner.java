/*
 * A TextView banner that shows the no-network message by sliding down from above its place, and
 * hides by sliding back up and then going GONE.
 */
package com.landaria.ui.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.landaria.R;

/**
 * A message banner that slides in from the top edge of the screen and back out.
 */
public class SlidingMessageBanner extends TextView {

    public SlidingMessageBanner(Context context) {
        super(context);
    }

    public SlidingMessageBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showNoNetworkMessage() {
        setText(R.string.no_network_message);
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
            // Starting a hidden banner one height above its place makes the animation to 0 slide
            // it in; for example, a 48 px banner moves from -48 to 0.
            setTranslationY(-getHeight());
        }
        animate().translationY(0);
    }

    public void hide() {
        if (getVisibility() == VISIBLE)
            animate().translationY(-getHeight()).withEndAction(new Runnable() {
                @Override
                public void run() {
                    setVisibility(GONE);
                }
            });
    }
}
