/*
 * Handles three actions: reading the favorite flag of a cloud-archived match, setting that flag,
 * and serving precomputed environment statistics. Each action returns an envelope string built by
 * CampCoreEnvelope. The favorite paths validate the payload, get a cloud session, resolve the
 * archive ID and re-check that the session is unchanged. Only then do they call the cloud API,
 * mapping its failures to envelope codes. The environment path validates view options, starts at
 * most one throttled background snapshot refresh, and builds per-mode JSON from the loaded
 * snapshot. Built views are cached under a lock and tagged with a generation counter that each
 * successful refresh increments, so outdated views are rebuilt on the next request.
 */
package cn.vallanor.app;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

final class CampCoreS1Data {
    private static final String TAG = "camp-core";
    private static final String FAVORITE_AUTH = "收藏仅支持云端已归档的对局，请先登录并同步。";
    private static final String FAVORITE_MISSING = "云端尚无此对局，请先同步战绩。";
    private static final String FAVORITE_LIMIT = "营地账号的收藏已达100场，请在任一游戏账号中先取消一场，再重试。";
    private static final String FAVORITE_UNSUPPORTED = "云端暂不支持收藏，请稍后重试。";
    private static final String FAVORITE_WRITE_FAILED = "收藏操作未完成，请检查网络后重试。";
    private static final String FAVORITE_RECEIPT = "收藏回执无效";
    private static final String STALE_MESSAGE = "账号或数据已变化，请重新加载后重试。";
    private static final ZoneId BEIJING = ZoneId.of("Asia/Shanghai");
    private static final String FAVORITE_NO_SESSION = "请先登录营地账号，再收藏已归档的对局。";
    private static final String FAVORITE_READ_FAILED = "收藏状态暂时无法读取，请检查网络后重试。";
    private static final String ENVIRONMENT_MISSING = "环境样本暂未载入";
    /**
     * Minimum time after a finished refresh attempt, successful or not, before kickRefresh starts
     * another one.
     */
    private static final long ENVIRONMENT_CHECK_GAP_MS = 60_000L;
    private static final int ENVIRONMENT_VIEW_LIMIT = 4;
    /**
     * Guards ENVIRONMENT_VIEWS and the whole load-and-build in environmentViews, so requests build
     * views one at a time and never see a half-filled map.
     */
    private static final Object ENVIRONMENT_LOCK = new Object();
    /**
     * Increased by the refresh thread each time a refresh reports new data. Cached views carry the
     * value they were built under and are reused only while it still matches.
     */
    private static final AtomicLong ENVIRONMENT_GENERATION = new AtomicLong();
    /**
     * Access-ordered map (third constructor argument true) that drops its least recently used
     * entry once it holds more than ENVIRONMENT_VIEW_LIMIT keys.
     */
    private static final LinkedHashMap<String, CachedViews> ENVIRONMENT_VIEWS =
            new LinkedHashMap<String, CachedViews>(8, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, CachedViews> eldest) {
                    return size() > ENVIRONMENT_VIEW_LIMIT;
                }
            };
    /**
     * True while a background refresh thread runs. The compare-and-set in kickRefresh lets only
     * one thread start, and withRefreshing reports the current value to the caller.
     */
    private static final AtomicBoolean ENVIRONMENT_REFRESHING = new AtomicBoolean();
    /**
     * Wall-clock time the last refresh attempt finished. Zero means none has finished yet, so the
     * first environment request always starts a refresh.
     */
    private static final AtomicLong ENVIRONMENT_CHECKED_AT = new AtomicLong();

    private CampCoreS1Data() {}

    /**
     * Dispatches on action name. An action not listed here returns null rather than an envelope.
     */
    static String run(
            Context context,
            Activity activity,
            String action,
            JSONObject payload
    ) throws Exception {
        switch (action) {
            case "favoriteStatus":
                return favoriteStatus(context, payload);
            case "setFavorite":
                return setFavorite(context, payload);
            case "environment":
                return environment(context, payload);
            default:
                return null;
        }
    }

    /**
     * Reads the favorite flag of one record. Checks run in a fixed order: payload keys, IDs,
     * session, archive ID, then session freshness. Each failure returns its own envelope code, and
     * only a request that passes all of them reaches the network.
     */
    private static String favoriteStatus(
            Context context,
            JSONObject payload
    ) throws Exception {
        exact(payload, "accountId", "recordId");
        String accountId = account(payload);
        String recordId = record(payload);
        ProductSession session = cloud(context);
        if (session == null) {
            return CampCoreEnvelope.fail("AUTH_REQUIRED", FAVORITE_AUTH);
        }
        String archiveId = archive(session, accountId);
        if (archiveId == null) {
            return CampCoreEnvelope.fail("NOT_FOUND", FAVORITE_MISSING);
        }
        // Re-reads the session after the archive lookup. If the endpoint, user or token changed in
        // between, the archive ID may belong to another login, so the call is refused as STALE.
        if (!current(context, session)) {
            return CampCoreEnvelope.fail("STALE", STALE_MESSAGE);
        }
        JSONObject response;
        try {
            response = new CloudApi(session.endpoint).request(
                    "GET",
                    "/v1/archives/" + archiveId + "/battles/" + recordId,
                    null,
                    session.token
            );
        } catch (CloudApi.Failure error) {
            // A 404 means the record is not archived in the cloud. Every other API failure, and
            // any other exception, is reported as NETWORK, with retry hints only when a
            // CloudApi.Failure supplies them.
            if (error.status == 404) {
                return CampCoreEnvelope.fail(
                        "NOT_FOUND", FAVORITE_MISSING, error.retryAfterMs, error.code);
            }
            return CampCoreEnvelope.fail(
                    "NETWORK", FAVORITE_READ_FAILED, error.retryAfterMs, error.code);
        } catch (Exception error) {
            return CampCoreEnvelope.fail("NETWORK", FAVORITE_READ_FAILED);
        }
        // A response whose favorite is missing or not a real boolean is treated as a server
        // without the feature, not as false.
        if (!(response.opt("favorite") instanceof Boolean)) {
            return CampCoreEnvelope.fail("UNSUPPORTED", FAVORITE_UNSUPPORTED);
        }
        JSONObject data = new JSONObject();
        data.put("favorite", response.getBoolean("favorite"));
        // The revision is optional here. An absent or empty value leaves the field out instead of
        // sending an empty string.
        String revision = response.optString("archive_revision", "");
        if (!revision.isEmpty()) data.put("archive_revision", revision);
        return CampCoreEnvelope.ok(data);
    }

    /**
     * Writes the favorite flag after the same checks as favoriteStatus, and favorite must be a
     * JSON boolean, so a string such as "true" is a bad request. sent records that the request may
     * have reached the server, and confirmed records that a valid receipt came back. uncertain
     * uses both so that a write which may have changed server state is not reported as a plain
     * failure.
     */
    private static String setFavorite(
            Context context,
            JSONObject payload
    ) throws Exception {
        exact(payload, "accountId", "recordId", "favorite");
        String accountId = account(payload);
        String recordId = record(payload);
        Object favoriteValue = payload.opt("favorite");
        if (!(favoriteValue instanceof Boolean)) {
            throw new CampCoreService.BadRequest();
        }
        boolean favorite = (Boolean) favoriteValue;
        ProductSession session = cloud(context);
        if (session == null) {
            return CampCoreEnvelope.fail("AUTH_REQUIRED", FAVORITE_AUTH);
        }
        String archiveId = archive(session, accountId);
        if (archiveId == null) {
            return CampCoreEnvelope.fail("NOT_FOUND", FAVORITE_MISSING);
        }
        if (!current(context, session)) {
            return CampCoreEnvelope.fail("STALE", STALE_MESSAGE);
        }
        boolean sent = false;
        boolean confirmed = false;
        try {
            JSONObject body = new JSONObject();
            body.put("favorite", favorite);
            // From here on the request may have reached the server.
            sent = true;
            JSONObject response = new CloudApi(session.endpoint).request(
                    "PUT",
                    "/v1/archives/" + archiveId + "/battles/" + recordId
                            + "/favorite",
                    body,
                    session.token
            );
            // The receipt counts only if it echoes the requested boolean and carries
            // archive_revision. Otherwise the write is reported as BAD_REQUEST with the receipt
            // message, and confirmed stays false.
            if (!(response.opt("favorite") instanceof Boolean)
                    || response.getBoolean("favorite") != favorite
                    || !response.has("archive_revision")) {
                return CampCoreEnvelope.fail("BAD_REQUEST", FAVORITE_RECEIPT);
            }
            confirmed = true;
            JSONObject data = new JSONObject();
            data.put("favorite", favorite);
            // visible is passed on only when the server sends it as a boolean.
            if (response.opt("visible") instanceof Boolean) {
                data.put("visible", response.getBoolean("visible"));
            }
            data.put(
                    "archive_revision",
                    response.optString("archive_revision", ""));
            return CampCoreEnvelope.ok(data);
        } catch (CloudApi.Failure error) {
            // Branches are tried in order. The favorite_limit_reached code wins over any status,
            // 401 means the session was rejected, 404 means the record is gone, and
            // 400/403/409/422 are definite refusals. Any other status, such as 500, falls through
            // to uncertain, which reports UNCONFIRMED because sent is already true.
            sent = true;
            if ("favorite_limit_reached".equals(error.code)) {
                return CampCoreEnvelope.fail(
                        "BAD_REQUEST",
                        FAVORITE_LIMIT,
                        error.retryAfterMs,
                        error.code
                );
            }
            if (error.status == 401) {
                return CampCoreEnvelope.fail(
                        "AUTH_REQUIRED",
                        FAVORITE_NO_SESSION,
                        error.retryAfterMs,
                        error.code
                );
            }
            if (error.status == 404) {
                return CampCoreEnvelope.fail(
                        "NOT_FOUND", FAVORITE_MISSING, error.retryAfterMs, error.code);
            }
            if (error.status == 400
                    || error.status == 403
                    || error.status == 409
                    || error.status == 422) {
                return CampCoreEnvelope.fail(
                        "BAD_REQUEST", FAVORITE_WRITE_FAILED,
                        error.retryAfterMs, error.code);
            }
            return uncertain(sent, confirmed, error);
        } catch (Exception error) {
            return uncertain(sent, confirmed, error);
        }
    }

    /**
     * Chooses between "unconfirmed" and "failed". When the request may have been sent and no valid
     * receipt was seen, the server state is unknown, so UNCONFIRMED is returned without retry
     * hints. Otherwise the result is NETWORK, copying retryAfterMs and code from a
     * CloudApi.Failure and using 0 and an empty code for other exceptions. In setFavorite sent is
     * set before the request, so NETWORK is reached only for errors before that point or after
     * confirmation.
     */
    private static String uncertain(
            boolean sent,
            boolean confirmed,
            Exception error
    ) {
        if (sent && !confirmed) {
            return CampCoreEnvelope.fail("UNCONFIRMED", "本次操作结果未确认，请稍后重新查看。");
        }
        long retryAfterMs = 0L;
        String code = "";
        if (error instanceof CloudApi.Failure) {
            CloudApi.Failure failure = (CloudApi.Failure) error;
            retryAfterMs = failure.retryAfterMs;
            code = failure.code;
        }
        return CampCoreEnvelope.fail(
                "NETWORK", FAVORITE_WRITE_FAILED, retryAfterMs, code);
    }

    /**
     * Builds one environment view. All seven keys go through exact; the other options fall back to
     * defaults when absent or null. A refresh may start in the background, but this request is
     * answered from the snapshot loaded now. Fresher data appears once that refresh bumps the
     * generation.
     */
    private static String environment(
            Context context,
            JSONObject payload
    ) throws Exception {
        exact(
                payload,
                "period",
                "mode",
                "section",
                "deckSort",
                "cardSort",
                "deckFlipped",
                "cardFlipped"
        );
        // An absent or null period yields the fallback "", which the next check turns into a bad
        // request.
        String period = choice(payload, "period", EnvironmentView.PERIODS, "");
        if (period.isEmpty()) throw new CampCoreService.BadRequest();
        String mode = choice(payload, "mode", EnvironmentView.MODES, "all");
        String section = choice(
                payload,
                "section",
                new String[]{"decks", "cards"},
                "decks"
        );
        String deckSort = choice(
                payload,
                "deckSort",
                EnvironmentView.SORTS,
                "usage"
        );
        String cardSort = choice(
                payload,
                "cardSort",
                EnvironmentView.SORTS,
                "usage"
        );
        boolean deckFlipped = flag(payload, "deckFlipped");
        boolean cardFlipped = flag(payload, "cardFlipped");
        File cache = new File(context.getFilesDir(), "environment-snapshots");
        // Fallback source for snapshot files, reading them from the app's bundled assets.
        EnvironmentSnapshots.Fetch bundled = name -> bundled(context, name);
        kickRefresh(context, cache, bundled);
        // The cache key covers every option except mode, because environmentViews builds all modes
        // at once. For example, period p with all defaults gives
        // "p|decks|usage|usage|false|false", and requests for different modes share that entry.
        String key = period
                + '|' + section
                + '|' + deckSort
                + '|' + cardSort
                + '|' + deckFlipped
                + '|' + cardFlipped;
        Map<String, String> groups;
        try {
            groups = environmentViews(
                    cache,
                    bundled,
                    key,
                    period,
                    section,
                    deckSort,
                    cardSort,
                    deckFlipped,
                    cardFlipped);
        } catch (Exception error) {
            // Any load or build failure is logged and reported as UNSUPPORTED instead of being
            // thrown to the caller.
            Log.i(TAG, "environment snapshot unavailable", error);
            return CampCoreEnvelope.fail("UNSUPPORTED", ENVIRONMENT_MISSING);
        }
        String json = groups.get(mode);
        // A mode missing from the result means the snapshot has no views entry for it, since
        // environmentBody returns null in that case.
        if (json == null) {
            return CampCoreEnvelope.fail(
                    "INTERNAL", "environment_group_mismatch");
        }
        return withRefreshing(json);
    }

    /**
     * Returns the per-mode JSON for key, reusing the cached map only when it was built under the
     * current generation. Otherwise it loads the snapshot from the cache directory, with the
     * bundled reader as fallback. It then builds every mode in EnvironmentView.MODES, skipping
     * modes the report lacks. The whole method holds ENVIRONMENT_LOCK.
     */
    private static Map<String, String> environmentViews(
            File cache,
            EnvironmentSnapshots.Fetch bundled,
            String key,
            String period,
            String section,
            String deckSort,
            String cardSort,
            boolean deckFlipped,
            boolean cardFlipped
    ) throws Exception {
        synchronized (ENVIRONMENT_LOCK) {
            // The generation is read before loading, so a refresh that finishes during the build
            // is caught by the comparison below.
            long generation = ENVIRONMENT_GENERATION.get();
            CachedViews cached = ENVIRONMENT_VIEWS.get(key);
            if (cached != null && cached.generation == generation) {
                return cached.modes;
            }
            EnvironmentSnapshots.Loaded loaded =
                    EnvironmentSnapshots.load(cache, bundled);
            Map<String, String> modes = new HashMap<>();
            for (String mode : EnvironmentView.MODES) {
                String group = environmentBody(
                        loaded,
                        mode,
                        period,
                        section,
                        deckSort,
                        cardSort,
                        deckFlipped,
                        cardFlipped);
                if (group != null) modes.put(mode, group);
            }
            // Stores the result only if no refresh completed during the build, so views from an
            // older snapshot are never cached as current. The map is cleared first, leaving the
            // new key as its only entry. The built map is returned either way.
            if (generation == ENVIRONMENT_GENERATION.get()) {
                ENVIRONMENT_VIEWS.clear();
                ENVIRONMENT_VIEWS.put(
                        key, new CachedViews(modes, generation));
            }
            return modes;
        }
    }

    /**
     * Converts one mode of the report into the response object, with stale copied from
     * loaded.bundled. Deck and card rows come from rows. dictionary lists name and cost only for
     * the cards those rows reference. Returns null when the report has no views object or no entry
     * for mode.
     */
    private static String environmentBody(
            EnvironmentSnapshots.Loaded loaded,
            String mode,
            String period,
            String section,
            String deckSort,
            String cardSort,
            boolean deckFlipped,
            boolean cardFlipped
    ) throws Exception {
        JSONObject report = loaded.report;
        boolean stale = loaded.bundled;
        JSONObject views = report.optJSONObject("views");
        JSONObject source = views == null
                ? null : views.optJSONObject(mode);
        if (source == null) return null;
        JSONObject meta = report.optJSONObject("meta");
        JSONObject scope = new JSONObject();
        scope.put("battles", source.optLong("battles"));
        scope.put("players", source.optLong("players"));
        JSONObject dictionary = new JSONObject();
        JSONObject catalog = report.optJSONObject("cards");
        if (catalog != null) {
            JSONArray decksIn = source.optJSONArray("decks");
            JSONArray cardsIn = source.optJSONArray("cards");
            // The linked set keeps first-seen order and drops duplicates: deck card keys and tower
            // keys first, then card row keys. Keys absent from the catalog get no dictionary
            // entry.
            Set<String> keys = new LinkedHashSet<>();
            for (int i = 0; decksIn != null && i < decksIn.length(); i++) {
                JSONObject deck = decksIn.optJSONObject(i);
                if (deck == null) continue;
                JSONArray deckCards = deck.optJSONArray("cards");
                for (int j = 0;
                     deckCards != null && j < deckCards.length(); j++) {
                    keys.add(deckCards.optString(j));
                }
                String tower = deck.optString("tower", "");
                if (!tower.isEmpty()) keys.add(tower);
            }
            for (int i = 0; cardsIn != null && i < cardsIn.length(); i++) {
                JSONObject item = cardsIn.optJSONObject(i);
                if (item != null) keys.add(item.optString("key", ""));
            }
            for (String cardKey : keys) {
                JSONObject raw = catalog.optJSONObject(cardKey);
                if (raw == null) continue;
                JSONObject card = new JSONObject();
                // The name falls back to the key itself. cost is copied as-is only when present
                // and not JSON null.
                card.put("name", raw.optString("name", cardKey));
                if (!raw.isNull("cost")) card.put("cost", raw.opt("cost"));
                dictionary.put(cardKey, card);
            }
        }
        JSONObject data = new JSONObject();
        data.put("snapshot_id", snapshotId(report));
        // Missing meta or as_of yields an empty string rather than an absent field.
        data.put("as_of", meta == null ? "" : meta.optString("as_of", ""));
        data.put("period", period);
        data.put(
                "mode",
                mode
        );
        data.put("section", section);
        data.put(
                "decks",
                rows(
                        source.optJSONArray("decks"),
                        deckSort,
                        deckFlipped,
                        true
                )
        );
        data.put(
                "cards",
                rows(
                        source.optJSONArray("cards"),
                        cardSort,
                        cardFlipped,
                        false
                )
        );
        data.put("scope", scope);
        data.put("dictionary", dictionary);
        data.put("dates", dates(meta));
        // The output meta is a whitelist copy holding only listed fields that are present and
        // non-null. It also holds last_run reduced to two counters, where missing counters become
        // 0. When the report has no meta, the field is omitted entirely.
        JSONObject metaValue = new JSONObject();
        if (meta != null) {
            for (String field : new String[]{
                    "players_source",
                    "period_basis",
                    "statistics_basis",
                    "costs_source",
                    "as_of",
                    "effective_until",
                    "last_successful_fetch_at"
            }) {
                if (meta.has(field) && !meta.isNull(field)) {
                    metaValue.put(field, meta.opt(field));
                }
            }
            JSONObject last = meta.optJSONObject("last_run");
            if (last != null) {
                JSONObject lastValue = new JSONObject();
                lastValue.put(
                        "succeeded_players",
                        last.optInt("succeeded_players")
                );
                lastValue.put("raw_records", last.optLong("raw_records"));
                metaValue.put("last_run", lastValue);
            }
            data.put("meta", metaValue);
        }
        data.put("stale", stale);
        return data.toString();
    }

    /**
     * Splices two fields into the serialized view instead of reparsing it. JSONObject.toString
     * ends with '}', which is cut off and replaced. For example, {"a":1} becomes
     * {"a":1,"refreshing":false,"ok":true}. The refreshing flag is read at response time, not when
     * the view was cached.
     */
    private static String withRefreshing(String json) {
        return json.substring(0, json.length() - 1)
                + ",\"refreshing\":"
                + ENVIRONMENT_REFRESHING.get()
                + ",\"ok\":true}";
    }

    /**
     * Builds the date label for the period, or "—" on any failure, including missing meta or date
     * fields. Rolling periods show month, day and time, using effective_until as given. Other
     * periods treat effective_until as an exclusive instant and step back one nanosecond, so a
     * period ending at the start of a day is labeled with the previous day. When both ends format
     * alike, only one date is shown.
     */
    private static String dates(JSONObject meta) {
        try {
            boolean rolling = "rolling".equals(
                    meta.optString("period_basis"));
            String pattern = rolling ? "MM-dd HH:mm" : "MM-dd";
            String from = EnvironmentView.date(
                    meta.getString("effective_from"),
                    pattern
            );
            String until = EnvironmentView.date(
                    rolling
                            ? meta.getString("effective_until")
                            : Instant.parse(
                            meta.getString("effective_until")
                    ).minusNanos(1L).toString(),
                    pattern
            );
            return from.equals(until) ? from : from + "—" + until;
        } catch (Exception error) {
            return "—";
        }
    }

    /**
     * Starts a background snapshot refresh unless one finished within ENVIRONMENT_CHECK_GAP_MS or
     * one is already running. The time check and the compare-and-set are separate steps, so two
     * callers may both pass the time check, but only one wins the flag. The thread fetches
     * snapshot files through the cloud API, also hands refresh the bundled reader, and bumps the
     * generation only when refresh returns true.
     */
    private static void kickRefresh(
            Context context,
            File cache,
            EnvironmentSnapshots.Fetch bundled
    ) {
        long now = System.currentTimeMillis();
        long checked = ENVIRONMENT_CHECKED_AT.get();
        if (checked > 0L && now - checked < ENVIRONMENT_CHECK_GAP_MS) {
            return;
        }
        if (!ENVIRONMENT_REFRESHING.compareAndSet(false, true)) return;
        Thread thread = new Thread(() -> {
            try {
                if (EnvironmentSnapshots.refresh(
                        cache,
                        name -> CloudSync.api(context).environment(name),
                        bundled,
                        System.currentTimeMillis())) {
                    ENVIRONMENT_GENERATION.incrementAndGet();
                }
            } catch (Exception error) {
                Log.i(TAG, "environment refresh unavailable", error);
            } finally {
                // Set in finally, so failed attempts also wait the full gap. The time is written
                // before the flag is cleared, so a caller that sees refreshing false also sees the
                // new time.
                ENVIRONMENT_CHECKED_AT.set(System.currentTimeMillis());
                ENVIRONMENT_REFRESHING.set(false);
            }
        }, "camp-core-environment");
        // A daemon thread does not keep the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Reads an asset under environment/ fully into memory in 8 KiB chunks. The size check runs
     * before each chunk is kept, so no more than the cap is ever buffered. try-with-resources
     * closes the stream on every path.
     */
    private static byte[] bundled(Context context, String asset)
            throws Exception {
        try (InputStream input = context.getAssets().open(
                "environment/" + asset)) {
            ByteArrayOutputStream result =
                    new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            long total = 0L;
            int read;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                // Bundled snapshots are capped at 32 MiB.
                if (total > 33554432L) {
                    throw new IOException("environment_size");
                }
                result.write(buffer, 0, read);
            }
            return result.toByteArray();
        }
    }

    /**
     * Converts meta.as_of to epoch milliseconds. It tries an offset date-time, then an instant,
     * then a local date-time taken as Beijing time. Missing, empty or unparseable values give 0.
     */
    private static long asOfMs(JSONObject report) {
        JSONObject meta = report == null
                ? null : report.optJSONObject("meta");
        String value = meta == null ? "" : meta.optString("as_of", "");
        if (value.isEmpty()) return 0L;
        try {
            return OffsetDateTime.parse(value)
                    .toInstant().toEpochMilli();
        } catch (Exception error) {
            try {
                return Instant.parse(value).toEpochMilli();
            } catch (Exception ignored) {
                try {
                    return LocalDateTime.parse(value)
                            .atZone(BEIJING).toInstant().toEpochMilli();
                } catch (Exception ignoredAgain) {
                    return 0L;
                }
            }
        }
    }

    /**
     * Prefers an explicit meta.snapshot_id. Otherwise it derives one from as_of in Beijing time:
     * hour precision (yyyyMMdd-HH) for rolling periods, day precision otherwise. No meta, or an
     * as_of that is missing, unparseable or not after the epoch, gives "".
     */
    private static String snapshotId(JSONObject report) {
        JSONObject meta = report == null
                ? null : report.optJSONObject("meta");
        if (meta == null) return "";
        String id = meta.optString("snapshot_id", "");
        if (!id.isEmpty()) {
            return id;
        }
        long asOf = asOfMs(report);
        if (asOf <= 0) return "";
        boolean rolling = "rolling".equals(
                meta.optString("period_basis", ""));
        return Instant.ofEpochMilli(asOf).atZone(BEIJING).format(
                DateTimeFormatter.ofPattern(
                        rolling ? "yyyyMMdd-HH" : "yyyyMMdd",
                        Locale.ROOT
                )
        );
    }

    /**
     * Filters and orders rows for output. With sort "rate", only items whose eligible_winrate is
     * true are kept and ranked by win_rate; any other sort keeps every item and ranks by usage.
     * Non-object entries are skipped, and a null array yields an empty one.
     */
    private static JSONArray rows(
            JSONArray source,
            String sort,
            boolean flipped,
            boolean deck
    ) throws Exception {
        JSONArray output = new JSONArray();
        if (source == null) return output;
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            if (item == null) continue;
            if (!"rate".equals(sort)
                    || item.optBoolean("eligible_winrate")) {
                items.add(item);
            }
        }
        String metric = "rate".equals(sort) ? "win_rate" : "usage";
        // Sorts descending by metric, counting missing values as 0.0, and flipped reverses only
        // this primary order. Ties go to more appearances, then to the smaller key, and these
        // tie-breaks ignore flipped. For example, usages 0.5 and 0.3 put 0.5 first, or 0.3 first
        // when flipped. Two items both at 0.4 with 10 and 7 appearances put 10 first either way.
        Collections.sort(items, (left, right) -> {
            int result = Double.compare(
                    right.optDouble(metric, 0.0),
                    left.optDouble(metric, 0.0)
            );
            if (flipped) result = -result;
            if (result != 0) return result;
            result = Long.compare(
                    right.optLong("appearances"),
                    left.optLong("appearances")
            );
            if (result != 0) return result;
            return left.optString("key").compareTo(
                    right.optString("key"));
        });
        for (JSONObject item : items) {
            output.put(deck ? deckRow(item) : cardRow(item));
        }
        return output;
    }

    /**
     * Maps a deck item to its output row. Numeric fields that are null or absent become explicit
     * JSON null rather than a default, and the name falls back to the key. games and appearances
     * both carry appearances, and win_rate is written as win_rate_percent.
     */
    private static JSONObject deckRow(JSONObject item) throws Exception {
        JSONObject row = new JSONObject();
        row.put("deck", item.optString("name", item.optString("key")));
        row.put("key", item.optString("key"));
        JSONArray cards = item.optJSONArray("cards");
        row.put("cards", cards == null ? new JSONArray() : cards);
        row.put("usage", item.isNull("usage")
                ? JSONObject.NULL : item.optDouble("usage"));
        row.put("win_rate_percent", item.isNull("win_rate")
                ? JSONObject.NULL : item.optDouble("win_rate"));
        row.put("games", item.optLong("appearances"));
        row.put("appearances", item.optLong("appearances"));
        row.put("eligible_winrate", item.optBoolean("eligible_winrate"));
        row.put("average_elixir", item.isNull("average_elixir")
                ? JSONObject.NULL : item.optDouble("average_elixir"));
        row.put("four_card_cycle", item.isNull("four_card_cycle")
                ? JSONObject.NULL : item.optDouble("four_card_cycle"));
        row.put("tower", item.optString("tower", ""));
        row.put("decided", item.optLong("decided"));
        return row;
    }

    /**
     * Maps a card item the same way as deckRow, adding the player count and the clean win-rate
     * fields. deck_count is included only when present and non-null.
     */
    private static JSONObject cardRow(JSONObject item) throws Exception {
        JSONObject row = new JSONObject();
        row.put("card", item.optString("name", item.optString("key")));
        row.put("key", item.optString("key"));
        row.put("usage", item.isNull("usage")
                ? JSONObject.NULL : item.optDouble("usage"));
        row.put("win_rate_percent", item.isNull("win_rate")
                ? JSONObject.NULL : item.optDouble("win_rate"));
        row.put("games", item.optLong("appearances"));
        row.put("appearances", item.optLong("appearances"));
        row.put("players", item.optLong("players"));
        row.put("eligible_winrate", item.optBoolean("eligible_winrate"));
        row.put("decided", item.optLong("decided"));
        row.put("clean_win_rate_percent",
                item.isNull("clean_win_rate") || !item.has("clean_win_rate")
                        ? JSONObject.NULL
                        : item.optDouble("clean_win_rate"));
        row.put("clean_decided", item.optLong("clean_decided"));
        row.put("clean_small_sample", item.optBoolean("clean_small_sample"));
        if (item.has("deck_count") && !item.isNull("deck_count")) {
            row.put("deck_count", item.optLong("deck_count"));
        }
        return row;
    }

    /**
     * Returns null when cloud sync is disabled or the session lookup throws, so callers treat both
     * as not signed in.
     */
    private static ProductSession cloud(Context context) {
        if (!CloudSync.enabled(context)) return null;
        try {
            return CloudSync.session(context);
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * True only if a fresh session exists and matches the given one in endpoint, user and token.
     */
    private static boolean current(
            Context context,
            ProductSession session
    ) {
        ProductSession now = cloud(context);
        return now != null
                && now.endpoint.equals(session.endpoint)
                && now.user.equals(session.user)
                && now.token.equals(session.token);
    }

    /**
     * Any exception from the lookup becomes null, which callers report as NOT_FOUND.
     */
    private static String archive(
            ProductSession session,
            String accountId
    ) {
        try {
            return CloudSync.archiveId(session, accountId);
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * Turns CampCoreValidation's InvalidPayload into the BadRequest that callers of this class
     * expect.
     */
    private static void exact(JSONObject payload, String... keys)
            throws CampCoreService.BadRequest {
        try {
            CampCoreValidation.exact(payload, keys);
        } catch (CampCoreValidation.InvalidPayload error) {
            throw new CampCoreService.BadRequest();
        }
    }

    /**
     * A missing accountId becomes "", leaving validGameId to decide whether it passes.
     */
    private static String account(JSONObject payload)
            throws CampCoreService.BadRequest {
        String accountId = payload.optString("accountId", "");
        if (!CampCoreValidation.validGameId(accountId)) {
            throw new CampCoreService.BadRequest();
        }
        return accountId;
    }

    /**
     * A missing recordId becomes "", leaving validRecordId to decide whether it passes.
     */
    private static String record(JSONObject payload)
            throws CampCoreService.BadRequest {
        String recordId = payload.optString("recordId", "");
        if (!CampCoreValidation.validRecordId(recordId)) {
            throw new CampCoreService.BadRequest();
        }
        return recordId;
    }

    /**
     * An absent or null field gives the fallback without checking it against values. A non-string,
     * or a string not exactly equal to one of values, is a bad request, so matching is
     * case-sensitive.
     */
    private static String choice(
            JSONObject payload,
            String field,
            String[] values,
            String fallback
    ) throws CampCoreService.BadRequest {
        if (!payload.has(field) || payload.isNull(field)) return fallback;
        Object raw = payload.opt(field);
        if (!(raw instanceof String)) throw new CampCoreService.BadRequest();
        String value = (String) raw;
        for (String item : values) {
            if (item.equals(value)) return value;
        }
        throw new CampCoreService.BadRequest();
    }

    /**
     * An absent or null field gives false. Only a JSON boolean is accepted, so the string "true"
     * or the number 1 is a bad request.
     */
    private static boolean flag(
            JSONObject payload,
            String field
    ) throws CampCoreService.BadRequest {
        if (!payload.has(field) || payload.isNull(field)) return false;
        Object raw = payload.opt(field);
        if (!(raw instanceof Boolean)) throw new CampCoreService.BadRequest();
        return (Boolean) raw;
    }

    /**
     * Holds the per-mode JSON strings for one cache key, with the generation they were built
     * under.
     */
    private static final class CachedViews {
        final Map<String, String> modes;
        final long generation;

        CachedViews(Map<String, String> modes, long generation) {
            this.modes = modes;
            this.generation = generation;
        }
    }
}
