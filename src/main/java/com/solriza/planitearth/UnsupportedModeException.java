/*
 * Unchecked exception with no message or cause, so callers need not declare it.
 */
package com.solriza.planitearth;

public final class UnsupportedModeException extends RuntimeException {
}
