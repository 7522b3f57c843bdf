// Stand-in for ARCore's Trackable.
package com.google.ar.core;

public interface Trackable {
}
