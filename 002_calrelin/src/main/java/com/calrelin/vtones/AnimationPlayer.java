/*
 * Plays image frames on a background thread and passes each decoded image to an ImageCallback. The
 * constructor splits the bytes into Frame objects and then starts the thread. run cycles through
 * the frames, waiting each frame's delay on this object's monitor. stop sets the flag and
 * notifies, which ends the loop early.
 */
package com.calrelin.vtones;

import com.calrelin.util.Utils;
import com.calrelin.vmsg.VMessage;

import java.util.Vector;

public class AnimationPlayer implements Runnable {

	Midlet midlet = null;
	private ImageCallback listener = null;
	private volatile boolean stopped = false;

	private byte[] data = null;
	private Vector frames = new Vector();
	private int frameIndex = 0;

	public AnimationPlayer(Midlet m, ImageCallback listener, byte[] data) {
		this.midlet = m;
		this.listener = listener;
		this.data = data;

		parseFrames();

		new Thread(this).start();
	}

	void parseFrames() {
		Frame f;

		// Data carrying the animation type name at byte offset 3 is read as a VMessage, with a
		// frame count under "n" and per-frame image and delay keys. Any other data becomes a
		// single frame.
		if (new String(data, 3, "image/vnd.calrelin.anim".length())
				.equals("image/vnd.calrelin.anim")) {
			VMessage vmsg = new VMessage(data);

			final int numFrames = vmsg.getInt("n");

			for (int i = 0; i < numFrames; i++) {
				f = new Frame(this);
				f.data = vmsg.getBytes("" + i);
				f.delay = vmsg.getInt("d" + i);
				frames.addElement(f);
			}
		} else {
			f = new Frame(this);
			f.data = data;
			f.delay = -1;
			frames.addElement(f);
		}

		data = null;
		System.gc();
	}

	public void run() {

		while (!stopped) {
			if (frames == null || frames.size() == 0) {
				listener.onImage(0, null);
				break;
			}

			Frame f = (Frame) frames.elementAt(frameIndex);
			listener.onImage(frameIndex, Utils.createImage(f.data));

			// single frame
			if (frames.size() == 1) {
				break;
			}

			// iterate frames cyclically
			frameIndex++;
			if (frameIndex >= frames.size()) {
				frameIndex = 0;
			}

			synchronized (this) {
				try {
					// wait for frame change
					if (f.delay > 0) {
						// Delay counts tens of milliseconds, so a delay of 5 waits 50 ms. Zero or
						// less waits 10 ms.
						this.wait(10 * f.delay);
					} else {
						this.wait(10);
					}
				} catch (InterruptedException e) {
				}
			}
		}
	}

	public void stop() {
		stopped = true;
		synchronized (this) {
			// Wakes run from its wait so the loop sees the flag without sitting out the rest of
			// the delay.
			this.notify();
		}
	}

}
