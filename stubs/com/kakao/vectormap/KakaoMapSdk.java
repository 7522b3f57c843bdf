// Stand-in for the Kakao Maps SDK's KakaoMapSdk: keeps the app key given at init (no key server here).
package com.kakao.vectormap;

import android.content.Context;

public final class KakaoMapSdk {
    public static String appKey;

    private KakaoMapSdk() {
    }

    public static void init(Context context, String appKey) {
        KakaoMapSdk.appKey = appKey;
    }
}
