/*
 * Runs the plaza commands that CampCoreS1 forwards by name: listing and favourite pages, single
 * items, like and favourite marks, and publishing or unpublishing a battle. Each branch first
 * checks the payload's key set and values, then reads the signed-in session and notes the session
 * generation before any network call. It then sends one CloudApi request and calls sameSession
 * before using the reply. Replies are rebuilt through normalizeItem or normalizeState into
 * CampCoreEnvelope results. CloudApi failures become coded failure envelopes, and a session
 * replaced mid-call becomes a STALE failure.
 */
package cn.vallanor.app;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

final class CampCorePlaza {
  private static final String UNAVAILABLE = "广场暂未开放，请稍后再试。";
  private static final String STALE_ACCOUNT = "账号已变化，请重新进入。";
  private static final String INVALID = "广场数据无效，请稍后重试。";

  private CampCorePlaza() {
  }

  /**
   * Every branch follows the same order: validate the payload, get the session, capture the
   * generation, send the request, confirm the session, then build the envelope. A null session
   * returns an AUTH_REQUIRED envelope rather than throwing. BadRequest, IOException and JSON
   * errors are not caught here and reach the caller.
   */
  static String run(Context context, Activity activity, String name, JSONObject payload)
      throws Exception {
    try {
      switch (name) {
        case "plazaList": {
          // CampCoreValidation.exact checks the payload against the listed keys, and any
          // InvalidPayload it raises becomes BadRequest.
          exact(payload, "sort", "cursor");
          String sort = string(payload, "sort", true);
          // sort is put into the query string without encoding, so only these two literal values
          // can reach it.
          if (!sort.equals("latest") && !sort.equals("hot")) throw new CampCoreService.BadRequest();
          // page adds the cursor when there is one, for example
          // "/v1/plaza?sort=hot&limit=20&cursor=abc".
          return page(
              context, "/v1/plaza?sort=" + sort + "&limit=20", cursor(payload));
        }
        case "plazaFavorites":
          exact(payload, "cursor");
          // This path already holds a '?', so page's "&cursor=" suffix still forms a valid query.
          return page(context, "/v1/plaza/favorites?limit=20", cursor(payload));
        case "plazaItem": {
          exact(payload, "code");
          String code = code(payload);
          ProductSession session = signedIn(context);
          if (session == null) return signInRequired();
          // The generation is taken before the request so that sameSession can detect a sign-out
          // or account switch while the call was in flight.
          String generation = ProductSession.generation();
          JSONObject item = new CloudApi(session.endpoint)
              .request("GET", "/v1/plaza/" + code, null, session.token);
          sameSession(context, session, generation);
          return CampCoreEnvelope.ok(normalizeItem(item));
        }
        case "plazaMark": {
          exact(payload, "code", "kind", "on");
          String code = code(payload);
          String kind = string(payload, "kind", true);
          if (!kind.equals("like") && !kind.equals("favorite")) {
            throw new CampCoreService.BadRequest();
          }
          // Only a JSON boolean is accepted, so "true" as a string, or 1, is rejected.
          Object on = payload.opt("on");
          if (!(on instanceof Boolean)) throw new CampCoreService.BadRequest();
          ProductSession session = signedIn(context);
          if (session == null) return signInRequired();
          String generation = ProductSession.generation();
          // The body field follows kind: kind "favorite" with on=true sends {"favorited":true} by
          // PUT to "/v1/plaza/<code>/favorite".
          JSONObject body = new JSONObject()
              .put(kind.equals("like") ? "liked" : "favorited", on);
          JSONObject response = new CloudApi(session.endpoint).request(
              "PUT", "/v1/plaza/" + code + "/" + kind, body, session.token);
          sameSession(context, session, generation);
          String field = kind.equals("like") ? "liked" : "favorited";
          // Only report success when the server echoes the requested state.
          if (!(response.opt(field) instanceof Boolean)
              || response.getBoolean(field) != ((Boolean) on).booleanValue()) {
            return CampCoreEnvelope.fail("UNCONFIRMED", "本次操作结果未确认，请稍后重新查看。");
          }
          // count throws an IOException when a count is missing or negative, so a reply that
          // confirms the state but has bad counts still fails.
          return CampCoreEnvelope.ok(new JSONObject()
              .put(field, response.getBoolean(field))
              .put("like_count", count(response, "like_count"))
              .put("favorite_count", count(response, "favorite_count")));
        }
        case "plazaBattleState": {
          exact(payload, "accountId", "recordId");
          String accountId = account(payload);
          String recordId = record(payload);
          ProductSession session = signedIn(context);
          if (session == null) return signInRequired();
          String generation = ProductSession.generation();
          // The archive path is built from the session and the validated accountId, and the
          // validated recordId is used as-is in the URL.
          String archiveId = CloudSync.archiveId(session, accountId);
          JSONObject response = new CloudApi(session.endpoint).request("GET",
              "/v1/archives/" + archiveId + "/battles/" + recordId + "/plaza",
              null, session.token);
          sameSession(context, session, generation);
          return CampCoreEnvelope.ok(normalizeState(response));
        }
        case "plazaBattlePublish": {
          exact(payload, "accountId", "recordId", "published");
          String accountId = account(payload);
          String recordId = record(payload);
          Object published = payload.opt("published");
          if (!(published instanceof Boolean)) throw new CampCoreService.BadRequest();
          ProductSession session = signedIn(context);
          if (session == null) return signInRequired();
          String generation = ProductSession.generation();
          String archiveId = CloudSync.archiveId(session, accountId);
          JSONObject body = new JSONObject().put("published", published);
          JSONObject response = new CloudApi(session.endpoint).request("PUT",
              "/v1/archives/" + archiveId + "/battles/" + recordId + "/plaza",
              body, session.token);
          sameSession(context, session, generation);
          // normalizeState throws if "published" is missing or not a boolean. A well-formed reply
          // that disagrees with the requested value becomes UNCONFIRMED instead of ok.
          JSONObject state = normalizeState(response);
          if (state.getBoolean("published") != ((Boolean) published).booleanValue()) {
            return CampCoreEnvelope.fail("UNCONFIRMED", "本次操作结果未确认，请稍后重新查看。");
          }
          return CampCoreEnvelope.ok(state);
        }
        case "plazaUnpublish": {
          exact(payload, "code");
          String code = code(payload);
          ProductSession session = signedIn(context);
          if (session == null) return signInRequired();
          String generation = ProductSession.generation();
          // Unpublishing by share code always sends published=false, whatever the payload holds.
          JSONObject response = new CloudApi(session.endpoint).request("PUT",
              "/v1/plaza/" + code + "/publication",
              new JSONObject().put("published", false), session.token);
          sameSession(context, session, generation);
          // Success needs an explicit boolean false in the reply; a missing field and true are
          // both treated as unconfirmed.
          if (!(response.opt("published") instanceof Boolean)
              || response.getBoolean("published")) {
            return CampCoreEnvelope.fail("UNCONFIRMED", "本次操作结果未确认，请稍后重新查看。");
          }
          return CampCoreEnvelope.ok(new JSONObject().put("published", false));
        }
        // Unknown names throw BadRequest, which the catches below let through to the caller.
        default: throw new CampCoreService.BadRequest();
      }
    } catch (CloudApi.Failure e) {
      return failure(e);
    } catch (SessionChanged e) {
      return CampCoreEnvelope.fail("STALE", STALE_ACCOUNT);
    }
  }

