package com.calrelin.vtones;

import static com.calrelin.stubs.Emulator.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** Midlet.toAbsoluteIndex and restoreNavigationState: the merged list's rows map to their own page. */
public class ListIndexTest extends CornerTest {

    /** Each row of the cursor's half maps to itself in the current page and to its catalogue position (its lO). */
    static void checkHalf(String row) throws InterruptedException {
        for (int i = 0; i < 100 && !(row.equals(selectedRow()) && field(current(), "statusText") == null); i++) {
            Thread.sleep(50);
        }
        assertEquals(row, selectedRow());
        Object corner = midlet();
        Vector<?> list = (Vector<?>) field(corner, "itemList");
        Object[] page = (Object[]) field(corner, "items");
        int from = selected() < 10 ? 0 : 10;
        for (int i = from; i < Math.min(from + 10, list.size()); i++) {
            String at = "row " + i + " of " + rows() + " at " + selectedRow();
            assertSame(at, list.get(i), page[(Integer) invoke(corner, "toAbsoluteIndex", i)]);
            assertEquals(at, field(list.get(i), "count"), invoke(corner, "getAbsoluteIndexOf", i));
        }
    }

    @Test
    public void eachRowMapsToItsPageDownAndUpAcrossBatches() throws Exception {
        open(corner());
        waitFor("Hitit");
        pick("Hitit");
        waitFor("Hitti 7");
        for (int k = 0; k < 44; k++) { // to the last row, pages 10..40 loaded as the cursor leaves the list
            key(DOWN);
            checkHalf("Hitti " + (k + 2));
        }
        for (int k = 44; k > 0; k--) { // and back to the first, the pages before from the cache
            key(UP);
            checkHalf("Hitti " + k);
        }
        assertEquals(20, rows().size());
    }
}
