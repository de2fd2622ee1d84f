package com.calrelin.vtones;

import static com.calrelin.stubs.Emulator.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import com.calrelin.stubs.ContentServer;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class LiveTest extends CornerTest {

    static final String LIMIT = "Automaattipäivitys lopetettiin. Jatketaanko?";

    /** Waits for text, answering yes each time the data-limit question shows. */
    static void await(String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(50)) {
            String s = screen();
            if (s.contains(text)) {
                return;
            }
            if (s.contains(LIMIT)) {
                command("Kyllä");
            }
            assertTrue("no " + text + " on\n" + s, System.currentTimeMillis() < end);
        }
    }

    static long count(String request) {
        return server.requests().stream().filter(r -> r.startsWith("/tovmc4e/vmc/smf4/prog?" + request)).count();
    }

    @Test
    public void pollsFolderAndItemOnTheirTimersAsksAtTheDataLimitRefreshesAndCalls() throws Exception {
        // the catalogue with short timers (folder 2 s, item 1 s) and a 1 KB data limit, in a copy the test changes
        Path catalogue = Files.createTempDirectory("live").resolve("catalogue.txt");
        Path content = Paths.get("../stubs/content").toAbsolutePath().normalize();
        String text = new String(Files.readAllBytes(Paths.get("../stubs/catalogue.txt")), UTF_8)
                .replace("content/", catalogue.getParent().relativize(content) + "/")
                .replace("rf=20", "rf=1").replace("|rt=30|ar=1|", "|rt=2|ar=1|").replace("mkr=200", "mkr=1");
        Files.write(catalogue, text.getBytes(UTF_8));
        catalogue.getParent().toFile().deleteOnExit();
        catalogue.toFile().deleteOnExit();
        Vector<String> shown = new Vector<>();
        Message.addListener((level, title, message, e) -> shown.add(title + " " + message));
        open(new ContentServer("/tovmc4e/vmc/smf4/", 10, catalogue.toFile()));
        waitFor("Live-tulokset");
        pick("Live-tulokset");
        waitFor("Tulospalvelu");
        pick("Tulospalvelu"); // a live item with a number and no timer: select calls it
        assertTrue(waitFor("Tulokset puhelimitse").contains("Soita"));
        key(SELECT);
        Thread.sleep(500);
        assertTrue(shown.toString(), shown.toString().contains("tel:+358401234567"));
        key(RIGHT_SOFT);
        waitFor("Ottelu");
        // the folder changes: its poll (f=p with its lI) says so, and the folder is loaded again
        text = text.replace("|ur=phone://+358401234567\n", "|ur=phone://+358401234567\nitem|t=80|id=603|pr=0|ti=Jatkoaika|st=\n");
        Files.write(catalogue, text.getBytes(UTF_8));
        await("Jatkoaika");
        assertTrue(count("f=p&i=7&li=") > 0 && server.requests().contains("/tovmc4e/vmc/smf4/prog?f=d&n=live&ui=u1001&si=1"));
        pick("Ottelu");
        await("HIFK - Tappara 2-1");
        // the item changes: its poll (f=po with the hash of what is shown) says so, and it is loaded again
        Files.write(catalogue, text.replace("d1=@" + catalogue.getParent().relativize(content) + "/live.txt", "d1=HIFK - Tappara 3-1")
                .getBytes(UTF_8));
        await("HIFK - Tappara 3-1");
        byte[] shownHash = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(content.resolve("live.txt")));
        assertTrue(server.requests().contains("/tovmc4e/vmc/smf4/prog?f=po&i=601&dh=" + String.format("%032x", new BigInteger(1, shownHash))));
        await(LIMIT);
        command("Ei"); // no more polling
        long polls = count("f=po");
        Thread.sleep(2500);
        assertEquals(polls, count("f=po"));
        long loads = count("f=d&i=601&");
        key(SELECT); // "Päivitä" loads the item again
        Thread.sleep(500);
        assertEquals(loads + 1, count("f=d&i=601&"));
        assertTrue(screen().contains("Päivitä"));
    }
}
