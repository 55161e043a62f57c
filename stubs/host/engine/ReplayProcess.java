/*
 * The device's part for the ":replay" process under Robolectric, where every component runs in
 * this one JVM. From the moment an activity declared in ":replay" is created, the process is
 * listed among the running app processes (with this JVM's pid) and keeps the state summary that
 * it sets. killProcess of its pid ends it as Android would: the entry goes, an exit record with
 * its summary is kept, and the static state that only that process held is dropped: the
 * non-final static fields of its classes are cleared and their static initializers run again.
 */
package engine;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowProcess;

public final class ReplayProcess {
  /** The classes whose static state belongs to the ":replay" process. */
  private static final String[] CLASSES = {
    "cn.vallanor.player.ReplayBootstrap", "cn.vallanor.player.ReplayVideoService",
    "cn.vallanor.player.ReplayRun", "cn.vallanor.player.ExternalAssets",
    "com.sellerex.titan.TitanApplication", "com.sellerex.titan.Engine", "com.sellerex.titan.GameApp"
  };
  private static boolean running;
  private static byte[] summary;

  private ReplayProcess() {}

  /**
   * Starts the process when the first of its activities is created. A device booted anew has no
   * ":replay" process left from an earlier boot.
   */
  public static void watch(Application app) {
    if (running) end();
    app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
      @Override public void onActivityPreCreated(Activity activity, Bundle state) {
        try {
          String process = app.getPackageManager().getActivityInfo(activity.getComponentName(), 0).processName;
          if (!running && (app.getPackageName() + ":replay").equals(process)) start(app);
        } catch (PackageManager.NameNotFoundException ignored) {
          // not one of the app's activities
        }
      }

      @Override public void onActivityCreated(Activity activity, Bundle state) {}

      @Override public void onActivityStarted(Activity activity) {}

      @Override public void onActivityResumed(Activity activity) {}

      @Override public void onActivityPaused(Activity activity) {}

      @Override public void onActivityStopped(Activity activity) {}

      @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}

      @Override public void onActivityDestroyed(Activity activity) {}
    });
  }

  private static void start(Application app) {
    running = true;
    summary = null;
    ActivityManager.RunningAppProcessInfo info =
        new ActivityManager.RunningAppProcessInfo(app.getPackageName() + ":replay", Process.myPid(), null);
    info.uid = Process.myUid();
    List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>(manager().getRunningAppProcesses());
    processes.add(info);
    Shadows.shadowOf(manager()).setProcesses(processes);
  }

  private static void end() {
    try {
      drop();
    } catch (ReflectiveOperationException failure) {
      throw new IllegalStateException(failure);
    }
  }

  private static void drop() throws ReflectiveOperationException {
    running = false;
    String name = RuntimeEnvironment.getApplication().getPackageName() + ":replay";
    List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>(manager().getRunningAppProcesses());
    processes.removeIf(info -> name.equals(info.processName));
    Shadows.shadowOf(manager()).setProcesses(processes);
    ApplicationExitInfo exit = new ApplicationExitInfo();
    exit.setPid(Process.myPid());
    exit.setProcessName(name);
    exit.setReason(ApplicationExitInfo.REASON_SIGNALED);
    exit.setTimestamp(System.currentTimeMillis());
    exit.setProcessStateSummary(summary);
    Shadows.shadowOf(manager()).addApplicationExitInfo(exit);
    Class<?> bootstrap = Class.forName(CLASSES[0]);
    Field guard = bootstrap.getDeclaredField("startupGuard");
    guard.setAccessible(true);
    if (guard.get(null) != null && Thread.getDefaultUncaughtExceptionHandler() == guard.get(null)) {
      Field previous = bootstrap.getDeclaredField("startupPrevious");
      previous.setAccessible(true);
      Thread.setDefaultUncaughtExceptionHandler((Thread.UncaughtExceptionHandler) previous.get(null));
    }
    for (String type : CLASSES) {
      Class<?> loaded = Class.forName(type);
      for (Field field : loaded.getDeclaredFields()) {
        if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) continue;
        field.setAccessible(true);
        Class<?> kind = field.getType();
        Object empty = null;
        if (kind == boolean.class) empty = false;
        else if (kind == int.class) empty = 0;
        else if (kind == long.class) empty = 0L;
        field.set(null, empty);
      }
      // Robolectric drops final from the static fields of the classes it instruments; their
      // initializer, kept under this name, sets them again.
      for (Method initializer : loaded.getDeclaredMethods()) {
        if (!initializer.getName().equals("__staticInitializer__")) continue;
        initializer.setAccessible(true);
        initializer.invoke(null);
      }
    }
  }

  private static ActivityManager manager() {
    return RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
  }

  /** Keeps the ":replay" process's state summary for its exit record. */
  @Implements(ActivityManager.class)
  public static class Manager extends ShadowActivityManager {
    @Implementation protected void setProcessStateSummary(byte[] state) {
      summary = state == null ? null : state.clone();
    }
  }

  /** killProcess of the running ":replay" process ends it. */
  @Implements(Process.class)
  public static class Kill extends ShadowProcess {
    @Implementation protected static void killProcess(int pid) {
      if (!running || pid != Process.myPid()) {
        ShadowProcess.killProcess(pid);
        return;
      }
      end();
    }
  }
}
