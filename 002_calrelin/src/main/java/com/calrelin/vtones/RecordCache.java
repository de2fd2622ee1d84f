package com.calrelin.vtones;

import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

// Ring cache of up to 10 data records kept in a record store
class RecordCache
{
    /**
     * A cached record is found by path, offset and searchText together.
     */
    private class Entry
    {
        String path;
        int offset;
        String searchText;
        int recordId;
    }

    private Midlet midlet;
    Vector entries;
    /**
     * Starts at -1 so that the first write goes to slot 0.
     */
    int nextSlot = -1;
    RecordStore store;

    public RecordCache(Midlet midlet)
    {
        this.midlet = midlet;
        openStore();
    }

    public synchronized void deleteStore()
    {
        try
        {
            // An open store can't be deleted, so it is closed first.
            if (store != null)
                store.closeRecordStore();
            RecordStore.deleteRecordStore("cache");
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Deletes any existing store first, so cache contents never outlive this object. The entry
     * list and the ring's slot are reset to match the new empty store.
     */
    public synchronized void openStore()
    {
        deleteStore();
        try
        {
            store = RecordStore.openRecordStore("cache", true);
        }
        catch (Exception e)
        {
        }
        entries = new Vector(10, 10);
        nextSlot = -1;
    }

    /**
     * Returns null when nothing matches or on any store error. Search texts match only when both are
     * null or both are equal.
     */
    public byte[] readRecord(String path, int offset, String searchText)
    {
        if (store == null || entries == null)
            return null;

        byte[] data = null;
        try
        {
            int recordId = -1;
            int count = entries.size();
            for (int i = 0; i < count; i++)
            {
                Entry entry = (Entry) entries.elementAt(i);

                if (entry.path.equals(path) &&
                    entry.offset == offset &&
                        ((entry.searchText == null && searchText == null)
                         || entry.searchText != null && searchText != null && entry.searchText.equals(searchText)))
                {
                    recordId = entry.recordId;
                    break;
                }
            }

            if (recordId < 0)
                return null;

            data = new byte[store.getRecordSize(recordId)];
            store.getRecord(recordId, data, 0);
        }
        catch (Exception e)
        {
            data = null;
        }
        return data;
    }

    /**
     * Writes are dropped when there is no store. Slots are reused in a ring: after 10 writes, the
     * oldest slot is overwritten.
     */
    public void writeRecord(String path, int offset, String searchText, byte[] data)
    {
        if (store == null)
            return;

        boolean storeFull = false;
        try
        {
            nextSlot++;
            if (nextSlot >= 10)
                nextSlot = 0;

            int count = entries.size();
            // This relies on the store being recreated empty, so addRecord hands out IDs 1 to 10
            // in slot order.
            int recordId = nextSlot + 1;
            // Once 10 entries exist, the record is overwritten in place instead of added.
            if (count >= 10)
                store.setRecord(recordId, data, 0, data.length);
            else
                store.addRecord(data, 0, data.length);

            Entry entry = new Entry();
            entry.recordId = recordId;
            entry.path = path;
            entry.offset = offset;
            entry.searchText = searchText;

            if (count >= 10)
                entries.setElementAt(entry, nextSlot);
            else
                entries.addElement(entry);
        }
        catch (RecordStoreFullException e)
        {
            // When the store is full, the whole cache is thrown away and started again empty.
            storeFull = true;
        }
        catch (Exception e)
        {
        }

        if (storeFull)
            openStore();
    }

}
