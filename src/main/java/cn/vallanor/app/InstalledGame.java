/*
 * Decides offline whether the target game package is installed and matches one registered build,
 * returning a State with a reason key. Registry.load prefers the cached catalog and falls back on
 * the bundled JSON asset. observe snapshots PackageManager data into an Observation, and evaluate
 * runs an ordered chain of checks that returns at the first failure. check stops before hashing,
 * while verify also compares the base APK digest with the matching Entry. merge lets fetched
 * entries extend the bundled list only when their signer sets are already known and they never
 * contradict a bundled version.
 */
package cn.vallanor.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 离线检查国服官方游戏包是否已安装，并与登记表中的版本、签名和 base APK 摘要比对。
 */
public final class InstalledGame {

    /**
     * The only package name parse accepts and the only package observe queries.
     */
    public static final String PACKAGE = "com.tencent.tmgp.supercell.clashroyale";
    public static final String DOWNLOAD_URL =
            "https://sj.qq.com/appdetail/" + PACKAGE;
    public static final String REGISTRY_ASSET = "installed-game.json";
    /**
     * Used by verify; FILE_SHA256 instead hashes the raw bytes of the whole file.
     */
    public static final Hasher CONTENT_SHA256 = ApkContent::sha256;
    /**
     * Reads in 1 MiB chunks, so memory use does not grow with the APK size.
     */
    public static final Hasher FILE_SHA256 = file -> {
        try (InputStream input = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[1024 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
            return hex(digest.digest());
        } catch (NoSuchAlgorithmException error) {
            // Rethrown unchecked because Hasher only declares IOException; evaluate does not catch
            // it, so it propagates to the caller.
            throw new IllegalStateException(error);
        }
    };

    private InstalledGame() {
    }

    /**
     * evaluate turns an IOException from sha256 into UNREADABLE, so implementations should use it
     * only for read failures.
     */
    public interface Hasher {
        String sha256(File file) throws IOException;
    }

    public enum State {
        MISSING("official_game_missing"),
        UNVERIFIED("official_game_unverified"),
        UNSUPPORTED("official_game_unsupported"),
        UNREADABLE("official_game_unreadable"),
        READY("");

        public final String reason;

        State(String reason) {
            this.reason = reason;
        }
    }

    /**
     * entry is set only once a registered version was found; contentVerified is true only when a
     * hasher ran and its digest matched.
     */
    public static final class Result {
        public final State state;
        public final Entry entry;
        public final boolean contentVerified;

        Result(State state, Entry entry, boolean contentVerified) {
            this.state = state;
            this.entry = entry;
            this.contentVerified = contentVerified;
        }

        public boolean ready() {
            return state == State.READY;
        }
    }

    public static final class Registry {
        public final String packageName;
        public final List<Entry> games;

        private Registry(String packageName, List<Entry> games) {
            this.packageName = packageName;
            this.games = Collections.unmodifiableList(games);
        }

        /**
         * The bundled table is parsed first, so a broken asset throws even when the cache would
         * have worked, while any cache failure is silently ignored.
         */
        public static Registry load(Context context) throws Exception {
            Registry bundled = bundled(context);
            try {
                return new InstalledGameCatalog(context, bundled).cached();
            } catch (Exception ignored) {
                // 缓存不可用时使用内置登记表。
            }
            return bundled;
        }

        static Registry bundled(Context context) throws Exception {
            try (InputStream input = context.getApplicationContext()
                    .getAssets().open(REGISTRY_ASSET);
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Checked before writing, so an asset of exactly 32768 bytes is accepted and
                    // one byte more is rejected.
                    if (output.size() + count > 32768) {
                        throw new IOException("国服登记表过大");
                    }
                    output.write(buffer, 0, count);
                }
                return parse(output.toString("UTF-8"));
            }
        }

        public static Registry parse(String json) throws Exception {
            JSONObject object = new JSONObject(json);
            // Only schema 2 is understood; any other number rejects the whole table.
            if (object.getInt("schema") != 2) {
                throw new IOException("国服登记表版本尚未支持");
            }
            String packageName = text(object, "packageName", 128);
            if (!PACKAGE.equals(packageName)) {
                throw new IOException("国服登记包名不符");
            }
            JSONArray array = object.getJSONArray("games");
            if (array.length() == 0 || array.length() > 32) {
                throw new IOException("国服登记表数量异常");
            }
            List<Entry> games = new ArrayList<>();
            Set<Long> versions = new HashSet<>();
            for (int index = 0; index < array.length(); index++) {
                Entry entry = new Entry(array.getJSONObject(index));
                // Version codes must be unique because find returns the first match and would hide
                // a later entry.
                if (!versions.add(entry.versionCode)) {
                    throw new IOException("国服登记表含重复版本");
                }
                games.add(entry);
            }
            return new Registry(packageName, games);
        }

        /**
         * Starts from the bundled entries, so fetched data can add versions but never replace or
         * drop bundled ones.
         */
        static Registry merge(Registry bundled, Registry fetched)
                throws IOException {
            List<Entry> games = new ArrayList<>(bundled.games);
            for (Entry remote : fetched.games) {
                // knowsSigner compares whole sets, so a remote entry must carry exactly the signer
                // set of some bundled entry.
                if (!bundled.knowsSigner(remote.signerSha256)) {
                    throw new IOException("兼容登记的游戏签名未受信任");
                }
                Entry local = bundled.find(remote.versionCode);
                if (local == null) {
                    // Only unknown versions are appended; a remote copy of a bundled version, if
                    // identical, adds nothing.
                    games.add(remote);
                    continue;
                }
                // 内置表已有的版本号，新登记的各字段必须与之完全一致。
                if (!local.contentSha256.equals(remote.contentSha256)
                        || !local.libgSha256.equals(remote.libgSha256)
                        || !local.signerSha256.equals(remote.signerSha256)
                        || !local.contentFingerprint.equals(remote.contentFingerprint)
                        || !local.versionName.equals(remote.versionName)) {
                    throw new IOException("兼容登记与内置基准冲突");
                }
            }
            // The cap applies after merging: 30 bundled entries plus 3 new ones give 33 and fail.
            if (games.size() > 32) {
                throw new IOException("国服登记表数量异常");
            }
            return new Registry(PACKAGE, games);
        }

        Entry find(long versionCode) {
            for (Entry entry : games) {
                if (entry.versionCode == versionCode) return entry;
            }
            return null;
        }

        /**
         * Set equality, not overlap: an observed set {a, b} does not match an entry registered
         * with {a} alone.
         */
        boolean knowsSigner(Set<String> signerSha256) {
            for (Entry entry : games) {
                if (entry.signerSha256.equals(signerSha256)) {
                    return true;
                }
            }
            return false;
        }
    }

