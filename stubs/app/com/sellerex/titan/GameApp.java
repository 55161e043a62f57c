/*
 * Stand-in for the game engine's activity (outside code, not rebuilt here). It shows a
 * SurfaceView and draws the submitted replay's progress into it, one frame per tick; in export
 * mode it draws into the surface handed in through the static nOnSurfaceCreated and
 * nOnSurfaceChanged, which the app reaches by reflection. Instead of loading a native library it
 * checks that the engine library (libg.so) is in its native library directory and marks
 * TitanApplication.nativeLibrariesLoaded; pause, stop and focus loss pause the stand-in engine,
 * Engine, only while that flag is set.
 */
package com.sellerex.titan;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;

public class GameApp extends Activity {
    private static Surface outside;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SurfaceHolder holder;

    private final Runnable frame = new Runnable() {
        @Override public void run() {
            if (isFinishing() || isDestroyed()) return;
            Surface surface = outside != null ? outside : holder != null ? holder.getSurface() : null;
            if (Engine.present()) draw(surface);
            handler.postDelayed(this, Engine.TICK_MS);
        }
    };

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        if (!new File(getApplicationInfo().nativeLibraryDir, "libg.so").isFile()) {
            throw new UnsatisfiedLinkError("libg.so not found in " + getApplicationInfo().nativeLibraryDir);
        }
        TitanApplication.nativeLibrariesLoaded = true;
        SurfaceView view = new SurfaceView(this);
        view.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder created) { holder = created; }
            @Override public void surfaceChanged(SurfaceHolder changed, int format, int width, int height) {}
            @Override public void surfaceDestroyed(SurfaceHolder destroyed) { holder = null; }
        });
        setContentView(view);
        handler.post(frame);
    }

    @Override protected void onResume() {
        super.onResume();
        Engine.pause(false);
    }

    @Override protected void onPause() {
        super.onPause();
        if (TitanApplication.nativeLibrariesLoaded) Engine.pause(true);
    }

    @Override protected void onStop() {
        super.onStop();
        if (TitanApplication.nativeLibrariesLoaded) Engine.pause(true);
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (!focused && TitanApplication.nativeLibrariesLoaded) Engine.pause(true);
    }

    @Override protected void onDestroy() {
        handler.removeCallbacks(frame);
        outside = null;
        super.onDestroy();
    }

    private static void nOnSurfaceCreated(Surface surface) {
        outside = surface;
    }

    private static void nOnSurfaceChanged(Surface surface, int width, int height) {
        outside = surface;
    }

    /**
     * One frame: the share of the replay played so far as a bar. A surface that its owner releases
     * during the frame (an export ending) loses that frame.
     */
    private static void draw(Surface surface) {
        if (surface == null || !surface.isValid()) return;
        try {
            Canvas canvas = surface.lockCanvas(null);
            try {
                Paint paint = new Paint();
                canvas.drawColor(Color.rgb(24, 48, 96));
                paint.setColor(Color.rgb(250, 200, 60));
                canvas.drawRect(0, canvas.getHeight() * 0.45f, canvas.getWidth() * Engine.progress(),
                        canvas.getHeight() * 0.55f, paint);
            } finally {
                surface.unlockCanvasAndPost(canvas);
            }
        } catch (IllegalStateException released) {
            // released by its owner
        }
    }
}
