/*
 * Robolectric tests of MaterialAutoCompleteView inside a TextInputLayout in a plain activity, and
 * of ThemeOverlays. Each test starts from a field with inputType none built in start; inLayout
 * replaces the activity's content and reassigns layout, while field keeps the first view. Choices
 * go through the view's own listPopup, widths are checked by measuring with AT_MOST specs, and
 * themes are compared by the colorSurface each context resolves.
 */
package app.ui.dropdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.ArrayAdapter;

import androidx.appcompat.view.ContextThemeWrapper;

import app.ui.theme.ThemeOverlays;

import com.alvenex.BluetoothBox.R;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MaterialAutoCompleteViewTest {
    private Activity activity;
    private TextInputLayout layout;
    private MaterialAutoCompleteView field;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before any view is built, so the views are created against the app theme.
        activity.setTheme(R.style.AppTheme);
        field = inLayout(Robolectric.buildAttributeSet().addAttribute(android.R.attr.inputType, "none").build());
    }

    private MaterialAutoCompleteView inLayout(AttributeSet attrs) {
        layout = new TextInputLayout(activity);
        MaterialAutoCompleteView view = new MaterialAutoCompleteView(activity, attrs);
        layout.addView(view);
        activity.setContentView(layout);
        return view;
    }

    private void items(String... items) {
        field.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, items));
    }

    private int measure(int mode, int limit) {
        // Only the width spec varies between calls; the height is left unspecified.
        field.measure(View.MeasureSpec.makeMeasureSpec(limit, mode), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return field.getMeasuredWidth();
    }

    private static int colorSurface(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorSurface, value, true);
        return value.data;
    }

    @Test
    public void choosingAnItemShowsItAndHandsTheClickOn() {
        items("Headset", "Phone", "Watch");
        List<Integer> clicks = new ArrayList<>();
        field.setOnItemClickListener((parent, view, position, id) -> clicks.add(position));
        field.listPopup.show();
        // Clicking the second row of the view's own popup takes the same path as a tap.
        field.listPopup.performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The chosen text fills the field, the listener sees position 1, and neither the view's
        // popup nor the platform popup stays open.
        assertEquals("Phone", field.getText().toString());
        assertEquals(List.of(1), clicks);
        assertFalse(field.listPopup.isShowing());
        assertFalse(field.isPopupShowing());
    }

    @Test
    public void hintComesFromTheLayoutWhenItsHintIsEnabled() {
        layout.setHint("Device");
        // While the layout's hint is enabled, the field reports the layout's hint; once disabled
        // it reports its own.
        assertEquals("Device", field.getHint().toString());
        layout.setHintEnabled(false);
        field.setHint("Own");
        assertEquals("Own", field.getHint().toString());
    }

    @Test
    public void withInputTypeNoneItTakesNoTypingAndOpensItsOwnPopup() {
        // inputType none drops the key listener, while a view built without attributes keeps one.
        assertNull(field.getKeyListener());
        assertNotNull(inLayout(null).getKeyListener());

        items("Headset", "Phone");
        // With touch exploration on, showDropDown still opens the view's own popup.
        shadowOf((AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE)).setTouchExplorationEnabled(true);
        field.showDropDown();
        assertTrue(field.listPopup.isShowing());
    }

    @Test
    public void atMostWidthFitsTheWidestItemWithinTheLimit() {
        // With no adapter the measured width is the field's own.
        int own = measure(View.MeasureSpec.AT_MOST, 2000);
        items("A", "A much longer item than the field itself would need");
        int fitted = measure(View.MeasureSpec.AT_MOST, 2000);
        // The widest item raises the width, but it stays under the 2000 px limit.
        assertTrue(fitted > own && fitted < 2000);
        // A limit one pixel above the own width caps the result at exactly that limit.
        assertEquals(own + 1, measure(View.MeasureSpec.AT_MOST, own + 1));

        field.setText("A text of its own that is wider than any of the items in the list, by a long way");
        // Text wider than every item makes the width follow the text.
        assertTrue(measure(View.MeasureSpec.AT_MOST, 2000) > fitted);
    }

    @Test
    public void themeOverlayWrapsOnceAndTheViewsThemeWins() {
        int light = colorSurface(activity);
        // Without attributes or styles the given context comes back unchanged.
        assertSame(activity, ThemeOverlays.createThemedContext(activity, null, 0, 0));

        AttributeSet overlay = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.materialThemeOverlay, "@style/ThemeOverlay.MaterialComponents.Dark").build();
        Context dark = ThemeOverlays.createThemedContext(activity, overlay, 0, 0);
        // The overlay wraps the activity in a ContextThemeWrapper carrying the overlay style,
        // which changes colorSurface.
        assertEquals(R.style.ThemeOverlay_MaterialComponents_Dark, ((ContextThemeWrapper) dark).getThemeResId());
        assertNotEquals(light, colorSurface(dark));
        // A context already carrying the same overlay is returned as is, so overlays do not stack.
        assertSame(dark, ThemeOverlays.createThemedContext(dark, overlay, 0, 0));

        AttributeSet both = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.materialThemeOverlay, "@style/ThemeOverlay.MaterialComponents.Dark")
                .addAttribute(android.R.attr.theme, "@style/ThemeOverlay.MaterialComponents.Light").build();
        // A theme set on the view itself is applied over the overlay, so colorSurface matches the
        // light activity again.
        assertEquals(light, colorSurface(ThemeOverlays.createThemedContext(activity, both, 0, 0)));
    }
}
