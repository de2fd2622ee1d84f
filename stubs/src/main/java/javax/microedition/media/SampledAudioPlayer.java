/*
 * Stands in for MicroEmulator's javax.microedition.media.SampledAudioPlayer, the player its Manager
 * makes for audio/x-wav, audio/basic and audio/mpeg, which has no controls. This one plays the
 * stream through a javax.sound.sampled Clip the same way and also answers "VolumeControl": the
 * level is kept and applied to the clip where the line has a gain control. It is taken only ahead
 * of microemulator.jar on the class path (start.sh, the parts' poms).
 */
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.*;

class SampledAudioPlayer implements Player, VolumeControl, LineListener {

    private AudioInputStream stream;
    private Clip clip;
    private String type;
    private volatile int state = UNREALIZED;
    private int loopCount = 1;
    private int level = 100;
    private boolean muted;
    private final Vector listeners = new Vector();

    /** Reads the stream's audio, decoded to PCM; false if it can't be. */
    public boolean open(InputStream in, String type) {
        this.type = type;
        try {
            stream = AudioSystem.getAudioInputStream(in.markSupported() ? in : new BufferedInputStream(in));
            AudioFormat f = stream.getFormat();
            if (f.getEncoding() != AudioFormat.Encoding.PCM_SIGNED && f.getEncoding() != AudioFormat.Encoding.PCM_UNSIGNED) {
                stream = AudioSystem.getAudioInputStream(new AudioFormat(f.getSampleRate(), 16, f.getChannels(), true, false), stream);
            }
            return true;
        } catch (Exception e) {
            stream = null;
            return false;
        }
    }

    public void realize() throws MediaException {
        if (stream == null) {
            throw new MediaException("cannot play this " + type);
        }
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() throws MediaException {
        realize();
        if (clip != null) {
            return;
        }
        try {
            clip = (Clip) AudioSystem.getLine(new DataLine.Info(Clip.class, stream.getFormat()));
            clip.addLineListener(this);
            clip.open(stream);
        } catch (Exception e) {
            clip = null;
            throw new MediaException(e.toString());
        }
        applyLevel();
        state = PREFETCHED;
    }

    public void start() throws MediaException {
        prefetch();
        if (state == STARTED) {
            return;
        }
        state = STARTED;
        clip.loop(loopCount < 0 ? Clip.LOOP_CONTINUOUSLY : loopCount - 1);
        notifyListeners(PlayerListener.STARTED, Long.valueOf(getMediaTime()));
    }

    public void stop() {
        if (state == STARTED) {
            state = PREFETCHED;
            clip.stop();
            notifyListeners(PlayerListener.STOPPED, Long.valueOf(getMediaTime()));
        }
    }

    /** The clip stopping by itself is the end of the media, once the loops are played. */
    public void update(LineEvent event) {
        if (event.getType() == LineEvent.Type.STOP && state == STARTED) {
            state = PREFETCHED;
            notifyListeners(PlayerListener.END_OF_MEDIA, Long.valueOf(getMediaTime()));
        }
    }

    public void deallocate() {
        stop();
        if (clip != null) {
            clip.close();
            clip = null;
            state = REALIZED;
        }
    }

    public void close() {
        deallocate();
        state = CLOSED;
    }

    public long setMediaTime(long now) {
        if (clip != null) {
            clip.setMicrosecondPosition(now);
        }
        return getMediaTime();
    }

    public long getMediaTime() {
        return clip == null ? TIME_UNKNOWN : clip.getMicrosecondPosition();
    }

    public long getDuration() {
        return clip == null ? TIME_UNKNOWN : clip.getMicrosecondLength();
    }

    public int getState() {
        return state;
    }

    public String getContentType() {
        return type;
    }

    public void setLoopCount(int count) {
        loopCount = count;
    }

    public void addPlayerListener(PlayerListener l) {
        listeners.addElement(l);
    }

    public void removePlayerListener(PlayerListener l) {
        listeners.removeElement(l);
    }

    private void notifyListeners(String event, Object data) {
        for (int i = 0; i < listeners.size(); i++) {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
        }
    }

    public Control getControl(String name) {
        return "VolumeControl".equals(name) ? this : null;
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public int setLevel(int level) {
        this.level = Math.max(0, Math.min(100, level));
        applyLevel();
        return this.level;
    }

    public int getLevel() {
        return level;
    }

    public void setMute(boolean mute) {
        muted = mute;
        applyLevel();
    }

    public boolean isMuted() {
        return muted;
    }

    /** Sets the clip's gain to the level: 100 is 0 dB, 50 about -6 dB, 0 and mute the least. */
    private void applyLevel() {
        if (clip != null && clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
            FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
            float db = muted || level == 0 ? gain.getMinimum() : (float) (20 * Math.log10(level / 100.0));
            gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), db)));
        }
    }
}
