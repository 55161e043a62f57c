/*
 * Routes named commands: supports gates names against a fixed set, and run dispatches a name to a
 * handler class. UI state saving, draining host intents and agreement text are handled here.
 * Plaza, share, account, data, update, analytics, bind and feedback names go to their own classes,
 * and any other name goes to CampCoreS1Task. UI state is stored in private SharedPreferences under
 * a key built from the public scope and the selected account. uiState and clearUiState read and
 * wipe those stored records.
 */
package cn.vallanor.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

final class CampCoreS1 {
  private static final String UI = "camp_core_ui_state";
  /**
   * Names with no case in run, such as syncPlanRead, updateCheck, replayPrepare or bindStart, are
   * still accepted here and reach CampCoreS1Task through run's default branch.
   */
  private static final Set<String> SUPPORTED = new HashSet<>(Arrays.asList(
      "saveUiState",
      "hostIntents",
      "agreements",
      "shareAgreementsDocument",
      "shareAgreementsRead",
      "shareAgreementsAccept",
      "battleShareGet",
      "battleShareCopy",
      "battleShareSend",
      "sharedBattleOpen",
      "sharedBattleRelease",
      "sharedReplayPrepare",
      "sharedReplayStart",
      "intlBrowserOpen",
      "intlBrowserTake",
      "plazaList",
      "plazaFavorites",
      "plazaItem",
      "plazaMark",
      "plazaBattleState",
      "plazaBattlePublish",
      "plazaUnpublish",
      "accountSignIn",
      "accountSignOut",
      "accountOrderRead",
      "accountOrderWrite",
      "legacyClaimStatus",
      "legacyClaim",
      "favoriteStatus",
      "setFavorite",
      "environment",
      "syncPlanRead",
      "syncPlanWrite",
      "updateCheck",
      "updateStatus",
      "replayPrepare",
      "replayStatus",
      "replayStart",
      "replayCancel",
      "replayUpdateOffer",
      "replayReport",
      "replayVideoOptions",
      "replayVideoStatus",
      "replayVideoShare",
      "replayVideoLatest",
      "replayVideoSeen",
      "feedbackDraft",
      "bindStart",
      "bindReadCallback",
      "bindStatus",
      "bindConfirm",
      "bindRetryArchive",
      "bindCancel",
      "accountRegister",
      "accountResendMail",
      "accountRecover",
      "accountDeactivate",
      "accountDeactivationQuery",
      "telemetryConsent",
      "updateDownload",
      "updateCancel",
      "updateInstall",
      "diagExport",
      "openFeedbackGroup",
      "feedbackSubmit",
      "mediaPick",
      "mediaRemove",
      "mediaPreview",
      "bindSaveQr",
      "bindOpenQq",
      "bindReopen",
      "bindKeepWaiting",
      "bindSwitchMode",
      "collectionVisible",
      "statsFlowBegin",
      "statsFlowResult",
      "shareFlowBegin",
      "shareFlowResult",
      "plazaFlowBegin",
      "plazaFlowResult"));

  private CampCoreS1() {
  }

  static boolean supports(String name) {
    return name != null && SUPPORTED.contains(name);
  }

  /**
   * name must be non-null, because a switch on a null String throws NullPointerException; supports
   * is the check that rules null out.
   */
  static String run(Context context, Activity activity, String name,
      JSONObject payload) throws Exception {
    switch (name) {
      case "saveUiState":
        return saveUiState(context, payload);
      case "hostIntents":
        return hostIntents(payload);
      case "agreements":
        return agreements(context, payload, false);
      case "shareAgreementsDocument":
        return agreements(context, payload, true);
      case "intlBrowserOpen":
      case "intlBrowserTake":
        return CampCoreIntl.run(context, activity, name, payload);
      case "plazaList":
      case "plazaFavorites":
      case "plazaItem":
      case "plazaMark":
      case "plazaUnpublish":
      case "plazaBattleState":
      case "plazaBattlePublish":
        return CampCorePlaza.run(context, activity, name, payload);
      case "shareAgreementsRead":
      case "shareAgreementsAccept":
      case "battleShareGet":
      case "battleShareCopy":
      case "battleShareSend":
      case "sharedBattleOpen":
      case "sharedBattleRelease":
      case "sharedReplayPrepare":
      case "sharedReplayStart":
        return CampCoreShare.run(context, activity, name, payload);
      case "accountSignIn":
      case "accountSignOut":
      case "accountOrderRead":
      case "accountOrderWrite":
      case "legacyClaimStatus":
      case "legacyClaim":
        return CampCoreS1Account.run(context, activity, name, payload);
      case "accountRegister":
      case "accountResendMail":
      case "accountRecover":
      case "accountDeactivate":
      case "accountDeactivationQuery":
      case "telemetryConsent":
        return CampCoreS1AccountExtra.run(
            context, activity, name, payload);
      case "favoriteStatus":
      case "setFavorite":
      case "environment":
        return CampCoreS1Data.run(context, activity, name, payload);
      case "updateDownload":
      case "updateCancel":
      case "updateInstall":
      case "diagExport":
        return CampCoreS1UpdateExtra.run(context, activity, name, payload);
      case "collectionVisible":
      case "statsFlowBegin":
      case "statsFlowResult":
      case "shareFlowBegin":
      case "shareFlowResult":
      case "plazaFlowBegin":
      case "plazaFlowResult":
        return CampCoreAnalytics.run(context, name, payload);
      case "bindOpenQq":
      case "bindSaveQr":
      case "bindReopen":
      case "bindSwitchMode":
      case "bindKeepWaiting":
        return CampCoreS1BindExtra.run(context, activity, name, payload);
      case "mediaPick":
      case "mediaRemove":
      case "mediaPreview":
      case "feedbackSubmit":
      case "openFeedbackGroup":
        return CampCoreS1FeedbackExtra.run(
            context, activity, name, payload);
      default:
        return CampCoreS1Task.run(context, activity, name, payload);
    }
  }

