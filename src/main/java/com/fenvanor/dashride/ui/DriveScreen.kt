package com.fenvanor.dashride.ui

import android.widget.TextView

/**
 * Assigns only when the shown text differs, sparing redundant updates.
 */
private fun TextView.setIfChanged(value: CharSequence) {
    if (text?.toString() != value.toString()) text = value
}
