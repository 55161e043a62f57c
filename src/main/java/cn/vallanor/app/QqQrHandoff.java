/*
 * Adds a save button under a login page shown in a dialog's WebView, so the QR code on that page
 * can be saved to the gallery. attach wraps the dialog's only content view and installs the
 * button. save runs a script that finds a large, square, fully visible image or canvas, scales its
 * page box to view pixels and copies those pixels from the dialog window with PixelCopy. write
 * then stores the copy as a PNG through MediaStore on a worker thread, and open launches
 * com.tencent.mobileqq if it is installed. Every asynchronous step re-checks current(), and saved
 * URIs are recorded so that clearSaved can delete them later.
 */
package cn.vallanor.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.json.JSONTokener;

final class QqQrHandoff {
    /**
     * The owning activity implements this. A generation taken at attach must still pass qrCurrent
     * for any step to go on. requestQrPermission receives this handoff when the storage permission
     * is missing before API 29.
     */
    interface Host {
        long qrGeneration();
        boolean qrCurrent(long generation);
        void requestQrPermission(QqQrHandoff handoff);
    }

    static final int PERMISSION = 9201;
    /**
     * Returns null while any password input has a non-empty box, so nothing is captured over a
     * password form. Otherwise it picks the widest img or canvas that is at least 100 CSS px per
     * side, within 8% of square, fully inside the viewport and, for images, loaded. It returns
     * that box plus innerWidth as a JSON string.
     */
    private static final String QR_BOX = "(function(){if(Array.from(document.querySelectorAll('input[type=password]')).some(e=>{let r=e.getBoundingClientRect();return r.width>0&&r.height>0;}))return null;let a=Array.from(document.querySelectorAll('img,canvas')).map(e=>({e:e,r:e.getBoundingClientRect()})).filter(v=>v.r.width>=100&&v.r.height>=100&&Math.abs(v.r.width-v.r.height)<v.r.width*.08&&v.r.left>=0&&v.r.top>=0&&v.r.right<=innerWidth&&v.r.bottom<=innerHeight&&(v.e.tagName!=='IMG'||v.e.complete&&v.e.naturalWidth>0));a.sort((a,b)=>b.r.width-a.r.width);if(!a.length)return null;let r=a[0].r;return JSON.stringify({x:r.left,y:r.top,w:r.width,h:r.height,vw:innerWidth});})()";
    /**
     * One preferences file with one string-set key, shared by remember and clearSaved.
     */
    private static final String SAVED_PREFS = "qq_qr_saved";
    private static final String SAVED_KEY = "uris";
    private final Dialog dialog;
    private final Activity owner;
    private final Host host;
    private final WebView web;
    private final Button button;
    private final long generation;
    /**
     * Set when a capture starts and cleared by failed() or by the write thread's UI callback. It
     * is read and written only on the main thread, and it blocks overlapping saves.
     */
    private boolean saving;

    private QqQrHandoff(Dialog dialog, Activity owner, Host host, WebView web,
            Button button, long generation) {
        this.dialog = dialog;
        this.owner = owner;
        this.host = host;
        this.web = web;
        this.button = button;
        this.generation = generation;
    }

