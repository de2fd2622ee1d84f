/*
 * Steps through each content type's preview and uses the right arrow to reach the next item. Tones
 * play and stop, the volume changes, and wallpaper, animation and MMS follow one another. A game
 * and a confirm item show their text, and the next page of a list is loaded when the arrow passes
 * its last row. The waitForSound helper polls the sound card's byte count. A pause and restart
 * with a preview open returns to the list, and a second test checks that when only folders follow,
 * the arrow ends the preview.
 */
package com.calrelin.vtones;

import static com.calrelin.stubs.Emulator.*;
import static org.junit.Assert.*;

import com.calrelin.stubs.ContentServer;
import com.calrelin.stubs.SoundCard;

import java.util.Vector;

import org.junit.Test;

public class PreviewTest extends ShopTest {

    static String screenType() {
        return current().getClass().getSimpleName();
    }

    /** Waits until the sound card has played more than it had. */
    static void waitForSound(long before) throws InterruptedException {
        // Up to 100 polls at 50 ms, about five seconds, for the count to pass the given value.
        for (int i = 0; i < 100 && SoundCard.bytesPlayed() <= before; i++) {
            Thread.sleep(50);
        }
        assertTrue("no sound", SoundCard.bytesPlayed() > before);
    }

    @Test
    public void eachTypeShowsAndTheNextItemFollows() throws Exception {
        open(shop());
        waitFor("Soittoäänet");
        pick("Soittoäänet");
        waitFor("Kesäpäivä");
        pick("Meren kohina"); // a real tone (WAV) first, while the sound card is still quiet
        waitFor("Aidot äänet");
        waitForSound(0);
        key(RIGHT_SOFT);
        // Back stops the tone: the count read after 300 ms must not move during the next 300 ms.
        Thread.sleep(300);
        long quiet = SoundCard.bytesPlayed();
        Thread.sleep(300);
        assertEquals(quiet, SoundCard.bytesPlayed());
        pick("Kesäpäivä");
        assertTrue(waitFor("Sävel Oy").startsWith("Sävel Oy\nKesäpäivä\n"));
        waitForSound(quiet);
        key(DOWN); // volume down, then up twice
        assertEquals(40, field(midlet(), "volumeLevel"));
        key(UP);
        key(UP);
        // Two presses up from 40 reach 60, so each press moves the level by 10.
        assertEquals(60, field(midlet(), "volumeLevel"));
        key(RIGHT);
        waitFor("Talvi-ilta");
        // The three loads in order: 103 and 101 with fi=1, then 102 with ui straight after the id.
        assertTrue(lastRequests(3).get(0).startsWith("/vmc3e/smfFI/prog?f=d&i=103&fi=1&"));
        assertTrue(lastRequests(2).get(0).startsWith("/vmc3e/smfFI/prog?f=d&i=101&fi=1&"));
        assertTrue(lastRequests(1).get(0).startsWith("/vmc3e/smfFI/prog?f=d&i=102&ui="));
        key(RIGHT_SOFT);
        key(RIGHT_SOFT);
        waitFor("Poistu");

        pick("Kuvat ja viestit");
        waitFor("Kesäilta");
        pick("Kesäilta");
        waitFor("Valitse");
        assertEquals("ImageScreen", screenType());
        key(RIGHT);
        waitFor("Pomppiva pallo");
        // The animation's painter holds three frames.
        assertEquals(3, ((Vector<?>) field(field(current(), "painter"), "frames")).size());
        key(RIGHT);
        assertTrue(waitFor("Hyvää syntymäpäivää!").startsWith("Onnittelukortti\n"));
        key(RIGHT); // the last item: back to the list
        waitFor("Kuvat ja viestit");
        key(RIGHT_SOFT);
        waitFor("Poistu");

        pick("Pelit ja sovellukset");
        waitFor("Avaruuspeli");
        pick("Avaruuspeli");
        String game = waitFor("Valmistaja: Pelitalo");
        assertTrue(game, game.contains("Koko: n.64 Kt\nHinta 5,00 €.") && game.contains("Ammu asteroideja"));
        key(RIGHT_SOFT);
        key(RIGHT_SOFT);
        waitFor("Poistu");

        pick("Uutiskirje");
        assertTrue(waitFor("Vahvista").contains("Tilaa viikoittainen"));
        key(RIGHT_SOFT);
        waitFor("Poistu");

        pick("Hitit"); // from the 20th row on to the next page's first
        waitFor("Hitti 7");
        // Nineteen presses down from the first row reach row 20, the last row of the first page.
        for (int i = 0; i < 19; i++) {
            key(DOWN);
        }
        key(SELECT);
        waitFor("Esittäjä 20");
        key(RIGHT);
        waitFor("Esittäjä 21");
        // Moving right from row 20 first fetches the rows from offset 20, then loads item 221.
        assertTrue(lastRequests(2).get(0).contains("f=r&n=hitit&o=20&"));
        assertTrue(lastRequests(1).get(0).contains("f=d&i=221&"));
        onEventThread(() -> { // paused with the preview open, then started again: the list shows
            invoke(midlet(), "pauseApp");
            invoke(midlet(), "startApp");
        });
        // After the restart the list shows again with row 20 in it.
        waitFor("Hitti 20");
        key(RIGHT_SOFT);
        waitFor("Poistu");
    }

    @Test
    public void aNextPageOfFoldersOnlyEndsThePreview() throws Exception {
        // Here the server pages by 20, so the folders fill the rest of the card's page and the
        // next one.
        open(new ContentServer("/vmc3e/smfFI/", 20, cardAndFolders("Viihdekauppa", 20)));
        waitFor("Kortit");
        pick("Kortit");
        waitFor("Kansio 1");
        pick("Kortti");
        waitFor("Hyvää päivää!");
        key(RIGHT); // no item after it on this page or the next: the list comes back
        waitFor("Kansio 20");
        key(RIGHT_SOFT);
        waitFor("Poistu");
    }
}
