/*
 * Reads the bundled build-meta.json asset as JSON, and label turns its versionName and buildId
 * into a display string, with a fallback text for each missing field.
 */
package cn.vallanor.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class BuildInfo {
    private BuildInfo() {}
    static JSONObject metadata(Context context) {
        try (InputStream stream = context.getAssets().open(
                "build-meta.json")) {
            ByteArrayOutputStream output =
                    new ByteArrayOutputStream();
            byte[] buffer = new byte[1024]; int read;
            while ((read = stream.read(buffer)) != -1) {
                // Input over 8 KiB yields an empty object instead of a partial parse. For example,
                // 7,500 bytes already read plus a 1,024-byte chunk exceeds 8,192.
                if (output.size() + read > 8 * 1024) {
                    return new JSONObject();
                }
                output.write(buffer, 0, read);
            }
            return new JSONObject(new String(
                    output.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception ignored) { return new JSONObject(); }
    }
    static String label(Context context) {
        JSONObject metadata = metadata(context);
        return "版本 " + metadata.optString("versionName", "未知")
                + " · 构建 " + metadata.optString("buildId", "未知");
    }
}
