package clar.hindimusic.luna;

import android.content.Context;

/** The app's theme (its subject), named by the app's label. */
public final class AppTheme {
    private AppTheme() {
    }

    /** The string resource of the app's label, 0 when the label is not a resource. */
    public static int defaultId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String themeName(Context context, int themeId) {
        // A labelRes of 0 means the label is a plain string, so the loaded label is used instead.
        if (themeId > 0) {
            return context.getString(themeId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
