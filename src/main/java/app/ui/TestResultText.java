package app.ui;

import android.widget.TextView;

import com.fenvanor.dashride.ui.AndroidAutoActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * Shows a text under the Android Auto screen's setup card on the UI thread (the case R8 had merged
 * into app.ui.DispatchRunnable2 as value 0), such as the answer of «Probar conexión».
 */
public final class TestResultText implements Runnable {
    public final Object target;
    public final Object argument;

    public TestResultText(AndroidAutoActivity target, String argument) {
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        AndroidAutoActivity androidAutoActivity = (AndroidAutoActivity) this.target;
        Intrinsics.checkNotNullParameter(androidAutoActivity, "this$0");
        String text = (String) this.argument;
        Intrinsics.checkNotNullParameter(text, "$txt");
        TextView textView = androidAutoActivity.testResult;
        // An unset testResult never reaches setText, because the branch ends by throwing.
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("testResult");
            throw null;
        }
        textView.setText(text);
    }
}
