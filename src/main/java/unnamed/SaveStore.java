package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Record stores of the game: "af" settings and progress, "sg0".."sg4" saved games,
 * and the objects and files that ObjectProvider keeps from downloads. Each store holds one record.
 */
public final class SaveStore {

    private SaveStore() {
    }

    public static final boolean exists(String name) {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** The record of store name, or null. */
    public static final byte[] read(String name) {
        if (!exists(name)) {
            return null;
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
        } catch (Exception e) {
            return null;
        } finally {
            close(rs);
        }
    }

    /** Writes data as the record of store name; false on failure. */
    public static final boolean save(String name, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            close(rs);
        }
    }

    /**
     * The game sets store flags here (0 at start-up, 6 = first run, -1 on exit). Nothing reads
     * them back and every store is closed after each access, so there is nothing to keep.
     */
    public static final void setFlag(int index, boolean value) {
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
