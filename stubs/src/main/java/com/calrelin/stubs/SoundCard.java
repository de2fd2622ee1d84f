/*
 * Stands in for the sound card this machine lacks: a javax.sound.sampled mixer provider
 * (registered in META-INF/services) whose mixer offers SourceDataLines (what the JDK's MIDI
 * synthesizer renders into, for MicroEmulator's MIDI player) and Clips (MicroEmulator's WAV
 * player). Lines take the samples at real-time pace and count the bytes of sound played.
 */
package com.calrelin.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.*;
import javax.sound.sampled.spi.MixerProvider;

public class SoundCard extends MixerProvider {

    private static final AtomicLong PLAYED = new AtomicLong();
    private static final Mixer.Info INFO = new Mixer.Info("Stand-in sound card", "calrelin stubs", "counts what is played", "1.0") {
    };
    private static final Line.Info[] LINES;

    static {
        // PCM of any rate and channel count: unsigned 8 bit, signed 8 to 32 bit of either byte order
        List<AudioFormat> f = new ArrayList<>();
        f.add(new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, -1f, 8, -1, -1, -1f, false));
        for (int bits = 8; bits <= 32; bits += 8) {
            f.add(new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, -1f, bits, -1, -1, -1f, false));
            f.add(new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, -1f, bits, -1, -1, -1f, true));
        }
        AudioFormat[] a = f.toArray(new AudioFormat[0]);
        LINES = new Line.Info[] {new DataLine.Info(SourceDataLine.class, a, -1, -1), new DataLine.Info(Clip.class, a, -1, -1)};
    }

    private static final Mixer MIXER = new CardMixer();

    /** Bytes of sound (silence left out) played through this sound card since the JVM started. */
    public static long bytesPlayed() {
        return PLAYED.get();
    }

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != null && info != INFO) {
            throw new IllegalArgumentException("not this sound card: " + info);
        }
        return MIXER;
    }

    /** What the mixer and its lines share: open state, listeners, no controls. */
    abstract static class BaseLine implements Line {
        final List<LineListener> listeners = new CopyOnWriteArrayList<>();
        volatile boolean open;

        public void open() { open = true; }
        public void close() { open = false; }
        public boolean isOpen() { return open; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type t) { return false; }
        public Control getControl(Control.Type t) { throw new IllegalArgumentException("no controls"); }
        public void addLineListener(LineListener l) { listeners.add(l); }
        public void removeLineListener(LineListener l) { listeners.remove(l); }
    }

    static class CardMixer extends BaseLine implements Mixer {
        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        public Mixer.Info getMixerInfo() { return INFO; }
        public Line.Info[] getSourceLineInfo() { return LINES.clone(); }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getSourceLineInfo(Line.Info i) { return isLineSupported(i) ? LINES.clone() : new Line.Info[0]; }
        public Line.Info[] getTargetLineInfo(Line.Info i) { return new Line.Info[0]; }
        public int getMaxLines(Line.Info i) { return AudioSystem.NOT_SPECIFIED; }
        /**
         * Always empty, unlike the Mixer API, which lists the source lines open on the mixer.
         */
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] l, boolean sync) { throw new IllegalArgumentException("no synchronization"); }
        public void unsynchronize(Line[] l) { }
        public boolean isSynchronizationSupported(Line[] l, boolean sync) { return false; }

        public boolean isLineSupported(Line.Info info) {
            return info.matches(LINES[0]) || info.matches(LINES[1]);
        }

        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("unsupported line " + info);
            }
            AudioFormat f = new AudioFormat(44100f, 16, 2, true, false);
            if (info instanceof DataLine.Info && ((DataLine.Info) info).getFormats().length > 0) {
                f = ((DataLine.Info) info).getFormats()[0];
            }
            return Clip.class.isAssignableFrom(info.getLineClass()) ? new CardClip(f) : new Output(f);
        }
    }

    /** A data line that, once started, takes frames at the format's frame rate. */
    abstract static class CardLine extends BaseLine implements DataLine {
        AudioFormat format;
        int bufferSize;
        volatile boolean running;
        volatile long frames;

        CardLine(AudioFormat format) {
            this.format = format;
        }

        public void open(AudioFormat f, int size) {
            if (f.getSampleRate() <= 0 || f.getFrameSize() <= 0) {
                throw new IllegalArgumentException("format not specified: " + f);
            }
            format = f;
            bufferSize = size > 0 ? size : (int) f.getFrameRate() * f.getFrameSize() / 2;
            open = true;
        }

        public Line.Info getLineInfo() { return new DataLine.Info(getClass().getInterfaces()[0], format); }
        public void close() { stop(); open = false; }
        public boolean isRunning() { return running; }
        public boolean isActive() { return running; }
        public AudioFormat getFormat() { return format; }
        public int getBufferSize() { return bufferSize; }
        public int getFramePosition() { return (int) frames; }
        public long getLongFramePosition() { return frames; }
        public long getMicrosecondPosition() { return (long) (frames * 1e6 / format.getFrameRate()); }
        public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
        public void flush() { }

        public void start() {
            if (open && !running) {
                running = true;
                event(LineEvent.Type.START);
            }
        }

        public void stop() {
            if (running) {
                running = false;
                event(LineEvent.Type.STOP);
            }
        }

        void event(LineEvent.Type type) {
            for (LineListener l : listeners) {
                l.update(new LineEvent(this, type, frames));
            }
        }

        /** Plays len bytes from b at off: counts them unless they are silence, and takes as long as they last. */
        void play(byte[] b, int off, int len) throws InterruptedException {
            int n = len / format.getFrameSize();
            frames += n;
            byte quiet = (byte) (format.getEncoding() == AudioFormat.Encoding.PCM_UNSIGNED ? 0x80 : 0);
            for (int i = off; i < off + len; i++) {
                if (b[i] != quiet) {
                    PLAYED.addAndGet(len);
                    break;
                }
            }
            long nanos = (long) (n * 1e9 / format.getFrameRate());
            Thread.sleep(nanos / 1000000, (int) (nanos % 1000000));
        }
    }

    static class Output extends CardLine implements SourceDataLine {
        Output(AudioFormat f) {
            super(f);
        }

        public void open(AudioFormat f) { open(f, 0); }
        public void open() { open(format, 0); }
        public int available() { return bufferSize; }
        public void drain() { }

        public int write(byte[] b, int off, int len) {
            try {
                // Unlike a JDK line, which buffers data written before start, write here takes no
                // bytes until the line is started or closed.
                while (open && !running) {
                    Thread.sleep(5);
                }
                // A trailing part frame is dropped and len is still returned, where a JDK line
                // rejects a count that is not whole frames with IllegalArgumentException.
                play(b, off, len - len % format.getFrameSize());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return len;
        }
    }

    static class CardClip extends CardLine implements Clip {
        private byte[] data = new byte[0];
        private volatile int loops;

        CardClip(AudioFormat f) {
            super(f);
        }

        public void open(AudioFormat f, byte[] b, int off, int len) {
            open(f, len);
            data = Arrays.copyOfRange(b, off, off + len);
            frames = 0;
        }

        public void open(AudioInputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            open(in.getFormat(), out.toByteArray(), 0, out.size());
        }

        public int getFrameLength() { return data.length / format.getFrameSize(); }
        public long getMicrosecondLength() { return (long) (getFrameLength() * 1e6 / format.getFrameRate()); }
        public void setFramePosition(int frame) { frames = Math.max(0, Math.min(frame, getFrameLength())); }
        public void setMicrosecondPosition(long us) { setFramePosition((int) (us * format.getFrameRate() / 1e6)); }
        /**
         * Ignored: loop always replays the whole clip from frame 0, while a JDK Clip repeats
         * between its loop points.
         */
        public void setLoopPoints(int start, int end) { }
        public int available() { return 0; }

        public void loop(int count) {
            loops = count == LOOP_CONTINUOUSLY ? Integer.MAX_VALUE : count;
            start();
        }

        /** Plays from the position to the end, again for each loop, then stops. */
        public synchronized void start() {
            if (!open || running) {
                return;
            }
            super.start();
            Thread t = new Thread(() -> {
                int size = format.getFrameSize();
                try {
                    while (running) {
                        if (frames >= getFrameLength()) {
                            if (loops-- <= 0) {
                                break;
                            }
                            frames = 0;
                        }
                        play(data, (int) frames * size, (int) Math.min((int) format.getFrameRate() / 20 * size, data.length - frames * size));
                    }
                } catch (InterruptedException e) {
                    return;
                }
                stop();
            }, "stand-in sound card clip");
            t.setDaemon(true);
            t.start();
        }

        public void drain() { }
    }
}
