// Stand-in for ARCore's Plane: no detection runs here; a plane is what the session
// is given to track, with the state, pose and extents set on it.
package com.google.ar.core;

public class Plane implements Trackable {
    public enum Type { HORIZONTAL_UPWARD_FACING, HORIZONTAL_DOWNWARD_FACING, VERTICAL }

    private final Type type;
    public TrackingState trackingState = TrackingState.TRACKING;
    public Pose centerPose;
    public float extentX;
    public float extentZ;

    public Plane(Type type, Pose centerPose, float extentX, float extentZ) {
        this.type = type;
        this.centerPose = centerPose;
        this.extentX = extentX;
        this.extentZ = extentZ;
    }

    public Type getType() {
        return type;
    }
}
