package unnamed;

/**
 * A pool of Candidates: slots are reused after clear.
 */
public final class CandidateList {
    public int size;
    private Candidate[] items = new Candidate[8];

    /** A slot at the end; it keeps whatever the last user left in it. */
    public final Candidate add() {
        ensureSize(size + 1);
        return items[size - 1];
    }

    public final Candidate get(int index) {
        if (index >= size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return items[index];
    }

    /** Moves the entries from index on up by one and returns the slot at index. */
    public final Candidate insertAt(int index) {
        ensureSize(size + 1);
        Candidate slot = items[size - 1];
        System.arraycopy(items, index, items, index + 1, size - 1 - index);
        items[index] = slot;
        return slot;
    }

    public final void removeLast() {
        size--;
    }

    public final void clear() {
        size = 0;
    }

    /** Grows to at least n live slots. */
    public final void ensureSize(int n) {
        if (n > items.length) {
            Candidate[] grown = new Candidate[Math.max(n, items.length * 2)];
            System.arraycopy(items, 0, grown, 0, items.length);
            items = grown;
        }
        for (int i = size; i < n; i++) {
            if (items[i] == null) {
                items[i] = new Candidate();
            }
        }
        if (n > size) {
            size = n;
        }
    }
}
