package clar.hindimusic.luna;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.content.res.AppCompatResources;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public final class DisplayUtils {
    private DisplayUtils() {
    }

    /** The colour a theme attribute gives (the default colour of a colour list), or -1 when unset. */
    public static int resolveColorAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            // As a colour int, -1 is the same value as opaque white (0xFFFFFFFF).
            return -1;
        }
        // An inline colour value carries the colour itself in data. Otherwise the attribute points
        // at a resource, which is read as a colour list.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return AppCompatResources.getColorStateList(context, value.resourceId).getDefaultColor();
    }

    /** The resource (e.g. a theme overlay) a theme attribute refers to, or 0 when unset. */
    public static int resolveThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            // Without the attribute the result is 0, which is never a valid resource id.
            return 0;
        }
        return value.resourceId;
    }

    /** The primary text colour of the context's theme. */
    public static int themeColor(Context context) {
        return resolveColorAttr(context, android.R.attr.textColorPrimary);
    }

    public static Context themeContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The colour dimmed by the theme's disabledAlpha, as the theme shows inactive things. */
    public static int adjustColor(Context context, int color) {
        TypedValue value = new TypedValue();
        // Without disabledAlpha in the theme the factor is 1 and the colour comes back unchanged.
        // For example, alpha 255 with a factor of 0.38 gives round(96.9) = 97.
        float alpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
                ? value.getFloat() : 1f;
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color),
                Color.blue(color));
    }

    public static boolean isTablet(Context context) {
        // The smallest width does not change with orientation, so a device counts as a tablet in
        // both portrait and landscape.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int getScreenWidth(Context context) {
        // The width is in pixels and follows the current orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
