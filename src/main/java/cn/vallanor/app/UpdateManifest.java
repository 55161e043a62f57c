/*
 * The release manifest of the update server and the routes to it. The static methods read the
 * bundled update-config.json: manifest_url (required), apk_base_url (optional), and the backup
 * route, either as backup_manifest_url / backup_apk_base_url or as backup_host with the default
 * paths. Each accepted host is added to the caller's host set. A manifest holds the app and player
 * artifacts and the minimum codes for sync and replay; every URL in it must be HTTPS on one of the
 * configured hosts. Example manifest:
 * {"app":{"code":2,"version":"1.1.0","sha256":"<64 hex>","size":5120,
 *   "url":"https://localhost:8444/updates/stable/apks/cn.vallanor.app-2.apk","notes":"...",
 *   "min_sdk":26,"abis":[],"contract":0,"resource_bytes":0},
 *  "player":{...},"min_sync_app":1,"min_replay_app":1,"min_replay_player":1}
 */
package cn.vallanor.app;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class UpdateManifest {
    /** Pinned signer digests of the two packages, as AppUpdater.taskArtifact uses them. */
    static final String APP_CERTIFICATE =
            "13234b4818e30b80a85faa27b437438ddc7cc278be1d0dbf5ec49afe6285433f";
    static final String PLAYER_CERTIFICATE =
            "9e2a756f74c33039156bc5aee73990c9174e00c238e0a39f720181378d731087";

    final JSONObject json;
    final Artifact app;
    final Artifact player;
    final long syncApp;
    final long replayApp;
    final long replayPlayer;

    UpdateManifest(JSONObject json, Set<String> hosts) throws Exception {
        this.json = json;
        app = new Artifact(json.getJSONObject("app"), "cn.vallanor.app",
                APP_CERTIFICATE, hosts);
        player = new Artifact(json.getJSONObject("player"), "cn.vallanor.player",
                PLAYER_CERTIFICATE, hosts);
        syncApp = json.optLong("min_sync_app", 0L);
        replayApp = json.optLong("min_replay_app", 0L);
        replayPlayer = json.optLong("min_replay_player", 0L);
    }

    /** Only an absolute https URL with a host passes; the host is not checked here. */
    static URI https(String url) throws Exception {
        URI uri = new URI(url);
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null) {
            throw new IOException("更新地址必须使用 HTTPS");
        }
        return uri;
    }

    static String configuredEndpoint(JSONObject config, Set<String> hosts) throws Exception {
        return accept(config.getString("manifest_url"), hosts);
    }

    /** An absent base gives "", and downloads then use each artifact's own url. */
    static String configuredApkBase(JSONObject config, Set<String> hosts) throws Exception {
        String base = config.optString("apk_base_url", "");
        return base.isEmpty() ? "" : accept(base, hosts);
    }

    /** The key's URL, else defaultPath on backup_host, else "" for no backup route. */
    static String configuredBackup(JSONObject config, Set<String> hosts, String key,
                                   String defaultPath) throws Exception {
        String url = config.optString(key, "");
        if (url.isEmpty()) {
            String host = config.optString("backup_host", "");
            if (host.isEmpty()) return "";
            url = "https://" + host + defaultPath;
        }
        return accept(url, hosts);
    }

    private static String accept(String url, Set<String> hosts) throws Exception {
        hosts.add(https(url).getHost());
        return url;
    }

    static final class Artifact {
        final JSONObject json;
        final String pkg;
        final long code;
        final String version;
        final String sha;
        final long bytes;
        final String url;
        final String notes;
        final String certificate;
        final int minSdk;
        final int contract;
        final long resourceBytes;
        /** Supported ABIs; empty means any. */
        private final String[] abis;

        Artifact(JSONObject json, String packageName, String certificateSha256Hex,
                 Set<String> hosts) throws Exception {
            this.json = json;
            pkg = packageName;
            certificate = certificateSha256Hex;
            code = json.getLong("code");
            version = json.getString("version");
            sha = json.getString("sha256");
            bytes = json.getLong("size");
            url = json.getString("url");
            notes = json.optString("notes", "");
            minSdk = json.getInt("min_sdk");
            contract = json.optInt("contract", 0);
            resourceBytes = json.optLong("resource_bytes", 0L);
            JSONArray list = json.optJSONArray("abis");
            abis = new String[list == null ? 0 : list.length()];
            for (int index = 0; index < abis.length; index++) abis[index] = list.getString(index);
            if (code <= 0 || version.isEmpty() || !sha.matches("[0-9a-f]{64}")
                    || bytes <= 0 || bytes > 2L * 1024 * 1024 * 1024 || minSdk <= 0
                    || contract < 0 || resourceBytes < 0
                    || !hosts.contains(https(url).getHost())) {
                throw new IOException("发布清单无效");
            }
        }

        /** The same release: package, code, digest and size all match. */
        boolean same(Artifact other) {
            return other != null && pkg.equals(other.pkg) && code == other.code
                    && sha.equals(other.sha) && bytes == other.bytes;
        }

        boolean deviceCompatible(int sdkInt, String[] deviceAbis) {
            if (sdkInt < minSdk) return false;
            if (abis.length == 0) return true;
            for (String abi : deviceAbis) {
                if (Arrays.asList(abis).contains(abi)) return true;
            }
            return false;
        }

        /** The package plus the worst-case staging of a ranged download. */
        long downloadSpace() {
            return bytes + FileDownload.stagingBytes(bytes);
        }

        /** The url's file name under apkBase, or the url itself when no base is given. */
        String downloadUrl(String apkBase) {
            if (apkBase.isEmpty()) return url;
            return (apkBase.endsWith("/") ? apkBase : apkBase + "/")
                    + url.substring(url.lastIndexOf('/') + 1);
        }
    }
}
