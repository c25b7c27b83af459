// Stand-in for the device's surfaces, a Robolectric shadow of SurfaceView: Robolectric's own holder
// has no surface and no canvas and never reports a surface. This one reports the surface created
// on the main looper after the view is attached to a window and destroyed when it is detached,
// gives a valid Surface and a canvas of the view's size, and counts the frames posted to it.
package com.dravetra.pacifica.backgroundvideo.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class SurfaceViewStandIn extends ShadowSurfaceView {
    @RealObject
    private SurfaceView realView;
    private final List<SurfaceHolder.Callback> callbacks = new CopyOnWriteArrayList<>();
    private final AtomicInteger postedFrames = new AtomicInteger();
    // Not valid until created, as on a device.
    private volatile Surface surface = invalidSurface();

    private final SurfaceHolder holder = new SurfaceHolder() {
        @Override
        public void addCallback(SurfaceHolder.Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(SurfaceHolder.Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Canvas lockCanvas() {
            return new Canvas(Bitmap.createBitmap(Math.max(1, realView.getWidth()), Math.max(1, realView.getHeight()), Bitmap.Config.ARGB_8888));
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            postedFrames.incrementAndGet();
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, realView.getWidth(), realView.getHeight());
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }
    };

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable createSurface = () -> {
        surface = new Surface(new SurfaceTexture(0));
        for (SurfaceHolder.Callback callback : callbacks) {
            callback.surfaceCreated(holder);
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        // As on a device, the surface comes with the next traversal, not within the attach.
        mainHandler.post(createSurface);
    }

    @Implementation
    protected void onDetachedFromWindow() {
        mainHandler.removeCallbacks(createSurface);
        if (surface.isValid()) {
            for (SurfaceHolder.Callback callback : callbacks) {
                callback.surfaceDestroyed(holder);
            }
            surface.release();
        }
    }

    private static Surface invalidSurface() {
        Surface surface = new Surface();
        surface.release();
        return surface;
    }

    public int getPostedFrames() {
        return postedFrames.get();
    }
}
