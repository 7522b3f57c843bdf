// Stand-in for the Flutter embedding's FlutterRenderer: hands out numbered textures backed by
// SurfaceTextures; nothing is composited.
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import io.flutter.view.TextureRegistry;
import java.util.concurrent.atomic.AtomicLong;

public class FlutterRenderer implements TextureRegistry {
    private final AtomicLong nextId = new AtomicLong();

    @Override
    public SurfaceTextureEntry createSurfaceTexture() {
        long id = nextId.getAndIncrement();
        SurfaceTexture texture = new SurfaceTexture((int) id);
        return new SurfaceTextureEntry() {
            @Override
            public long id() {
                return id;
            }

            @Override
            public SurfaceTexture surfaceTexture() {
                return texture;
            }

            @Override
            public void release() {
                texture.release();
            }
        };
    }

    @Override
    public SurfaceProducer createSurfaceProducer() {
        long id = nextId.getAndIncrement();
        SurfaceTexture texture = new SurfaceTexture((int) id);
        Surface surface = new Surface(texture);
        return new SurfaceProducer() {
            int width;
            int height;

            @Override
            public long id() {
                return id;
            }

            @Override
            public void setSize(int w, int h) {
                width = w;
                height = h;
                texture.setDefaultBufferSize(w, h);
            }

            @Override
            public int getWidth() {
                return width;
            }

            @Override
            public int getHeight() {
                return height;
            }

            // This stub always returns the same Surface; Flutter's producer may hand out a new one
            // after a resize or a surface loss, so callers there fetch it again.
            @Override
            public Surface getSurface() {
                return surface;
            }

            @Override
            public void release() {
                surface.release();
                texture.release();
            }
        };
    }
}
