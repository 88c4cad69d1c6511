package clar.hindimusic.luna;

import android.content.Context;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Stand-in for the ad service (an outside ad network this build cannot reach): it shows no ads,
 * it keeps the activity's ad area empty.
 */
public final class AdManager {
    private static WeakReference<LinearLayout> adArea = new WeakReference<>(null);

    private AdManager() {
    }

    public static void load(Context context, LinearLayout adLayout) {
        adArea = new WeakReference<>(adLayout);
        clear(adLayout);
    }

    /** A real ad service refreshes its ad here; the stand-in's area stays empty. */
    public static void resume() {
        clear(adArea.get());
    }

    private static void clear(LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }
}
