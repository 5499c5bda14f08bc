package com.landaria.preloading;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.View;
import android.view.ViewStub;

import com.landaria.caching.checklist.Checklist;
import com.landaria.caching.checklist.TChecklistState;
import com.landaria.ui.fragments.SplashscreenFragment;

/**
 * The preloading fragment of the main screen, put in place of its preloading stub.
 */
public class FPreloadingWebview extends Fragment {

    private static final String CHECKLIST_KEY = "Preloading";

    /**
     * Inflates the stub, puts the fragment in it and marks the checklist's preloading item done.
     */
    public static void initialSetup(FragmentManager fm, ViewStub stub, Checklist checklist, SplashscreenFragment splashscreen) {
        // A ViewStub inflates once and leaves its parent, so a second call throws
        // IllegalStateException.
        View container = stub.inflate();
        // The inflated view must have an id. commit runs asynchronously.
        fm.beginTransaction().replace(container.getId(), new FPreloadingWebview()).commit();
        // Marked done right away, not when the page loads. The returned value is passed as
        // progress.
        splashscreen.setProgress(checklist.set(CHECKLIST_KEY, TChecklistState.DONE_SUCCESS, 100));
    }
}
