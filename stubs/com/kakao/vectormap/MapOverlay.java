// Stand-in for the Kakao Maps SDK's MapOverlay.
package com.kakao.vectormap;

public enum MapOverlay { SKYVIEW_HYBRID }
