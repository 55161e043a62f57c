/*
 * Decodes card images from the app's `cards/` assets on one background daemon thread, downsampled
 * toward the requested size, and keeps them in a byte-sized LRU cache keyed by name and sample
 * size. `load` queues a request with visible requests ahead of preloads, and on its first call it
 * starts the thread and the memory-trim callbacks. The worker takes one request at a time, decodes
 * each spec and posts the map to the main looper unless the request is a preload or was cancelled.
 * `cached` reads the same cache without decoding. The `QUEUE` monitor guards the queue, the
 * `started` flag and cancellation.
 */
package cn.vallanor.app;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

final class BattleImages {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final LinkedList<Request> QUEUE = new LinkedList<>();
    /**
     * Remembers each asset's pixel bounds, so later decodes and `cached` can compute the sample
     * size without reopening the asset.
     */
    private static final Map<String, int[]> SIZES = new ConcurrentHashMap<>();
    /**
     * Names added here are skipped for the rest of the process. Only the decode thread reads or
     * writes this set.
     */
    private static final Set<String> FAILED = new HashSet<>();
    /**
     * Capacity is counted in bytes through `sizeOf`: 24 * 1024 * 1024 = 25,165,824 bytes of bitmap
     * allocation.
     */
    private static final LruCache<String, Bitmap> CACHE =
            new LruCache<String, Bitmap>(24 * 1024 * 1024) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getAllocationByteCount();
                }
            };
    /**
     * Read and set only while holding the `QUEUE` lock, so the thread and callbacks are set up
     * once.
     */
    private static boolean started;

    static final class Spec {
        final String name;
        final float width;
        final float height;

        Spec(String name, float width, float height) {
            this.name = name;
            this.width = width;
            this.height = height;
        }
    }

    static final class Request {
        final Map<String, Spec> specs;
        final boolean preload;
        /**
         * Volatile because `cancel` runs on another thread while the decode thread checks this
         * between specs.
         */
        volatile boolean cancelled;
        /**
         * Cleared on cancel and after delivery, so the request stops holding the consumer.
         */
        Consumer<Map<String, Bitmap>> callback;

        Request(Map<String, Spec> specs, boolean preload, Consumer<Map<String, Bitmap>> callback) {
            this.specs = specs;
            this.preload = preload;
            this.callback = callback;
        }

        /**
         * A request still in the queue is removed and never decoded. One already taken by the
         * worker stops at its next spec check, and its posted delivery is skipped.
         */
        void cancel() {
            synchronized (QUEUE) {
                cancelled = true;
                callback = null;
                QUEUE.remove(this);
            }
        }
    }

    static Request load(Context context, Map<String, Spec> specs, boolean preload,
                        Consumer<Map<String, Bitmap>> callback) {
        // The specs are copied into a `LinkedHashMap`, so later changes by the caller have no
        // effect and decoding follows the caller's iteration order.
        Request request = new Request(new LinkedHashMap<>(specs), preload, callback);
        synchronized (QUEUE) {
            // Once 8 or more requests are queued, a new preload comes back already cancelled. It
            // is never queued and its callback never runs.
            if (preload && QUEUE.size() >= 8) {
                request.cancelled = true;
                return request;
            }
            if (!preload) {
                // Visible requests go ahead of all queued preloads.
                int index = 0;
                // Example: with queue [V1, P1, P2] and a new visible V2, the scan stops at index
                // 1, giving [V1, V2, P1, P2], so visible requests stay first-in first-out.
                while (index < QUEUE.size() && !QUEUE.get(index).preload) {
                    index++;
                }
                QUEUE.add(index, request);
            } else {
                QUEUE.addLast(request);
            }
            if (!started) {
                started = true;
                // The application context is used so the worker and the callbacks hold no
                // shorter-lived context.
                Context app = context.getApplicationContext();
                app.registerComponentCallbacks(new ComponentCallbacks2() {
                    @Override
                    public void onLowMemory() {
                        CACHE.evictAll();
                    }

                    @Override
                    public void onTrimMemory(int level) {
                        // Trim levels at or above `TRIM_MEMORY_RUNNING_LOW` drop every cached
                        // bitmap. Lower levels keep them.
                        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
                            CACHE.evictAll();
                        }
                    }

                    @Override
                    public void onConfigurationChanged(Configuration config) {
                    }
                });
                Thread thread = new Thread(() -> decodeLoop(app), "battle-images");
                // The loop never returns, so a daemon thread keeps it from holding the process
                // open.
                thread.setDaemon(true);
                thread.start();
            }
            // Wakes the worker if it is waiting on an empty queue.
            QUEUE.notifyAll();
        }
        return request;
    }

    private static void decodeLoop(Context context) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        while (true) {
            Request request;
            synchronized (QUEUE) {
                // An interrupt is ignored and the worker goes back to waiting.
                while (QUEUE.isEmpty()) {
                    try {
                        QUEUE.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
                request = QUEUE.removeFirst();
            }
            Map<String, Bitmap> result = new HashMap<>();
            for (Spec spec : request.specs.values()) {
                if (request.cancelled) {
                    break;
                }
                Bitmap bitmap = decode(context, spec);
                // Preloads only fill the cache, so their bitmaps are not collected.
                if (bitmap != null && !request.preload) {
                    result.put(spec.name, bitmap);
                }
            }
            if (!request.cancelled && !request.preload) {
                // Cancellation is checked again on the main thread because `cancel` may run after
                // the post. Clearing the callback first means it is delivered at most once.
                MAIN.post(() -> {
                    Consumer<Map<String, Bitmap>> callback = request.callback;
                    request.callback = null;
                    if (!request.cancelled && callback != null) {
                        callback.accept(result);
                    }
                });
            }
        }
    }

    private static Bitmap decode(Context context, Spec spec) {
        // A name that failed before returns null without touching the assets.
        if (FAILED.contains(spec.name)) {
            return null;
        }
        try {
            int[] bounds = SIZES.get(spec.name);
            if (bounds == null) {
                try (InputStream input = context.getAssets().open("cards/" + spec.name)) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // `inJustDecodeBounds` reads only the image header and allocates no pixels.
                    BitmapFactory.decodeStream(input, null, options);
                    if (options.outWidth <= 0 || options.outHeight <= 0) {
                        throw new IOException("invalid bitmap bounds");
                    }
                    bounds = new int[]{options.outWidth, options.outHeight};
                    SIZES.put(spec.name, bounds);
                }
            }
            int sample = sample(spec, bounds);
            // The key includes the sample, so one asset decoded at two sizes takes two cache
            // entries.
            String key = spec.name + "@" + sample;
            Bitmap cached = CACHE.get(key);
            if (cached != null) {
                return cached;
            }
            try (InputStream input = context.getAssets().open("cards/" + spec.name)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sample;
                Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
                if (bitmap == null) {
                    throw new IOException("bitmap decode returned null");
                }
                bitmap.prepareToDraw();
                CACHE.put(key, bitmap);
                return bitmap;
            }
        } catch (Exception exception) {
            FAILED.add(spec.name);
            Log.w("BattleImages", "Asset unavailable: " + spec.name, exception);
            return null;
        }
    }

    /**
     * Returns only bitmaps already cached at the exact sample this spec would get now. Names with
     * unknown bounds or no cache entry are left out, and nothing is decoded. Each lookup counts as
     * a use for LRU order.
     */
    static Map<String, Bitmap> cached(Map<String, Spec> specs) {
        Map<String, Bitmap> result = new HashMap<>();
        for (Spec spec : specs.values()) {
            int[] bounds = SIZES.get(spec.name);
            if (bounds == null) {
                continue;
            }
            Bitmap bitmap = CACHE.get(spec.name + "@" + sample(spec, bounds));
            if (bitmap != null) {
                result.put(spec.name, bitmap);
            }
        }
        return result;
    }

    // Largest power-of-two sample size that keeps the bitmap at least as large as the target.
    private static int sample(Spec spec, int[] bounds) {
        // Example: bounds 400x500 with a target of 90x100. Sample 2 gives 200x250, both large
        // enough; sample 4 gives 100x125, still large enough; sample 8 would give 50, which is
        // below 90, so the result is 4. `Math.max(1, …)` keeps a zero target from allowing
        // unlimited halving.
        int sample = 1;
        while (bounds[0] / (sample * 2) >= Math.max(1, spec.width)
                && bounds[1] / (sample * 2) >= Math.max(1, spec.height)) {
            sample *= 2;
        }
        return sample;
    }

    /**
     * This is the current sum of `sizeOf` over the cached entries, in bytes.
     */
    static int cacheBytes() {
        return CACHE.size();
    }
}
