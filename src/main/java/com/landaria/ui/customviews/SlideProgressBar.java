/*
 * Progress bar capped at MAX_PROGRESS (80) whose values only move forward. Lower non-zero values
 * are ignored, larger ones are clamped, and changes animate through a reused ValueAnimator unless
 * animation is off. When primary progress reaches 80, the bar resets to 0, hides itself and
 * notifies the registered ISlideProgressBar listener the first time. Setting any progress on an
 * INVISIBLE bar shows it again, so the bar reappears with the next load.
 */
package com.landaria.ui.customviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ProgressBar;

import com.landaria.utils.UDebug;

public class SlideProgressBar extends ProgressBar {
	
    private static final Interpolator          DEFAULT_INTERPOLATER = new AccelerateDecelerateInterpolator();
    /**
     * Also the bar's max, set in init, so a value of 80 draws as a full bar.
     */
    public final static int MAX_PROGRESS = 80;
    private ValueAnimator animator;
    private ValueAnimator animatorSecondary;
    /**
     * One millisecond, so animated changes finish almost at once.
     */
    private final int ANIMATION_DURATION_MS = 1;
    private boolean animate = true;
    private ISlideProgressBar mCallback;
	/**
	 * Set after the first finished callback. Nothing here clears it, so the listener is notified
	 * at most once per bar.
	 */
	private boolean isProgressBarFinished;
	

    public SlideProgressBar(Context context) {
        super(context);
        init();
    }
    
    public SlideProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public SlideProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    public boolean isAnimate() {
        return animate;
    }

    public void setAnimate(boolean animate) {
        this.animate = animate;
    }
    
	@Override
	public void setVisibility(int visibility) {
		// Every plain visibility change goes through the two-argument form with force false.
		setVisibility(visibility, false);
	}
	
    public void setVisibility(int visibility, boolean force) {
		if (force) {
			super.setVisibility(visibility);
			return;
		}

        if (visibility == VISIBLE && getProgress() < MAX_PROGRESS) {
        	super.setVisibility(visibility);
        } else {
        	super.setVisibility(visibility);
        }
    }
	
    @Override
    public synchronized void setProgress(final int progressValue) {
        // Example: at progress 50, a call with 30 is ignored, 0 passes the guard, and 95 is
        // clamped to 80.
        int newProgress = progressValue;
        
        //this is to prevent jumping back to lower progress
        if (newProgress > 0 && newProgress < getProgress()) {
            return;
        }
        
        //just in case some accident happened.
        if (newProgress > MAX_PROGRESS) {
            newProgress = MAX_PROGRESS;
        }

        // Only INVISIBLE is undone; a GONE bar stays gone.
        if (getVisibility() == INVISIBLE) {
            setVisibility(VISIBLE);
        }
        
        if (!animate) {
            super.setProgress(newProgress);
            // Reaching the cap without animation runs the end steps directly.
            if (newProgress >= MAX_PROGRESS) {
                onProgressAnimationEnded();
            }
            return;
        }

        // A running animation is cancelled before it is retargeted from the current progress.
        if (animator != null) {
            animator.cancel();
        }

        if (animator == null) {
            animator = ValueAnimator.ofInt(getProgress(), newProgress);
			animator.setDuration(ANIMATION_DURATION_MS);
            animator.setInterpolator(DEFAULT_INTERPOLATER); 
        
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					// super.setProgress bypasses this override, so animation frames skip the
					// forward-only check and do not start new animations.
					SlideProgressBar.super.setProgress((Integer) animation.getAnimatedValue());
					// The frame that reaches 80 runs the end steps; for example, animating from 60
					// to 80 ends at 80 and then resets the bar to 0.
					if ((Integer) animation.getAnimatedValue() >= MAX_PROGRESS) {
						onProgressAnimationEnded();
					}
				}
			});
        } else {
            // Later calls reuse the animator and its listener, starting from whatever progress the
            // bar shows now.
            animator.setIntValues(getProgress(), newProgress);
        }
        
        animator.start();
    }
 
    @Override
    public synchronized void setSecondaryProgress(final int progressValue) {
        int newProgress = progressValue;
        
        //this is to prevent jumping back to lower progress
        if (newProgress > 0 && newProgress < getSecondaryProgress()) {
            return;
        }
        //just in case some accident happened.
        if (newProgress > MAX_PROGRESS) {
            newProgress = MAX_PROGRESS;
        }
        
        if (getVisibility() == INVISIBLE) {
            setVisibility(VISIBLE);
        }
        
        
        // Secondary progress has no end callback; it only animates or sets the value.
        if (!animate) {
            super.setSecondaryProgress(newProgress);
            return;
        }
        
        if (animatorSecondary != null) {
        	animatorSecondary.cancel();
        }
        
        if (animatorSecondary == null) {
        	animatorSecondary = ValueAnimator.ofInt(getSecondaryProgress(), newProgress);
        	animatorSecondary.setInterpolator(DEFAULT_INTERPOLATER); 
        	animatorSecondary.setDuration(ANIMATION_DURATION_MS);
        
        	animatorSecondary.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					SlideProgressBar.super.setSecondaryProgress((Integer) animation.getAnimatedValue());
				}
			});
        } else {
        	animatorSecondary.setIntValues(getSecondaryProgress(), newProgress);
        }
        
        animatorSecondary.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels both animations so no frame updates the view after it leaves the window.
        if (animator != null) {
            animator.cancel();
        }
        if (animatorSecondary != null) {
            animatorSecondary.cancel();
        }
    }

    public void setProgressListener(ISlideProgressBar callback) {
    	mCallback = callback;
    }
    
    public void setProgressColor(final int color) {
        Drawable progressDrawable = getProgressDrawable();
        progressDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
    
    public void finishLoadingImmediately() {
        // Goes through setProgress, so the cap is reached and the end steps run, animated or not.
        this.setProgress(MAX_PROGRESS);
    }
    
    public void resetProgress() {
    	// Bypasses the overridden setProgress, so the bar returns to 0 without the visibility or
    	// animation steps.
    	super.setProgress(0);
    }

    private void init() {
    	setMax(MAX_PROGRESS);
    	setIndeterminate(false);
    }
    
    private void onProgressAnimationEnded() {
        UDebug.log("onProgressAnimationEnded");

    	// Progress is reset before hiding, so the next setProgress shows the bar and animates up
    	// from 0.
    	resetProgress();
    	setVisibility(INVISIBLE);
    	if (mCallback != null) {
    		if (!isProgressBarFinished) {
    			mCallback.onProgressBarFinished();
    			isProgressBarFinished = true;
    		}
    	}
    }
    
    public interface ISlideProgressBar {
		/**
		 * Called when the primary progress first reaches MAX_PROGRESS.
		 */
		public void onProgressBarFinished();
    }
}
