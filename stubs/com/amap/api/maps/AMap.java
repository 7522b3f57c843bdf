// Stand-in for the AMap SDK's AMap: nothing is drawn; the map keeps the tile and ground overlays
// added to it until they are removed.
package com.amap.api.maps;

import com.amap.api.maps.model.GroundOverlay;
import com.amap.api.maps.model.GroundOverlayOptions;
import com.amap.api.maps.model.TileOverlay;
import com.amap.api.maps.model.TileOverlayOptions;
import java.util.ArrayList;
import java.util.List;

public class AMap {
    public final List<TileOverlay> tileOverlays = new ArrayList<>();
    public final List<GroundOverlay> groundOverlays = new ArrayList<>();

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options, tileOverlays);
        tileOverlays.add(overlay);
        return overlay;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(options, groundOverlays);
        groundOverlays.add(overlay);
        return overlay;
    }
}
