/*
 * Tests the record store helpers, the static ones of GameBase and the instance ones of TestCanvas.
 * Ints, booleans and byte arrays written to a record read back the same, and writeInt keeps its
 * value even with the store closed. Deleting the store named "game" makes isFirstRun true until
 * initRecords recreates the records. Each test closes the store in a finally block, and the
 * deleting test restores records 1 to 8 afterwards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class StoreTest {
    private TestCanvas store;

    @Before
    public void setUp() throws Exception {
        Game.start();
        store = new TestCanvas();
    }

    /** saveProgress writes the trial time while the store is closed; it must still be kept. */
    @Test
    public void writeIntWithTheStoreClosedStillStoresTheValue() throws Exception {
        // Closing first makes writeInt run on a closed store, and the value must still be there
        // after reopening.
        GameBase.closeStore();
        GameBase.writeInt(8, 123456);
        GameBase.openStore();
        try {
            assertEquals(123456, GameBase.readInt(8));
        } finally {
            GameBase.closeStore();
        }
    }

    @Test
    public void recordsReadBackWhatWasWritten() throws Exception {
        GameBase.openStore();
        try {
            // All writes go to record 7, each replacing the last, so readByte then sees 3, the
            // first byte of the array.
            store.writeBoolean(7, true);
            assertTrue(store.readBoolean(7));
            GameBase.writeInt(7, -2);
            assertEquals(-2, GameBase.readInt(7));
            GameBase.writeBytes(7, new byte[] { 3, 1, 4 });
            assertEquals(3, store.readByte(7));
            assertArrayEquals(new byte[] { 3, 1, 4 }, GameBase.readBytes(7));
        } finally {
            GameBase.closeStore();
        }
    }

    /** Without a store the game runs its first start; initRecords then gives every record data. */
    @Test
    public void aFirstRunHasNoStoreAndItsRecordsStartAtZero() throws Exception {
        // Record ids start at 1, so slot i keeps record i + 1. Their bytes are saved before the
        // store is deleted.
        byte[][] saved = new byte[8][];
        GameBase.openStore();
        for (int i = 0; i < saved.length; i++)
            saved[i] = GameBase.readBytes(i + 1);
        GameBase.closeStore();
        assertFalse(store.isFirstRun());
        // Deleting the store is what turns isFirstRun true.
        RecordStore.deleteRecordStore("game");
        try {
            assertTrue(store.isFirstRun());
            GameBase.openStore();
            // initRecords(8) gives eight records zeroed data: int 0, byte 0, boolean false. Once
            // they exist, isFirstRun is false again.
            store.initRecords(8);
            assertEquals(0, GameBase.readInt(6));
            assertEquals(0, store.readByte(1));
            assertFalse(store.readBoolean(3));
            assertFalse(store.isFirstRun());
        } finally {
            // Writing the saved bytes back restores the records that existed before the store was
            // deleted.
            for (int i = 0; i < saved.length; i++)
                GameBase.writeBytes(i + 1, saved[i]);
            GameBase.closeStore();
        }
    }
}
