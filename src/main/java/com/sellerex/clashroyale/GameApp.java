/*
 * Subclasses the engine's activity to point its context, files directory and package source path
 * at ExternalAssets. In export mode, onCreate obtains a Surface from ReplayVideoService before the
 * base onCreate runs, replaces the engine's SurfaceView with a blank View, and feeds that Surface
 * to the engine through its static native callbacks; in playback mode it shows the playback
 * window. Pause, stop and focus loss go through forwardLifecycle, which during export hides the
 * engine's loaded flag so the engine keeps running. Touches are swallowed while exporting, and
 * back always goes to ReplayBootstrap.
 */
package com.sellerex.clashroyale;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;

import cn.vallanor.player.ExternalAssets;
import cn.vallanor.player.ReplayBootstrap;
import cn.vallanor.player.ReplayEntry;
import cn.vallanor.player.ReplayVideoService;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Hosts the game engine, redirecting its assets and, when exporting video, its rendering surface. */
public final class GameApp extends com.sellerex.titan.GameApp {
    /**
     * Event codes that forwardLifecycle maps back to the matching base callback.
     */
    private static final int PAUSE = 0;
    private static final int STOP = 1;
    private static final int LOSE_FOCUS = 2;
    /**
     * Non-null only in export mode; most overrides branch on it.
     */
    private Surface exportSurface;
    /**
     * Public static engine flag, read and written with a null receiver; set only in export mode.
     */
    private Field librariesLoaded;

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(ExternalAssets.engineContext(base));
    }
    @Override public File getFilesDir() { return ExternalAssets.files(this); }
    @Override public Context getApplicationContext() {
        return ExternalAssets.engineContext(super.getApplicationContext());
    }
    @Override public ApplicationInfo getApplicationInfo() {
        // A copy, so the base's ApplicationInfo is left as it was and only the copy's sourceDir
        // points at the archive.
        ApplicationInfo result = new ApplicationInfo(super.getApplicationInfo());
        try {
            result.sourceDir = ExternalAssets.archivePath(this);
            return result;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
    @Override public void setContentView(View view) {
        // The engine's own SurfaceView is replaced with an empty View in export mode, so the
        // engine draws only into exportSurface.
        if (exportSurface != null && view instanceof SurfaceView) {
            super.setContentView(new View(this));
        } else {
            super.setContentView(view);
        }
    }

    @Override protected void onCreate(Bundle saved) {
        boolean baseCreated = false;
        try {
            // Window features must be requested before any content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            ExternalAssets.attach(this);
            if (ReplayVideoService.exporting(this)) {
                // Loaded without initialisation; only the field reference is needed here.
                Class<?> application = Class.forName("com.sellerex.titan.TitanApplication", false, getClassLoader());
                librariesLoaded = application.getField("nativeLibrariesLoaded");
                // Assigned before the base onCreate so the setContentView override already sees
                // export mode.
                exportSurface = ReplayVideoService.prepare(this);
            } else {
                ReplayEntry.showPlaybackWindow(this);
            }
            baseCreated = true;
            super.onCreate(saved);
            if (exportSurface != null) {
                ReplayEntry.keepCallerSystemBars(this);
                Class<?> activity = com.sellerex.titan.GameApp.class;
                // Static native entry points on the base class, invoked with a null receiver;
                // created comes first, then changed with the export size.
                Method created = activity.getDeclaredMethod("nOnSurfaceCreated", Surface.class);
                Method changed = activity.getDeclaredMethod("nOnSurfaceChanged", Surface.class, int.class, int.class);
                created.setAccessible(true);
                changed.setAccessible(true);
                created.invoke(null, exportSurface);
                int[] size = ReplayVideoService.surfaceSize(this);
                changed.invoke(null, exportSurface, size[0], size[1]);
            }
            ReplayBootstrap.begin(this);
        } catch (Exception | LinkageError e) {
            ReplayBootstrap.recordFailure(this, "engine_start_failed", "activity_start", e);
            if (!baseCreated) super.onCreate(saved);
            ReplayBootstrap.close(this);
        }
    }

    @Override protected void onPostResume() {
        super.onPostResume();
        // Export starts only once resumed, and not at all if the start-up failure path has already
        // closed the activity.
        if (exportSurface != null && !isFinishing()) ReplayVideoService.start(this);
    }
    @Override protected void onPause() { forwardLifecycle(PAUSE); }
    @Override protected void onStop() { forwardLifecycle(STOP); }
    @Override public void onWindowFocusChanged(boolean focused) {
        if (focused) super.onWindowFocusChanged(true); else forwardLifecycle(LOSE_FOCUS);
    }

    // While exporting, the engine's loaded flag is cleared around the callback
    // so the engine keeps running in the background
    private void forwardLifecycle(int event) {
        // Decided once per call; when finishing, the callbacks pass through untouched so a real
        // teardown proceeds normally.
        boolean exporting = exportSurface != null && !isFinishing();
        try {
            boolean librariesLoadedBefore = false;
            if (exporting) {
                // The prior value is kept so the finally block restores it exactly, even if the
                // base callback throws.
                librariesLoadedBefore = librariesLoaded.getBoolean(null);
                librariesLoaded.setBoolean(null, false);
            }
            try {
                if (event == PAUSE) super.onPause();
                else if (event == STOP) super.onStop();
                else super.onWindowFocusChanged(false);
            } finally {
                if (exporting) librariesLoaded.setBoolean(null, librariesLoadedBefore);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override protected void onDestroy() {
        // The service is told before the base teardown runs.
        ReplayVideoService.activityDestroyed(this);
        super.onDestroy();
    }

    @Override public void onBackPressed() { ReplayBootstrap.userExit(this); }
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        // In export mode every touch is consumed; otherwise ReplayBootstrap gets the first chance
        // at it.
        return exportSurface != null
                || ReplayBootstrap.onResultTouch(this, event)
                || super.dispatchTouchEvent(event);
    }
}
