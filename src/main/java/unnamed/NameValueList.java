package unnamed;

import java.util.Vector;

public final class NameValueList extends Vector {

    private int addIfAbsent(NameValuePair m) {
        if (contains(m)) return -1;
        addElement(m);
        return size() - 1;
    }

    public final int addPair(String last, String first) {
        NameValuePair m = new NameValuePair(last, first);
        return addIfAbsent(m);
    }

}
