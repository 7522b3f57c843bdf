/*
 * Fetches tiles over HTTP from a URL template, filling in {x}, {y}, {z}, {q} and {s}. getTile
 * fetches directly at or below maxZoom. Above maxZoom, or after a 404 when overZoomMissing is set,
 * it turns to cropFromAncestor, which scales up a crop of an ancestor tile. The bytes then go
 * through TileOpacity. fetchBytes separates a 404, which returns the MISSING sentinel, from other
 * failures, which return null. Only ancestor fetches, 404 markers included, go into the LRU cache,
 * keyed by the full URL. buildTileUrl also enforces the zoom range, so an ancestor below minZoom
 * ends the search.
 */
package com.amap.flutter.map.overlays.tile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.LruCache;

import com.amap.api.maps.model.Tile;
import com.amap.api.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * TileProvider that fetches tiles for a z/x/y URL template.
 *
 * <p>When {@code overZoomMissing} is true and a tile within its zoom range is missing
 * (HTTP 404), a substitute is cropped from the nearest available ancestor tile instead
 * of showing a hole. Beyond {@code maxZoom} tiles are only synthesized this way, from
 * the {@code maxZoom} ancestor or above; at most 6 ancestor levels are searched.
 *
 * <p>Errors (timeouts, connection failures) produce NO_TILE and are not cached so a
 * later retry can succeed.
 */
class UrlTemplateTileProvider implements TileProvider {

    private static final int TILE_SIZE = 256;
    private static final int TILE_TIMEOUT_MS = 15_000;
    private static final String USER_AGENT =
            "SampleApp/1.2.1 (map tiles; https://www.sample.example)";

    /**
     * Compared by reference (==). fetchBytes turns an empty 200 body into null, so a zero-length
     * array coming from it is always this sentinel.
     */
    private static final byte[] MISSING = new byte[0];
    /** Number of ancestor levels searched for a substitute tile. */
    private static final int MAX_MISSING_OVER_ZOOM = 6;

    private final String urlTemplate;
    private final List<String> subdomains;
    private final int minZoom;
    private final int maxZoom;
    private final float opacity;
    private final boolean overZoomMissing;

    /** Ancestor tile bytes for missing-tile substitution; MISSING marks known 404s. */
    private final LruCache<String, byte[]> ancestorTiles = new LruCache<String, byte[]>(8 * 1024 * 1024) {
        @Override
        public int sizeOf(String key, byte[] value) {
            return Math.max(1, value.length);
        }
    };

    public UrlTemplateTileProvider(String urlTemplate, List<String> subdomains,
                                   int minZoom, int maxZoom, float opacity,
                                   boolean overZoomMissing) {
        this.urlTemplate = urlTemplate;
        this.subdomains = subdomains;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.opacity = opacity;
        this.overZoomMissing = overZoomMissing;
    }

