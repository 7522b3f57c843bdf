// Stand-in for the Kakao Maps SDK's CompetitionType.
package com.kakao.vectormap.label;

public enum CompetitionType { None, All }
