package com.calrelin.stubs;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.microemu.log.LoggingEvent;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test harness: runs a part's Midlet in MicroEmulator (Headless) inside the test JVM, loaded from
 * the module's target/classes through MicroEmulator's own MIDlet class loader, and drives it as a
 * user does: keys, commands, text entry, and the screen read back as text. MicroEmulator keeps
 * static state, so start it once per JVM (surefire: reuseForks false).
 */
public final class Emulator {

    /** Key codes of MicroEmulator's default device. */
    public static final int SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private static final long TIMEOUT = 20000;

    private Emulator() {
    }

    /** The content server stand-in the running Midlet talks to, and its port. */
    public static ContentServer server;
    public static int port;

    /** Starts the server on a free port, then the Midlet with its URL at the server's prefix + "prog". */
    public static void serve(ContentServer s, String prefix) throws Exception {
        server = s;
        port = s.start(0);
        start("http://localhost:" + port + prefix + "prog");
    }

    /** A catalogue at target/folders.txt: under the root "Kortit", a card (MMS) and then n folders "Kansio 1".. */
    public static File cardAndFolders(String root, int n) throws Exception {
        StringBuilder cat = new StringBuilder("folder|d=|dt=" + root + "\ndir|n=k|ti=Kortit\nfolder|d=k|dt=Kortit\n");
        cat.append("item|t=33|id=1|pr=250|ti=Kortti|st=|d3=Hyvää päivää!\n");
        for (int i = 1; i <= n; i++) {
            cat.append("dir|n=k/").append(i).append("|ti=Kansio ").append(i).append("\n");
        }
        File file = new File("target/folders.txt");
        Files.write(file.toPath(), cat.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The requests the server received, from the n-th last on. */
    public static List<String> lastRequests(int n) {
        List<String> all = server.requests();
        return all.subList(all.size() - n, all.size());
    }

    /**
     * Starts com.calrelin.vtones.Midlet of the module in the working directory (as surefire runs
     * it), with the JAD the build wrote into target/suite.jad, its X-CALRELIN-URL set to url.
     */
    public static void start(String url) throws Exception {
        File target = new File(System.getProperty("basedir", "."), "target");
        List<String> jad = new ArrayList<>();
        for (String line : Files.readAllLines(new File(target, "suite.jad").toPath(), StandardCharsets.UTF_8)) {
            jad.add(line.startsWith("X-CALRELIN-URL:") ? "X-CALRELIN-URL: " + url : line);
        }
        File testJad = new File(target, "test.jad");
        Files.write(testJad.toPath(), jad, StandardCharsets.UTF_8);
        // MicroEmulator logs each class it loads: keep its errors only
        Logger.removeAllAppenders();
        Logger.addAppender(e -> {
            if (e.getLevel() >= LoggingEvent.ERROR) {
                System.err.println(e.getMessage());
                if (e.getThrowable() != null) {
                    e.getThrowable().printStackTrace();
                }
            }
        });
        System.setProperty("microedition.profiles", "MIDP-2.0");
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--quiet", "--appclasspath", new File(target, "classes").getAbsolutePath(),
                "--appclassloader", "relaxed", "--propertiesjad", testJad.getAbsolutePath(),
                "com.calrelin.vtones.Midlet"});
        long end = System.currentTimeMillis() + TIMEOUT;
        while (access() == null || access().getDisplayAccess() == null || current() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
    }

    /** Gives RecordStore an in-memory store without starting a MIDlet (for unit tests). */
    public static void memoryRms() {
        MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Emulator.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class},
                (p, m, a) -> m.getName().equals("getRecordStoreManager") ? rms : null));
    }

    private static MIDletAccess access() {
        return MIDletBridge.getMIDletAccess();
    }

    private static DisplayAccess display() {
        MIDletAccess running = access();
        return running == null ? null : running.getDisplayAccess();
    }

    /** The running Midlet (its classes come from the MIDlet class loader: read it by reflection). */
    public static Object midlet() {
        return access().midlet;
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /**
     * Runs r on the display's event thread and waits for it and for the events queued before
     * (unless the MIDlet ends meanwhile: then it waits till MicroEmulator's launcher has taken its
     * place, as the MIDlet's display goes before the launcher comes).
     */
    public static void onEventThread(Runnable r) {
        MIDletAccess running = access();
        DisplayAccess display = display();
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] failure = new Throwable[1];
        if (display != null) {
            display.getDisplay().callSerially(() -> {
                try {
                    r.run();
                } catch (Throwable e) {
                    failure[0] = e;
                } finally {
                    done.countDown();
                }
            });
        }
        long end = System.currentTimeMillis() + TIMEOUT;
        try {
            while (!done.await(50, TimeUnit.MILLISECONDS) && (access() == running || access() == null)) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("event thread blocked");
                }
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    /** Presses and releases a key (one of the codes above, or a digit's character code). */
    public static void key(int code) {
        DisplayAccess display = display();
        display.keyPressed(code);
        if (display() == display) { // unless the key ended the MIDlet
            display.keyReleased(code);
        }
        onEventThread(() -> { });
    }

    /** Picks the command with this label on the current screen, from this thread as MicroEmulator's window does. */
    public static void command(String label) {
        Displayable d = current();
        for (Object c : (Vector<?>) invoke(d, "getCommands")) {
            if (((Command) c).getLabel().equals(label)) {
                display().commandAction((Command) c, d);
                onEventThread(() -> { });
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen());
    }

    /** Types text into the current TextBox. */
    public static void type(String text) {
        ((TextBox) current()).setString(text);
    }

    /** The current screen as text: a Form's title and items, a TextBox's title and text, or the strings a Canvas draws. */
    public static String screen() {
        StringBuilder sb = new StringBuilder();
        // on the event thread: MicroEmulator breaks a StringItem's text into lines in place as it lays it out
        onEventThread(() -> {
            Displayable d = current();
            if (d.getTitle() != null) {
                sb.append(d.getTitle()).append('\n');
            }
            if (d instanceof Form) {
                for (int i = 0; i < ((Form) d).size(); i++) {
                    sb.append(((StringItem) ((Form) d).get(i)).getText()).append('\n');
                }
            } else if (d instanceof TextBox) {
                sb.append(((TextBox) d).getString()).append('\n');
            } else if (d instanceof Canvas) {
                J2SEMutableImage image = new J2SEMutableImage(d.getWidth(), d.getHeight());
                java.awt.Graphics2D awt = (java.awt.Graphics2D) image.getImage().getGraphics();
                awt.setClip(0, 0, d.getWidth(), d.getHeight());
                display().paint(new J2SEDisplayGraphics(awt, image) {
                    public void drawString(String s, int x, int y, int anchor) {
                        sb.append(s).append('\n');
                    }
                });
            }
        });
        return sb.toString();
    }

    /** Waits until the screen shows text, and returns the screen. */
    public static String waitFor(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT;
        String s;
        while (!(s = screen()).contains(text)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no \"" + text + "\" on the screen:\n" + s);
            }
            Thread.sleep(50);
        }
        return s;
    }

    /** Reads a field of the object or its superclasses, whatever its access. */
    public static Object field(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // on to the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name + " in " + o.getClass());
    }

    /** Calls a method of the object or its superclasses, whatever its access. */
    public static Object invoke(Object o, String name, Object... args) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    // A method handle, as Method.invoke soon defines accessor classes in the
                    // MIDlet class loader, which can't load them.
                    m.setAccessible(true);
                    Object[] all = new Object[args.length + 1];
                    all[0] = o;
                    System.arraycopy(args, 0, all, 1, args.length);
                    try {
                        return MethodHandles.lookup().unreflect(m).invokeWithArguments(all);
                    } catch (Throwable e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name + " in " + o.getClass());
    }
}
