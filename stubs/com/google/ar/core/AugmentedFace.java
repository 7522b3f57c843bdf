// Stand-in for ARCore's AugmentedFace: a face the session tracks; no face mesh here.
package com.google.ar.core;

public class AugmentedFace implements Trackable {
    public TrackingState trackingState = TrackingState.TRACKING;
}
