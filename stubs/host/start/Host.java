/*
 * The host's part of the start, under Robolectric: the device and the missing JavaScript UI.
 * Robolectric has created MainApplication from the manifest; boot() starts the stand-in servers,
 * launches CampHostActivity as the launcher does and subscribes to CampCore's campHostIntent
 * event as the JavaScript would. request() calls CampCore's request function exactly as
 * JavaScript does. Activities and services that the app asks Android to start are started as
 * Android would start them, results go back to their callers, and the screen verbs (texts, tap,
 * type, back, open, startActivity) give the user's part on native screens; clip, notices and qr
 * play the clipboard, the notification shade and a phone scanning a QR code.
 */
package start;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.facebook.react.ReactApplication;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import expo.modules.ExpoReactHost;
import expo.modules.kotlin.Promise;
import expo.modules.kotlin.modules.ModuleDefinitionData;
import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import kotlin.Unit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import servers.Servers;

public final class Host {
  public static final String EVENT = "campHostIntent";
  private static final long TIMEOUT_MS = 60_000;

  private final Application app;
  private final ModuleDefinitionData campCore;
  private final List<Entry> stack = new ArrayList<>();
  private final List<String> events = Collections.synchronizedList(new ArrayList<>());
  private final List<String> external = new ArrayList<>();
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  private int toastsSeen;
  private long clock = System.nanoTime();

  /** One activity of the task: its controller, and where its result goes. */
  private static final class Entry {
    final ActivityController<? extends Activity> controller;
    Entry caller;
    int requestCode;
    Intent requestIntent;
    boolean stopped;
    boolean resumed;

    Entry(ActivityController<? extends Activity> controller) {
      this.controller = controller;
    }

    Activity activity() {
      return controller.get();
    }
  }

  private Host() {
    app = RuntimeEnvironment.getApplication();
    ExpoReactHost react = (ExpoReactHost) ((ReactApplication) app).getReactHost();
    react.getAppContext().setEventListener((module, name, body) -> {
      events.add(name);
      return Unit.INSTANCE;
    });
    campCore = react.getAppContext().module("CampCore");
    if (campCore == null) throw new IllegalStateException("CampCore is not registered");
  }

  /** Starts the servers, launches the app from the launcher and subscribes to its event. */
  public static Host boot() {
    try {
      Servers.startOutsideSandbox();
    } catch (Exception failure) {
      throw new IllegalStateException("servers did not start", failure);
    }
    AndroidKeyStoreStandIn.install();
    MediaStoreStandIn.install();
    Host host = new Host();
    // The device's boot counter (Robolectric has none), which bounds a WeChat sign-in's wait.
    android.provider.Settings.Global.putInt(host.app.getContentResolver(), android.provider.Settings.Global.BOOT_COUNT, 1);
    Phone.install(host.app);
    InstalledGameStandIn.install(host.app);
    PhotoPicker.register(host.app);
    DocumentSaver.register(host.app);
    host.wifi();
    engine.ReplayProcess.watch(host.app);
    Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
    host.launch(launcher, -1);
    host.campCore.startObserving(EVENT);
    host.idle();
    return host;
  }

  /** The device is on Wi-Fi with Internet access (Robolectric reports no capabilities by default). */
  private void wifi() {
    ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
    Shadows.shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    Shadows.shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    Shadows.shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    Shadows.shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    Shadows.shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
    Shadows.shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
  }

  public Application app() {
    return app;
  }

