/*
 * Reacts to edits of the map search field. It trims the text and shows the clear button only when
 * something remains. Unless the controller suppresses searching, it then asks the controller to
 * search with that query after a 250 ms delay.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import kotlin.text.StringsKt;

public final class SearchTextWatcher implements TextWatcher {
    public final NavigationMapController controller;

    public SearchTextWatcher(NavigationMapController navigationMapController) {
        this.controller = navigationMapController;
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable editable) {
        String text;
        String query;
        // A null editable and a null string both end up as the empty query, so the code below
        // never sees null.
        if (editable != null && (text = editable.toString()) != null) {
            query = StringsKt.trim((CharSequence) text).toString();
        } else {
            query = null;
        }
        if (query == null) {
            query = "";
        }
        NavigationMapController navigationMapController = this.controller;
        // 8 is View.GONE and 0 is View.VISIBLE, and a field holding only spaces counts as empty.
        navigationMapController.binding.clearButton.setVisibility(query.length() == 0 ? 8 : 0);
        // The clear button is updated even while searching is suppressed.
        if (navigationMapController.suppressSearch) {
            return;
        }
        // Debounce typing before searching
        navigationMapController.search(250L, query);
    }

    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }
}
