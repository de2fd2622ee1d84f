package com.calrelin.vtones;

import static com.calrelin.stubs.Emulator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calrelin.stubs.ContentServer;

import java.io.File;
import java.util.Vector;

/** 002's Midlet in MicroEmulator against the content server stand-in on a free port. */
public abstract class ShopTest {

    static void open(ContentServer s) throws Exception {
        serve(s, "/vmc3e/smfFI/");
    }

    static ContentServer shop() {
        return new ContentServer("/vmc3e/smfFI/", 20, new File("../stubs/catalogue.txt"));
    }

    /** Moves the list's cursor to the row with this title and selects it. */
    static void pick(String title) {
        Vector<?> rows = (Vector<?>) field(current(), "items");
        int row = rows.indexOf(title);
        assertTrue(title + " not in " + rows, row >= 0);
        for (int i = 0; i < rows.size() && selected() != row; i++) {
            key(selected() < row ? DOWN : UP);
        }
        assertEquals(title, rows.get(selected()));
        key(SELECT);
    }

    static int selected() {
        return (Integer) field(current(), "selectedIndex");
    }

    static Object selectedRow() {
        return ((Vector<?>) field(current(), "items")).get(selected());
    }
}