    public static final class Entry {
        public final String versionName;
        public final long versionCode;
        public final String contentFingerprint;
        public final String contentSha256;
        public final String libgSha256;
        public final Set<String> signerSha256;

        /**
         * Rejects empty or overlong text, digests that are not 64 lowercase hex characters, an
         * empty signer list and non-positive version codes; repeated signers collapse into one set
         * element.
         */
        Entry(JSONObject object) throws Exception {
            versionName = text(object, "versionName", 64);
            versionCode = object.getLong("versionCode");
            contentFingerprint = text(object, "contentFingerprint", 64);
            contentSha256 = hex(object, "contentSha256");
            libgSha256 = hex(object, "libgSha256");
            JSONArray array = object.getJSONArray("signerSha256");
            Set<String> signers = new HashSet<>();
            for (int index = 0; index < array.length(); index++) {
                String signer = array.getString(index);
                if (!signer.matches("[0-9a-f]{64}")) {
                    throw new IOException("登记的签名摘要格式错误");
                }
                signers.add(signer);
            }
            if (signers.isEmpty() || versionCode <= 0) {
                throw new IOException("登记项不完整");
            }
            signerSha256 = Collections.unmodifiableSet(signers);
        }

        public String baseId() {
            return contentSha256;
        }
    }

    public static final class Observation {
        public final long versionCode;
        public final long lastUpdateTime;
        public final Set<String> signerSha256;
        public final File baseApk;
        public final List<File> splitApks;

        public Observation(long versionCode, long lastUpdateTime,
                           Set<String> signerSha256, File baseApk,
                           List<File> splitApks) {
            this.versionCode = versionCode;
            this.lastUpdateTime = lastUpdateTime;
            // null inputs become empty collections, so evaluate can test them without null checks;
            // an empty signer set then yields UNREADABLE.
            this.signerSha256 = signerSha256 == null
                    ? Collections.emptySet() : signerSha256;
            this.baseApk = baseApk;
            this.splitApks = splitApks == null
                    ? Collections.emptyList() : splitApks;
        }
    }

    /** 轻量检查：只比对包信息与签名，不计算 APK 摘要。 */
    public static Result check(Context context) throws Exception {
        return evaluate(Registry.load(context), observe(context), null);
    }

    /** 完整检查：额外校验 base APK 的内容摘要。 */
    public static Result verify(Context context) throws Exception {
        return evaluate(Registry.load(context), observe(context),
                CONTENT_SHA256);
    }

