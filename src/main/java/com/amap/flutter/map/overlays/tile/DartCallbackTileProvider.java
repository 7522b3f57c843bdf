/*
 * Supplies map tiles by asking the Dart side for each one. getTile first returns NO_TILE for zooms
 * outside the range. For other zooms it builds an argument map for the tile, posts a
 * "tileOverlay#getTile" call to the main looper, and blocks its own thread on a one-count latch.
 * The latch is released when any reply callback fires, and the wait gives up after 20 seconds. The
 * reply bytes go through TileOpacity and are wrapped in a 256-pixel Tile; anything other than a
 * non-empty byte array gives NO_TILE.
 */
package com.amap.flutter.map.overlays.tile;

import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.model.Tile;
import com.amap.api.maps.model.TileProvider;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Bridge from AMap's synchronous tile request to the Dart side. Fetches run on a
 * TileProvider thread, so they block on a MethodChannel round trip posted to the
 * main thread.
 */
class DartCallbackTileProvider implements TileProvider {

    /** Timeout for one Dart tile request. */
    private static final long TIMEOUT_MS = 20_000;
    private static final int TILE_SIZE = 256;

    private final String overlayId;
    private final MethodChannel methodChannel;
    private final Handler mainHandler;
    private final int minZoom;
    private final int maxZoom;
    private final float opacity;

    public DartCallbackTileProvider(MethodChannel methodChannel, String overlayId,
                                    int minZoom, int maxZoom, float opacity) {
        // The Handler is bound to the main looper because invokeMethod is posted there instead of
        // being called from the tile thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.methodChannel = methodChannel;
        this.overlayId = overlayId;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.opacity = opacity;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        // Outside zoom range: show nothing, without a Flutter round trip per tile.
        if (zoom < minZoom || zoom > maxZoom) {
            return TileProvider.NO_TILE;
        }
        // Carries the reply bytes from the main thread to the waiting tile thread; it stays null
        // on error, on notImplemented, or when the result is not a byte[].
        final AtomicReference<byte[]> tileBytes = new AtomicReference<>(null);
        final CountDownLatch latch = new CountDownLatch(1);
        final Map<String, Object> arguments = new HashMap<>();
        arguments.put("overlayId", overlayId);
        arguments.put("x", x);
        arguments.put("y", y);
        arguments.put("z", zoom);
        // The method channel is invoked on the main thread; this thread waits for the reply.
        mainHandler.post(() -> methodChannel.invokeMethod("tileOverlay#getTile",
                arguments, new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        if (result instanceof byte[]) {
                            tileBytes.set((byte[]) result);
                        }
                        // Each callback counts down exactly once, so the waiting thread wakes as
                        // soon as any reply arrives.
                        latch.countDown();
                    }

                    @Override
                    public void error(String errorCode,
                                      String errorMessage,
                                      Object errorDetails) {
                        latch.countDown();
                    }

                    @Override
                    public void notImplemented() {
                        latch.countDown();
                    }
                }));
        try {
            // On timeout the tile is NO_TILE; a reply that arrives later still sets tileBytes, but
            // nothing reads it.
            if (!latch.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                return TileProvider.NO_TILE;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up the tile thread can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return TileProvider.NO_TILE;
        }
        // TileOpacity returns null input unchanged, so a missing reply reaches the null check
        // below.
        final byte[] data = TileOpacity.apply(tileBytes.get(), opacity);
        if (data == null || data.length == 0) {
            return TileProvider.NO_TILE;
        }
        // The tile is declared 256 by 256 whatever the real size of the returned image.
        return new Tile(TILE_SIZE, TILE_SIZE, data);
    }

    @Override
    public int getTileWidth() {
        return TILE_SIZE;
    }

    @Override
    public int getTileHeight() {
        return TILE_SIZE;
    }
}