  /**
   * Fetches one page of items and returns them with an optional next_cursor. An empty cursor
   * requests the first page. The cursor has already been limited to URL-safe characters, so
   * encoding leaves it unchanged.
   */
  private static String page(Context context, String path, String cursor) throws Exception {
    ProductSession session = signedIn(context);
    if (session == null) return signInRequired();
    String generation = ProductSession.generation();
    if (!cursor.isEmpty()) {
      path += "&cursor=" + URLEncoder.encode(cursor, "UTF-8");
    }
    JSONObject response = new CloudApi(session.endpoint).request("GET", path, null, session.token);
    sameSession(context, session, generation);
    // A reply without an "items" array is treated as invalid data, not as an empty page.
    JSONArray source = response.optJSONArray("items");
    if (source == null) throw new IOException(INVALID);
    JSONArray items = new JSONArray();
    for (int i = 0; i < source.length(); i += 1) {
      // A single malformed item makes normalizeItem throw and fails the whole page.
      items.put(normalizeItem(source.getJSONObject(i)));
    }
    JSONObject result = new JSONObject().put("items", items);
    String next = response.optString("next_cursor", "");
    // An empty or absent next_cursor means there are no more pages, and the key is left out of the
    // result.
    if (!next.isEmpty()) {
      // next_cursor must match the same pattern that cursor() accepts on input, so a value handed
      // back to the caller can be sent again.
      if (!next.matches("[A-Za-z0-9_.-]{1,1024}")) throw new IOException("广场分页无效，请稍后重试。");
      result.put("next_cursor", next);
    }
    return CampCoreEnvelope.ok(result);
  }

