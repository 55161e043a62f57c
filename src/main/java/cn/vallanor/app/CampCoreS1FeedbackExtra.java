/*
 * Runs the feedback screen's native actions: opening the feedback group link, picking screenshots
 * into a stored draft, removing and previewing them, and submitting the draft through CloudSync's
 * API. Every action returns a CampCoreEnvelope JSON string. DRAFT_LOCK serialises every load,
 * change and save of FeedbackDraft. SUBMITTING and PENDING are process-wide flags: at most one
 * submit and one picker run at a time, and each blocks the other's conflicting steps. The picker
 * runs on the UI thread through a headless PickerFragment, while the calling thread blocks on a
 * latch until the result arrives.
 */
package cn.vallanor.app;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless holder of static entry points; all shared state lives in the static flags and lock
 * below.
 */
final class CampCoreS1FeedbackExtra {
    /**
     * Longest the calling thread waits for a UI-thread launch (group link or picker) before
     * treating it as failed.
     */
    private static final long LAUNCH_TIMEOUT_MS = 3000L;
    /**
     * Five minutes, measured with SystemClock.uptimeMillis, for the user to finish picking before
     * mediaPick gives up.
     */
    private static final long PICK_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(5L);
    /**
     * Request code matched in PickerFragment.onActivityResult so unrelated results are ignored.
     */
    private static final int PICK_REQUEST = 241;
    /**
     * Minimum longest edge a thumbnail keeps when mediaPreview chooses its sample size.
     */
    private static final int THUMB_EDGE = 320;
    private static final String PICK_TAG = "camp-core-feedback-pick";
    /**
     * Suffix of an image file that is written but not yet committed to the draft; stripping it
     * makes the visible id.
     */
    private static final String PART = ".part";
    /**
     * Matches the committed names from prepareImage: a 36-character UUID string plus ".image". Ids
     * from callers must match it before any file lookup.
     */
    private static final String IMAGE_ID = "[a-f0-9-]{36}\\.image";
    private static final String GROUP_URL = "https://qm.qq.com/q/ExampleGroup";
    private static final String BAD_REQUEST = "请求无效，请刷新后重试。";
    private static final String INVALID = "描述或截图不符合要求，请检查后重试。";
    private static final String DESCRIPTION_INVALID = "请填写1至2000字的问题描述";
    private static final String IMAGE_INVALID = "无法处理这张图片，请选择有效截图。";
    private static final String TOO_FREQUENT = "提交较频繁，请稍后重试。";
    private static final String CONFLICT = "本次提交标识与内容不一致，请修改后重试。";
    private static final String BUSY = "反馈服务繁忙，请稍后重试。";
    private static final String FULL = "反馈暂存容量已满，请稍后重试或通过 QQ 群反馈。";
    private static final String UNCONFIRMED = "提交未确认，请检查网络后重试；内容已保留。";
    private static final String DRAFT_MISSING = "部分截图暂存已丢失，请重新选择截图，或修改描述后作为新反馈提交。";
    private static final String DRAFT_FAILED = "反馈暂存失败";
    private static final String PICK_BUSY = "正在选择图片，请稍候。";
    private static final String PICK_FAILED = "无法打开系统图片选择器。";
    private static final String IMAGE_SAVE_FAILED = "截图暂存失败，请重试。";
    private static final String IMAGE_TOO_LARGE = "图片过大";
    private static final String IMAGE_FULL = "最多选择3张截图。";
    private static final String REMOVE_BUSY = "正在处理截图或提交，请稍候。";
    private static final String IMAGE_MISSING = "这张截图已不在草稿中，请返回后重新查看。";
    private static final String PREVIEW_FAILED = "截图暂时无法显示。";
    private static final String CANCELLED = "已取消。";
    private static final String REMOVE_FAILED = "删除未保存，请重试。";
    private static final String DRAFT_UNSAVED = "反馈暂存未保存，请重试";
    private static final String GROUP_FAILED = "暂时无法打开 QQ，请搜索群号：123456789";
    private static final String SUBMIT_BUSY = "正在提交反馈，请稍候。";
    /**
     * Holds the one picker request in flight, or null; set by compareAndSet in mediaPick and
     * cleared in its finally.
     */
    private static final AtomicReference<PickRequest> PENDING = new AtomicReference<>();
    /**
     * True while feedbackSubmit runs; picks and removals check it so the draft does not change
     * during a submit.
     */
    private static final AtomicBoolean SUBMITTING = new AtomicBoolean();
    /**
     * Package-visible so other draft users can share this monitor; every FeedbackDraft
     * construction here happens inside it.
     */
    static final Object DRAFT_LOCK = new Object();

