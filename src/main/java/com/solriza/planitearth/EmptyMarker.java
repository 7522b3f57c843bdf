/*
 * A class with no fields or methods, so its instances carry no state.
 */
package com.solriza.planitearth;

public final class EmptyMarker {}
