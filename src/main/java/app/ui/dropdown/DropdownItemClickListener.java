/*
 * Resolves the chosen item, writes it into the view through setTextFromSelection, then forwards
 * the click to the view's own listener with the popup's list view as parent, and finally closes
 * the popup.
 */
package app.ui.dropdown;

import android.view.View;
import android.widget.AdapterView;

/**
 * Item clicks of the view's own popup: shows the chosen item without filtering again, hands the
 * click on to the view's OnItemClickListener and closes the popup.
 */
public class DropdownItemClickListener implements AdapterView.OnItemClickListener {
    public final MaterialAutoCompleteView view;

    public DropdownItemClickListener(MaterialAutoCompleteView view) {
        this.view = view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        // A negative position comes from a key press in the popup: its selected item is meant.
        Object selectedItem = position < 0 ? view.listPopup.getSelectedItem() : view.getAdapter().getItem(position);
        MaterialAutoCompleteView.setTextFromSelection(view, selectedItem);

        AdapterView.OnItemClickListener listener = view.getOnItemClickListener();
        if (listener != null) {
            // A key press carries no row, so the forwarded view, position and id are read from the
            // popup's current selection to match the item just shown.
            if (position < 0) {
                itemView = view.listPopup.getSelectedView();
                position = view.listPopup.getSelectedItemPosition();
                id = view.listPopup.getSelectedItemId();
            }
            listener.onItemClick(view.listPopup.getListView(), itemView, position, id);
        }
        // Runs last and whether or not a listener is set, so the popup always closes after a
        // choice.
        view.listPopup.dismiss();
    }
}
