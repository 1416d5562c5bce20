package strings;

/** Small text helper of the fuel history. */
public final class StringUtils {
    private StringUtils() {
    }

    /** prefix + text when text is not empty, else null. */
    public static String prefixIfNotEmpty(String prefix, String text) {
        return text == null || text.isEmpty() ? null : prefix + text;
    }
}
