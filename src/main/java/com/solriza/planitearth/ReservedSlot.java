/*
 * Declares an empty final class with no fields or methods.
 */
package com.solriza.planitearth;

public final class ReservedSlot {}