  /**
   * Builds a new object holding only the listed fields, so any other server fields are dropped. A
   * missing or wrongly typed field throws a JSON exception, and a code that fails validShareCode
   * throws INVALID. "raw" is passed through without being inspected.
   */
  private static JSONObject normalizeItem(JSONObject item) throws Exception {
    String code = item.getString("code");
    JSONObject raw = item.getJSONObject("raw");
    if (!CloudApi.validShareCode(code)) throw new IOException(INVALID);
    return new JSONObject()
        .put("code", code)
        .put("published_at_ms", item.getLong("published_at_ms"))
        .put("estimated_played_ms", item.getLong("estimated_played_ms"))
        .put("own_slot", item.getInt("own_slot"))
        .put("raw", raw)
        .put("like_count", count(item, "like_count"))
        .put("favorite_count", count(item, "favorite_count"))
        .put("liked", item.getBoolean("liked"))
        .put("favorited", item.getBoolean("favorited"))
        .put("mine", item.getBoolean("mine"));
  }

  /**
   * The counts are always present. The share code is read and checked only when published is true,
   * so an unpublished reply may omit it.
   */
  private static JSONObject normalizeState(JSONObject source) throws Exception {
    boolean published = source.getBoolean("published");
    JSONObject result = new JSONObject()
        .put("published", published)
        .put("like_count", count(source, "like_count"))
        .put("favorite_count", count(source, "favorite_count"));
    if (!published) return result;
    String code = source.getString("code");
    if (!CloudApi.validShareCode(code)) throw new IOException(INVALID);
    return result.put("code", code);
  }

  /**
   * getLong throws when the field is absent or not numeric; a negative value is rejected as
   * invalid data.
   */
  private static long count(JSONObject object, String name) throws Exception {
    long value = object.getLong(name);
    if (value < 0L) throw new IOException(INVALID);
    return value;
  }

  /**
   * Conditions are tested in order: 401 gives AUTH_REQUIRED, 404 gives NOT_FOUND, 503 with code
   * share_not_configured gives UNSUPPORTED with the UNAVAILABLE text, and 409, 422 or 428 give
   * BAD_REQUEST. Anything else, including any other 503, gives NETWORK with the failure's own
   * message. retryAfterMs and the server code are passed on in every case.
   */
  private static String failure(CloudApi.Failure failure) {
    String code = failure.status == 401 ? "AUTH_REQUIRED"
        : failure.status == 404 ? "NOT_FOUND"
        : failure.status == 503 && "share_not_configured".equals(failure.code) ? "UNSUPPORTED"
        : failure.status == 409 || failure.status == 422 || failure.status == 428
            ? "BAD_REQUEST" : "NETWORK";
    return failure.status == 503 && "share_not_configured".equals(failure.code)
        ? CampCoreEnvelope.fail(code, UNAVAILABLE, failure.retryAfterMs, failure.code)
        : CampCoreEnvelope.fail(
            code, failure.getMessage(), failure.retryAfterMs, failure.code);
  }