    private CampCoreS1FeedbackExtra() {
    }

    static boolean submitting() {
        return SUBMITTING.get();
    }

    /**
     * Dispatches on the action name and returns null for any type not handled here.
     */
    static String run(Context context, Activity activity, String type, JSONObject payload) throws Exception {
        switch (type) {
            case "openFeedbackGroup":
                return openFeedbackGroup(activity, payload);
            case "feedbackSubmit":
                return feedbackSubmit(context, payload);
            case "mediaPick":
                return mediaPick(context, activity, payload);
            case "mediaRemove":
                return mediaRemove(context, payload);
            case "mediaPreview":
                return mediaPreview(context, payload);
            default:
                return null;
        }
    }

    /**
     * Payload is checked by CampCoreValidation.exact with no field names; a rejection becomes
     * BAD_REQUEST. A failed launch is still an ok envelope with opened false and a fallback
     * message, not an error.
     */
    private static String openFeedbackGroup(Activity activity, JSONObject payload) throws Exception {
        try {
            CampCoreValidation.exact(payload);
        } catch (CampCoreValidation.InvalidPayload invalid) {
            return CampCoreEnvelope.fail("BAD_REQUEST", BAD_REQUEST);
        }
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return groupUnavailable();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(GROUP_URL));
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Exception> failure = new AtomicReference<>();
        // startActivity must run on the UI thread; the caller waits on the latch, and any
        // exception comes back through the AtomicReference.
        activity.runOnUiThread(() -> {
            try {
                activity.startActivity(intent);
            } catch (Exception error) {
                failure.set(error);
            } finally {
                done.countDown();
            }
        });
        try {
            // A timeout only marks failure here; the queued runnable is not cancelled.
            if (!done.await(LAUNCH_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                failure.set(new IllegalStateException("timeout"));
            }
        } catch (InterruptedException error) {
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            failure.set(error);
        }
        if (failure.get() != null) return groupUnavailable();
        return CampCoreEnvelope.ok(new JSONObject().put("opened", true));
    }

    private static String groupUnavailable() throws Exception {
        return CampCoreEnvelope.ok(new JSONObject().put("opened", false).put("message", GROUP_FAILED));
    }

