/*
 * Holds one shared instance and carries no state or behaviour.
 */
package com.solriza.planitearth;

public final class Defaults {

    public static final Defaults INSTANCE = new Defaults();
}
