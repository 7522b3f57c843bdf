/*
 * Wraps one MainActivity reference in an immutable holder object.
 */
package com.solriza.planitearth;

public final class MainActivityHolder {
    public final MainActivity activity;

    public MainActivityHolder(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
