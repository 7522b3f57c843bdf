// Stand-in for ARCore's Session: no camera or tracking runs. It holds the trackables
// it is given (track() marks one as changed), and update() makes a Frame of the changes since the
// previous one.
package com.google.ar.core;

import android.content.Context;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Session {
    private final Set<Trackable> trackables = new LinkedHashSet<>();
    private final List<Trackable> changed = new ArrayList<>();
    public TrackingState cameraTrackingState = TrackingState.TRACKING;

    public Session(Context context) {
    }

    public synchronized void track(Trackable trackable) {
        trackables.add(trackable);
        if (!changed.contains(trackable)) changed.add(trackable);
    }

    public synchronized Frame update() {
        Frame frame = new Frame(cameraTrackingState, new ArrayList<>(changed));
        changed.clear();
        return frame;
    }

    public synchronized <T extends Trackable> Collection<T> getAllTrackables(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Trackable t : trackables) if (type.isInstance(t)) out.add(type.cast(t));
        return out;
    }
}
