/*
 * Stand-in for the phone's graphics buffer queues and its video encoder, the parts of a screen
 * recording that Robolectric leaves out. A canvas posted to a Surface made from a SurfaceTexture
 * queues a frame stamped with the time it was posted; updateTexImage latches the newest one and
 * getTimestamp gives its stamp. An EGL window surface remembers the window it was made over and
 * the presentation time set for its next frame; a swap on a video encoder's input surface queues
 * that frame into the encoder. The encoder is Robolectric's MediaCodec shadow, which encodes what
 * it is fed with the codec configured for its type; here it also gives an input surface, and
 * signalEndOfInputStream ends its input. The fake GL renders no pixels, so a frame reaches the
 * encoder as its presentation time (8 bytes).
 */
package engine;

import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.SystemClock;
import android.view.Surface;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class VideoDevice {
  private VideoDevice() {}

  private static long now() {
    return SystemClock.uptimeMillis() * 1_000_000L;
  }

  /** A Surface made from a SurfaceTexture queues each posted canvas as a frame of that texture. */
  @Implements(Surface.class)
  public static class Producer extends ShadowSurface {
    @Implementation @Override protected void unlockCanvasAndPost(Canvas canvas) {
      SurfaceTexture texture = getSurfaceTexture();
      if (texture != null) ((Consumer) Shadow.extract(texture)).queue(now());
      super.unlockCanvasAndPost(canvas);
    }
  }

  /** The SurfaceTexture's side of the queue: the newest frame, and the one latched. */
  @Implements(SurfaceTexture.class)
  public static class Consumer extends ShadowSurfaceTexture {
    private long queued, latched;

    synchronized void queue(long timestampNs) {
      queued = timestampNs;
    }

    @Implementation protected synchronized void nativeUpdateTexImage() {
      latched = queued;
    }

    @Implementation protected synchronized long nativeGetTimestamp() {
      return latched;
    }
  }

  /** EGL window surfaces: each has its own handle and swaps its frames into its window. */
  @Implements(EGL14.class)
  public static class Egl extends ShadowEGL14 {
    private static final Map<EGLSurface, Object> windows = new HashMap<>();
    private static final Map<EGLSurface, Long> times = new HashMap<>();
    private static long handles;

    @Implementation protected static synchronized EGLSurface eglCreateWindowSurface(
        EGLDisplay display, EGLConfig config, Object window, int[] attributes, int offset) {
      EGLSurface surface = ReflectionHelpers.callConstructor(EGLSurface.class, ClassParameter.from(long.class, ++handles));
      windows.put(surface, window);
      return surface;
    }

    @Implementation protected static synchronized boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
      times.remove(surface);
      return windows.remove(surface) != null;
    }

    @Implementation protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
      Object window;
      Long time;
      synchronized (Egl.class) {
        window = windows.get(surface);
        time = times.remove(surface);
      }
      if (window instanceof Surface) Encoder.frame((Surface) window, time != null ? time : now());
      return true;
    }

    static synchronized void presentAt(EGLSurface surface, long timeNs) {
      times.put(surface, timeNs);
    }
  }

  @Implements(EGLExt.class)
  public static class EglExt {
    @Implementation protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long timeNs) {
      Egl.presentAt(surface, timeNs);
      return true;
    }
  }

  /** The encoder's input surface and end of input, over Robolectric's codec. */
  @Implements(MediaCodec.class)
  public static class Encoder extends ShadowMediaCodec {
    private static final Map<Surface, MediaCodec> inputs = new WeakHashMap<>();
    @RealObject private MediaCodec codec;

    @Implementation protected Surface createInputSurface() {
      Surface input = new Surface();
      synchronized (inputs) {
        inputs.put(input, codec);
      }
      return input;
    }

    @Implementation protected void signalEndOfInputStream() {
      int index = codec.dequeueInputBuffer(0);
      if (index < 0) throw new IllegalStateException("no input buffer for the end of stream");
      codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    /** A frame swapped onto an input surface; dropped while the encoder has no free buffer. */
    static void frame(Surface input, long timeNs) {
      MediaCodec codec;
      synchronized (inputs) {
        codec = inputs.get(input);
      }
      if (codec == null) return;
      int index = codec.dequeueInputBuffer(0);
      if (index < 0) return;
      ByteBuffer buffer = codec.getInputBuffer(index);
      buffer.putLong(timeNs);
      codec.queueInputBuffer(index, 0, Long.BYTES, timeNs / 1000, 0);
    }
  }
}
