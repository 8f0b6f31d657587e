/*
 * Checks that saving the best level into record store "TS" adds a record the first time and
 * updates it on later saves, and that loading reads the last saved value back. The helpers reach
 * the store by reflection through the class that phone.type returns, and every count opens and
 * closes the store around its own query.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The save record: store "TS", one record of one byte, written once and then updated. */
public class SaveRecordTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.halt();
    }

    /**
     * The store is opened with true, so "TS" is created when absent and counting an empty store
     * does not fail.
     */
    private Object store() throws Exception {
        return phone.type("javax.microedition.rms.RecordStore")
                .getMethod("openRecordStore", String.class, boolean.class)
                .invoke(null, "TS", Boolean.TRUE);
    }

    private int records() throws Exception {
        Object store = store();
        int n = (Integer) store.getClass().getMethod("getNumRecords").invoke(store);
        // Each open is matched by this close, since MIDP keeps a store open until every open has
        // been closed.
        store.getClass().getMethod("closeRecordStore").invoke(store);
        return n;
    }

    @Test
    public void theFirstSaveAddsTheRecordAndLaterSavesUpdateIt() throws Exception {
        // Clearing saved records first makes the starting count 0.
        Phone.clearRecords();
        phone = Phone.start().toMenu(false);
        assertEquals(0, records());
        phone.set("GameCanvas", "bestLevel", Integer.valueOf(3));
        phone.call("GameCanvas", "saveRecord");
        assertEquals(1, records());
        phone.set("GameCanvas", "bestLevel", Integer.valueOf(5));
        phone.call("GameCanvas", "saveRecord");
        // Still one record after the second save, so a later save updates the existing record
        // rather than adding one.
        assertEquals(1, records());
        // Zeroing the level first means a 5 can only come from the loaded record.
        phone.set("GameCanvas", "bestLevel", Integer.valueOf(0));
        phone.call("GameCanvas", "loadSaveRecord");
        assertEquals(5, phone.num("GameCanvas", "bestLevel"));
    }
}
