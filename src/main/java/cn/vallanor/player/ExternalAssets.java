/*
 * Points the engine at what it plays from in the ":replay" process: the run's files directory,
 * the installed game's base APK as its package source, and the native libraries that
 * ReplayResources copied out of that APK as its native library directory. attach checks once per
 * run that the prepared copy still matches the installed game and that the run's input is there,
 * and keeps the paths, so the context that engineContext wraps stays cheap on every call.
 */
package cn.vallanor.player;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;

import cn.vallanor.app.ReplayResources;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

public final class ExternalAssets {
    private static final Map<Context, WeakReference<Context>> CONTEXTS = new WeakHashMap<>();
    /** Set by attach: the run it checked, the game's base APK and the copied libraries. */
    private static File attached;
    private static String archive;
    private static File libraries;

    private ExternalAssets() {}

    /** A context whose files, package source and native libraries are the engine's. */
    public static Context engineContext(Context base) {
        if (base instanceof Engine) return base;
        synchronized (CONTEXTS) {
            WeakReference<Context> ref = CONTEXTS.get(base);
            Context context = ref == null ? null : ref.get();
            if (context == null) CONTEXTS.put(base, new WeakReference<>(context = new Engine(base)));
            return context;
        }
    }

    /** The run's files directory, which holds replay.json and the playback results. */
    public static File files(Context context) {
        try {
            return ReplayRun.directory(ReplayRun.current(context), "files");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Path of the installed game's base APK that the run was prepared from. */
    public static String archivePath(Context context) throws Exception {
        synchronized (ExternalAssets.class) {
            if (archive != null) return archive;
        }
        return ReplayResources.readyArchive(context).getPath();
    }

    /** Checks the prepared resources and the run's input; repeated calls for one run do nothing. */
    public static synchronized void attach(Context context) throws Exception {
        File run = ReplayRun.current(context);
        if (run.equals(attached)) return;
        File libs = new File(ReplayResources.runtimeDirectory(context), "libs");
        String path = ReplayResources.readyArchive(context).getPath();
        if (!new File(ReplayRun.directory(run, "files"), "replay.json").isFile()) {
            throw new IOException("回放文件缺失");
        }
        archive = path;
        libraries = libs;
        attached = run;
    }

    private static final class Engine extends ContextWrapper {
        Engine(Context base) {
            super(base);
        }

        @Override public File getFilesDir() {
            return files(getBaseContext());
        }

        @Override public ApplicationInfo getApplicationInfo() {
            ApplicationInfo info = new ApplicationInfo(super.getApplicationInfo());
            synchronized (ExternalAssets.class) {
                if (archive != null) info.sourceDir = info.publicSourceDir = archive;
                if (libraries != null) info.nativeLibraryDir = libraries.getPath();
            }
            return info;
        }
    }
}