    static void attach(Dialog dialog) {
        Context context = dialog.getContext();
        // Walks base contexts until it reaches an Activity that is also a Host. The next ==
        // context check stops a wrapper that returns itself.
        while (context instanceof ContextWrapper
                && !(context instanceof Activity && context instanceof Host)) {
            Context next = ((ContextWrapper) context).getBaseContext();
            if (next == context) break;
            context = next;
        }
        // If any precondition fails (no host, stale generation, not exactly one content child, no
        // WebView), the dialog is left unchanged.
        if (!(context instanceof Activity && context instanceof Host)) return;
        Activity owner = (Activity) context;
        Host host = (Host) context;
        long generation = host.qrGeneration();
        if (!host.qrCurrent(generation)) return;
        ViewGroup root = dialog.findViewById(android.R.id.content);
        // Exactly one child is required because that child is moved whole into the new vertical
        // layout.
        if (root == null || root.getChildCount() != 1) return;
        WebView web = findWeb(root);
        if (web == null) return;
        View original = root.getChildAt(0);
        root.removeView(original);
        LinearLayout content = new LinearLayout(owner);
        content.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 gives the original view all the space left above the action bar.
        content.addView(original, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout actions = new LinearLayout(owner);
        actions.setBackgroundColor(Color.WHITE);
        int padding = AppStyle.dp(owner, 20);
        actions.setPadding(padding, AppStyle.dp(owner, 8), padding,
                AppStyle.dp(owner, 12));
        Button save = new Button(owner);
        // This only picks the label; write() checks for a launch intent again after saving.
        boolean installed = owner.getPackageManager()
                .getLaunchIntentForPackage("com.tencent.mobileqq") != null;
        save.setText(installed ? "保存二维码并打开 QQ" : "保存二维码");
        save.setAllCaps(false);
        save.setTextSize(14);
        save.setTextColor(AppStyle.ON_ACCENT);
        save.setBackground(AppStyle.button(owner, true));
        save.setMinHeight(AppStyle.dp(owner, 52));
        // Rebuilds the fixed padding on every inset pass and adds the bottom system inset, so the
        // button clears the navigation bar without the padding growing.
        actions.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(padding, AppStyle.dp(owner, 8), padding,
                    AppStyle.dp(owner, 12)
                            + insets.getSystemWindowInsetBottom());
            return insets;
        });
        actions.addView(save, new LinearLayout.LayoutParams(-1, -2));
        content.addView(actions);
        root.addView(content, new ViewGroup.LayoutParams(-1, -1));
        QqQrHandoff handoff = new QqQrHandoff(dialog, owner, host, web, save, generation);
        save.setOnClickListener(v -> handoff.save());
    }

    /**
     * Depth-first search that returns the first WebView in child order.
     */
    private static WebView findWeb(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            WebView found = findWeb(group.getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Requires both that the dialog is still showing and that the host generation is unchanged.
     */
    private boolean current() {
        return dialog.isShowing() && host.qrCurrent(generation);
    }

    /**
     * Takes the storage permission outcome. A grant retries save(), which now gets past the
     * permission check.
     */
    void permission(boolean granted) {
        if (!current()) return;
        if (granted) {
            save();
        } else {
            message("未获得相册权限，可使用系统截屏");
        }
    }

    private void save() {
        if (saving || !current()) return;
        // Below API 29, writing shared images needs WRITE_EXTERNAL_STORAGE. The host requests it,
        // and the flow resumes through permission().
        if (Build.VERSION.SDK_INT < 29
                && owner.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            host.requestQrPermission(this);
            return;
        }
        // A zero width means the view has no layout yet, and progress under 100 means the page is
        // still loading. Either case would make the scale or the pixel copy meaningless.
        if (web.getWidth() == 0 || web.getProgress() < 100) {
            message("二维码尚未就绪，请稍后再试");
            return;
        }
        // Set before the asynchronous script call, so repeat taps are ignored until a final path
        // clears it.
        saving = true;
        button.setEnabled(false);
        web.evaluateJavascript(QR_BOX, json -> {
            if (!current()) {
                saving = false;
                return;
            }
            Bitmap bitmap = null;
            try {
                // The callback value is the script's result encoded as JSON again, so it is parsed
                // once to a String and then as the box object. A null script result parses to a
                // non-String and is rejected.
                Object decoded = new JSONTokener(json).nextValue();
                if (!(decoded instanceof String)) throw new IOException();
                JSONObject box = new JSONObject((String) decoded);
                double viewportWidth = box.getDouble("vw");
                // Converts CSS px to view px. For example, a 1080 px WebView over a 360 px
                // viewport gives scale 3, so a 200x200 box at (80, 150) becomes 600x600 at (240,
                // 450).
                double scale = web.getWidth() / viewportWidth;
                int left = (int) Math.floor(box.getDouble("x") * scale);
                int top = (int) Math.floor(box.getDouble("y") * scale);
                int width = (int) Math.ceil(box.getDouble("w") * scale);
                int height = (int) Math.ceil(box.getDouble("h") * scale);
                // Rejects a non-finite or non-positive scale, sizes outside 32 to 2048 px, and any
                // rectangle not wholly inside the WebView.
                if (!Double.isFinite(scale) || scale <= 0 || width < 32 || height < 32
                        || width > 2048 || height > 2048 || width > web.getWidth()
                        || height > web.getHeight() || left < 0 || top < 0
                        || left > web.getWidth() || top > web.getHeight()
                        || left + width > web.getWidth()
                        || top + height > web.getHeight()) throw new IOException();
                int[] location = new int[2];
                // A PixelCopy from a Window takes window coordinates, so the WebView's offset in
                // the window is added.
                web.getLocationInWindow(location);
                Rect source = new Rect(location[0] + left, location[1] + top,
                        location[0] + left + width, location[1] + top + height);
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Bitmap target = bitmap;
                // The result arrives on the main looper. On success write() takes ownership of the
                // bitmap and recycles it; otherwise it is recycled here.
                PixelCopy.request(dialog.getWindow(), source, bitmap, result -> {
                    if (result == PixelCopy.SUCCESS && current()) {
                        write(target);
                    } else {
                        target.recycle();
                        failed("二维码尚未就绪，请稍后再试");
                    }
                }, new Handler(Looper.getMainLooper()));
            } catch (Exception ex) {
                // Recycles a bitmap that was created before the failure, for example when the copy
                // request itself threw.
                if (bitmap != null) bitmap.recycle();
                failed("二维码尚未就绪，请刷新后再试");
            }
        });
    }

    private void write(Bitmap bitmap) {
        // On API 29+ the row is inserted as pending under Pictures and marked complete only after
        // the PNG is fully written. Any failure after the insert deletes the row, and the bitmap
        // is always recycled.
        new Thread(() -> {
            boolean ok = false;
            Uri uri = null;
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME,
                        "QQ授权二维码-" + System.currentTimeMillis() + ".png");
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                if (Build.VERSION.SDK_INT >= 29) {
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                            Environment.DIRECTORY_PICTURES + "/皇室营地");
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                }
                uri = owner.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) throw new IOException();
                try (OutputStream output = owner.getContentResolver().openOutputStream(uri)) {
                    if (output == null || !bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                        throw new IOException();
                    }
                }
                if (Build.VERSION.SDK_INT >= 29) {
                    ContentValues pending = new ContentValues();
                    pending.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    owner.getContentResolver().update(uri, pending, null, null);
                }
                ok = true;
                // Only completed saves are recorded for clearSaved.
                remember(owner, uri);
            } catch (Exception ignored) {
                if (uri != null) {
                    try { owner.getContentResolver().delete(uri, null, null); }
                    catch (Exception ignoredDelete) { }
                }
            } finally {
                bitmap.recycle();
            }
            boolean success = ok;
            owner.runOnUiThread(() -> {
                // Cleared even when the handoff is no longer current, so the flag never stays set.
                saving = false;
                if (!current()) return;
                button.setEnabled(true);
                if (!success) {
                    message("保存失败，请重试");
                    return;
                }
                Intent launch = owner.getPackageManager()
                        .getLaunchIntentForPackage("com.tencent.mobileqq");
                if (launch != null) {
                    open(launch);
                } else {
                    message("二维码已保存到相册");
                }
            });
        }, "save-qq-qr").start();
    }

    /**
     * Shows a progress label while the app launches and restores the button when the owner
     * activity next resumes. The one-element array lets the callback unregister itself, which it
     * also does when the owner is destroyed.
     */
    private void open(Intent intent) {
        CharSequence original = button.getText();
        button.setEnabled(false);
        button.setText("正在打开 QQ…");
        final Application app = owner.getApplication();
        final Application.ActivityLifecycleCallbacks[] box =
                new Application.ActivityLifecycleCallbacks[1];
        box[0] = new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) {
                if (activity != owner) return;
                app.unregisterActivityLifecycleCallbacks(box[0]);
                button.setText(original);
                button.setEnabled(true);
            }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) {
                if (activity == owner) app.unregisterActivityLifecycleCallbacks(box[0]);
            }
        };
        // Registered before startActivity, so the owner's later resume is not missed.
        app.registerActivityLifecycleCallbacks(box[0]);
        try {
            owner.startActivity(intent);
        } catch (RuntimeException ignored) {
            app.unregisterActivityLifecycleCallbacks(box[0]);
            button.setText(original);
            button.setEnabled(true);
            message("无法打开 QQ，二维码已保存到相册");
        }
    }

    /**
     * Shared exit for capture failures. It always clears saving, but touches the button and shows
     * text only while current.
     */
    private void failed(String text) {
        saving = false;
        if (!current()) return;
        button.setEnabled(true);
        message(text);
    }

    private void message(String text) {
        if (!owner.isFinishing()) Toast.makeText(owner, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Copies the stored set before adding, since the set from getStringSet must not be modified.
     * commit blocks, which is acceptable because this runs on the write thread.
     */
    private static void remember(Context context, Uri uri) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(SAVED_PREFS, Context.MODE_PRIVATE);
        Set<String> values = new HashSet<>(
                prefs.getStringSet(SAVED_KEY, Collections.emptySet()));
        values.add(uri.toString());
        prefs.edit().putStringSet(SAVED_KEY, values).commit();
    }

    /**
     * Removes the key synchronously first, then deletes each URI on a background thread and
     * ignores per-URI failures. It returns early, without a thread, when nothing is recorded.
     */
    static void clearSaved(Context context) {
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(SAVED_PREFS,
                Context.MODE_PRIVATE);
        Set<String> values = new HashSet<>(
                prefs.getStringSet(SAVED_KEY, Collections.emptySet()));
        if (values.isEmpty()) return;
        prefs.edit().remove(SAVED_KEY).commit();
        new Thread(() -> {
            for (String value : values) {
                try { app.getContentResolver().delete(Uri.parse(value), null, null); }
                catch (Exception ignored) { }
            }
        }, "clear-qq-qr").start();
    }
}