    private URL buildTileUrl(int x, int y, int zoom) {
        // Null covers an out-of-range zoom and an empty template; getTile turns it into NO_TILE
        // and cropFromAncestor stops searching.
        if (zoom < minZoom || zoom > maxZoom || TextUtils.isEmpty(urlTemplate)) return null;
        String url = urlTemplate
                .replace("{x}", String.valueOf(x))
                .replace("{y}", String.valueOf(y))
                .replace("{z}", String.valueOf(zoom))
                .replace("{q}", quadKey(x, y, zoom));
        if (url.contains("{s}")) {
            String subdomain = "";
            if (subdomains != null && !subdomains.isEmpty()) {
                // The subdomain is chosen by (x + y + zoom) mod count; for example x=3, y=5, z=4
                // with three subdomains gives 12 % 3 = 0, the first entry. A null or empty list
                // puts in an empty string.
                subdomain = subdomains.get(Math.abs(x + y + zoom) % subdomains.size());
            }
            url = url.replace("{s}", subdomain);
        }
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    private String quadKey(int x, int y, int zoom) {
        final StringBuilder key = new StringBuilder();
        // Builds one digit per level, starting at the most significant bit: a set x bit adds 1 and
        // a set y bit adds 2. For x=3, y=5, z=3 this gives 2, then 1, then 3, so the key is "213";
        // zoom 0 gives an empty string.
        for (int i = zoom; i > 0; i--) {
            int digit = 0;
            final int mask = 1 << (i - 1);
            if ((x & mask) != 0) digit += 1;
            if ((y & mask) != 0) digit += 2;
            key.append(digit);
        }
        return key.toString();
    }

    /** Fetches a URL. @return bytes; MISSING on 404; null on any error (not cached). */
    private byte[] fetchBytes(URL url) {
        if (url == null) return null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TILE_TIMEOUT_MS);
            connection.setReadTimeout(TILE_TIMEOUT_MS);
            connection.connect();
            final int status = connection.getResponseCode();
            // 404 is checked before the 200 test so it can be reported apart from other statuses.
            if (status == HttpURLConnection.HTTP_NOT_FOUND) return MISSING;
            if (status != HttpURLConnection.HTTP_OK) return null;
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                final byte[] buffer = new byte[8 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            }
            final byte[] data = out.toByteArray();
            // An empty 200 body counts as an error (null), not as a missing tile.
            return data.length == 0 ? null : data;
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on every path, including the early returns for 404 and non-200 statuses.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Searches up to MAX_MISSING_OVER_ZOOM ancestor levels, starting at the first level
     * at or below maxZoom, and crops the first ancestor found.
     */
    private byte[] cropFromAncestor(int x, int y, int zoom) {
        // Beyond maxZoom the search starts at the maxZoom ancestor: zoom 20 with maxZoom 18 gives
        // level 2, and levels 2 to 7 cover zooms 18 down to 13. Inside the range the difference is
        // 0 or less, so the search starts at the parent (level 1).
        final int startLevel = Math.max(1, zoom - maxZoom);
        for (int level = startLevel; level < startLevel + MAX_MISSING_OVER_ZOOM; level++) {
            final int ancestorZoom = zoom - level;
            if (ancestorZoom < 0) break; // passed the world root
            // Shifting right by level gives the ancestor's coordinates; for example x=1003 at
            // level 2 becomes 250.
            final int ancestorX = x >> level;
            final int ancestorY = y >> level;
            final URL ancestorUrl = buildTileUrl(ancestorX, ancestorY, ancestorZoom);
            // A null URL means this ancestor is below minZoom or the template is unusable, so no
            // higher level can work either.
            if (ancestorUrl == null) return null;
            final String key = ancestorUrl.toString();
            byte[] data = ancestorTiles.get(key);
            if (data == null) {
                data = fetchBytes(ancestorUrl);
                // A network error is not cached, so a later request can try again.
                if (data == null) return null; // fetch error: don't guess
                ancestorTiles.put(key, data);
            }
            if (data != MISSING) {
                // The offset inside the ancestor runs from 0 to 2^level - 1; x=1003 at level 2
                // gives 1003 - 1000 = 3.
                return crop(data, x - (ancestorX << level), y - (ancestorY << level), level);
            }
            // Ancestor also 404: go up another level.
        }
        return null;
    }

    /**
     * Crops the (dx, dy) cell at (shift) levels from data and scales it back to the
     * ancestor tile's size.
     */
    private static byte[] crop(byte[] data, int dx, int dy, int shift) {
        final Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (decoded == null) return null;
        final int w = decoded.getWidth();
        final int h = decoded.getHeight();
        // The cell size is the image size shifted by the level; a 256-pixel tile at level 2 gives
        // 64-pixel cells, and too deep a level gives 0, which returns null.
        final int cw = w >> shift;
        final int ch = h >> shift;
        if (cw < 1 || ch < 1) {
            decoded.recycle();
            return null;
        }
        final Bitmap cropped = Bitmap.createBitmap(decoded, dx * cw, dy * ch, cw, ch);
        // Scales the crop back up to the ancestor's own width and height, not to a fixed 256.
        final Bitmap scaled = Bitmap.createScaledBitmap(cropped, w, h, true);
        final boolean hasAlpha = decoded.hasAlpha();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Images with alpha are written as lossless PNG; opaque ones as JPEG at quality 85.
        final boolean ok = scaled.compress(
                hasAlpha ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                hasAlpha ? 100 : 85, out);
        // createBitmap and createScaledBitmap can return the same instance they were given, so
        // each recycle is guarded by an identity check to avoid recycling a bitmap still in use.
        if (scaled != cropped) scaled.recycle();
        if (cropped != decoded) cropped.recycle();
        decoded.recycle();
        return !ok || out.size() == 0 ? null : out.toByteArray();
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        byte[] data = null;
        // Beyond maxZoom there is no direct fetch; buildTileUrl would return null for that zoom
        // anyway.
        if (zoom > maxZoom) {
            // Beyond the source's deepest zoom: overzoom substitute only.
            if (overZoomMissing && zoom >= minZoom) {
                data = cropFromAncestor(x, y, zoom);
            }
        } else {
            data = fetchBytes(buildTileUrl(x, y, zoom));
            // Only a 404 triggers substitution; other fetch errors stay null and become NO_TILE.
            if (data == MISSING && overZoomMissing) {
                data = cropFromAncestor(x, y, zoom);
            }
        }
        // With substitution off, the zero-length MISSING marker also ends here as NO_TILE.
        if (data == null || data.length == 0) return TileProvider.NO_TILE;
        data = TileOpacity.apply(data, opacity);
        if (data.length == 0) return TileProvider.NO_TILE;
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