  /**
   * Mounts a view of the CampCore module in the front activity as the Expo host does for JavaScript:
   * created through the module's View definition, with each prop set (JS numbers arrive as Float).
   */
  public View mount(String viewName, org.json.JSONObject props) throws org.json.JSONException {
    for (expo.modules.kotlin.modules.ViewDefinition<?> definition : campCore.getViews()) {
      if (!definition.getType().getSimpleName().equals(viewName)) continue;
      View view = definition.create(top(), campCore.getModule().getAppContext());
      for (java.util.Iterator<String> names = props.keys(); names.hasNext(); ) {
        String name = names.next();
        Object value = props.get(name);
        definition.setProp(view, name, value instanceof Number ? (Object) ((Number) value).floatValue() : value);
      }
      ((ViewGroup) top().findViewById(android.R.id.content)).addView(view,
          new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      idle();
      return view;
    }
    throw new IllegalArgumentException("CampCore has no view " + viewName);
  }

  /** Draws the view as the screen would and returns what the canvas received. */
  public static ShadowLegacyCanvas draw(View view) {
    Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
    view.draw(canvas);
    return (ShadowLegacyCanvas) Shadows.shadowOf(canvas);
  }

  /** One CampCore request, as the JavaScript sends it; returns the JSON answer. */
  public String request(String command, String json) {
    AtomicReference<String> answer = send(command, json);
    await(() -> answer.get() != null, TIMEOUT_MS);
    return answer.get();
  }

  /** Sends one CampCore request; the JSON answer is set once the app gives it. */
  public AtomicReference<String> send(String command, String json) {
    AtomicReference<String> answer = new AtomicReference<>();
    campCore.call("request", Arrays.asList(command, json), new Promise() {
      @Override public void resolve(Object value) {
        answer.set(String.valueOf(value));
      }

      @Override public void reject(String code, String message, Throwable cause) {
        answer.set("{\"rejected\":\"" + code + "\",\"message\":\"" + message + "\"}");
      }
    });
    return answer;
  }

  /** The campHostIntent events received since the last call. */
  public List<String> events() {
    idle();
    synchronized (events) {
      List<String> copy = new ArrayList<>(events);
      events.clear();
      return copy;
    }
  }

  /** URIs and intents that no activity of this app handles (a browser or another app would). */
  public List<String> external() {
    idle();
    List<String> copy = new ArrayList<>(external);
    external.clear();
    return copy;
  }

  /** The activity in front, or null. */
  public Activity top() {
    return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
  }

  /** Runs the main looper, with the clock following real time, and starts what the app asked for. */
  public void idle() {
    for (int round = 0; round < 100; round++) {
      advance();
      if (!step()) return;
    }
  }

  /** Idles until the condition holds; fails after the timeout. */
  public void await(BooleanSupplier condition, long timeoutMs) {
    long end = System.currentTimeMillis() + timeoutMs;
    while (true) {
      idle();
      if (condition.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + timeoutMs + " ms");
      try {
        Thread.sleep(10);
      } catch (InterruptedException interrupted) {
        Thread.currentThread().interrupt();
        throw new AssertionError("interrupted");
      }
    }
  }

  /** Lets the given time pass on the device, running what falls due. */
  public void pass(long ms) {
    long end = System.currentTimeMillis() + ms;
    while (System.currentTimeMillis() < end) {
      idle();
      try {
        Thread.sleep(Math.min(20, Math.max(1, end - System.currentTimeMillis())));
      } catch (InterruptedException interrupted) {
        Thread.currentThread().interrupt();
        return;
      }
    }
    idle();
  }

  /** Opens a URI as a VIEW intent, as a browser or another app does. */
  public void open(String uri) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    intent.addCategory(Intent.CATEGORY_BROWSABLE);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    launch(intent, -1);
    idle();
  }

