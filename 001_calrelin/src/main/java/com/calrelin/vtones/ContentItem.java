/*
 * Plain data holder for one content entry; its fields are package-visible, set directly and never
 * validated here.
 */
package com.calrelin.vtones;

import javax.microedition.lcdui.Image;

public class ContentItem {
    String name;
    String genre;
    String artist;
    String ringtone;
    int count;
    boolean favorite;
    String subtitle;
    String address;
    int rating;
    int duration;
    int position;
    Image icon;
    boolean selected;
    String title;
    int price;
}
