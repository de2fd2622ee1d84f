package com.calrelin.vtones;

import static com.calrelin.stubs.Emulator.*;
import static org.junit.Assert.assertTrue;

import com.calrelin.stubs.ContentServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/** 001's Midlet in MicroEmulator against the content server stand-in on a free port. */
public abstract class CornerTest {

    static void open(ContentServer s) throws Exception {
        serve(s, "/tovmc4e/vmc/smf4/");
    }

    static ContentServer corner() {
        return new ContentServer("/tovmc4e/vmc/smf4/", 10, new File("../stubs/catalogue.txt"));
    }

    /** The list's rows as the screen labels them (a row's ti, else its n). */
    static List<String> rows() {
        List<String> labels = new ArrayList<>();
        Vector<?> items = (Vector<?>) field(current(), "items");
        for (int i = 0; items != null && i < items.size(); i++) {
            Object item = items.get(i);
            Object ti = field(item, "subtitle");
            labels.add((String) (ti != null ? ti : field(item, "title")));
        }
        return labels;
    }

    /** Moves the list's cursor to the row with this label and selects it. */
    static void pick(String label) {
        int row = rows().indexOf(label);
        assertTrue(label + " not in " + rows(), row >= 0);
        while (selected() != row) {
            key(selected() < row ? DOWN : UP);
        }
        key(SELECT);
    }

    static int selected() {
        return (Integer) field(current(), "selectedIndex");
    }

    static String selectedRow() {
        return rows().get(selected());
    }

    /** Waits for the options menu (an implicit List) and returns it. */
    static javax.microedition.lcdui.List menu() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !(current() instanceof javax.microedition.lcdui.List); Thread.sleep(50)) {
            assertTrue("no menu", System.currentTimeMillis() < end);
        }
        return (javax.microedition.lcdui.List) current();
    }

    /** Picks the entry with this label in the options menu. */
    static void choose(String label) throws InterruptedException {
        javax.microedition.lcdui.List menu = menu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getString(i).equals(label)) {
                int k = i;
                onEventThread(() -> {
                    menu.setSelectedIndex(k, true);
                    invoke(menu, "commandAction", javax.microedition.lcdui.List.SELECT_COMMAND, menu);
                });
                return;
            }
        }
        throw new AssertionError("no " + label + " in the menu");
    }
}
