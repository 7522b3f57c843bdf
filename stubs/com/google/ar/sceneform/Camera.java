// Stand-in for Sceneform's Camera node: its clip planes.
package com.google.ar.sceneform;

public class Camera extends Node {
    private float farClipPlane = 30f;

    public float getFarClipPlane() {
        return farClipPlane;
    }

    public void setFarClipPlane(float farClipPlane) {
        this.farClipPlane = farClipPlane;
    }
}
