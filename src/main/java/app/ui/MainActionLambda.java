/*
 * One-argument function object that calls back into a MainActivity and always returns Unit. invoke
 * branches on reifiedKind. Kind 0 converts the argument to an int for applyAccentColor; any other
 * kind casts it to Boolean and calls updateNavVisibility.
 */
package app.ui;

import com.fenvanor.dashride.ui.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

// Callback into MainActivity: kind 0 receives an int, any other kind a boolean.
public final class MainActionLambda extends Lambda implements Function1 {

    public final int reifiedKind;
    public final MainActivity activity;

    public MainActionLambda(MainActivity activity, int reifiedKind) {
        // super(1) declares arity one, which matches Function1 and the single argument invoke
        // expects.
        super(1);
        this.reifiedKind = reifiedKind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object arg) {
        Unit result = Unit.INSTANCE;
        MainActivity mainActivity = activity;
        switch (reifiedKind) {
            case 0: {
                // The argument must be a Number; for example, an Integer 3 becomes
                // applyAccentColor(3).
                int code = ((Number) arg).intValue();
                mainActivity.applyAccentColor(code);
                return result;
            }
            default: {
                ((Boolean) arg).booleanValue();
                mainActivity.updateNavVisibility();
                return result;
            }
        }
    }

}
