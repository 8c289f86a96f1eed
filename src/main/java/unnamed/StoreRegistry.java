/*
 * Keeps a set of names in an RMS record store, one UTF-8 record per name. getNames loads all
 * records on first use and caches them in a Vector; register skips names already present, else
 * appends to both the cache and the store. Both public methods are synchronized, so the lazy load
 * happens once.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The names of the RMS stores the program wrote, kept in an RMS store of their own so they
 * survive a restart. RecentStore keeps only a registered store.
 */
public final class StoreRegistry {

    private final String storeName;
    private Vector names;

    public StoreRegistry(String storeName) {
        this.storeName = storeName;
    }

    public final synchronized boolean isRegistered(String name) {
        return getNames().contains(name);
    }

    public final synchronized void register(String name) {
        if (getNames().contains(name)) {
            return;
        }
        // names is non-null because getNames just ran; if the store write below fails, the name
        // stays registered only until restart.
        names.addElement(name);
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            byte[] data = name.getBytes("UTF-8");
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("StoreRegistry.register: " + e);
        }
    }

    private Vector getNames() {
        if (names == null) {
            names = new Vector();
            try {
                RecordStore store = RecordStore.openRecordStore(storeName, true);
                // Record ids run from 1 up to getNextRecordID; a deleted id throws and is skipped.
                for (int id = 1; id < store.getNextRecordID(); id++) {
                    try {
                        names.addElement(new String(store.getRecord(id), "UTF-8"));
                    } catch (Exception e) {
                        // a deleted id
                    }
                }
                store.closeRecordStore();
            } catch (Exception e) {
                System.out.println("StoreRegistry: " + e);
            }
        }
        return names;
    }
}
