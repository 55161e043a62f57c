/*
 * Records a replay playing inside an Activity into an MP4 and publishes it to the gallery. The
 * static entry points work on one shared Export at a time. Call prepare first to build the
 * encoder, the PCM audio bridge and the compositor on a worker thread, then start to launch this
 * foreground service, which marks the export running and schedules begin. After that, source
 * frames and a 100 ms tick both run on the worker, and expectTicks and result feed progress and
 * the end point. complete runs once on the worker to finish, publish and clean up, then clears the
 * shared export and stops the service on the main thread.
 */
package cn.vallanor.player;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public final class ReplayVideoService extends Service {
  private static final String TAG = "CRReplayVideo";
  /**
   * Nanoseconds of source time, counted from the first source frame after begin, that are dropped
   * before recording starts.
   */
  private static final long BATTLE_INTRO_NS = 6_200_000_000L;
  /**
   * Wall-clock limit measured from begin. The wake lock timeout adds 30 s to it.
   */
  private static final long MAX_CAPTURE_MS = 9 * 60 * 1000L;
  /**
   * If the worker goes this long without running tick, the capture counts as stalled and is
   * interrupted.
   */
  private static final long MAX_CAPTURE_PAUSE_MS = 3_000L;
  private static final long RESULT_TAIL_MS = 13_000L;
  /**
   * Set in prepare and cleared only by the matching Export's complete, on the main thread, so a
   * second prepare fails until then.
   */
  private static Export active;
  private PowerManager.WakeLock wakeLock;

  /**
   * Only reports whether the launching intent carries a valid export id. It does not mean an
   * Export is active.
   */
  public static boolean exporting(Activity activity) {
      return ReplayVideo.valid(activity.getIntent().getStringExtra("video_export_id"));
  }

  /**
   * Blocks for up to 8 s while the worker prepares. On any failure the half-built export is torn
   * down through fail, and the error is rethrown.
   */
  public static Surface prepare(Activity activity) throws Exception {
      if (active != null) throw new IOException("已有回放正在导出");
      var export = new Export(activity);
      active = export;
      try {
          return export.prepare();
      } catch (Exception | LinkageError e) {
          export.fail(e);
          throw e;
      }
  }

  public static int[] surfaceSize(Activity activity) {
      if (active == null || active.activity != activity) throw new IllegalStateException("Replay surface unavailable");
      return new int[] { active.profile.size().x, active.profile.size().y };
  }

  public static void start(Activity activity) {
      if (active == null || active.activity != activity) return;
      try {
          activity.startForegroundService(new Intent(activity, ReplayVideoService.class));
      } catch (RuntimeException e) {
          active.fail(e);
      }
  }

  /**
   * Stores the expected length in ticks for progress estimates. Values of zero or less are
   * ignored.
   */
  static void expectTicks(Activity activity, int ticks) {
      if (active != null && active.activity == activity && ticks > 0) active.endTick = ticks;
  }

  /**
   * Only the first call is recorded, so repeated results do not push back the end of the tail.
   */
  static void result(Activity activity) {
      if (active != null && active.activity == activity && active.resultAt == 0) active.resultAt = SystemClock.elapsedRealtime();
  }

  public static void cancel(Activity activity) {
      stop(activity, "cancelled", "cancelled", "Replay export cancelled");
  }

  public static void activityDestroyed(Activity activity) {
      stop(activity, "interrupted", "export_activity_destroyed", "Replay export Activity destroyed");
  }

  /**
   * With a live Export for this Activity, interrupt records the status and tears it down.
   * Otherwise only the status is recorded against the intent's id.
   */
  private static void stop(Activity activity, String status, String code, String message) {
      if (!exporting(activity)) return;
      var cause = new IOException(message);
      if (active != null && active.activity == activity) active.interrupt(status, code, cause);
      else ReplayVideo.failed(activity.getApplication(), activity.getIntent().getStringExtra("video_export_id"), status, code, cause);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
      // A late start after the export was closed or interrupted leaves nothing to run.
      if (active == null || active.interrupted) {
          stopSelf();
          return START_NOT_STICKY;
      }
      try {
          var channel = new NotificationChannel("replay-video", "回放视频导出", NotificationManager.IMPORTANCE_LOW);
          getSystemService(NotificationManager.class).createNotificationChannel(channel);
          int type = Build.VERSION.SDK_INT >= 35
              ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING
              : ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
          startForeground(146, new Notification.Builder(this, "replay-video")
              .setSmallIcon(android.R.drawable.ic_menu_save)
              .setContentTitle("正在导出回放视频")
              .setOngoing(true)
              .build(), type);
          // The null check makes the setup below run once per service instance. Repeated start
          // commands only refresh the foreground notification.
          if (wakeLock == null) {
              wakeLock = getSystemService(PowerManager.class)
                  .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "vallanor:replay-video");
              // The timeout releases the lock even if onDestroy never runs.
              wakeLock.acquire(MAX_CAPTURE_MS + 30_000L);
              // If the status cannot move to running, the catch below fails the export.
              if (!ReplayVideo.status(this, active.id, "running", null)) {
                  throw new IOException("Replay export is no longer pending");
              }
              active.worker.post(active::begin);
              var host = new Intent().setClassName(this, "cn.vallanor.app.CampHostActivity")
                  .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
              active.activity.startActivity(host);
          }
      } catch (Exception e) {
          active.fail(e);
          stopSelf();
      }
      return START_NOT_STICKY;
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  /**
   * complete clears the shared export before it stops the service, so a normal finish skips
   * interrupt here. An external stop during capture reports an interruption.
   */
  @Override
  public void onDestroy() {
      if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
      if (active != null) {
          active.interrupt("interrupted", "export_service_stopped", new IOException("Replay export service stopped"));
      }
      super.onDestroy();
  }

  /**
   * Holds one export's state. Frame, tick and complete all run on the worker Handler, so they
   * never overlap. The volatile fields are also written from main-thread calls.
   */
  private static final class Export {
      private final Handler main = new Handler(Looper.getMainLooper());
      private final Activity activity;
      private final String id;
      private final HandlerThread thread = new HandlerThread("replay-video-export");
      private final Handler worker;
      /**
       * Single thread, so progress writes stay off the worker and run in order. reportProgress
       * keeps at most one pending.
       */
      private final ExecutorService progressWriter = Executors.newSingleThreadExecutor();
      private ReplayVideo.VideoProfile profile;
      private File videoFile;
      private RandomAccessFile pcm;
      private ReplayVideoEncoder encoder;
      private ReplayVideoSurface compositor;
      /**
       * firstSourceTimestamp is the first source frame after begin, firstTimestamp the first
       * recorded frame after the intro, and lastTimestamp the last encoded frame. A value of zero
       * means not yet set.
       */
      private long firstTimestamp;
      private long firstSourceTimestamp;
      private long lastTimestamp;
      private long lastTickAt;
      private long deadline;
      private long progressAt;
      private Future<?> progressWrite;
      private volatile long firstSourceAt;
      private volatile int endTick;
      private volatile long resultAt;
      private boolean started;
      private boolean closed;
      /**
       * Once true, interrupt is ignored, so a video already being published is never reported as
       * failed.
       */
      private boolean galleryCommitStarted;
      private volatile boolean interrupted;

      Export(Activity activity) {
          this.activity = activity;
          id = activity.getIntent().getStringExtra("video_export_id");
          thread.start();
          // getLooper waits until the started thread has its Looper.
          worker = new Handler(thread.getLooper());
      }

      /**
       * The work runs on the worker while the caller waits. A TimeoutException after 8 s reaches
       * prepare's caller like any other failure.
       */
      Surface prepare() throws Exception {
          var prepared = new FutureTask<Surface>(() -> {
              Application application = activity.getApplication();
              profile = ReplayVideo.profile(application, activity.getIntent()
                  .getIntExtra("video_export_quality", 0), activity.getIntent()
                  .getIntExtra("video_export_frame_rate", 30));
              if (profile == null) throw new IOException("Unsupported replay video dimensions");
              File cache = new File(application.getCacheDir(), "replay-video");
              if (!cache.isDirectory() && !cache.mkdirs()) throw new IOException("Video cache unavailable");
              // Only one export exists at a time, so every file left in the cache directory is
              // from an earlier run.
              File[] orphans = cache.listFiles();
              if (orphans != null) for (File orphan : orphans) Files.deleteIfExists(orphan.toPath());
              videoFile = new File(cache, id + ".mp4");
              File pcmFile = new File(cache, id + ".pcm");
              // The engine writes PCM through the descriptor; the file is unlinked once both ends are open.
              try (var output = ParcelFileDescriptor.open(pcmFile, ParcelFileDescriptor.MODE_CREATE
                  | ParcelFileDescriptor.MODE_WRITE_ONLY)) {
                  // The reader is opened before the name is unlinked, so the data stays readable
                  // through this handle.
                  pcm = new RandomAccessFile(pcmFile, "r");
                  Files.delete(pcmFile.toPath());
                  if (!enableEngineAudio(output.getFd(), profile.frameRate()))
                      throw new IOException("Replay engine audio bridge unavailable");
              }
              encoder = new ReplayVideoEncoder(profile, pcm, videoFile);
              try (InputStream brand = application.getAssets().open("replay-video-brand.png")) {
                  Bitmap bitmap = BitmapFactory.decodeStream(brand);
                  if (bitmap == null) throw new IOException("Replay branding unavailable");
                  try {
                      compositor = new ReplayVideoSurface(encoder.inputSurface(), profile.size().x,
                          profile.size().y, bitmap);
                  } finally {
                      bitmap.recycle();
                  }
              }
              // Listener callbacks go to the worker, which serializes them with tick and complete.
              compositor.frames().setOnFrameAvailableListener(texture -> frame(), worker);
              return compositor.gameSurface();
          });
          worker.post(prepared);
          return prepared.get(8, TimeUnit.SECONDS);
      }

      /**
       * Idempotent: later calls, or calls after close or interrupt, do nothing.
       */
      void begin() {
          if (closed || interrupted || started) return;
          started = true;
          lastTickAt = SystemClock.elapsedRealtime();
          deadline = lastTickAt + MAX_CAPTURE_MS;
          worker.post(this::tick);
      }

      void frame() {
          if (closed || interrupted) return;
          try {
              long now = SystemClock.elapsedRealtime();
              if (started && captureStalled(now)) return;
              // update runs even before begin. Its timestamp is only used once started.
              long timestamp = compositor.update();
              // Timestamps must strictly increase. Repeats and older frames are dropped.
              if (!started || !ReplayBootstrap.hasVideoFrame() || timestamp <= lastTimestamp) return;
              if (firstSourceTimestamp == 0) {
                  firstSourceTimestamp = timestamp;
                  firstSourceAt = SystemClock.elapsedRealtime();
              }
              boolean highRate = profile.frameRate() > 30;
              // Skip the battle intro before recording starts.
              if (timestamp - firstSourceTimestamp < BATTLE_INTRO_NS) return;
              // At 30 fps or less, drop source frames arriving closer than about 1/30 s apart.
              if (!highRate && firstTimestamp != 0
                  && timestamp - lastTimestamp < 32_333_333L) return;
              if (firstTimestamp == 0) {
                  firstTimestamp = timestamp;
                  // Audio starts at the offset the intro skipped, keeping it aligned with the
                  // first recorded frame.
                  encoder.startAudio(timestamp - firstSourceTimestamp);
              }
              // Both encoder time and draw time are relative to the first recorded frame, so the
              // MP4 starts at zero.
              encoder.pump(timestamp - firstTimestamp);
              compositor.draw(timestamp, timestamp - firstTimestamp);
              lastTimestamp = timestamp;
          } catch (Exception | LinkageError error) {
              complete(error);
          }
      }

      /**
       * Reschedules itself every 100 ms until it completes, fails or detects a stall. Any
       * exception ends the export with that error.
       */
      void tick() {
          if (closed || interrupted) return;
          try {
              long now = SystemClock.elapsedRealtime();
              if (captureStalled(now)) return;
              lastTickAt = now;
              if (now >= deadline) throw new IOException("Replay video export timed out");
              // Engine audio is only checked once recording has begun.
              if (firstTimestamp != 0 && !engineAudioReady())
                  throw new IOException("Replay engine audio unavailable");
              // The export finishes normally once 13 s have passed since result.
              if (resultAt != 0 && now - resultAt >= RESULT_TAIL_MS) {
                  complete(null);
                  return;
              }
              reportProgress(now);
              worker.postDelayed(this::tick, 100);
          } catch (Exception | LinkageError error) {
              complete(error);
          }
      }

      private boolean captureStalled(long now) {
          long silent = now - lastTickAt;
          if (silent < MAX_CAPTURE_PAUSE_MS) return false;
          interrupt("interrupted", "export_capture_stalled",
              new IOException("Replay capture stalled for " + silent + " ms"));
          return true;
      }

      /**
       * Writes at most once per second, only after the first source frame, and never while the
       * previous write is still pending.
       */
      private void reportProgress(long now) {
          long firstFrame = firstSourceAt;
          if (now - progressAt < 1_000 || firstFrame == 0
              || progressWrite != null && !progressWrite.isDone()) return;
          long elapsed = now - firstFrame;
          long resultStartedAt = resultAt;
          double progress;
          long remaining;
          if (resultStartedAt != 0) {
              // Example: 6500 ms into the tail, progress is 0.95 + 0.02 = 0.97 and remaining is
              // 12500 ms.
              long tail = Math.min(RESULT_TAIL_MS, Math.max(0, now - resultStartedAt));
              progress = 0.95 + tail * 0.04 / RESULT_TAIL_MS;
              remaining = 19_000 - tail;
          } else {
              int ticks = endTick;
              if (ticks <= 0) return;
              long duration = ticks * 50L + RESULT_TAIL_MS;
              progress = Math.min(0.95, elapsed / (double) duration);
              remaining = 6_000 + Math.max(RESULT_TAIL_MS, duration - elapsed);
          }
          progressAt = now;
          // Copied into a final local so the lambda can capture it.
          double recordedProgress = progress;
          progressWrite = progressWriter.submit(() -> {
              try {
                  ReplayVideo.progress(activity.getApplication(), id, recordedProgress, remaining,
                      resultStartedAt != 0);
              } catch (Exception e) {
                  Log.w(TAG, "Replay video progress not written", e);
              }
          });
      }

      /**
       * Posting moves completion onto the worker, whichever thread calls this.
       */
      void fail(Throwable error) {
          worker.post(() -> complete(error));
      }

      /**
       * Synchronized with the commit block in complete, so either the interruption or the gallery
       * commit wins, never both. The failure is recorded before teardown is scheduled.
       */
      synchronized void interrupt(String status, String code, Throwable cause) {
          if (interrupted || galleryCommitStarted) return;
          interrupted = true;
          ReplayVideo.failed(activity.getApplication(), id, status, code, cause);
          fail(cause);
      }

      /**
       * Runs once. The order is finish the encoder, copy to the gallery, commit, publish, then
       * record as saved. interrupted is checked between the slow steps so an interruption stops
       * the work early. Cleanup in finally always runs.
       */
      private void complete(Throwable error) {
          if (closed) return;
          closed = true;
          progressWriter.shutdown();
          Application application = activity.getApplication();
          try {
              if (error != null) throw new IOException("Replay export stopped", error);
              if (interrupted) return;
              encoder.finish(lastTimestamp - firstTimestamp);
              if (interrupted) return;
              Uri gallery = ReplayVideoGallery.copy(application, videoFile, id);
              synchronized (this) {
                  if (interrupted) return;
                  galleryCommitStarted = true;
              }
              ReplayVideoGallery.publish(application, gallery, id);
              ReplayVideo.gallerySaved(application, id, gallery.toString());
              Log.i(TAG, "Replay MP4 published " + gallery);
          } catch (Exception | LinkageError failure) {
              // Leaves alone a status already recorded by interrupt, and any status after the
              // gallery commit.
              if (!interrupted && !galleryCommitStarted)
                  ReplayVideo.failed(application, id, "failed", failure);
              Log.w(TAG, "Replay video export failed", failure);
          } finally {
              try {
                  if (compositor != null) compositor.close();
                  if (encoder != null) encoder.close();
                  if (pcm != null) pcm.close();
              } catch (Exception close) {
                  Log.w(TAG, "Could not close video encoder", close);
              }
              if (videoFile != null && !videoFile.delete()) Log.w(TAG, "Video cache cleanup deferred");
              // Messages already posted still run, but they return early because closed is set.
              thread.quitSafely();
              main.post(() -> {
                  // The identity check keeps a newer Export from being cleared.
                  if (active == this) active = null;
                  activity.stopService(new Intent(activity, ReplayVideoService.class));
                  ReplayBootstrap.close(activity);
              });
          }
      }
  }

  /**
   * enableEngineAudio gives the engine the PCM write descriptor and the frame rate.
   * engineAudioReady is polled on every tick once recording has begun.
   */
  private static native boolean enableEngineAudio(int fd, int frameRate);
  private static native boolean engineAudioReady();
}
