/*
 * Keeps a launch counter and one stored string in the "settings" record store. The constructor
 * loads both, counts this launch and sets reachable when the string is non-empty. save writes them
 * back as a single record: an int followed by a UTF string.
 */
package com.calrelin.vtones;

import com.calrelin.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

class SettingsStore {

	Midlet midlet;
	public String value = "";
	public int launchCount = 0;
	/**
	 * True when an earlier start stored a user id, that is, reached the server.
	 */
	public boolean reachable = false;

	public SettingsStore(Midlet m) {
		midlet = m;
		load();
		// The increment is persisted only when save is called later.
		launchCount++;
		if (value == null) {
			value = "";
		}
		reachable = value.length() > 0;
	}

	public void load() {
		RecordStore recstore = null;
		try {

			recstore = RecordStore.openRecordStore("settings", false);
			if (recstore.getNumRecords() > 0) {

				// Only record 1 is read, because save recreates the store, and the first record
				// added to a new store gets id 1.
				byte[] data = new byte[recstore.getRecordSize(1)];
				ByteArrayInputStream bis = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bis);
				// The stream already wraps this array, so filling it here is what the reads below
				// see.
				recstore.getRecord(1, data, 0);

				launchCount = dis.readInt();
				value = dis.readUTF();
			}
		} catch (Exception e) {
		}
		if (recstore != null) {
			try {
				recstore.closeRecordStore();
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Saves application settings to the record store
	 */
	public void save() {

		// Deleting the whole store leaves a fresh one whose only record is the one added below,
		// matching the id that load reads.
		clearStore();

		DataOutputStream dos = null;
		ByteArrayOutputStream bos = null;

		byte[] data = null;
		try {
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);

			// save settings
			{
				dos.writeInt(launchCount);
				dos.writeUTF(value);
			}

			dos.flush();
			data = bos.toByteArray();
		} catch (Exception ex) {
			return;
		} finally {
			Utils.closeStream(dos);
			Utils.closeStream(bos);
		}

		RecordStore recstore = null;
		try {

			recstore = RecordStore.openRecordStore("settings", true);
			recstore.addRecord(data, 0, data.length);

		} catch (Exception e) {
		}
		if (recstore != null) {
			try {
				recstore.closeRecordStore();
			} catch (Exception ignore) {
			}
		}

	}

	/**
	 * Deletes the settings record store
	 */
	private void clearStore() {
		try {
			RecordStore.deleteRecordStore("settings");
		} catch (Exception e) {
		}
	}

}
