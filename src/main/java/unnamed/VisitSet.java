package unnamed;

import java.util.Hashtable;

/**
 * The keys visited so far, each with the order of its first visit.
 */
public final class VisitSet {
    private Hashtable visits;
    private int limit;

    /** Room for capacity keys at first; no more than limit keys are taken. */
    public VisitSet(int capacity, int limit) {
        this.visits = new Hashtable(capacity);
        this.limit = limit;
    }

    /** True on the first visit of key. */
    public final boolean tryVisit(int key) {
        Integer k = new Integer(key);
        if (visits.containsKey(k) || visits.size() >= limit) {
            return false;
        }
        visits.put(k, new Integer(visits.size()));
        return true;
    }

    /** The order in which key was first visited, -1 when it was not. */
    public final int getValue(int key) {
        Integer value = (Integer) visits.get(new Integer(key));
        return value == null ? -1 : value.intValue();
    }

    public final void clear() {
        visits.clear();
    }
}
