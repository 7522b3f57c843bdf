// Stand-in for the Kakao Maps SDK's ShapeLayerPass.
package com.kakao.vectormap.shape;

public enum ShapeLayerPass { Default, Overlay }
