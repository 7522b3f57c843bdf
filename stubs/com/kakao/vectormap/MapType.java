// Stand-in for the Kakao Maps SDK's MapType.
package com.kakao.vectormap;

public enum MapType { NORMAL, SKYVIEW }
