// Stand-in for Sceneform's ArSceneView, with no renderer: while resumed, each
// Choreographer frame updates the session and calls the scene's update listeners.
package com.google.ar.sceneform;

import android.content.Context;
import android.view.Choreographer;
import android.view.View;
import com.google.ar.core.Frame;
import com.google.ar.core.Session;

public class ArSceneView extends View implements Choreographer.FrameCallback {
    private final Scene scene = new Scene();
    private Session session;
    private Frame arFrame;
    private boolean resumed;
    private long lastFrameNanos;

    public ArSceneView(Context context) {
        super(context);
    }

    public Scene getScene() {
        return scene;
    }

    public Session getSession() {
        return session;
    }

    public void setupSession(Session session) {
        this.session = session;
    }

    public Frame getArFrame() {
        return arFrame;
    }

    public void resume() {
        if (resumed) return;
        resumed = true;
        Choreographer.getInstance().postFrameCallback(this);
    }

    public void pause() {
        resumed = false;
        Choreographer.getInstance().removeFrameCallback(this);
    }

    public void destroy() {
        pause();
        session = null;
        arFrame = null;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        if (!resumed) return;
        if (session != null) arFrame = session.update();
        scene.dispatchUpdate(new FrameTime(frameTimeNanos, lastFrameNanos == 0 ? 0 : frameTimeNanos - lastFrameNanos));
        lastFrameNanos = frameTimeNanos;
        Choreographer.getInstance().postFrameCallback(this);
    }
}
