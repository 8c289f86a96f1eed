/*
 * Keeps a list of name-value pairs, appending a pair only when no equal pair is already stored.
 */
package unnamed;

import java.util.Vector;

public final class NameValueList extends Vector {

    private int addIfAbsent(NameValuePair pair) {
        // A duplicate returns -1; otherwise the new pair is appended last, so its index is size
        // minus one.
        if (contains(pair)) return -1;
        addElement(pair);
        return size() - 1;
    }

    public final int addPair(String name, String value) {
        return addIfAbsent(new NameValuePair(name, value));
    }

}