    public static Result evaluate(Registry registry, Observation observation,
                           Hasher hasher) {
        // A null observation means observe got NameNotFoundException, the only path to MISSING.
        if (observation == null) {
            return new Result(State.MISSING, null, false);
        }
        // Matches the zero-filled placeholder observe returns when the package exists but cannot
        // be read or is disabled.
        if (observation.signerSha256.isEmpty()
                || observation.baseApk == null) {
            return new Result(State.UNREADABLE, null, false);
        }
        if (!registry.knowsSigner(observation.signerSha256)) {
            return new Result(State.UNVERIFIED, null, false);
        }
        Entry entry = registry.find(observation.versionCode);
        // Installs with any split APK are rejected, because only the single base file is ever
        // compared.
        if (entry == null || !observation.splitApks.isEmpty()) {
            return new Result(State.UNSUPPORTED, null, false);
        }
        // 已登记版本的签名集合必须完全相同。
        if (!entry.signerSha256.equals(observation.signerSha256)) {
            return new Result(State.UNVERIFIED, entry, false);
        }
        if (!observation.baseApk.isFile() || !observation.baseApk.canRead()) {
            return new Result(State.UNREADABLE, null, false);
        }
        // Without a hasher the result is READY but contentVerified stays false.
        if (hasher == null) {
            return new Result(State.READY, entry, false);
        }
        try {
            if (!entry.contentSha256.equals(hasher.sha256(observation.baseApk))) {
                return new Result(State.UNVERIFIED, entry, false);
            }
        } catch (IOException error) {
            return new Result(State.UNREADABLE, entry, false);
        }
        return new Result(State.READY, entry, true);
    }

    /** 读取官方包的版本、签名摘要和 APK 路径；未安装时返回 null。 */
    public static Observation observe(Context context) {
        PackageManager packages = context.getPackageManager();
        final PackageInfo info;
        try {
            // GET_SIGNING_CERTIFICATES fills signingInfo from API 28; older systems fill the
            // signatures array instead.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? PackageManager.GET_SIGNING_CERTIFICATES
                    : PackageManager.GET_SIGNATURES;
            info = packages.getPackageInfo(PACKAGE, flags);
        } catch (PackageManager.NameNotFoundException missing) {
            return null;
        } catch (RuntimeException error) {
            // 已安装但不可枚举等异常状态不能伪装成安全的“包缺失”。
            return new Observation(0, 0, null, null, null);
        }
        ApplicationInfo application = info.applicationInfo;
        // A disabled app is reported through the unreadable placeholder, not as missing.
        if (application == null || !application.enabled) {
            return new Observation(0, 0, null, null, null);
        }
        Set<String> signers = signers(info);
        // publicSourceDir is preferred, with sourceDir used when it is null.
        String base = application.publicSourceDir != null
                ? application.publicSourceDir : application.sourceDir;
        List<File> splits = new ArrayList<>();
        String[] splitPaths = application.splitPublicSourceDirs != null
                ? application.splitPublicSourceDirs
                : application.splitSourceDirs;
        if (splitPaths != null) {
            for (String path : splitPaths) {
                if (path != null) splits.add(new File(path));
            }
        }
        // getLongVersionCode exists from API 28; before that the int versionCode is the whole
        // value.
        long version = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode;
        return new Observation(version, info.lastUpdateTime, signers,
                base != null ? new File(base) : null, splits);
    }

    private static Set<String> signers(PackageInfo info) {
        Set<String> result = new HashSet<>();
        try {
            Signature[] signatures;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                SigningInfo signingInfo = info.signingInfo;
                if (signingInfo == null) return result;
                signatures = signingInfo.getApkContentsSigners();
            } else {
                signatures = info.signatures;
            }
            if (signatures != null) {
                for (Signature signature : signatures) {
                    // Each certificate is reduced to the lowercase hex SHA-256 of its encoded
                    // bytes, the same format the registry stores.
                    result.add(sha256(signature.toByteArray()));
                }
            }
        } catch (Exception malformed) {
            // A partly filled set is cleared so any failure reads as no signers, which evaluate
            // reports as UNREADABLE.
            result.clear();
        }
        return result;
    }

    static String sha256(byte[] value) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(value));
    }

    private static String hex(byte[] value) {
        StringBuilder text = new StringBuilder(value.length * 2);
        for (byte item : value) {
            // Masking with 0xff stops sign extension, so byte -1 prints as "ff" rather than a
            // negative value.
            text.append(String.format("%02x", item & 0xff));
        }
        return text.toString();
    }

    private static String text(JSONObject object, String name, int maximum)
            throws Exception {
        String value = object.getString(name);
        // Length counts UTF-16 chars; an empty string is always rejected.
        if (value.isEmpty() || value.length() > maximum) {
            throw new IOException("登记字段无效：" + name);
        }
        return value;
    }

    private static String hex(JSONObject object, String name)
            throws Exception {
        String value = object.getString(name);
        // Uppercase hex is rejected, so stored digests compare to computed ones with plain equals.
        if (!value.matches("[0-9a-f]{64}")) {
            throw new IOException("登记摘要格式错误：" + name);
        }
        return value;
    }
}