  /** Starts an exported activity of the app by its class name, as another app may. */
  public void startActivity(String className) {
    ComponentName component = new ComponentName(app.getPackageName(), className);
    ActivityInfo info;
    try {
      info = app.getPackageManager().getActivityInfo(component, 0);
    } catch (PackageManager.NameNotFoundException missing) {
      throw new IllegalArgumentException("no such activity: " + className);
    }
    if (!info.exported) throw new SecurityException("not exported: " + className);
    launch(new Intent(Intent.ACTION_MAIN).setComponent(component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1);
    idle();
  }

  /** Puts TEXT on the clipboard, as the user does by copying it in another app. */
  public void clip(String text) {
    app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", text));
    idle();
  }

  /** The visible texts of the front window (a dialog, else the front activity), then new toasts. */
  public List<String> texts() {
    idle();
    List<String> out = new ArrayList<>();
    for (View root : frontWindows()) collect(root, out);
    int shown = ShadowToast.shownToastCount();
    if (shown > toastsSeen && ShadowToast.getTextOfLatestToast() != null) {
      out.add("toast: " + ShadowToast.getTextOfLatestToast());
    }
    toastsSeen = shown;
    return out;
  }

  /** The text of the QR image in the front window, read as a phone's camera would; null if none. */
  public String qr() {
    idle();
    List<View> views = new ArrayList<>();
    for (View root : frontWindows()) flatten(root, views);
    for (View view : views) {
      if (!(view instanceof ImageView) || !(((ImageView) view).getDrawable() instanceof BitmapDrawable)) continue;
      Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
      int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
      bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
      try {
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
            new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
      } catch (ReaderException notQr) {
        // another image
      }
    }
    return null;
  }

  /** Taps the visible view that shows this text or content description. */
  public boolean tap(String text) {
    idle();
    View view = null;
    List<View> windows = frontWindows();
    for (int i = windows.size() - 1; i >= 0 && view == null; i--) view = find(windows.get(i), text);
    while (view != null && !view.isClickable()) {
      view = view.getParent() instanceof View ? (View) view.getParent() : null;
    }
    if (view == null) return false;
    view.performClick();
    idle();
    return true;
  }

  /** Types into the field found by its hint, its label or its content description. */
  public boolean type(String label, String value) {
    idle();
    EditText field = null;
    List<View> windows = frontWindows();
    for (int i = windows.size() - 1; i >= 0 && field == null; i--) field = field(windows.get(i), label);
    if (field == null) return false;
    field.requestFocus();
    field.setText(value);
    idle();
    return true;
  }

  /** The back key: it cancels a dialog in front, else goes to the front activity. */
  public void back() {
    idle();
    Dialog dialog = frontDialog();
    PopupWindow popup = Shadows.shadowOf(app).getLatestPopupWindow();
    if (popup != null && popup.isShowing() && popup.isFocusable()) {
      popup.dismiss();
    } else if (dialog != null) {
      dialog.onBackPressed();
    } else if (top() != null) {
      top().onBackPressed();
    }
    idle();
  }

  /** The home key: the app's activities go to the background, as they are. */
  public void home() {
    idle();
    for (int i = stack.size() - 1; i >= 0; i--) stop(stack.get(i));
    idle();
  }

  /** Runs the pending job with this id, as the system's job scheduler would; returns its service. */
  public JobService runJob(int jobId) {
    idle();
    JobScheduler scheduler = app.getSystemService(JobScheduler.class);
    JobInfo job = scheduler.getPendingJob(jobId);
    if (job == null) throw new IllegalStateException("no pending job " + jobId);
    try {
      JobService service = (JobService) Robolectric.buildService(
          Class.forName(job.getService().getClassName()).asSubclass(Service.class)).create().get();
      boolean more = service.onStartJob(parameters(job));
      if (!more) idle();
      // The run takes the job off the list, unless the job has registered itself again meanwhile.
      if (!job.isPeriodic() && scheduler.getPendingJob(jobId) == job) scheduler.cancel(jobId);
      return service;
    } catch (ReflectiveOperationException failure) {
      throw new IllegalStateException(failure);
    }
  }

  /** The pending jobs, as the system's scheduler holds them. */
  public List<JobInfo> jobs() {
    return app.getSystemService(JobScheduler.class).getAllPendingJobs();
  }

  /** The notifications the app has posted and not withdrawn, as the system shade lists them. */
  public List<StatusBarNotification> notices() {
    idle();
    return Arrays.asList(app.getSystemService(NotificationManager.class).getActiveNotifications());
  }

  /** Taps the posted notification whose title or text contains TEXT, as the shade does; false if none. */
  public boolean tapNotice(String text) {
    for (StatusBarNotification posted : notices()) {
      Notification notice = posted.getNotification();
      String shown = notice.extras.getCharSequence(Notification.EXTRA_TITLE) + " "
          + notice.extras.getCharSequence(Notification.EXTRA_TEXT);
      if (!shown.contains(text)) continue;
      if ((notice.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
        app.getSystemService(NotificationManager.class).cancel(posted.getTag(), posted.getId());
      }
      try {
        if (notice.contentIntent != null) notice.contentIntent.send();
      } catch (PendingIntent.CanceledException cancelled) {
        throw new IllegalStateException("the notification's intent was cancelled", cancelled);
      }
      idle();
      return true;
    }
    return false;
  }

  private static JobParameters parameters(JobInfo job) throws ReflectiveOperationException {
    for (Constructor<?> constructor : JobParameters.class.getDeclaredConstructors()) {
      Class<?>[] types = constructor.getParameterTypes();
      if (types.length < 3) continue;
      Object[] values = new Object[types.length];
      boolean idSet = false;
      for (int i = 0; i < types.length; i++) {
        Class<?> type = types[i];
        if (type == int.class && !idSet) {
          values[i] = job.getId();
          idSet = true;
        } else if (type == int.class) {
          values[i] = 0;
        } else if (type == boolean.class) {
          values[i] = false;
        } else if (type == PersistableBundle.class) {
          values[i] = job.getExtras();
        } else if (type == Bundle.class) {
          values[i] = job.getTransientExtras();
        } else {
          values[i] = null;
        }
      }
      constructor.setAccessible(true);
      return (JobParameters) constructor.newInstance(values);
    }
    throw new IllegalStateException("no JobParameters constructor");
  }

  private void advance() {
    long now = System.nanoTime();
    long ms = (now - clock) / 1_000_000L;
    if (ms > 0) {
      clock += ms * 1_000_000L;
      ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
    ShadowLooper.idleMainLooper();
  }

  /** Starts what was asked for and ends what finished; true when anything changed. */
  private boolean step() {
    boolean changed = false;
    ShadowActivity.IntentForResult next;
    while ((next = Shadows.shadowOf(app).getNextStartedActivityForResult()) != null) {
      launch(next.intent, next.requestCode);
      changed = true;
    }
    Intent service;
    while ((service = Shadows.shadowOf(app).getNextStartedService()) != null) {
      startService(service);
      changed = true;
    }
    while ((service = Shadows.shadowOf(app).getNextStoppedService()) != null) {
      ServiceController<? extends Service> controller = services.remove(service.getComponent().getClassName());
      if (controller != null) controller.destroy();
      changed = true;
    }
    if (IntlSitePage.play(top())) changed = true;
    for (int i = stack.size() - 1; i >= 0; i--) {
      if (i < stack.size() && stack.get(i).activity().isFinishing()) {
        end(stack.get(i));
        changed = true;
      }
    }
    return changed;
  }

  private void startService(Intent intent) {
    ComponentName component = intent.getComponent();
    if (component == null) {
      ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
      if (info == null) return;
      component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }
    String name = component.getClassName();
    try {
      ServiceController<? extends Service> controller = services.get(name);
      if (controller == null) {
        controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
        services.put(name, controller);
      }
      controller.withIntent(intent).startCommand(0, services.size());
    } catch (ClassNotFoundException missing) {
      external.add("service " + name);
    }
  }

  private void launch(Intent intent, int requestCode) {
    PackageManager manager = app.getPackageManager();
    ComponentName component = intent.getComponent();
    if (component == null) {
      ResolveInfo info = manager.resolveActivity(intent, 0);
      if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
        external.add(intent.getData() != null ? intent.getData().toString() : intent.toUri(0));
        return;
      }
      component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
    }
    if (!app.getPackageName().equals(component.getPackageName())) {
      external.add(intent.toUri(0));
      return;
    }
    ActivityInfo info;
    Class<? extends Activity> type;
    try {
      info = manager.getActivityInfo(component, 0);
      type = Class.forName(component.getClassName()).asSubclass(Activity.class);
    } catch (PackageManager.NameNotFoundException | ClassNotFoundException missing) {
      external.add(intent.toUri(0));
      return;
    }
    Entry existing = null;
    for (Entry entry : stack) {
      if (entry.activity().getClass() == type && !entry.activity().isFinishing()) existing = entry;
    }
    int flags = intent.getFlags();
    boolean onTop = existing != null && existing == stack.get(stack.size() - 1);
    boolean single = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
        || info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE
        || (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
    boolean reuse = existing != null && (single || (onTop && (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
        || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)) || (flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    if (reuse) {
      if (single) {
        // Only the activities of the existing one's task are cleared: a singleTask activity of
        // another affinity above it roots a task of its own, which stays.
        int end = stack.indexOf(existing) + 1;
        while (end < stack.size() && !ownTask(stack.get(end).activity(), info)) end++;
        for (int i = end - 1; stack.get(i) != existing; i--) stack.get(i).activity().finish();
      }
      for (int i = stack.size() - 1; i >= 0; i--) {
        if (stack.get(i) != existing && stack.get(i).activity().isFinishing()) end(stack.get(i));
      }
      if (!stack.contains(existing) || existing.activity().isFinishing()) return;
      Entry front = stack.get(stack.size() - 1);
      if (front != existing) {
        pause(front);
        stack.remove(existing);
        stack.add(existing);
      }
      pause(existing);
      existing.controller.newIntent(intent);
      resume(existing);
      return;
    }
    Entry caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
    // The activity gets a copy: the request keeps the intent as the app sent it, for its result.
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, new Intent(intent));
    Entry entry = new Entry(controller);
    entry.requestCode = requestCode;
    entry.requestIntent = intent;
    entry.caller = requestCode >= 0 ? caller : null;
    if ((flags & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0 && caller != null) {
      entry.requestCode = caller.requestCode;
      entry.requestIntent = caller.requestIntent;
      entry.caller = caller.caller;
      caller.requestCode = -1;
      caller.caller = null;
    }
    if (caller != null) pause(caller);
    stack.add(entry);
    controller.setup().windowFocusChanged(true);
    entry.resumed = true;
    if (caller != null && !translucent(entry.activity())) stop(caller);
  }

  private boolean ownTask(Activity activity, ActivityInfo below) {
    try {
      ActivityInfo info = app.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
      return (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE)
          && !String.valueOf(info.taskAffinity).equals(String.valueOf(below.taskAffinity));
    } catch (PackageManager.NameNotFoundException missing) {
      return false;
    }
  }

  private void pause(Entry entry) {
    if (!entry.resumed) return;
    entry.controller.windowFocusChanged(false);
    entry.controller.pause();
    entry.resumed = false;
  }

  private void stop(Entry entry) {
    pause(entry);
    if (entry.stopped) return;
    entry.controller.stop();
    entry.stopped = true;
  }

  private void resume(Entry entry) {
    if (entry.resumed) return;
    if (entry.stopped) {
      entry.controller.restart();
      entry.stopped = false;
    }
    entry.controller.resume();
    entry.controller.windowFocusChanged(true);
    entry.resumed = true;
  }

  /** Ends a finishing activity, hands its result to its caller and brings the next one back. */
  private void end(Entry entry) {
    boolean wasTop = stack.get(stack.size() - 1) == entry;
    stack.remove(entry);
    stop(entry);
    entry.controller.destroy();
    Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
    if (entry.caller != null && entry.requestCode >= 0 && stack.contains(entry.caller)) {
      ShadowActivity shadow = Shadows.shadowOf(entry.activity());
      Shadows.shadowOf(entry.caller.activity()).receiveResult(
          entry.requestIntent, shadow.getResultCode(), shadow.getResultIntent());
    }
    if (wasTop && below != null && !below.activity().isFinishing()) resume(below);
  }

  private static boolean translucent(Activity activity) {
    TypedArray values = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent});
    try {
      return values.getBoolean(0, false);
    } finally {
      values.recycle();
    }
  }

  private Dialog frontDialog() {
    List<Dialog> dialogs = ShadowDialog.getShownDialogs();
    for (int i = dialogs.size() - 1; i >= 0; i--) {
      Dialog dialog = dialogs.get(i);
      Activity owner = owner(dialog.getContext());
      if (owner != null && (owner.isFinishing() || owner.isDestroyed())) continue;
      if (dialog.isShowing() && dialog.getWindow() != null) return dialog;
    }
    return null;
  }

  /** The activity a dialog's context belongs to, or null. */
  private static Activity owner(android.content.Context context) {
    while (!(context instanceof Activity) && context instanceof android.content.ContextWrapper) {
      context = ((android.content.ContextWrapper) context).getBaseContext();
    }
    return context instanceof Activity ? (Activity) context : null;
  }

  /** The front window, then a popup window showing over it. */
  private List<View> frontWindows() {
    List<View> windows = new ArrayList<>();
    View front = frontWindow();
    if (front != null) windows.add(front);
    PopupWindow popup = Shadows.shadowOf(app).getLatestPopupWindow();
    if (popup != null && popup.isShowing() && popup.getContentView() != null) windows.add(popup.getContentView());
    return windows;
  }

  private View frontWindow() {
    Dialog dialog = frontDialog();
    if (dialog != null) return dialog.getWindow().getDecorView();
    for (int i = stack.size() - 1; i >= 0; i--) {
      Activity activity = stack.get(i).activity();
      if (!activity.isFinishing() && activity.getWindow() != null) return activity.getWindow().getDecorView();
    }
    return null;
  }

  private static String shown(View view) {
    if (view instanceof TextView) {
      CharSequence text = ((TextView) view).getText();
      if (text != null && text.length() > 0) return text.toString();
      if (view instanceof EditText && ((EditText) view).getHint() != null) return ((EditText) view).getHint().toString();
    }
    CharSequence description = view.getContentDescription();
    return description == null || description.length() == 0 ? null : description.toString();
  }

  private static void collect(View view, List<String> out) {
    if (view.getVisibility() != View.VISIBLE) return;
    String text = shown(view);
    if (text != null && (view instanceof TextView || !(view instanceof ViewGroup) || view.isClickable())) {
      out.add(text);
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
    }
  }

  private static View find(View view, String text) {
    View exact = search(view, text, true);
    return exact != null ? exact : search(view, text, false);
  }

  private static View search(View view, String text, boolean exact) {
    if (view == null || view.getVisibility() != View.VISIBLE) return null;
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = group.getChildCount() - 1; i >= 0; i--) {
        View found = search(group.getChildAt(i), text, exact);
        if (found != null) return found;
      }
    }
    String shown = shown(view);
    CharSequence description = view.getContentDescription();
    if (shown != null && (exact ? shown.equals(text) : shown.contains(text))) return view;
    if (description != null && (exact ? description.toString().equals(text) : description.toString().contains(text))) {
      return view;
    }
    return null;
  }

  private static EditText field(View view, String label) {
    if (view == null) return null;
    List<View> all = new ArrayList<>();
    flatten(view, all);
    for (View candidate : all) {
      if (!(candidate instanceof EditText)) continue;
      EditText edit = (EditText) candidate;
      if ((edit.getHint() != null && label.equals(edit.getHint().toString()))
          || (edit.getContentDescription() != null && label.equals(edit.getContentDescription().toString()))) {
        return edit;
      }
    }
    for (View candidate : all) {
      if (candidate instanceof TextView && label.equals(String.valueOf(((TextView) candidate).getText()))
          && candidate.getLabelFor() != View.NO_ID) {
        View target = view.findViewById(candidate.getLabelFor());
        if (target instanceof EditText) return (EditText) target;
      }
    }
    return null;
  }

  private static void flatten(View view, List<View> out) {
    if (view.getVisibility() != View.VISIBLE) return;
    out.add(view);
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) flatten(group.getChildAt(i), out);
    }
  }
}