    /**
     * Loads and freezes the draft under DRAFT_LOCK, uploads outside the lock, then acknowledges
     * the receipt and clears the draft under the lock again. Each failure maps to a code and a
     * fixed message.
     */
    private static String feedbackSubmit(Context context, JSONObject payload) throws Exception {
        try {
            CampCoreValidation.exact(payload);
        } catch (CampCoreValidation.InvalidPayload invalid) {
            return CampCoreEnvelope.fail("BAD_REQUEST", BAD_REQUEST);
        }
        // Only one submit at a time; a second caller gets a busy rejection at once. The finally
        // below resets the flag on every return path.
        if (!SUBMITTING.compareAndSet(false, true)) {
            return CampCoreEnvelope.rejected("busy", SUBMIT_BUSY);
        }
        try {
            FeedbackDraft draft;
            JSONObject request;
            // The frozen request and the image list come from one locked snapshot, so a concurrent
            // pick or remove cannot change them halfway.
            synchronized (DRAFT_LOCK) {
                try {
                    draft = new FeedbackDraft(context);
                } catch (Exception error) {
                    return CampCoreEnvelope.fail("INTERNAL", DRAFT_FAILED);
                }
                try {
                    request = draft.freeze(context);
                } catch (Exception error) {
                    String message = error.getMessage();
                    // freeze reports its known cases by exception message; these two are
                    // caller-fixable, DRAFT_UNSAVED keeps its own text, and anything else is a
                    // generic draft failure.
                    if (DRAFT_MISSING.equals(message) || DESCRIPTION_INVALID.equals(message)) {
                        return CampCoreEnvelope.fail("BAD_REQUEST", message);
                    }
                    if (DRAFT_UNSAVED.equals(message)) {
                        return CampCoreEnvelope.fail("INTERNAL", DRAFT_UNSAVED);
                    }
                    return CampCoreEnvelope.fail("INTERNAL", DRAFT_FAILED);
                }
            }
            CloudApi api;
            JSONObject response;
            try {
                api = CloudSync.api(context);
            } catch (Exception error) {
                return CampCoreEnvelope.fail("INTERNAL", BUSY);
            }
            try {
                // The network call runs without DRAFT_LOCK, so previews and other locked reads are
                // not held up during an upload; the images are passed as a copied list.
                response = api.feedback(request, new ArrayList<>(draft.images));
            } catch (CloudApi.Failure failure) {
                return submitFailure(failure);
            } catch (OutOfMemoryError error) {
                return CampCoreEnvelope.fail("INTERNAL", BUSY);
            } catch (Exception error) {
                String message = error.getMessage();
                // Non-Failure exceptions are sorted by message: a bad receipt is unconfirmed, size
                // wording becomes TOO_LARGE with the original text, and anything else is treated
                // as a network error.
                if ("反馈回执无效，请重试".equals(message)) {
                    return CampCoreEnvelope.fail("UNCONFIRMED", UNCONFIRMED);
                }
                if (message != null && (message.contains("过大") || message.contains("超过支持大小"))) {
                    return CampCoreEnvelope.fail("TOO_LARGE", message);
                }
                return CampCoreEnvelope.fail("NETWORK", UNCONFIRMED);
            }
            // A response without a non-empty feedback_id is treated as unconfirmed even though the
            // call itself returned.
            String receipt = response.optString("feedback_id", "");
            if (receipt.isEmpty()) return CampCoreEnvelope.fail("UNCONFIRMED", UNCONFIRMED);
            boolean receiptSaved = true;
            boolean cleanupFailed = false;
            // Cleanup failure is reported but does not hide a confirmed receipt.
            synchronized (DRAFT_LOCK) {
                try {
                    // acknowledge runs before clear; if either throws, the result still reports
                    // the receipt, with receiptSaved read back from the draft.
                    draft.acknowledge(receipt);
                    draft.clear();
                } catch (Exception error) {
                    cleanupFailed = true;
                    receiptSaved = draft.receiptSaved;
                }
            }
            // storedLocally and receiptSaved always carry the same value.
            return CampCoreEnvelope.ok(new JSONObject()
                    .put("feedbackId", receipt)
                    .put("storedLocally", receiptSaved)
                    .put("receiptSaved", receiptSaved)
                    .put("cleanupFailed", cleanupFailed));
        } finally {
            SUBMITTING.set(false);
        }
    }

    /**
     * Server codes are checked before HTTP status, so a 429 carrying feedback_busy gives BUSY, not
     * TOO_FREQUENT. Only the 429 branch passes retryAfterMs; the others pass -1. A null code is
     * compared as an empty string.
     */
    private static String submitFailure(CloudApi.Failure failure) {
        String code = failure.code == null ? "" : failure.code;
        if ("feedback_conflict".equals(code)) {
            return CampCoreEnvelope.fail("BAD_REQUEST", CONFLICT, -1L, failure.code);
        }
        if ("feedback_invalid".equals(code)) {
            return CampCoreEnvelope.fail("BAD_REQUEST", INVALID, -1L, failure.code);
        }
        if ("feedback_busy".equals(code)) {
            return CampCoreEnvelope.fail("INTERNAL", BUSY, -1L, failure.code);
        }
        if ("feedback_full".equals(code)) {
            return CampCoreEnvelope.fail("INTERNAL", FULL, -1L, failure.code);
        }
        if (failure.status == 429) {
            return CampCoreEnvelope.fail("NETWORK", TOO_FREQUENT, failure.retryAfterMs, failure.code);
        }
        if (failure.status == 413) {
            return CampCoreEnvelope.fail("TOO_LARGE", failure.getMessage(), -1L, failure.code);
        }
        if (failure.status == 400 || failure.status == 422) {
            return CampCoreEnvelope.fail("BAD_REQUEST", INVALID, -1L, failure.code);
        }
        if (failure.status >= 500) {
            return CampCoreEnvelope.fail("INTERNAL", BUSY, -1L, failure.code);
        }
        return CampCoreEnvelope.fail("NETWORK", UNCONFIRMED, -1L, failure.code);
    }

