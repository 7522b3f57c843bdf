// Stand-in for Sceneform's FrameTime: the frame an update is for; no caller reads its times.
package com.google.ar.sceneform;

public class FrameTime {
}
