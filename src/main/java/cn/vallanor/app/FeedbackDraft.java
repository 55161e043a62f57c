/*
 * Keeps one pending feedback submission on disk so it survives restarts: a description, up to
 * three screenshot files, the frozen submission metadata and a server receipt, all recorded in
 * pending.json inside files/feedback through AtomicFile. The constructor loads and checks that
 * state and deletes stray images. changed() discards the metadata and receipt so the next freeze()
 * builds new ones. freeze() fixes what will be sent, acknowledge() records the receipt, and
 * clear() empties the draft. Every write goes through save(), which will not overwrite the state
 * while a referenced image is missing.
 */
package cn.vallanor.app;

import android.content.Context;
import android.os.Build;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class FeedbackDraft {
    private static final int MAX_IMAGES = 3;
    /**
     * 1 MiB (1,048,576 bytes); a stored image longer than this, or empty, is treated as missing.
     */
    private static final int MAX_IMAGE_BYTES = 1 << 20;
    /**
     * 32 KiB cap on pending.json, checked after the whole file has been read.
     */
    private static final int MAX_STATE_BYTES = 1 << 15;
    private static final String NAME = "pending.json";

    final ArrayList<File> images = new ArrayList<>();
    final File directory;
    private final AtomicFile state;
    JSONObject metadata;
    String description = "";
    String receipt = "";
    /**
     * True only once the current non-empty receipt has been written to pending.json and read back
     * unchanged.
     */
    boolean receiptSaved;
    /**
     * Set when the stored state names an image that is absent, empty or too large; it blocks
     * save() and freeze() until changed() or clear() resets it.
     */
    boolean missingImages;

    FeedbackDraft(Context context) throws Exception {
        directory = new File(context.getFilesDir(), "feedback");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("反馈暂存失败");
        state = new AtomicFile(new File(directory, NAME));
        // AtomicFile can hold the last good copy in the .bak file, and readFully restores from it,
        // so either file counts as existing state.
        if (state.getBaseFile().exists() || new File(directory, NAME + ".bak").exists()) {
            byte[] bytes = state.readFully();
            if (bytes.length > MAX_STATE_BYTES) throw new IOException("反馈暂存异常");
            JSONObject value = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            description = value.getString("description");
            metadata = value.optJSONObject("metadata");
            receipt = value.optString("receipt", "");
            // A receipt loaded from disk is already stored, so it counts as saved.
            receiptSaved = !receipt.isEmpty();
            JSONArray names = value.getJSONArray("images");
            if (names.length() > MAX_IMAGES) throw new IOException("反馈暂存异常");
            for (int i = 0; i < names.length(); i++) {
                String name = names.getString(i);
                // Names must have the 36-character length of a UUID string plus .image, which also
                // keeps path separators and .. out of the file lookup.
                if (!name.matches("[a-f0-9-]{36}\\.image")) throw new IOException("截图暂存异常");
                File file = new File(directory, name);
                if (file.isFile() && file.length() != 0 && file.length() <= MAX_IMAGE_BYTES) {
                    images.add(file);
                } else {
                    missingImages = true;
                }
            }
        }
        // listFiles returns null when the directory cannot be read, and then nothing is deleted.
        File[] existing = directory.listFiles();
        // Unreferenced images are only removed while every referenced image is present.
        if (!missingImages && existing != null) for (File file : existing)
            if (file.getName().endsWith(".image") && !images.contains(file)) file.delete();
    }

    /**
     * Called after an edit. Dropping metadata makes the next freeze() create a new submission_id,
     * and clearing missingImages lets save() write the state with only the images still present.
     */
    void changed() {
        metadata = null;
        receipt = "";
        receiptSaved = false;
        missingImages = false;
    }

    void save() throws Exception {
        // The stored state is left untouched while referenced images are missing.
        if (missingImages) return;
        JSONArray names = new JSONArray();
        for (File image : images) names.put(image.getName());
        JSONObject value = new JSONObject().put("description", description).put("images", names);
        if (metadata != null) value.put("metadata", metadata);
        if (!receipt.isEmpty()) value.put("receipt", receipt);
        byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
        FileOutputStream stream = state.startWrite();
        try {
            stream.write(bytes);
            state.finishWrite(stream);
            // The receipt only counts as saved once the written bytes read back unchanged.
            receiptSaved = false;
            if (!Arrays.equals(bytes, state.readFully()))
                throw new IOException("反馈暂存未保存，请重试");
            receiptSaved = !receipt.isEmpty();
        } catch (Exception error) {
            state.failWrite(stream);
            throw error;
        }
    }

    /**
     * Skips the write when this exact receipt is already stored. After a full save, an empty value
     * leaves receiptSaved false and so ends in the exception.
     */
    void acknowledge(String value) throws Exception {
        if (receiptSaved && receipt.equals(value)) return;
        receipt = value;
        save();
        if (!receiptSaved) throw new IOException("成功回执尚未保存");
    }

    JSONObject freeze(Context context) throws Exception {
        if (missingImages) throw new IOException("部分截图暂存已丢失，请重新选择截图，或修改描述后作为新反馈提交。");
        // The trimmed text replaces the stored description. The limit counts code points, so an
        // emoji made of two chars counts as one.
        description = description.trim();
        if (description.isEmpty() || description.codePointCount(0, description.length()) > 2000)
            throw new IOException("请填写1至2000字的问题描述");
        // Metadata is built only once per draft, so retries after a failure resend the same
        // submission_id until changed() discards it; its description is the text at that first
        // freeze.
        if (metadata == null) metadata = new JSONObject().put("submission_id", UUID.randomUUID().toString())
                .put("description", description)
                .put("app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName)
                .put("app_version_code", context.getPackageManager().getPackageInfo(context
                        .getPackageName(), 0).versionCode)
                .put("android_api", Build.VERSION.SDK_INT);
        save();
        // Returns a reparsed copy so the caller cannot alter the stored metadata.
        return new JSONObject(metadata.toString());
    }

    void clear() throws Exception {
        // Every field is saved first so that a failed save can put the draft back exactly.
        ArrayList<File> deleted = new ArrayList<>(images);
        String oldDescription = description;
        String oldReceipt = receipt;
        JSONObject oldMetadata = metadata;
        boolean oldMissing = missingImages;
        images.clear();
        description = "";
        receipt = "";
        metadata = null;
        missingImages = false;
        // Image files are deleted only after the save succeeds, so the stored state never names an
        // image that was removed.
        try {
            save();
        } catch (Exception error) {
            images.addAll(deleted);
            description = oldDescription;
            receipt = oldReceipt;
            metadata = oldMetadata;
            missingImages = oldMissing;
            // Recomputed from whatever pending.json now holds, since the failed write may or may
            // not have replaced the receipt; a read error leaves it false.
            receiptSaved = false;
            try {
                receiptSaved = !receipt.isEmpty() && receipt.equals(new JSONObject(new String(state.readFully(),
                        StandardCharsets.UTF_8)).optString("receipt", ""));
            } catch (Exception ignored) {}
            throw error;
        }
        // Images that fail to delete are left as orphans for the constructor to remove.
        for (File image : deleted) image.delete();
    }
}
