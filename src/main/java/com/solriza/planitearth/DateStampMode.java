/*
 * Lists three date stamp modes as constants with no fields or behaviour.
 */
package com.solriza.planitearth;

public enum DateStampMode {
    OMIT,
    FIXED,
    FIRMWARE_DATE,
}
