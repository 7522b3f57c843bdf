// Stand-in for the Kakao Maps SDK's LabelLayerOptions.
package com.kakao.vectormap.label;

public class LabelLayerOptions {
    public final String layerId;
    public CompetitionType competitionType = CompetitionType.All;
    public int zOrder;

    private LabelLayerOptions(String layerId) {
        this.layerId = layerId;
    }

    public static LabelLayerOptions from(String layerId) {
        return new LabelLayerOptions(layerId);
    }

    public LabelLayerOptions setCompetitionType(CompetitionType competitionType) {
        this.competitionType = competitionType;
        return this;
    }

    public LabelLayerOptions setZOrder(int zOrder) {
        this.zOrder = zOrder;
        return this;
    }
}
