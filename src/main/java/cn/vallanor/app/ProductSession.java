/*
 * Keeps one product login per device, encrypted with an AES-GCM key held in AndroidKeyStore and
 * stored in private preferences. Every change runs under LOCK in the same order. It first moves to
 * an unconfirmed state and a new generation, then tears down account-bound state (replay runs,
 * share cache, bindings, archive job, analytics). Only after writing or wiping the record does it
 * mark the state confirmed or signed out. load hands out a session only before any change or after
 * a confirmed save in the current generation. Replay runs found stale are stopped after the lock
 * is released.
 */
package cn.vallanor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import cn.vallanor.player.ReplayRun;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class ProductSession {
  private static final String ALIAS="cn.vallanor.product-session-key";
  static final Object LOCK = new Object();
  /**
   * NONE holds only until the first change in this process; the other states record how the last
   * change ended.
   */
  private enum State { NONE, CONFIRMED, SAVE_UNCONFIRMED, CLEANUP_FAILED, SIGNED_OUT }
  // Replaced whenever the stored session is saved or cleared, so callers can detect a switch.
  private static String generation = UUID.randomUUID().toString();
  private static State state = State.NONE;
  /**
   * The generation in which the state was reached. It is empty while a save is unconfirmed, so it
   * cannot match.
   */
  private static String stateGeneration = "";
  /**
   * A one-shot listener: advanceGeneration runs it once and drops it, so a caller must register
   * again to hear the next change.
   */
  private static Runnable sessionChange;
  static String generation() { synchronized(LOCK) { return generation; } }
  static void onSessionChange(Runnable callback) { synchronized(LOCK) { sessionChange = callback; } }
  /**
   * Always called with LOCK held, so the callback runs under the lock; it must not wait on another
   * thread that needs LOCK.
   */
  private static void advanceGeneration() {
    generation = UUID.randomUUID().toString();
    Runnable callback = sessionChange; sessionChange = null;
    if (callback != null) callback.run();
  }
  private static void beginUnconfirmed() {
    state=State.SAVE_UNCONFIRMED; stateGeneration="";
  }
  private static void markConfirmed() { state=State.CONFIRMED; stateGeneration=generation; }
  private static void markCleanupFailed() { state=State.CLEANUP_FAILED; stateGeneration=generation; }
  private static void markSignedOut() { state=State.SIGNED_OUT; stateGeneration=generation; }
  // Loading is allowed before any change, or only when confirmed in the current generation.
  private static boolean loadAllowed() {
    // Example: after a save throws, state stays SAVE_UNCONFIRMED and load returns null until a
    // later save succeeds.
    if (state == State.NONE) return true;
    return state == State.CONFIRMED && stateGeneration.equals(generation);
  }
  // True while a save or a cleanup in this process did not complete.
  static boolean reconfirmationRequired() { synchronized(LOCK) { return state == State.SAVE_UNCONFIRMED || state == State.CLEANUP_FAILED; } }
  final String endpoint,email,user,token; final long expires;
  /**
   * Rejects the login body with an IOException unless the user id is in UUID form, the token is 43
   * URL-safe base64 characters and the expiry is positive. The endpoint is normalised through
   * CloudApi so later equality checks compare the same form.
   */
  ProductSession(String base,String email,JSONObject body)throws Exception{this.endpoint=new CloudApi(base).base;this.email=email;user=body.getString("user_id");token=body.getString("token");expires=body.getLong("expires_at_ms");if(!user.matches("[A-Fa-f0-9]{8}(-[A-Fa-f0-9]{4}){3}-[A-Fa-f0-9]{12}")
  ||!token.matches("[A-Za-z0-9_-]{43}")||expires<=0L)throw new IOException("产品登录响应异常");}
  boolean valid(){return expires>System.currentTimeMillis();}
  /**
   * Creates the AES/GCM key under ALIAS on first use; later calls return the same keystore entry.
   */
  static SecretKey key()throws Exception{KeyStore s=KeyStore.getInstance("AndroidKeyStore");s.load(null);
  if(!s.containsAlias(ALIAS)){KeyGenerator g=KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,"AndroidKeyStore");
  g.init(new KeyGenParameterSpec.Builder(ALIAS,KeyProperties.PURPOSE_ENCRYPT|KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
  .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());g.generateKey();}return(SecretKey)s.getKey(ALIAS,null);}
  private static SharedPreferences prefs(Context c){return c.getSharedPreferences("product_session", Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS);}
  void save(Context c)throws Exception{
    String pendingStop="";
    try{
    synchronized(LOCK){
      // The state becomes unconfirmed before anything is touched. A failure at any later step then
      // leaves load returning null and reconfirmationRequired true.
      beginUnconfirmed();
      // The new generation makes older generations held by callers stale. The state stays
      // SAVE_UNCONFIRMED, so loading remains blocked until markConfirmed.
      advanceGeneration(); stateGeneration=generation;
      // Cached shares are dropped before the new session is stored.
      if (!c.getSharedPreferences("share-cache", Context.MODE_PRIVATE).edit().clear().commit())
      	throw new IOException("分享缓存清除未完成，请重试");
      ProductSession previous;
      // An unreadable record, or one for another endpoint, counts as no previous session, which is
      // treated as an owner change.
      try{previous=loadStored(c,endpoint);}catch(Exception ignored){previous=null;}
      boolean owner=previous==null||!previous.user.equals(user)||!previous.endpoint.equals(endpoint);
      // Replay runs survive only when the exact same user, token and expiry are saved again.
      if(owner||!previous.token.equals(token)||previous.expires!=expires)
        pendingStop=ReplayRun.invalidateForAccountSwitch(c);
      if(owner){WechatBindingSession.invalidate(c);
        if(previous!=null){Analytics.sessionEnded(c,previous);}
        ArchiveJob.setEnabled(c,false);}
      JSONObject body=new JSONObject().put("user_id",user).put("token",token).put("expires_at_ms",expires).put("email",email).put("endpoint",endpoint);
      // Initialising for encryption gives a fresh IV, which is stored next to the ciphertext
      // because decryption needs it. commit is synchronous, so a failed write is caught here.
      Cipher x=Cipher.getInstance("AES/GCM/NoPadding");x.init(Cipher.ENCRYPT_MODE,key());
      if(!prefs(c).edit().putString("iv",Base64.getEncoder().encodeToString(x.getIV()))
        .putString("ciphertext",Base64.getEncoder().encodeToString(x.doFinal(body.toString().getBytes(StandardCharsets.UTF_8)))).commit())
        throw new IOException("产品会话未保存，请重试登录");
      // Reached only after the encrypted record is committed; this is what lets load return
      // sessions again.
      markConfirmed();
      // Only on an owner change does this copy the account selection saved for this session into
      // viewed_account.
      if(previous==null||!previous.user.equals(user)||!previous.endpoint.equals(endpoint)){SharedPreferences state=c.getSharedPreferences("state",Context.MODE_PRIVATE);state.edit().putString("viewed_account",state.getString(AuthVault.selectionKey(this),"")).commit();}
    }}finally{stopInvalidated(c,pendingStop);}
  }
  static ProductSession load(Context c,String base)throws Exception{synchronized(LOCK){return loadAllowed()?loadStored(c,base):null;}}
  /**
   * Bypasses the load gate. It throws if decryption or parsing fails, and returns null when no
   * record exists or its endpoint differs from base. The 128-bit tag length must match the length
   * used when encrypting.
   */
  private static ProductSession loadStored(Context c,String base)throws Exception{
    SharedPreferences p=prefs(c);String ciphertext=p.getString("ciphertext",null);if(ciphertext==null)return null;
    Cipher x=Cipher.getInstance("AES/GCM/NoPadding");x.init(Cipher.DECRYPT_MODE,key(),new GCMParameterSpec(128,Base64.getDecoder().decode(p.getString("iv",""))));
    JSONObject body=new JSONObject(new String(x.doFinal(Base64.getDecoder().decode(ciphertext)),StandardCharsets.UTF_8));
    ProductSession s=new ProductSession(body.getString("endpoint"),body.getString("email"),body);
    return s.endpoint.equals(new CloudApi(base).base)?s:null;
  }
  // Clears the stored session only if it still holds the given user and token.
  static void invalidate(Context c,ProductSession expected)throws Exception{invalidate(c,expected,null);}
  /**
   * A null generation skips the generation check, so only the user and token must match.
   */
  static void invalidate(Context c,ProductSession expected,String expectedGeneration)throws Exception{
    invalidateWithCleanupFailure(c,expected,expectedGeneration,false);
  }
  // Carries the generation in which cleanup failed.
  static final class CleanupFailure extends Exception {
    final String generation;
    CleanupFailure(Exception cause,String generation) { super(cause.getMessage(),cause); this.generation=generation; }
  }
  /**
   * Returns false when the generation has moved or the stored session differs. If teardown fails,
   * it throws CleanupFailure carrying the generation current at the failure.
   */
  static boolean invalidateCurrent(Context c,ProductSession expected,String expectedGeneration)throws Exception{
    return invalidateWithCleanupFailure(c,expected,expectedGeneration,true);
  }
  private static boolean invalidateWithCleanupFailure(Context c,ProductSession expected,String expectedGeneration,boolean rethrowWithGeneration)throws Exception{
    String pendingStop="";
    try{
      synchronized(LOCK){
      // Nothing to do when the session changed since the caller read its generation.
      if(expectedGeneration!=null&&!expectedGeneration.equals(generation))return false;
      // Reads the record directly rather than through load, so a session left unconfirmed by a
      // failed change can still be cleared.
      ProductSession current=loadStored(c,expected.endpoint);
      if(current==null||!current.token.equals(expected.token)||!current.user.equals(expected.user))return false;
      beginUnconfirmed();
      try{advanceGeneration(); stateGeneration=generation;
        pendingStop=ReplayRun.invalidateForAccountSwitch(c);Analytics.sessionEnded(c,current);ArchiveJob.setEnabled(c,false);WechatBindingSession.invalidate(c);
        if(!c.getSharedPreferences("share-cache", Context.MODE_PRIVATE).edit().clear().commit())
        	throw new IOException("分享缓存清除未完成，请重试");
        if(!prefs(c).edit().clear().commit())throw new IOException("产品会话清除未完成，请重试");
      }catch(Exception failure){markCleanupFailed();if(rethrowWithGeneration)throw new CleanupFailure(failure,generation);throw failure;}
      markSignedOut();
      }
    }finally{stopInvalidated(c,pendingStop);}
    // Runs only after a successful sign-out and outside LOCK; the early return false paths never
    // reach it.
    CloudHistorySnapshot.clear(c);return true;
  }
  // Signs out unconditionally, clearing replay state, share cache and the stored session.
  static void clear(Context c)throws IOException{
    String pendingStop="";
    try{
    synchronized(LOCK){
    beginUnconfirmed();
    advanceGeneration(); stateGeneration=generation;
    // If the replay state cannot be checked, clear stops before any other teardown. The state is
    // left unconfirmed, so load returns null.
    try{pendingStop=ReplayRun.invalidateForAccountSwitch(c);}catch(Exception e){throw new IOException("回放状态无法确认，请稍后重试",e);}
    // Passes null because clear does not read the stored session to learn which one ended.
    Analytics.sessionEnded(c,null);ArchiveJob.setEnabled(c,false);WechatBindingSession.invalidate(c);
    if(!c.getSharedPreferences("share-cache", Context.MODE_PRIVATE).edit().clear().commit())
      throw new IOException("分享缓存清除未完成，请重试");
    if(!prefs(c).edit().clear().commit())throw new IOException("产品会话清除未完成，请重试");
    markSignedOut();
    }}finally{stopInvalidated(c,pendingStop);}CloudHistorySnapshot.clear(c);
  }
  private static void stopInvalidated(Context c,String pending){
    // An empty id means there is nothing to stop. A failed stop is only logged, so it never
    // replaces the main operation's result or exception.
    if(pending.isEmpty())return;
    try{ReplayRun.stopInvalidated(c,pending);}catch(Exception ignored){Log.w("CRReplay","run stop pending");}
  }
}
