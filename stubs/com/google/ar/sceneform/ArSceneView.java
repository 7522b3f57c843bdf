// Stand-in for Sceneform's ArSceneView, with no renderer: while resumed, a frame every 16 ms
// updates the session and calls the scene's update listeners.
package com.google.ar.sceneform;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import com.google.ar.core.Frame;
import com.google.ar.core.Session;

public class ArSceneView extends View {
    private static final long FRAME_MILLIS = 16;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable frame = this::doFrame;
    private final Scene scene = new Scene();
    private Session session;
    private Frame arFrame;
    private boolean resumed;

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

    /**
     * Unlike Sceneform, whose resume also resumes the session and can throw
     * CameraNotAvailableException, this only starts the 16 ms frame loop.
     */
    public void resume() {
        if (resumed) return;
        resumed = true;
        handler.postDelayed(frame, FRAME_MILLIS);
    }

    public void pause() {
        resumed = false;
        handler.removeCallbacks(frame);
    }

    public void destroy() {
        pause();
        session = null;
        arFrame = null;
    }

    private void doFrame() {
        if (!resumed) return;
        if (session != null) arFrame = session.update();
        scene.dispatchUpdate(new FrameTime());
        handler.postDelayed(frame, FRAME_MILLIS);
    }
}
