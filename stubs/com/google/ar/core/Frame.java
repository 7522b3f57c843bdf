// Stand-in for ARCore's Frame: the camera state and the trackables changed since the
// session's previous frame.
package com.google.ar.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Frame {
    private final Camera camera;
    private final List<Trackable> updated;

    Frame(TrackingState cameraState, List<Trackable> updated) {
        this.camera = new Camera(cameraState);
        this.updated = updated;
    }

    public Camera getCamera() {
        return camera;
    }

    public <T extends Trackable> Collection<T> getUpdatedTrackables(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Trackable t : updated) if (type.isInstance(t)) out.add(type.cast(t));
        return out;
    }
}
