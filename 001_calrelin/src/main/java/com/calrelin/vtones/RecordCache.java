/*
 * In-memory index over a RecordStore named cache, holding up to 50 byte records keyed by key, type
 * and an optional extra. Constructing one calls open(), which deletes any existing store, so data
 * saved by an earlier instance is not reused. save appends records until there are 50 entries,
 * then reuses their records in a ring driven by nextIndex. load returns the first matching record,
 * or null when nothing matches, the entry has expired or the read fails. A full store makes save
 * wipe everything through open().
 */
package com.calrelin.vtones;

import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import com.calrelin.util.DialogResult;

class RecordCache {

    private Midlet midlet;
    /**
     * Stays null if opening failed, in which case load and save do nothing.
     */
    RecordStore store;
    /**
     * Entries are kept in the order records were added; an entry's position is its ring slot once
     * there are 50.
     */
    Vector entries;
    /**
     * Starts at -1 so that the first save uses slot 0.
     */
    int nextIndex = -1;

    public RecordCache(Midlet midlet) {
        this.midlet = midlet;
        this.open();
    }

    /**
     * Closes the open store first, as an open store can't be deleted. Fails quietly when there is
     * no store to delete.
     */
    public synchronized void deleteStore() {
        try {
            if (this.store != null) {
                this.store.closeRecordStore();
            }
            RecordStore.deleteRecordStore("cache");
        } catch (Exception ignored) {
        }
    }

    /**
     * Starts an empty store and index.
     */
    public synchronized void open() {
        // Deleting first means every open starts from an empty store.
        this.deleteStore();
        try {
            this.store = RecordStore.openRecordStore("cache", true);
        } catch (Exception ignored) {
        }
        this.entries = new Vector(10, 10);
        this.nextIndex = -1;
    }

    /**
     * A null requestExtra matches only entries saved without an extra. When the first match has
     * expired, outExpired.stale is set and every entry with that key is removed, so outExpired
     * must not be null.
     */
    public byte[] load(String requestKey, int requestType, String requestExtra, DialogResult outExpired) {
        if (this.store == null || this.entries == null) {
            return null;
        }
        byte[] record = null;
        try {
            int entryCount = this.entries.size();
            int matchRecordId = -1;
            Entry matchEntry = null;
            for (int i = 0; i < entryCount; i++) {
                Entry entry = (Entry) this.entries.elementAt(i);
                if (entry.key.equals(requestKey) &&
                    entry.type == requestType &&
                    ((entry.extra == null && requestExtra == null) ||
                     (entry.extra != null && requestExtra != null && entry.extra.equals(requestExtra)))) {
                    matchRecordId = entry.recordId;
                    matchEntry = entry;
                    break;
                }
            }
            if (matchRecordId < 0) {
                return null;
            }
            // maxAge is in seconds and only positive values expire. For example, an entry saved
            // 100 s ago with maxAge 60 is stale.
            if (matchEntry.maxAge > 0 && ((int) ((System.currentTimeMillis() - matchEntry.timestamp) / 1000L) > matchEntry.maxAge)) {
                outExpired.stale = true;
                this.removeEntries(matchEntry.key);
                return null;
            }
            // The buffer is sized from the record before the copy.
            record = new byte[this.store.getRecordSize(matchRecordId)];
            this.store.getRecord(matchRecordId, record, 0);
        } catch (Exception ignored) {
            record = null;
        }
        return record;
    }

    /**
     * Removes every entry with the key; stepping i back after a removal re-checks the element that
     * shifted into that slot. For example, with [A, B, A], B is checked next at index 0.
     */
    public void removeEntries(String key) {
        int entryCount = this.entries.size();
        for (int i = 0; i < entryCount; i++) {
            Entry entry = (Entry) this.entries.elementAt(i);
            if (entry.key.equals(key)) {
                try {
                    this.entries.removeElementAt(i);
                    this.store.deleteRecord(entry.recordId);
                    i--;
                    entryCount--;
                } catch (Exception ignored) {
                }
            }
        }
    }

    public void save(String key, int type, int maxAge, String extra, byte[] data) {
        if (this.store == null) {
            return;
        }
        boolean storeFull = false;
        try {
            // The first save moves nextIndex from -1 to 0.
            this.nextIndex++;
            // nextIndex wraps from 49 back to 0; a full ring overwrites the record of the entry in slot nextIndex.
            if (this.nextIndex >= 50) {
                this.nextIndex = 0;
            }
            int entryCount = this.entries.size();
            int recordId;
            // Once full, the slot's existing record is overwritten and its entry replaced. For
            // example, with 50 entries and nextIndex at 49, the next save wraps to 0 and reuses
            // slot 0.
            if (entryCount >= 50) {
                recordId = ((Entry) this.entries.elementAt(this.nextIndex)).recordId;
                this.store.setRecord(recordId, data, 0, data.length);
            } else {
                recordId = this.store.addRecord(data, 0, data.length);
            }
            Entry entry = new Entry();
            entry.recordId = recordId;
            entry.key = key;
            entry.type = type;
            entry.extra = extra;
            entry.timestamp = System.currentTimeMillis();
            entry.maxAge = maxAge;
            if (entryCount >= 50) {
                this.entries.setElementAt(entry, this.nextIndex);
            } else {
                this.entries.addElement(entry);
            }
        } catch (RecordStoreFullException e) {
            storeFull = true;
        } catch (Exception ignored) {
        }
        // A full store resets the whole cache, dropping every entry.
        if (storeFull) {
            this.open();
        }
    }

    private class Entry {
        String key;
        int type;
        String extra;
        int recordId;
        int maxAge;
        long timestamp;
    }
}
