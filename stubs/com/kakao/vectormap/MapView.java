// Stand-in for the Kakao Maps SDK's MapView: no map is drawn. start() makes the map on the next
// main-looper turn and hands it to the ready callback; taps and long presses on the view are passed
// to the map, which hit-tests its labels and places.
package com.kakao.vectormap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class MapView extends View {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MapLifeCycleCallback lifeCycleCallback;
    private KakaoMap map;
    public boolean resumed;
    private final GestureDetector gestures = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (map != null) map.tap(e.getX(), e.getY());
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (map != null) map.longPress(e.getX(), e.getY());
        }
    });

    public MapView(Context context) {
        super(context);
    }

    public void start(MapLifeCycleCallback lifeCycleCallback, KakaoMapReadyCallback readyCallback) {
        this.lifeCycleCallback = lifeCycleCallback;
        handler.post(() -> {
            if (KakaoMapSdk.appKey == null || KakaoMapSdk.appKey.isEmpty()) {
                lifeCycleCallback.onMapError(new MapAuthException(401, "no app key"));
                return;
            }
            map = new KakaoMap(this, readyCallback.getPosition(), readyCallback.getZoomLevel());
            readyCallback.onMapReady(map);
        });
    }

    public void resume() {
        resumed = true;
    }

    public void pause() {
        resumed = false;
    }

    public void finish() {
        handler.removeCallbacksAndMessages(null);
        resumed = false;
        map = null;
        if (lifeCycleCallback != null) lifeCycleCallback.onMapDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event);
    }
}
