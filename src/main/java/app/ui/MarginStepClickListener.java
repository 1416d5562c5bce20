/*
 * Steps one side of a four-entry margin array by 4 per click, down for action 0 and up for any
 * other code. It clamps the result, then invokes the change callback.
 */
package app.ui;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class MarginStepClickListener implements View.OnClickListener {
    public final int action;
    /**
     * Indexed 0 to 3, and side (side + 2) % 4 is treated as the opposite one, so the array needs
     * exactly four entries.
     */
    public final int[] margins;
    public final int side;
    public final Function0<?> onChange;

    public MarginStepClickListener(int[] iArr, int i, ConnectionAction connectionAction, int i2) {
        this.action = i2;
        this.margins = iArr;
        this.side = i;
        this.onChange = connectionAction;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                int[] margins = this.margins;
                Function0<?> onChange = this.onChange;
                int side = this.side;
                int value = margins[side] - 4;
                // Clamped at 0, so a side at 2 becomes 0 rather than -2.
                margins[side] = value < 0 ? 0 : value;
                onChange.invoke();
                return;
            }
            default: {
                int[] margins = this.margins;
                Function0<?> onChange = this.onChange;
                int side = this.side;
                int opposite = margins[(side + 2) % 4];
                int value = margins[side] + 4;
                // A side grows to at most 40, and with the opposite side to at most 60
                int max = Math.min(40, 60 - opposite);
                margins[side] = value > max ? max : value;
                onChange.invoke();
                return;
            }
        }
    }
}
