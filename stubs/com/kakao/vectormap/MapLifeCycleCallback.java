// Stand-in for the Kakao Maps SDK's MapLifeCycleCallback.
package com.kakao.vectormap;

public abstract class MapLifeCycleCallback {
    public abstract void onMapDestroy();

    public abstract void onMapError(Exception error);
}
