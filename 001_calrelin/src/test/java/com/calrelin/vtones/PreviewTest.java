/*
 * Steps through the preview of each content type (theme, video, game, wallpaper, animation, MMS)
 * and moves between items with the left and right arrows. That includes crossing the end of a
 * loaded batch of 10 rows and coming back from the cache. The opened helper waits for the preview
 * of a given item id by watching the last request and the screen, and image reads the renderer's
 * image by reflection. A second test checks that when only folders follow a card in the next
 * batch, the arrow ends the preview instead of opening one.
 */
package com.calrelin.vtones;

import static com.calrelin.stubs.Emulator.*;
import static org.junit.Assert.*;

import com.calrelin.stubs.ContentServer;

import java.util.Arrays;

import org.junit.Test;

public class PreviewTest extends CornerTest {

    /**
     * The simple class name of the current displayable, used to tell ListScreen, ContentPreview
     * and ImageScreen apart.
     */
    static String screenType() {
        return current().getClass().getSimpleName();
    }

    /** Waits for the preview of this item id, and returns its class name. */
    static String opened(int id) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, until the last request loads this
        // id, the screen is no longer the list and its statusText is null. The assert after the
        // loop checks only the request, so each caller checks the returned screen type itself.
        for (int i = 0; i < 100 && !(lastRequests(1).get(0).contains("f=d&i=" + id + "&") && !screenType().equals("ListScreen")
                && field(current(), "statusText") == null); i++) {
            Thread.sleep(50);
        }
        assertTrue(server.requests().toString(), lastRequests(1).get(0).contains("f=d&i=" + id + "&"));
        return screenType();
    }

    static Object image() {
        // Two reflective reads: the current screen's renderer field, then that renderer's image
        // field.
        return field(field(current(), "renderer"), "image");
    }

    @Test
    public void eachTypeShowsAndTheArrowsStepThroughItemsAndBatches() throws Exception {
        open(corner());
        waitFor("Teemat, videot ja tarjoukset");
        pick("Teemat, videot ja tarjoukset");
        waitFor("Tumma teema");
        pick("Tumma teema");
        assertEquals("ContentPreview", opened(801)); // a theme, on the full screen until a key
        key(SELECT);
        waitFor("Tumma teema");
        key(RIGHT);
        assertTrue(waitFor("Lyhyt video aalloista").startsWith("Aallot\n"));
        assertNotNull(image());
        key(RIGHT_SOFT);
        waitFor("Kuukauden tarjous");
        key(RIGHT_SOFT);
        waitFor("Poistu");

        pick("Pelit ja sovellukset");
        waitFor("Avaruuspeli");
        pick("Avaruuspeli");
        String game = waitFor("Valmistaja: Pelitalo");
        assertTrue(game, game.startsWith("Avaruuspeli\nAmmu asteroideja") && game.contains("Koko: n.64 Kt\nHinta 5,00 €."));
        assertNotNull(image());
        key(RIGHT);
        assertTrue(waitFor("Valmistaja: Ohjelmapaja").startsWith("Muistio\nPieni muistiinpanosovellus."));
        key(LEFT);
        waitFor("Avaruuspeli");
        key(RIGHT_SOFT);
        waitFor("Muistio");
        key(RIGHT_SOFT);
        waitFor("Poistu");

        pick("Kuvat ja viestit");
        waitFor("Kesäilta");
        pick("Kesäilta");
        assertEquals("ImageScreen", opened(301)); // a wallpaper
        key(SELECT);
        key(RIGHT);
        assertEquals("ContentPreview", opened(302)); // an animation
        waitFor("Pomppiva pallo");
        key(RIGHT);
        assertTrue(waitFor("Hyvää syntymäpäivää!").startsWith("Onnittelukortti\n")); // an MMS
        key(RIGHT_SOFT);
        waitFor("Taustakuva 7");
        // Seven presses down from the first row put the cursor on "Taustakuva 7".
        BrowseTest.press(DOWN, 7);
        assertEquals("Taustakuva 7", selectedRow());
        key(SELECT);
        opened(317);
        key(SELECT);
        key(RIGHT); // past the page: the next 10 rows are loaded
        opened(318);
        // The second-to-last request fetched the rows from offset 10; the last one loaded item
        // 318.
        assertTrue(lastRequests(2).get(0).contains("f=r&n=kuvat&o=10&"));
        key(SELECT);
        key(LEFT); // back across the halves of the list
        opened(317);
        key(SELECT);
        key(RIGHT_SOFT);
        waitFor("Taustakuva 7");
        BrowseTest.press(DOWN, 11); // the list holds rows 11..30 now
        waitFor("Taustakuva 18");
        // Ten presses up move back into the rows of the first batch.
        BrowseTest.press(UP, 10);
        assertEquals("Taustakuva 8", selectedRow());
        key(SELECT);
        opened(318);
        key(SELECT);
        key(LEFT); // before the list's first row: the previous 10 rows, from the cache
        opened(317);
        key(SELECT);
        key(RIGHT_SOFT);
        waitFor("Taustakuva 7");
        // The list ends up holding the first 20 rows again, "Kesäilta" through "Taustakuva 17",
        // with the cursor back on the row it started from.
        assertEquals(Arrays.asList("Kesäilta", "Taustakuva 17"), Arrays.asList(rows().get(0), rows().get(19)));
        assertEquals("Taustakuva 7", selectedRow());
    }

    @Test
    public void aNextBatchOfFoldersOnlyEndsThePreview() throws Exception {
        // A server with pages of 10 over the card-and-folders catalogue, so whatever follows the
        // card comes in a later batch.
        open(new ContentServer("/tovmc4e/vmc/smf4/", 10, cardAndFolders("Tone Corner", 10)));
        waitFor("Kortit");
        pick("Kortit");
        waitFor("Kansio 1");
        pick("Kortti");
        waitFor("Hyvää päivää!");
        key(RIGHT); // no item after it in this batch or the next: the list comes back
        // The list that comes back is reached through the folder rows, the last of which is
        // "Kansio 10".
        waitFor("Kansio 10");
        key(RIGHT_SOFT);
        waitFor("Poistu");
    }
}
