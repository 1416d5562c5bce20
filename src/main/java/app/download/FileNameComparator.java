/*
 * Orders File objects by name with string comparison, so "1000.json" sorts before "999.json".
 */
package app.download;

import java.io.File;
import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class FileNameComparator implements Comparator {
    public final int order;

    /**
     * Any value other than 0 takes the default branch of compare.
     */
    public FileNameComparator(int i) {
        this.order = i;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        switch (this.order) {
            case 0:
                return ComparisonsKt.compareValues(((File) obj).getName(), ((File) obj2).getName());
            default:
                return ComparisonsKt.compareValues(((File) obj).getName(), ((File) obj2).getName());
        }
    }
}
