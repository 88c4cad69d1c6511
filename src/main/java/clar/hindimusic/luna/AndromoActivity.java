package clar.hindimusic.luna;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's activities: sets the content view, the layout's toolbar as the action bar
 * (with Up when a parent activity can be reached), hands the toolbar colours to the subclass and
 * asks it to load its ad a little after it shows.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Counted from each resume; onPause() cancels a pending load, so leaving within a second means
     * the wait starts again on the next resume.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 1000;
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };
    /**
     * Set only by onDelayedAdLoad(). Overriders have to call super, or the load is posted again on
     * every resume.
     */
    private boolean delayedAdLoaded;
    private Toolbar toolbar;

    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkChecker.init(this);
        setContentView();
        if (isToolbarEnabled()) {
            // When the toolbar is enabled, the layout set by setContentView() has to hold a
            // Toolbar with the id toolbar.
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass has built its views by now. The toolbar's background is the theme's
        // colorPrimary, its title colour the primary text colour of the toolbar's own theme.
        if (toolbar != null) {
            onToolbarSwatchReady(DisplayUtils.resolveColorAttr(this, R.attr.colorPrimary),
                    DisplayUtils.themeColor(toolbar.getContext()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!delayedAdLoaded) {
            handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
        }
    }

    @Override
    protected void onPause() {
        // Removed before super.onPause() so the load never runs while the activity is paused.
        handler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    /** Runs once, AD_LOAD_DELAY_MILLIS after the activity first resumes; subclasses load their ad. */
    public void onDelayedAdLoad() {
        delayedAdLoaded = true;
    }

    /** Colours of the toolbar's background and title, or -1 for one that is not known. */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Called by subclasses once they have inflated their items into the menu; the flag is not
     * read here.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        // Only the menu goes on to the framework; the inflater and flag stop here.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Whether an activity's parent can be reached: one of the class names of
     * getParentClassNamesArray(), other than the activity itself, is an activity of this app.
     */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String navigationStyle) {
            // The activity has to be an AndromoActivity, or the cast throws ClassCastException;
            // navigationStyle is not read.
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    // Null and empty names are skipped, and so is the activity's own class, so an
                    // activity never counts as its own parent.
                    if (name == null || name.length() == 0 || name.equals(activity.getClass().getName())) {
                        continue;
                    }
                    try {
                        // The component is looked up in the activity's own package; the first name
                        // that resolves decides.
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                        return true;
                    } catch (PackageManager.NameNotFoundException e) {
                        // not an activity of this app
                    }
                }
            }
            // A null or empty array, or no name that resolves, means no parent.
            return false;
        }
    }
}
