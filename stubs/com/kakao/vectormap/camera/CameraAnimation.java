// Stand-in for the Kakao Maps SDK's CameraAnimation: a duration in milliseconds.
package com.kakao.vectormap.camera;

public class CameraAnimation {
    public final int duration;

    private CameraAnimation(int duration) {
        this.duration = duration;
    }

    public static CameraAnimation from(int duration) {
        return new CameraAnimation(duration);
    }
}