    /**
     * Flow: check that no submit is running and the image count is below 3, claim PENDING, launch
     * the picker, poll until it answers, shrink and encode the picked image into a .part file,
     * then commit it under DRAFT_LOCK after checking again.
     */
    private static String mediaPick(Context context, Activity activity, JSONObject payload) throws Exception {
        try {
            CampCoreValidation.exact(payload);
        } catch (CampCoreValidation.InvalidPayload invalid) {
            return CampCoreEnvelope.fail("BAD_REQUEST", BAD_REQUEST);
        }
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return CampCoreEnvelope.fail("INTERNAL", PICK_FAILED);
        }
        // Early check only; the decisive check repeats under DRAFT_LOCK just before the commit.
        if (SUBMITTING.get()) {
            return CampCoreEnvelope.rejected("busy", SUBMIT_BUSY);
        }
        FeedbackDraft draft;
        // The draft is loaded only to count images and find its directory; the lock is released
        // before the long wait on the picker.
        synchronized (DRAFT_LOCK) {
            try {
                draft = new FeedbackDraft(context);
            } catch (Exception error) {
                return CampCoreEnvelope.fail("INTERNAL", IMAGE_SAVE_FAILED);
            }
        }
        // Three images at most; the same limit is reported in draftBody.
        if (draft.images.size() >= 3) {
            return CampCoreEnvelope.rejected("full", IMAGE_FULL);
        }
        PickRequest request = new PickRequest();
        // A second concurrent pick is rejected rather than queued; the finally clears PENDING only
        // while it still holds this request.
        if (!PENDING.compareAndSet(null, request)) {
            return CampCoreEnvelope.rejected("busy", PICK_BUSY);
        }
        try {
            // Removes .part files left by earlier picks that never committed. While PENDING holds
            // this request, no other pick in this class is writing one.
            File[] leftovers = draft.directory.listFiles();
            if (leftovers != null) {
                for (File leftover : leftovers) {
                    if (leftover.getName().endsWith(PART)) leftover.delete();
                }
            }
            if (!launchPicker(activity, request)) {
                return CampCoreEnvelope.fail("INTERNAL", PICK_FAILED);
            }
            // Waits in 500 ms slices, so a finishing Activity or the five-minute deadline is
            // noticed without waiting for the picker result.
            long deadline = SystemClock.uptimeMillis() + PICK_TIMEOUT_MS;
            while (true) {
                try {
                    if (request.done.await(500L, TimeUnit.MILLISECONDS)) break;
                } catch (InterruptedException error) {
                    Thread.currentThread().interrupt();
                    return CampCoreEnvelope.fail("INTERNAL", IMAGE_SAVE_FAILED);
                }
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return CampCoreEnvelope.rejected("cancelled", CANCELLED);
                }
                if (SystemClock.uptimeMillis() >= deadline) {
                    return CampCoreEnvelope.fail("INTERNAL", IMAGE_SAVE_FAILED);
                }
            }
            Uri uri = request.uri;
            // Covers both a cancelled result and an OK result that carried no URI.
            if (request.cancelled || uri == null) {
                return CampCoreEnvelope.rejected("cancelled", CANCELLED);
            }
            File temporary;
            try {
                // Decode and encode failures, including running out of memory, count as an invalid
                // image; only the shrink limit gives TOO_LARGE.
                temporary = prepareImage(context, draft.directory, uri);
            } catch (PictureTooLarge error) {
                return CampCoreEnvelope.fail("TOO_LARGE", IMAGE_TOO_LARGE);
            } catch (OutOfMemoryError error) {
                return CampCoreEnvelope.fail("BAD_REQUEST", IMAGE_INVALID);
            } catch (Exception error) {
                return CampCoreEnvelope.fail("BAD_REQUEST", IMAGE_INVALID);
            }
            // The Activity went away while the image was processed, so the uncommitted file is
            // discarded.
            if (activity.isFinishing() || activity.isDestroyed()) {
                temporary.delete();
                return CampCoreEnvelope.rejected("cancelled", CANCELLED);
            }
            synchronized (DRAFT_LOCK) {
                // A submit may have started while the picker was open; re-check
                // under the lock and reload the draft before committing.
                if (SUBMITTING.get()) {
                    temporary.delete();
                    return CampCoreEnvelope.rejected("busy", SUBMIT_BUSY);
                }
                FeedbackDraft current;
                try {
                    current = new FeedbackDraft(context);
                } catch (Exception error) {
                    temporary.delete();
                    return CampCoreEnvelope.fail("INTERNAL", IMAGE_SAVE_FAILED);
                }
                // Another pick may have filled the draft while this one waited, so the limit is
                // checked again on the freshly loaded draft.
                if (current.images.size() >= 3) {
                    temporary.delete();
                    return CampCoreEnvelope.rejected("full", IMAGE_FULL);
                }
                // Drops the PART suffix, e.g. "<uuid>.image.part" becomes "<uuid>.image", which
                // matches IMAGE_ID.
                String visibleName = temporary.getName().substring(
                        0, temporary.getName().length() - PART.length());
                File committed = new File(current.directory, visibleName);
                // The rename is the commit step: until it succeeds the file keeps the .part name,
                // and later picks delete such files as leftovers.
                if (!temporary.renameTo(committed)) {
                    temporary.delete();
                    return CampCoreEnvelope.fail("INTERNAL", IMAGE_SAVE_FAILED);
                }
                // The in-memory list changes before save; if save throws, the list entry is rolled
                // back and the committed file is deleted, so list and disk stay in step.
                current.images.add(committed);
                current.changed();
                try {
                    current.save();
                } catch (Exception error) {
                    current.images.remove(committed);
                    committed.delete();
                    return CampCoreEnvelope.fail("INTERNAL", IMAGE_SAVE_FAILED);
                }
                // count is the draft's image total after this addition.
                return CampCoreEnvelope.ok(new JSONObject()
                        .put("picked", true)
                        .put("imageId", committed.getName())
                        .put("bytes", committed.length())
                        .put("count", current.images.size()));
            }
        } finally {
            PENDING.compareAndSet(request, null);
        }
    }

    /**
     * Adds a headless PickerFragment on the UI thread and starts the picker from it, so the result
     * returns to that fragment and not to the Activity. Returns false when the launch threw, timed
     * out or the wait was interrupted.
     */
    private static boolean launchPicker(Activity activity, PickRequest request) throws Exception {
        Intent intent = pickIntent();
        CountDownLatch launched = new CountDownLatch(1);
        AtomicReference<Exception> failure = new AtomicReference<>();
        activity.runOnUiThread(() -> {
            // If PENDING no longer holds this request, nothing is launched and the latch is
            // released at once.
            if (PENDING.get() != request) {
                launched.countDown();
                return;
            }
            PickerFragment fragment = new PickerFragment();
            fragment.request = request;
            try {
                activity.getFragmentManager().beginTransaction()
                        .add(fragment, PICK_TAG)
                        .commitNowAllowingStateLoss();
                fragment.startPicker(intent);
            } catch (Exception error) {
                failure.set(error);
                // Takes the fragment out again so a failed launch leaves no headless fragment
                // behind.
                fragment.remove();
            } finally {
                launched.countDown();
            }
        });
        try {
            if (!launched.await(LAUNCH_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                failure.set(new IllegalStateException("timeout"));
            }
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            failure.set(error);
        }
        return failure.get() == null;
    }

    /**
     * API 33 and above use the system photo picker action; older versions open documents in the
     * OPENABLE category. Both ask only for image MIME types.
     */
    private static Intent pickIntent() {
        if (Build.VERSION.SDK_INT >= 33) {
            return new Intent("android.provider.action.PICK_IMAGES").setType("image/*");
        }
        return new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*");
    }

    /**
     * Reads bounds, decodes with a power-of-two sample, applies the EXIF orientation, caps the
     * longest side at 2048, then encodes and shrinks until the bytes fit in 1 MiB. It returns a
     * synced .part file that the caller must rename or delete.
     */
    private static File prepareImage(Context context, File directory, Uri uri) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds only outWidth and outHeight are filled; a stream that cannot be
        // decoded leaves them non-positive, and the check below rejects that.
        decode(context, uri, bounds);
        // Each side must be from 1 to 32768 pixels before a full decode is attempted.
        if (bounds.outWidth < 1 || bounds.outHeight < 1
                || bounds.outWidth > 32768 || bounds.outHeight > 32768) {
            throw new IOException("图片尺寸无效");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample until the longest side divided by it is at most 2048; e.g. 5000 gives
        // 5000, 2500, 1250, so inSampleSize becomes 4.
        while (Math.max(bounds.outWidth, bounds.outHeight)
                / options.inSampleSize > 2048) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = decode(context, uri, options);
        if (bitmap == null) throw new IOException("图片不可读");
        try {
            // EXIF is read from a third, separate stream; any failure there keeps the normal
            // orientation instead of rejecting the image.
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            try (InputStream exif = context.getContentResolver().openInputStream(uri)) {
                if (exif != null) {
                    orientation = new ExifInterface(exif).getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
                }
            } catch (Exception ignored) {
            }
            Matrix matrix = new Matrix();
            // One matrix per EXIF orientation, with flips as negative scales; unknown and normal
            // values leave the identity matrix.
            switch (orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.setScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.setRotate(180);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.setScale(1, -1);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.setRotate(90);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.setRotate(90);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.setRotate(270);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.setRotate(270);
                    break;
            }
            if (!matrix.isIdentity()) {
                Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
                // Recycles the old bitmap only when createBitmap returned a new one, so the bitmap
                // in use is never recycled.
                if (oriented != bitmap) {
                    bitmap.recycle();
                    bitmap = oriented;
                }
            }
            // Keeps the aspect ratio and uses long arithmetic for the product; e.g. 3000 by 1500
            // becomes 2048 by 1024. Each side is at least 1.
            int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (longest > 2048) {
                Bitmap resized = Bitmap.createScaledBitmap(bitmap,
                        Math.max(1, (int) (bitmap.getWidth() * 2048L / longest)),
                        Math.max(1, (int) (bitmap.getHeight() * 2048L / longest)), true);
                bitmap.recycle();
                bitmap = resized;
            }
            while (true) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // Bitmaps with alpha are stored as PNG and the rest as JPEG at quality 85;
                // mediaPreview reads the format back from the bytes.
                boolean compressed = bitmap.compress(
                        bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                        85,
                        output);
                if (!compressed) throw new IOException("图片编码失败");
                byte[] encoded = output.toByteArray();
                // 1048576 bytes is 1 MiB, the imageMaxBytes value reported by draftBody.
                if (encoded.length <= 1048576) {
                    // The random UUID name cannot clash with draft files; fsync before returning
                    // makes the later rename commit bytes that are already on disk.
                    File file = new File(directory, UUID.randomUUID() + ".image" + PART);
                    try {
                        try (FileOutputStream stream = new FileOutputStream(file)) {
                            stream.write(encoded);
                            stream.getFD().sync();
                        }
                        return file;
                    } catch (Exception error) {
                        file.delete();
                        throw error;
                    }
                }
                // Stops shrinking once the longest side is 256 or less; an image that still will
                // not fit in 1 MiB is rejected as too large.
                if (Math.max(bitmap.getWidth(), bitmap.getHeight()) <= 256) {
                    throw new PictureTooLarge();
                }
                // Still too large: shrink each side to three quarters and encode again.
                Bitmap shrunk = Bitmap.createScaledBitmap(bitmap,
                        Math.max(1, bitmap.getWidth() * 3 / 4),
                        Math.max(1, bitmap.getHeight() * 3 / 4), true);
                bitmap.recycle();
                bitmap = shrunk;
            }
        } finally {
            // Recycles whichever bitmap is current when the method returns or throws.
            bitmap.recycle();
        }
    }

    /**
     * Carries the IMAGE_TOO_LARGE message; mediaPick maps it to the TOO_LARGE code.
     */
    private static final class PictureTooLarge extends Exception {
        private static final long serialVersionUID = 1L;

        PictureTooLarge() {
            super(IMAGE_TOO_LARGE);
        }
    }

    /**
     * Removes one image by id. A valid id that is no longer in the draft still returns ok, with
     * removed false and the current draft body.
     */
    private static String mediaRemove(Context context, JSONObject payload) throws Exception {
        String imageId = imageId(payload, "imageId");
        if (imageId == null) return CampCoreEnvelope.fail("BAD_REQUEST", BAD_REQUEST);
        synchronized (DRAFT_LOCK) {
            // Removal is refused while a submit runs or a picker is pending, so the image list a
            // submit or commit relies on does not change.
            if (SUBMITTING.get() || PENDING.get() != null) {
                return CampCoreEnvelope.rejected("busy", REMOVE_BUSY);
            }
            FeedbackDraft draft;
            try {
                draft = new FeedbackDraft(context);
            } catch (Exception error) {
                return CampCoreEnvelope.fail("INTERNAL", DRAFT_FAILED);
            }
            File target = find(draft, imageId);
            if (target == null) {
                return CampCoreEnvelope.ok(draftBody(draft).put("removed", false));
            }
            // Removes by index so a failed save can put the file back at the same position.
            int index = draft.images.indexOf(target);
            draft.images.remove(index);
            draft.changed();
            try {
                draft.save();
            } catch (Exception error) {
                draft.images.add(index, target);
                return CampCoreEnvelope.fail("INTERNAL", REMOVE_FAILED);
            }
            // The file is deleted only after the shortened list has been saved.
            target.delete();
            return CampCoreEnvelope.ok(draftBody(draft).put("removed", true));
        }
    }

    /**
     * Returns an image as Base64: the stored bytes for "full", or a downsampled re-encode for
     * "thumb". Width and height always describe the bytes returned.
     */
    private static String mediaPreview(Context context, JSONObject payload) throws Exception {
        try {
            CampCoreValidation.exact(payload, "imageId", "size");
        } catch (CampCoreValidation.InvalidPayload invalid) {
            return CampCoreEnvelope.fail("BAD_REQUEST", BAD_REQUEST);
        }
        Object rawImageId = payload.opt("imageId");
        // A non-string imageId becomes an empty string, which fails the IMAGE_ID check below.
        String imageId = rawImageId instanceof String ? payload.optString("imageId") : "";
        Object size = payload.opt("size");
        if (!imageId.matches(IMAGE_ID)
                || (!"thumb".equals(size) && !"full".equals(size))) {
            return CampCoreEnvelope.fail("BAD_REQUEST", BAD_REQUEST);
        }
        byte[] source;
        // Only the lookup and file read hold DRAFT_LOCK; decoding happens after the lock is
        // released.
        synchronized (DRAFT_LOCK) {
            FeedbackDraft draft;
            try {
                draft = new FeedbackDraft(context);
            } catch (Exception error) {
                return CampCoreEnvelope.fail("INTERNAL", DRAFT_FAILED);
            }
            File target = find(draft, imageId);
            if (target == null) {
                return CampCoreEnvelope.fail("NOT_FOUND", IMAGE_MISSING);
            }
            try {
                source = Files.readAllBytes(target.toPath());
            } catch (Exception error) {
                return CampCoreEnvelope.fail("INTERNAL", PREVIEW_FAILED);
            }
        }
        // Checks the first four bytes of the PNG signature; anything else is labelled JPEG, the
        // only other format prepareImage writes.
        boolean png = source.length > 8
                && (source[0] & 0xff) == 0x89
                && source[1] == 0x50
                && source[2] == 0x4e
                && source[3] == 0x47;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Reads only the dimensions; bytes that cannot be decoded leave them non-positive and give
        // PREVIEW_FAILED.
        BitmapFactory.decodeByteArray(source, 0, source.length, bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1) {
            return CampCoreEnvelope.fail("INTERNAL", PREVIEW_FAILED);
        }
        int width = bounds.outWidth;
        int height = bounds.outHeight;
        byte[] output = source;
        String mime = png ? "image/png" : "image/jpeg";
        if ("thumb".equals(size)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles the sample while the halved longest side stays at or above 320; e.g. 2048
            // gives 2 (1024), then 4 (512), and stops because 2048/8 is 256.
            while (Math.max(width, height) / (options.inSampleSize * 2) >= THUMB_EDGE) {
                options.inSampleSize *= 2;
            }
            Bitmap thumb = null;
            try {
                thumb = BitmapFactory.decodeByteArray(
                        source, 0, source.length, options);
            } catch (OutOfMemoryError ignored) {
                // An out-of-memory decode is reported like a null decode below.
            }
            if (thumb == null) return CampCoreEnvelope.fail("INTERNAL", PREVIEW_FAILED);
            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Keeps the source format at quality 80; the thumbnail's real size replaces the
                // bounds values.
                if (!thumb.compress(png ? Bitmap.CompressFormat.PNG
                        : Bitmap.CompressFormat.JPEG, 80, stream)) {
                    return CampCoreEnvelope.fail("INTERNAL", PREVIEW_FAILED);
                }
                output = stream.toByteArray();
                width = thumb.getWidth();
                height = thumb.getHeight();
            } finally {
                thumb.recycle();
            }
        }
        // NO_WRAP keeps the Base64 text on one line inside the JSON string.
        return CampCoreEnvelope.ok(new JSONObject()
                .put("imageId", imageId)
                .put("mime", mime)
                .put("width", width)
                .put("height", height)
                .put("data", Base64.encodeToString(output, Base64.NO_WRAP)));
    }

    /**
     * Returns the field's value only when the payload passes exact with that one field and the
     * value is a string matching IMAGE_ID; otherwise null.
     */
    private static String imageId(JSONObject payload, String field) {
        try {
            CampCoreValidation.exact(payload, field);
        } catch (CampCoreValidation.InvalidPayload invalid) {
            return null;
        }
        Object value = payload.opt(field);
        if (value instanceof String && ((String) value).matches(IMAGE_ID)) {
            return (String) value;
        }
        return null;
    }

    /**
     * Only files listed in the draft are found; a matching file that exists in the directory but
     * is not listed returns null.
     */
    private static File find(FeedbackDraft draft, String imageId) {
        for (File file : draft.images) {
            if (file.getName().equals(imageId)) return file;
        }
        return null;
    }

    /**
     * Opens a new stream on every call, because each decode pass uses up its input; a null stream
     * is reported as unreadable.
     */
    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options)
            throws Exception {
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("图片不可读");
            return BitmapFactory.decodeStream(input, null, options);
        }
    }

    /**
     * Builds the draft view used by mediaRemove; the limits repeat the values this class enforces
     * (3 images, 1048576 bytes).
     */
    static JSONObject draftBody(FeedbackDraft draft) throws Exception {
        JSONArray images = new JSONArray();
        for (File file : draft.images) {
            images.put(new JSONObject()
                    .put("id", file.getName())
                    .put("bytes", file.length()));
        }
        return new JSONObject()
                .put("description", draft.description)
                .put("images", new JSONObject()
                        .put("count", draft.images.size())
                        .put("items", images))
                .put("receipt", draft.receipt)
                .put("submitted", draft.receipt != null && !draft.receipt.isEmpty())
                .put("receiptSaved", draft.receiptSaved)
                .put("missingImages", draft.missingImages)
                .put("limits", new JSONObject()
                        .put("descriptionMax", 2000)
                        .put("imagesMax", 3)
                        .put("imageMaxBytes", 1048576));
    }

    /**
     * Headless fragment that only receives the picker result. It is public and static as the
     * platform requires for re-creating fragments; a re-created instance has no request, so it
     * only removes itself.
     */
    public static final class PickerFragment extends Fragment {
        PickRequest request;

        void startPicker(Intent intent) {
            startActivityForResult(intent, PICK_REQUEST);
        }

        /**
         * Any result other than OK with a data URI counts as cancelled. The finally removes the
         * fragment and releases the waiting thread even if finish throws.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            PickRequest current = request;
            try {
                if (requestCode == PICK_REQUEST && current != null) {
                    current.finish(resultCode == Activity.RESULT_OK
                            && data != null && data.getData() != null
                            ? data.getData() : null);
                }
            } finally {
                remove();
                if (current != null) current.done.countDown();
            }
        }

        /**
         * Uses a state-loss commit so removal works after the Activity has saved its state.
         */
        private void remove() {
            // Removal can fail while the Activity is being torn down; that is ignored.
            try {
                FragmentManager manager = getFragmentManager();
                if (manager != null && !manager.isDestroyed()) {
                    manager.beginTransaction()
                            .remove(this)
                            .commitAllowingStateLoss();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Written on the UI thread and read by the waiting thread; the latch countdown orders the
     * writes before the read, and the volatile fields also make them visible.
     */
    private static final class PickRequest {
        final CountDownLatch done = new CountDownLatch(1);
        volatile boolean cancelled;
        volatile Uri uri;

        /**
         * A null value marks the request cancelled; any URI clears that flag.
         */
        void finish(Uri value) {
            uri = value;
            cancelled = value == null;
        }
    }
}
