/*
 * Multiplies dp by the system display density and rounds to the nearest pixel, so 10 dp at density
 * 1.5 gives 15 px.
 */
package app.common.ui.util;

import android.content.res.Resources;

/**
 * Converts layout sizes with the display metrics of the system resources, so no context is needed.
 */
public class DisplayUtils {

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
