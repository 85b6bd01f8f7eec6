/*
 * Plain holder pairing a word with its list position and an active flag.
 */
package com.midetor.midetorApp.ui.view.java.adapter;

public class AlphabetItem {

    public int position;
    public String word;
    public boolean isActive;
    public AlphabetItem(int pos, String str, boolean act ) {
        this.position=pos;
        this.word=str;
        this.isActive=act;
    }
}
