// Stand-in for the Kakao Maps SDK's GestureType: what moved the camera.
package com.kakao.vectormap;

public enum GestureType { Unknown, Pan, Rotate, RotateZoom, Tilt }
