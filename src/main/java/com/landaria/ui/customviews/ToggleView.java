package com.landaria.ui.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

import com.landaria.ws.utils.UPersistent;

/**
 * A labelled on/off switch. Only the user's taps reach the listener; given a preference key, it
 * starts from the stored state and stores each change.
 */
public class ToggleView extends Switch {

    public interface IToggleViewListener {
        void onToggleStateChanged(ToggleView view, boolean isChecked);
    }

    /**
     * Hands a toggle change on together with the list item and position it belongs to.
     */
    public static class ToggleViewWithExtrasCallback<T> implements IToggleViewListener {

        public interface OnToggleViewWithExtrasListener<T> {
            void onToggleViewWithExtrasListener(ToggleView view, T extras, int position, boolean selected);
        }

        private final OnToggleViewWithExtrasListener<T> mListener;
        private final T mExtras;
        private final int mPosition;

        public ToggleViewWithExtrasCallback(OnToggleViewWithExtrasListener<T> listener, T extras, int position) {
            mListener = listener;
            mExtras = extras;
            mPosition = position;
        }

        @Override
        public void onToggleStateChanged(ToggleView view, boolean isChecked) {
            mListener.onToggleViewWithExtrasListener(view, mExtras, mPosition, isChecked);
        }
    }

    public ToggleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(String label, boolean state, final String preferenceKey, final IToggleViewListener callback) {
        setText(label);
        // With a key, the stored value wins and state is only the default for a key not stored
        // yet; without one, state is used as given.
        setChecked(preferenceKey == null ? state : UPersistent.getBoolean(getContext(), preferenceKey, state));
        // A click listener rather than a checked-change one, so setChecked from setup or setState
        // never stores or calls back; only taps do.
        setOnClickListener(v -> {
            if (preferenceKey != null)
                UPersistent.setBoolean(getContext(), isChecked(), preferenceKey);
            // isChecked() is already the new state here, because the switch toggles before its
            // click listener runs.
            callback.onToggleStateChanged(this, isChecked());
        });
    }

    /**
     * Neither stores the state nor tells the listener.
     */
    public void setState(boolean state) {
        setChecked(state);
    }

    public void setToggleEnableState(boolean enabled) {
        setEnabled(enabled);
    }
}
