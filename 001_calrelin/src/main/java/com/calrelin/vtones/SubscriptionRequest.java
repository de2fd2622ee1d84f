package com.calrelin.vtones;

/**
 * The item a live (type 80), confirmation (type 100) or offer (type 200) view stands for, as the
 * server described it. refreshSeconds and url give the view its "Päivitä" and "Soita" actions,
 * actionLabel the label of its select key.
 */
public class SubscriptionRequest {
    int id;
    int type;
    String title;
    int refreshSeconds;
    boolean delayed;
    String url;
    byte[] dataHash;
    String actionLabel;
    boolean confirm;
    byte[] data;
    byte[] extra;
}
