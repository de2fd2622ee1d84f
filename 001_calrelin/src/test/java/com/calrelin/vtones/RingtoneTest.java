/*
 * Plays tones from the list and checks the audio player. A WAV tone reaches the sound card and
 * keeps playing, the up and down keys change the volume, and select orders the tone that is
 * playing. Both ordering and going back close the player and clear audioPlayer. The volume helper
 * reads volumeLevel from the midlet by reflection.
 */
package com.calrelin.vtones;

import static com.calrelin.stubs.Emulator.*;
import static org.junit.Assert.*;

import com.calrelin.stubs.SoundCard;

import org.junit.Test;

public class RingtoneTest extends CornerTest {

    static int volume() {
        return (Integer) field(midlet(), "volumeLevel");
    }

    @Test
    public void tonesPlayInTheListChangeVolumeStopOnBackAndAreOrdered() throws Exception {
        open(corner());
        waitFor("Soittoäänet");
        pick("Soittoäänet");
        waitFor("Meren kohina");
        long played = SoundCard.bytesPlayed();
        pick("Meren kohina"); // a real tone (WAV) first, while the sound card is quiet
        waitFor("Tilaa");
        assertTrue(lastRequests(1).get(0).matches("/tovmc4e/vmc/smf4/prog\\?f=d&i=103&li=\\d+&lo=2&fi=1&ui=u1001&si=1"));
        // Gives the WAV a second and a half to reach the sound card before its byte count is
        // compared.
        Thread.sleep(1500);
        assertTrue(SoundCard.bytesPlayed() > played);
        Object player = field(field(midlet(), "audioPlayer"), "player");
        assertEquals(400, invoke(player, "getState")); // STARTED: it plays on
        key(UP);
        assertEquals(60, volume());
        key(DOWN);
        key(DOWN);
        // Two presses down from 60 give 40, so each press moves the level by 10.
        assertEquals(40, volume());
        // The player's volume control holds the same level as the midlet's field.
        assertEquals(40, invoke(field(field(midlet(), "audioPlayer"), "volumeControl"), "getLevel"));
        key(SELECT); // select orders the tone that plays
        waitFor("Tilaa aito ääni Aidot äänet: Meren kohina. Hinta 2,05 €. Veloitetaan matkapuhelinlaskulla.");
        command("Tilaa");
        waitFor("matkapuhelintasi ei pystytty tunnistamaan");
        assertTrue(lastRequests(1).get(0).startsWith("/tovmc4e/vmc/smf4/sg3?f=b&i=103&ui=u1001&si=1"));
        assertNull(field(midlet(), "audioPlayer"));
        // The player captured earlier outlives the midlet's reference, so it can show that
        // ordering closed it.
        assertEquals(0, invoke(player, "getState")); // CLOSED
        command("Takaisin");
        waitFor("Valitse");
        pick("Kesäpäivä"); // a plain tone (MIDI)
        waitFor("Tilaa");
        player = field(field(midlet(), "audioPlayer"), "player");
        assertEquals(400, invoke(player, "getState"));
        key(RIGHT_SOFT); // back stops the tone and stays in the list
        assertNull(field(midlet(), "audioPlayer"));
        assertEquals(0, invoke(player, "getState")); // CLOSED
        assertEquals("Kesäpäivä", selectedRow());
    }
}
