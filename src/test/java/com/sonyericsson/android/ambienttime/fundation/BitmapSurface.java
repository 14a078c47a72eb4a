package com.sonyericsson.android.ambienttime.fundation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The host's part that Robolectric lacks: a drawing surface for a SurfaceView. A holder over a
 * bitmap, handed to the view with its surface callbacks as the window would.
 */
public class BitmapSurface implements SurfaceHolder {
    public final Bitmap bitmap;
    public final ReentrantLock lock = new ReentrantLock();
    /** Frames drawn: canvases locked. */
    public volatile int frames;

    public BitmapSurface(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /** Gives the view a width x height surface: created, then changed to that size. */
    public static BitmapSurface attach(CustomSurfaceView view, int width, int height) {
        BitmapSurface surface = new BitmapSurface(width, height);
        view._holder = surface;
        view.surfaceCreated(surface);
        view.surfaceChanged(surface, PixelFormat.RGBA_8888, width, height);
        return surface;
    }

    @Override
    public Canvas lockCanvas() {
        lock.lock();
        frames++;
        return new Canvas(bitmap);
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        return lockCanvas();
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        lock.unlock();
    }

    @Override
    public Rect getSurfaceFrame() {
        return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    public void addCallback(Callback callback) { }

    @Override
    public void removeCallback(Callback callback) { }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void setType(int type) { }

    @Override
    public void setFixedSize(int width, int height) { }

    @Override
    public void setSizeFromLayout() { }

    @Override
    public void setFormat(int format) { }

    @Override
    public void setKeepScreenOn(boolean screenOn) { }

    @Override
    public Surface getSurface() {
        return null;
    }
}