  /**
   * seq must be a non-negative integer, and state an object whose serialized form is at most 8192
   * characters. Each save overwrites the record for its key with no comparison against the stored
   * seq, and the seq is echoed back as acceptedSeq. apply writes asynchronously.
   */
  private static String saveUiState(Context context, JSONObject payload) throws Exception {
    exact(payload, "seq", "state");
    int seq = payload.optInt("seq", -1);
    JSONObject state = payload.optJSONObject("state");
    if (seq < 0 || state == null || state.toString().length() > 8192) {
      throw new CampCoreService.BadRequest();
    }
    ProductSession session = session(context);
    // With no session, both scope and account are "", so signed-out state is stored under the key
    // "|".
    String scope = session == null
        ? "" : CampCoreService.publicScopeId(session.endpoint, session.user);
    String account = session == null
        ? "" : new AuthVault(context).selectedAccount();
    JSONObject record = new JSONObject().put("seq", seq).put("state", state);
    prefs(context).edit().putString(key(scope, account), record.toString()).apply();
    return CampCoreEnvelope.ok(new JSONObject()
        .put("saved", true)
        .put("acceptedSeq", seq)
        .put("scopeId", scope));
  }

  private static String hostIntents(JSONObject payload) throws Exception {
    // An empty key list means any payload field is rejected.
    exact(payload);
    // drainIntents is called once per request, and its result is returned under "intents".
    return CampCoreEnvelope.ok(
        new JSONObject().put("intents", CampHostLifecycle.drainIntents()));
  }

  /**
   * For the share variant the key is "kind" and must be a string. For the plain variant "document"
   * may be absent, in which case optString falls back to "terms". Only "terms" and "privacy" are
   * accepted. The returned version string is fixed per variant, and chars is the text's length in
   * UTF-16 units.
   */
  private static String agreements(
      Context context, JSONObject payload, boolean shareScope) throws Exception {
    String key = shareScope ? "kind" : "document";
    exact(payload, key);
    if (shareScope && !(payload.opt(key) instanceof String)) {
      throw new CampCoreService.BadRequest();
    }
    String document = payload.optString(key, "terms");
    boolean privacy = "privacy".equals(document);
    if (!privacy && !"terms".equals(document)) {
      throw new CampCoreService.BadRequest();
    }
    String text = shareScope
        ? ProductAgreements.shareText(context, privacy)
        : ProductAgreements.text(context, privacy);
    return CampCoreEnvelope.ok(new JSONObject()
        .put("version", shareScope ? "2026-11-05-share" : "2026-11-10-plaza")
        .put("document", privacy ? "privacy" : "terms")
        .put("text", text)
        .put("chars", text.length()));
  }

  /**
   * Returns null when nothing is stored for the key, when the stored text cannot be parsed, or
   * when it has no "state" object.
   */
  static JSONObject uiState(Context context, String scope, String account) {
    String raw = prefs(context).getString(key(scope, account), "");
    if (raw.isEmpty()) return null;
    try {
      return new JSONObject(raw).optJSONObject("state");
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Wipes the stored state for every scope and account, and commit writes synchronously before
   * returning.
   */
  static void clearUiState(Context context) {
    prefs(context).edit().clear().commit();
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(UI, Context.MODE_PRIVATE);
  }

  /**
   * For example, scope "s" and account "acct" give the key "s|acct".
   */
  private static String key(String scope, String account) {
    return scope + "|" + account;
  }

  // Null when cloud sync is off or the session cannot be read.
  private static ProductSession session(Context context) {
    try {
      return CloudSync.enabled(context) ? CloudSync.session(context) : null;
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Same wrapper as in CampCorePlaza: an InvalidPayload from CampCoreValidation.exact becomes
   * BadRequest.
   */
  private static void exact(JSONObject payload, String... keys)
      throws CampCoreService.BadRequest {
    try {
      CampCoreValidation.exact(payload, keys);
    } catch (CampCoreValidation.InvalidPayload e) {
      throw new CampCoreService.BadRequest();
    }
  }

}
