package app.ui.dropdown;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.ListPopupWindow;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Filterable;
import android.widget.ListAdapter;

import app.ui.theme.ThemeOverlays;
import com.google.android.material.internal.ThemeEnforcement;

import com.google.android.material.textfield.TextInputLayout;
import com.alvenex.BluetoothBox.R;

import java.util.Locale;

/**
 * AutoComplete field meant to sit inside a TextInputLayout. It is built on a theme-overlaid
 * context, keeps its own ListPopupWindow popup fed with the same adapter, and widens itself to fit its items
 * when the width is only bounded.
 */
public class MaterialAutoCompleteView extends AppCompatAutoCompleteTextView {
    public final AccessibilityManager accessibilityManager;
    public final ListPopupWindow listPopup;
    public final Rect dropdownPadding;

    public MaterialAutoCompleteView(Context context, AttributeSet attrs) {
        // The overlay has to be applied before super() runs, because the superclass reads its
        // style from the context it is given.
        super(ThemeOverlays.createThemedContext(context, attrs, R.attr.autoCompleteTextViewStyle, 0), attrs, R.attr.autoCompleteTextViewStyle);
        this.dropdownPadding = new Rect();
        // getContext() now returns the overlaid context, so the styled reads and the popup below
        // pick up the overlay.
        Context themedContext = this.getContext();
        TypedArray array = ThemeEnforcement.obtainStyledAttributes(themedContext, attrs, com.google.android.material.R.styleable.MaterialAutoCompleteTextView, R.attr.autoCompleteTextViewStyle, R.style.Widget_AppCompat_AutoCompleteTextView);
        // The text stays editable unless android:inputType is present and equals TYPE_NULL. In that
        // case the key listener is dropped, so typing cannot change the text.
        if (array.hasValue(com.google.android.material.R.styleable.MaterialAutoCompleteTextView_android_inputType)
                && array.getInt(com.google.android.material.R.styleable.MaterialAutoCompleteTextView_android_inputType, InputType.TYPE_NULL) == InputType.TYPE_NULL) {
            this.setKeyListener(null);
        }

        // This can be null. showDropDown checks it before asking about touch exploration.
        this.accessibilityManager = (AccessibilityManager)themedContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
        this.listPopup = new ListPopupWindow(themedContext, null, R.attr.listPopupWindowStyle, 0);
        this.listPopup.setModal(true);
        this.listPopup.setAnchorView(this);
        this.listPopup.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
        this.listPopup.setAdapter(this.getAdapter());
        this.listPopup.setOnItemClickListener(new DropdownItemClickListener(this));
        // Recycled only after the last read from the array. Reading it afterwards is not allowed.
        array.recycle();
    }

    // shows the text of the chosen item without filtering again
    public static void setTextFromSelection(MaterialAutoCompleteView view, Object selectedItem) {
        view.setText(view.convertSelectionToString(selectedItem), false);
    }

    @Override
    public CharSequence getHint() {
        TextInputLayout layout = this.getTextInputLayout();
        // When an enclosing TextInputLayout has its hintEnabled flag set, its hint is returned instead of
        // this view's own, so both report the same text.
        return layout != null && layout.isHintEnabled() ? layout.getHint() : super.getHint();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        TextInputLayout layout = this.getTextInputLayout();
        // super.getHint() skips the override above, so this checks only the view's own hint. The
        // manufacturer name is lowercased with Locale.ENGLISH so that locale case rules cannot
        // change the string.
        if (layout != null && layout.isHintEnabled() && super.getHint() == null && Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).equals("meizu")) {
            this.setHint("");
        }

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // EXACTLY and UNSPECIFIED widths keep the superclass measurement.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
            int measuredWidth = this.getMeasuredWidth();
            int itemType = 0;
            ListAdapter adapter = this.getAdapter();
            TextInputLayout layout = this.getTextInputLayout();
            int width;
            if (adapter != null && layout != null) {
                View itemView = null;
                // UNSPECIFIED lets each item report its natural width.
                int widthSpec = MeasureSpec.makeMeasureSpec(this.getMeasuredWidth(), MeasureSpec.UNSPECIFIED);
                int heightSpec = MeasureSpec.makeMeasureSpec(this.getMeasuredHeight(), MeasureSpec.UNSPECIFIED);
                // Starts from the popup's selected position when isShowing() is true, otherwise from 0.
                // The -1 never reaches the adapter.
                int position = Math.max(0, this.listPopup.isShowing() ? this.listPopup.getSelectedItemPosition() : -1);
                // Example: 40 items with position 30 gives end 40 and start 25, so items 25 to 39
                // are measured. With 10 items and position 3, all of 0 to 9 are measured.
                int end = Math.min(adapter.getCount(), position + 15);
                int maxItemWidth = 0;

                // measures at most 15 items around the selected one
                for(position = Math.max(0, end - 15); position < end; ++position) {
                    int viewType = adapter.getItemViewType(position);
                    // A recycled view is passed back only while the view type stays the same. An
                    // adapter may not handle a convertView of another type.
                    if (viewType != itemType) {
                        itemView = null;
                        itemType = viewType;
                    }

                    itemView = adapter.getView(position, itemView, layout);
                    // measure() needs layout params: WRAP_CONTENT in both directions.
                    if (itemView.getLayoutParams() == null) {
                        itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }

                    itemView.measure(widthSpec, heightSpec);
                    maxItemWidth = Math.max(maxItemWidth, itemView.getMeasuredWidth());
                }

                Drawable background = this.listPopup.getBackground();
                width = maxItemWidth;
                if (background != null) {
                    // The popup background's padding is added on both sides. dropdownPadding is
                    // reused so that measuring does not allocate.
                    background.getPadding(this.dropdownPadding);
                    Rect padding = this.dropdownPadding;
                    width = maxItemWidth + (padding.left + padding.right);
                }

                width += layout.findViewById(R.id.text_input_end_icon).getMeasuredWidth();
            } else {
                // Without an adapter or an enclosing layout, the width is 0, so the max below
                // keeps the superclass width.
                width = 0;
            }

            // The result is never narrower than the superclass measurement and never wider than
            // the AT_MOST limit. Example: measured 200, items 340, limit 300 gives 300.
            this.setMeasuredDimension(Math.min(Math.max(measuredWidth, width), MeasureSpec.getSize(widthMeasureSpec)), this.getMeasuredHeight());
        }
    }

    /**
     * Walks every ancestor and returns the nearest TextInputLayout, or null when there is none.
     * getHint and onMeasure repeat this walk on every call.
     */
    public final TextInputLayout getTextInputLayout() {
        for(ViewParent parent = this.getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof TextInputLayout) {
                return (TextInputLayout)parent;
            }
        }

        return null;
    }

    @Override
    public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
        super.setAdapter(adapter);
        // Reads getAdapter() after super so the popup gets the same adapter the superclass stored.
        this.listPopup.setAdapter(this.getAdapter());
    }

    @Override
    public void showDropDown() {
        // Only a non-editable field (input type 0) under touch exploration goes through
        // listPopup.show(). A null manager falls back to the superclass dropdown.
        if (this.getInputType() == InputType.TYPE_NULL && this.accessibilityManager != null && this.accessibilityManager.isTouchExplorationEnabled()) {
            this.listPopup.show();
        } else {
            super.showDropDown();
        }
    }
}
