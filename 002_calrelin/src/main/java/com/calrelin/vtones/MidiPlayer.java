package com.calrelin.vtones;

import com.calrelin.util.Utils;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class MidiPlayer implements javax.microedition.media.PlayerListener {

	Midlet midlet = null;
	String mimeType = "audio/midi";
	private int resourceId = 0;
	private byte[] data = null;

	MidiPlayer(Midlet midlet, byte[] data, int resourceId, String mimeType) {
		this.midlet = midlet;
		this.data = data;
		this.resourceId = resourceId;
		if (mimeType != null) {
			this.mimeType = mimeType;
		}
	}

	volatile Player player = null;
	VolumeControl volumeControl = null;

	/**
	 * Starts music playback
	 * 
	 * @return true if playback was started
	 */
	boolean startPlayback() {

		ByteArrayInputStream bis = null;
		try {

			if (data != null) {
				bis = new ByteArrayInputStream(data);
				player = Manager.createPlayer(
						bis,
						mimeType);
			} else {
				// Without in-memory data the tune is fetched by URL, e.g. resource 7 gives baseUrl
				// + "L/7.mid".
				StringBuffer sb = new StringBuffer(midlet.baseUrl);
				sb.append("L/");
				sb.append(resourceId);
				sb.append(".mid");				
				player = Manager.createPlayer(sb.toString());
			}

			player.addPlayerListener(this);
			player.realize();
			// Play the tune a fixed number of times
			player.setLoopCount(5);

			volumeControl = (VolumeControl) ((Controllable) player)
					.getControl("VolumeControl");
			// Controls are fetched after realize, when the player can supply them; a missing
			// VolumeControl throws here and ends as false.
			volumeControl.setLevel(midlet.volumeLevel);
			player.start();
		} catch (Exception e) {
			return false;
		} finally {
			Utils.closeStream(bis);
		}
		return true;
	}

	/**
	 * Changes the volume by the given amount, clamped to 0..100
	 * 
	 * @param change
	 */
	public void changeVolume(int change) {
		if (volumeControl != null) {
			// Steps from midlet.volumeLevel, e.g. 95 + 10 clamps to 100; the stored level is what the
			// next playback starts at.
			int level = midlet.volumeLevel + change;
			if (level < 0) {
				level = 0;
			}
			if (level > 100) {
				level = 100;
			}
			volumeControl.setLevel(level);
			midlet.volumeLevel = level;
		}
	}

	/**
	 * Halts player
	 */
	void release() {
		if (player == null)
			return;
		// Cleared first so changeVolume becomes a no-op; close still runs if deallocate throws.
		volumeControl = null;
		try {
			player.deallocate();
		} catch (Exception e) {
		}
		try {
			player.close();
		} catch (Exception e2) {
		}
		player = null;
		System.gc();
	}

	/*
	 * @see
	 * javax.microedition.media.PlayerListener#playerUpdate(javax.microedition
	 * .media.Player, java.lang.String, java.lang.Object)
	 */
	public void playerUpdate(Player player, String event, Object eventData) {
		player.getState();
		if (event.equals(PlayerListener.STARTED)
				|| event.equals(PlayerListener.STOPPED)) {
		}
	}
}
