// Stand-in for the MapLibre SDK class of the same name, used only on the test class path because
// the native renderer cannot run under Robolectric. Signatures match the real SDK; bodies are plain.
package org.maplibre.android.style.expressions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the operator and its arguments in style-spec order, stops flattened to value, output:
 * interpolate is [interpolator, input, value, output, ...], match is [input, label, output, ...,
 * default], rgba is [r, g, b, a] with a from 0 to 1, get is [key].
 */
public class Expression {
    private final String operator;
    private final Object[] arguments;

    Expression(String operator, Object... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    public static Expression color(int color) {
        return new Expression("rgba", (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF,
                ((color >>> 24) & 0xFF) / 255.0);
    }

    public static Expression get(String key) {
        return new Expression("get", key);
    }

    public static Stop stop(Object value, Object output) {
        return new Stop(value, output);
    }

    public static Interpolator linear() {
        return new Interpolator("linear");
    }

    public static Expression interpolate(Interpolator interpolation, Expression number, Stop... stops) {
        List<Object> args = new ArrayList<>();
        Collections.addAll(args, interpolation, number);
        addStops(args, stops);
        return new Expression("interpolate", args.toArray());
    }

    public static Expression match(Expression input, Expression defaultOutput, Stop... stops) {
        List<Object> args = new ArrayList<>();
        args.add(input);
        addStops(args, stops);
        args.add(defaultOutput);
        return new Expression("match", args.toArray());
    }

    private static void addStops(List<Object> args, Stop[] stops) {
        for (Stop stop : stops) {
            args.add(stop.value);
            args.add(stop.output);
        }
    }

    public static class Interpolator extends Expression {
        Interpolator(String operator, Object... arguments) {
            super(operator, arguments);
        }
    }

    public static class Stop {
        private final Object value;
        private final Object output;

        Stop(Object value, Object output) {
            this.value = value;
            this.output = output;
        }
    }
}
