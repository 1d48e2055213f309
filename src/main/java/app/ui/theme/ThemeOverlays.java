/*
 * Builds the context a themed view is created with. It reads the materialThemeOverlay attribute
 * from the view's attributes and default style, wraps the context with that overlay, and then
 * applies any theme set on the view itself on top. When no overlay is set, or the same overlay is
 * already applied, the given context is returned unchanged.
 */
package app.ui.theme;

import androidx.appcompat.view.ContextThemeWrapper;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.alvenex.BluetoothBox.R;

public class ThemeOverlays {
    public static final int[] overlayAttrs = new int[]{R.attr.materialThemeOverlay};
    public static final int[] themeAttrs = new int[]{android.R.attr.theme, R.attr.theme};

    public static Context createThemedContext(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray array = context.obtainStyledAttributes(attrs, overlayAttrs, defStyleAttr, defStyleRes);
        // Index 0 is the only attribute in overlayAttrs; 0 means no overlay.
        int overlayId = array.getResourceId(0, 0);
        array.recycle();
        // If the context is a ContextThemeWrapper whose themeResId field already equals overlayId, it is returned as is, so
        // nesting does not stack the same overlay twice.
        boolean alreadyApplied = context instanceof ContextThemeWrapper && ((ContextThemeWrapper)context).getThemeResId() == overlayId;

        if (overlayId != 0 && !alreadyApplied) {
            Context themedContext = new ContextThemeWrapper(context, overlayId);
            array = context.obtainStyledAttributes(attrs, themeAttrs);
            int androidThemeId = array.getResourceId(0, 0);
            int themeId = array.getResourceId(1, 0);
            array.recycle();
            // When both theme attributes are set, android:theme takes precedence over the app
            // theme attribute, and applyStyle with force true lets its values replace the
            // overlay's values.
            if (androidThemeId != 0) {
                themeId = androidThemeId;
            }

            if (themeId != 0) {
                themedContext.getTheme().applyStyle(themeId, true);
            }
            return themedContext;
        }else{
            return context;
        }
    }
}