  private static String signInRequired() {
    return CampCoreEnvelope.fail("AUTH_REQUIRED", "请先登录营地账号。");
  }

  /**
   * A null result means no one is signed in, and callers turn it into the AUTH_REQUIRED envelope.
   */
  private static ProductSession signedIn(Context context) throws Exception {
    return CloudSync.currentSession(context);
  }

  // Rejects a response that arrived after the signed-in session was replaced.
  private static void sameSession(
      Context context, ProductSession session, String generation) throws Exception {
    ProductSession current = CloudSync.currentSession(context);
    // A difference in any one of the four checks counts as a change, so even a token refresh
    // during the request makes the reply STALE.
    if (current == null
        || !generation.equals(ProductSession.generation())
        || !session.user.equals(current.user)
        || !session.endpoint.equals(current.endpoint)
        || !session.token.equals(current.token)) {
      throw new SessionChanged();
    }
  }

  private static void exact(JSONObject payload, String... keys)
      throws CampCoreService.BadRequest {
    try {
      CampCoreValidation.exact(payload, keys);
    } catch (CampCoreValidation.InvalidPayload e) {
      throw new CampCoreService.BadRequest();
    }
  }

  /**
   * When the key is absent or JSON null, an optional value becomes "" and a required one throws. A
   * non-string value, or one longer than 1024 characters, always throws. A required empty string
   * is returned as "" and left for the caller's own checks.
   */
  private static String string(JSONObject payload, String name, boolean required)
      throws CampCoreService.BadRequest {
    Object value = payload.opt(name);
    if (value == null || value == JSONObject.NULL) {
      if (required) throw new CampCoreService.BadRequest();
      return "";
    }
    if (!(value instanceof String) || ((String) value).length() > 1024) {
      throw new CampCoreService.BadRequest();
    }
    return (String) value;
  }

  /**
   * An empty cursor is allowed and means the first page. Otherwise the cursor may hold only
   * letters, digits, '_', '.' and '-'.
   */
  private static String cursor(JSONObject payload) throws CampCoreService.BadRequest {
    String value = string(payload, "cursor", false);
    if (!value.isEmpty() && !value.matches("[A-Za-z0-9_.-]{1,1024}")) {
      throw new CampCoreService.BadRequest();
    }
    return value;
  }

  /**
   * Share codes must pass CloudApi.validShareCode before they are put into a "/v1/plaza/" path.
   */
  private static String code(JSONObject payload) throws CampCoreService.BadRequest {
    String code = string(payload, "code", true);
    if (!CloudApi.validShareCode(code)) throw new CampCoreService.BadRequest();
    return code;
  }

  /**
   * The accountId must pass validGameId before CloudSync.archiveId uses it.
   */
  private static String account(JSONObject payload) throws CampCoreService.BadRequest {
    String value = string(payload, "accountId", true);
    if (!CampCoreValidation.validGameId(value)) {
      throw new CampCoreService.BadRequest();
    }
    return value;
  }

  /**
   * The recordId must pass validRecordId, since it is placed directly into the archive battle
   * path.
   */
  private static String record(JSONObject payload) throws CampCoreService.BadRequest {
    String value = string(payload, "recordId", true);
    if (!CampCoreValidation.validRecordId(value)) {
      throw new CampCoreService.BadRequest();
    }
    return value;
  }

  /**
   * Private checked exception that sameSession throws and only run catches; it is turned into the
   * STALE envelope.
   */
  private static final class SessionChanged extends Exception {
  }
}
