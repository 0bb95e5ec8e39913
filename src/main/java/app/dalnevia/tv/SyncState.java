/*
 * Keeps three kinds of state behind one object whose dir field decides its role: an encrypted JSON
 * account vault in SharedPreferences, sync files in a folder, and touch-control callbacks for the
 * trailer or stage activity. Vault reads go through read(), which decrypts the stored AES-GCM text
 * with an Android Keystore key and caches the clear text in static fields. Each vault change reads
 * a copy, edits it and saves it while holding LOCK. Real-Debrid tokens are renewed by refresh(),
 * which drops LOCK during the network call and then checks accountGeneration and the stored
 * credentials before writing. Folder files are replaced through a synced temporary file and a
 * rename.
 */
package app.dalnevia.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encrypted service account vault, sync file storage and trailer player
 * controls. Vault mutations are serialized behind LOCK. Service priority is
 * the explicit preferred choice, then TorBox, Real-Debrid, Premiumize.
 */
public final class SyncState implements PlayerTouch.Host {
    /**
     * Bumped under LOCK each time the Real-Debrid grant is stored, replaced by OAuth or removed;
     * refresh() snapshots it before its network call and discards its result if it moved. Being
     * static, it is shared by every instance and starts at 0 in each process.
     */
    public static long accountGeneration;
    /**
     * Last ciphertext that was decrypted or saved; read() compares the stored string against it to
     * decide whether vaultClear is still current.
     */
    public static String vaultCipher;
    /**
     * Clear JSON text matching vaultCipher; read() parses a new object from it on each call, so
     * callers edit a copy and must save() it.
     */
    public static String vaultClear;
    /**
     * Keystore key cached after the first key() call, so later encrypt and decrypt calls skip the
     * keystore lookup.
     */
    public static SecretKey vaultKey;
    /**
     * The vault methods here take it around each read or read-modify-save; Java monitors are
     * reentrant, so a method holding it can call others that take it again, as
     * storeServiceTokenIfUnchanged does.
     */
    public static final Object LOCK = new Object();
    // Separate from LOCK so the token refresh request does not block other
    // vault access while it is in flight.
    public static final Object REFRESH_LOCK = new Object();
    /**
     * Keystore alias of the vault's AES key; key() creates the key under it on first use if
     * absent.
     */
    private static final String ALIAS = "dalnevia.native.accounts";
    public final Object dir;    // SharedPreferences, a storage folder, or the trailer activity

    /**
     * The object passed as dir must match the methods used, since each casts it: vault methods to
     * SharedPreferences, file methods to File, player callbacks to TrailerActivity and surfaceOk
     * to MainActivity; a mismatch fails with ClassCastException.
     */
    public SyncState(Object dir) {
        this.dir = dir;
    }

    /**
     * Vault constructor: dir becomes the app-private native.connection preferences, where the
     * sealed vault is stored under the key encrypted.
     */
    public SyncState(Context context) {
        dir = context.getSharedPreferences("native.connection",
            Context.MODE_PRIVATE);
    }

    /**
     * The stage listener (dir is the MainActivity): stage id's surface reached the stage process.
     * Its first delivery gives the stage's ready time from the brew's start.
     */
    public void surfaceOk(int id) {
        MainActivity activity = (MainActivity) dir;
        StageView st = activity.stage;
        // Only the first delivery for the current stage counts: a stale id, an already set
        // readyMs, or a brew that has not started (brewStarted 0) leaves readyMs alone.
        if (st != null && st.id == id && st.readyMs == 0 && activity.brewStarted > 0) {
            st.readyMs = android.os.SystemClock.uptimeMillis() - activity.brewStarted;
        }
    }

   @Override
   public boolean controlsShown() {
      TrailerActivity activity = (TrailerActivity) dir;
      // Counts as shown only while visible with nonzero alpha, so an overlay faded to alpha 0
      // reports hidden even if its visibility is still VISIBLE.
      return activity.overlay.getVisibility() == View.VISIBLE
            && activity.overlay.getAlpha() > 0f;
   }

   @Override
   public void showControls(boolean focus) {
      TrailerActivity activity = (TrailerActivity) dir;
      // True shows the overlay through the activity; false first removes the pending hide callback
      // so it cannot fire later, then fades the overlay out over 200 ms.
      if (focus) activity.showOverlay();
      else {
         activity.handler.removeCallbacks(activity.hide);
         Ui.fade(activity.overlay, false, 200L);
      }
   }

   @Override
   public void skip(long delta) {
      ((TrailerActivity) dir).seek(delta);
   }

   @Override
   public boolean playing() {
      // Reports playing whenever a player object exists, whether or not it is paused.
      return ((TrailerActivity) dir).player != null;
   }

   @Override
   public long step() {
      // Constant step of 10,000, independent of the clip's duration.
      return 10_000;
   }

   /** Moves the scrub position to a fraction of the duration; commit seeks there. */
   @Override
   public void scrub(float fraction, boolean commit) {
      TrailerActivity activity = (TrailerActivity) dir;
      final long duration = activity.player.getDuration();
      // A negative fraction or an unknown duration (0 or less) clears the preview; scrubTo -1 with
      // timeline.scrub(-1) is the cleared state, also set after a commit below.
      if (fraction < 0 || duration <= 0) {
         activity.scrubTo = -1;
         activity.timeline.scrub(-1);
         return;
      }
      // Example: fraction 0.25 of a 120000 duration gives scrubTo 30000, shown on the timeline and
      // as position / duration in the time label; showOverlay keeps the controls up while
      // scrubbing.
      activity.scrubTo = (long) (fraction * duration);
      activity.timeline.scrub(activity.scrubTo);
      activity.time.setText(TimelineView.clock(activity.scrubTo) + "  /  "
            + TimelineView.clock(duration));
      activity.showOverlay();
      if (commit) {
         // The seek is clamped to 500 before the end, so fraction 1.0 on 120000 seeks to 119500,
         // and fractions above 1 are clamped the same way; the preview is then cleared.
         activity.player.seekTo(Math.min(duration - 500, activity.scrubTo));
         activity.scrubTo = -1;
         activity.timeline.scrub(-1);
      }
   }

   public boolean hasAccount(ServiceId service) {
      synchronized (LOCK) {
         // True whenever a token is stored, whether or not the service is disabled.
         return !serviceToken(read(), service).isEmpty();
      }
   }

   public long serviceGeneration(ServiceId service) {
      synchronized (LOCK) {
         // Per-service counter kept in the vault by bumpService; reads 0 for a service that was
         // never changed.
         return read().optLong("generation_" + service.id);
      }
   }

   public boolean hasDebrid() {
      // True when at least one service has a token and is not disabled.
      return !enabledServices().isEmpty();
   }

   public static String serviceToken(JSONObject account,
         ServiceId service) {
      // Real-Debrid keeps its token under rd_token, every other service under token_ plus its id;
      // a missing key gives an empty string.
      String key = service == ServiceId.REAL_DEBRID ? "rd_token"
         : "token_" + service.id;
      return account.optString(key);
   }

   public static ServiceId preferredService(JSONObject account) {
      ServiceId explicit = ServiceId.fromId(
         account.optString("preferred_service"));
      // An explicit choice wins whenever it has a token, even if that service is disabled; a null
      // or tokenless choice falls through to the fixed order.
      if (explicit != null && !serviceToken(account, explicit).isEmpty()) {
         return explicit;
      }
      // Otherwise the first service in this order with a token and not disabled, where an absent
      // enabled_ flag counts as true. Example: TorBox with a token but disabled, no Real-Debrid
      // token, Premiumize with a token gives Premiumize.
      for (ServiceId service : new ServiceId[] {
            ServiceId.TORBOX, ServiceId.REAL_DEBRID,
            ServiceId.PREMIUMIZE }) {
         if (!serviceToken(account, service).isEmpty()
               && account.optBoolean("enabled_" + service.id, true)) {
            return service;
         }
      }
      // With nothing usable, Real-Debrid is returned even without a token, so callers still have
      // to check the token.
      return ServiceId.REAL_DEBRID;
   }

   public ServiceId preferredService() {
      synchronized (LOCK) {
         return preferredService(read());
      }
   }

   public void setPreferredService(ServiceId service) {
      synchronized (LOCK) {
         try {
            JSONObject account = read();
            // The choice is stored even for a service without a token; preferredService ignores it
            // until a token exists.
            account.put("preferred_service", service.id);
            save(account);
         } catch (Exception error) {
            // Any JSON or save failure becomes an unchecked IllegalStateException, unlike the
            // token methods, which throw IOException.
            throw new IllegalStateException("Could not save preferred service.");
         }
      }
   }

   public boolean isEnabled(ServiceId service) {
      synchronized (LOCK) {
         JSONObject account = read();
         return !serviceToken(account, service).isEmpty()
            && account.optBoolean("enabled_" + service.id, true);
      }
   }

   public void setEnabled(ServiceId service, boolean enabled) {
      synchronized (LOCK) {
         try {
            JSONObject account = read();
            account.put("enabled_" + service.id, enabled);
            // Bumping the service generation makes a storeServiceTokenIfUnchanged call that read
            // the old generation return false.
            bumpService(account, service);
            save(account);
         } catch (Exception error) {
            throw new IllegalStateException("Could not save service settings.");
         }
      }
   }

   public void disconnect(ServiceId service) {
      synchronized (LOCK) {
         try {
            JSONObject account = read();
            // Real-Debrid removal clears the token and all OAuth and account-check fields and
            // bumps accountGeneration, so an in-flight refresh discards its result; other services
            // only have a token to remove.
            if (service == ServiceId.REAL_DEBRID) {
               for (String key : new String[] {
                     "rd_token", "refresh_token", "client_id",
                     "client_secret", "expires_at", "account_type",
                     "expiration", "verified_at" }) {
                  account.remove(key);
               }
               accountGeneration++;
            } else {
               account.remove("token_" + service.id);
            }
            // Summary and enabled flag are dropped for every service, so a later reconnect starts
            // enabled with a new summary.
            account.remove("summary_" + service.id);
            account.remove("enabled_" + service.id);
            bumpService(account, service);
            save(account);
         } catch (Exception error) {
            throw new IllegalStateException("Could not disconnect. Please try again.");
         }
      }
   }

   public ArrayList<ServiceId> enabledServices() {
      synchronized (LOCK) {
         JSONObject account = read();
         ArrayList<ServiceId> result = new ArrayList<>();
         // The preferred service is placed first when usable, and the rest follow in
         // ServiceId.values() order, skipping the preferred one so it is not listed twice.
         // Example: preferred TorBox, tokens for all three, Premiumize disabled gives TorBox, then
         // Real-Debrid.
         ServiceId preferred = preferredService(account);
         if (!serviceToken(account, preferred).isEmpty()
               && account.optBoolean("enabled_" + preferred.id, true)) {
            result.add(preferred);
         }
         for (ServiceId service : ServiceId.values()) {
            if (service == preferred) continue;
            if (!serviceToken(account, service).isEmpty()
                  && account.optBoolean("enabled_" + service.id, true)) {
               result.add(service);
            }
         }
         return result;
      }
   }

   public String accountSummary(ServiceId service) {
      if (service == ServiceId.REAL_DEBRID) {
         synchronized (LOCK) {
            JSONObject account = read();
            if (account.optString("rd_token").isEmpty()) {
               return "Sign in to start watching";
            }
            String type = account.optString("account_type");
            // A token with no account_type means the premium check has not stored a result yet.
            if (type.isEmpty()) return "Connected · account not yet verified";
            // Any type other than premium is reported as needing premium; an expiration keeps only
            // the text before its first T.
            return ("premium".equals(type)
               ? "Premium connected"
               : "Connected · premium required, so DALNEVIA isn’t using it")
               + (account.optString("expiration").isEmpty() ? ""
                  : " · expires "
                        + account.optString("expiration").split("T")[0]);
         }
      }
      synchronized (LOCK) {
         JSONObject account = read();
         if (serviceToken(account, service).isEmpty()) {
            return "Sign in to start watching";
         }
         // Other services show their stored summary, or the not-verified text if none was saved.
         return account.optString("summary_" + service.id,
            "Connected · account not yet verified");
      }
   }

   public String rdToken() {
      synchronized (LOCK) {
         return read().optString("rd_token");
      }
   }

   public boolean rdWithoutPremium() {
      synchronized (LOCK) {
         JSONObject account = read();
         String type = account.optString("account_type");
         // True only for a stored token whose checked type is known and not premium; an unchecked
         // account gives false.
         return !account.optString("rd_token").isEmpty()
            && !type.isEmpty() && !"premium".equals(type);
      }
   }

   public void storeServiceToken(ServiceId service, String token,
         String summary) throws IOException {
      // Null, blank or whitespace-containing tokens are rejected before the lock is taken, so
      // nothing is written for bad input.
      if (token == null || token.trim().isEmpty()
            || token.matches(".*\\s.*")) {
         throw new IOException("Invalid service connection.");
      }
      synchronized (LOCK) {
         try {
            JSONObject account = read();
            if (service == ServiceId.REAL_DEBRID) {
               // A pasted Real-Debrid token replaces any OAuth grant: refresh data and expiry are
               // removed, so ensureValidToken uses it without an expiry check and a refresh after
               // rejection asks the user to sign in again.
               account.put("rd_token", token);
               for (String key : new String[] {
                     "refresh_token", "client_id", "client_secret",
                     "expires_at", "account_type", "expiration",
                     "verified_at" }) {
                  account.remove(key);
               }
               accountGeneration++;
            } else {
               account.put("token_" + service.id, token);
            }
            // A null summary becomes Connected, and the service is re-enabled even if it had been
            // turned off.
            account.put("summary_" + service.id,
               summary == null ? "Connected" : summary)
               .put("enabled_" + service.id, true);
            bumpService(account, service);
            save(account);
         } catch (IOException error) {
            // IOExceptions from save keep their message; other failures, such as JSON errors, are
            // wrapped with a generic one.
            throw error;
         } catch (Exception error) {
            throw new IOException("Could not save service connection.");
         }
      }
   }

   /**
    * Stores the token only if the service generation still matches, checked
    * under the same monitor as the write.
    */
   public boolean storeServiceTokenIfUnchanged(ServiceId service,
         String token, String summary, long expectedGeneration)
         throws IOException {
      synchronized (LOCK) {
         // Both calls take LOCK again reentrantly, so no other vault change can land between the
         // check and the write. Example: a caller that read generation 3, while setEnabled moved
         // it to 4, gets false and nothing is stored.
         if (serviceGeneration(service) != expectedGeneration) return false;
         storeServiceToken(service, token, summary);
         return true;
      }
   }

   public String tokenFor(ServiceId service) throws IOException {
      if (service == ServiceId.REAL_DEBRID) {
         // Real-Debrid goes through the expiry check and may block on a network refresh; other
         // services return the stored token or throw with the service label.
         return ensureValidToken();
      }
      synchronized (LOCK) {
         String token = serviceToken(read(), service);
         if (token.isEmpty()) {
            throw new IOException("Sign in to " + service.label + " to watch.");
         }
         return token;
      }
   }

   /** Stores a new Real-Debrid OAuth grant together with its client credentials. */
   public void storeOAuth(String client, String secret, JSONObject offer)
         throws IOException {
      synchronized (LOCK) {
         try {
            JSONObject account = read();
            // Storing OAuth also enables Real-Debrid; rd_token and its expiry come from applyToken
            // below.
            account.put("client_id", client).put("client_secret", secret)
                  .put("enabled_real_debrid", true);
            // A new grant must not keep the previous account's details.
            account.remove("account_type");
            account.remove("expiration");
            account.remove("refresh_token");
            // applyToken throws if the offer lacks access_token, so the vault stays unsaved.
            applyToken(account, offer);
            bumpService(account, ServiceId.REAL_DEBRID);
            save(account);
            // Bumped only after a successful save, so a failed store leaves in-flight refreshes
            // undisturbed.
            accountGeneration++;
         } catch (IOException error) {
            throw error;
         } catch (Exception error) {
            throw new IOException("Your connection could not be saved.");
         }
      }
   }

   /** Return a usable Real-Debrid token, renewing an expired grant. The
    * lock is not held over network I/O. */
   public String ensureValidToken() throws IOException {
      synchronized (LOCK) {
         JSONObject account = read();
         String token = account.optString("rd_token");
         if (token.isEmpty()) {
            throw new IOException(
               "Sign in to Real-Debrid to watch.");
         }
         // An expires_at of 0 or less means no known expiry, as with a pasted token, and the token
         // is returned as is.
         long expiry = account.optLong("expires_at");
         // One-minute skew: a token about to expire is renewed first.
         if (expiry <= 0 || expiry > System.currentTimeMillis() + 60_000) {
            return token;
         }
      }
      // Example: expires_at 30000 ms after now is not beyond now plus 60000, so the token is
      // renewed here. LOCK is released before this call, which takes REFRESH_LOCK first, so LOCK
      // is never held while waiting on another refresh.
      return refresh(null);
   }

   /** After an unauthorized response, replace the exact rejected grant once.
    * A concurrent replacement is not rejected again. */
   public String refresh(String rejected) throws IOException {
      // Only one refresh runs at a time; inside it LOCK is taken just for the snapshot and the
      // final write, always in the order REFRESH_LOCK then LOCK.
      synchronized (REFRESH_LOCK) {
         String original, refresh, client, secret;
         long generation;
         synchronized (LOCK) {
            JSONObject account = read();
            original = account.optString("rd_token");
            if (original.isEmpty()) {
               throw new IOException(
                  "Sign in to Real-Debrid to watch.");
            }
            // Reactive path: a different stored token means the rejected one was already replaced,
            // so it is returned without a network call.
            if (rejected != null && !original.equals(rejected)) {
               return original;
            }
            // Proactive path (rejected null): proceed only while the token is still within a
            // minute of expiry; a caller that waited behind another refresh finds a later expiry
            // and gets the new token.
            long expiry = account.optLong("expires_at");
            if (rejected == null && expiry > 0
                  && expiry <= System.currentTimeMillis() + 60_000) {
               // The proactive path must also deduplicate concurrent callers.
            } else if (rejected == null) {
               return original;
            }
            refresh = account.optString("refresh_token");
            client = account.optString("client_id");
            secret = account.optString("client_secret");
            // Snapshot of the generation and credentials that is checked again after the network
            // call.
            generation = accountGeneration;
         }
         // Without refresh data, as after a pasted token, the grant cannot be renewed and the user
         // must sign in again.
         if (refresh.isEmpty() || client.isEmpty() || secret.isEmpty()) {
            throw new IOException(
               "Your connection needs renewing. Sign in to Real-Debrid in Settings.");
         }

         // Made while holding only REFRESH_LOCK, so other vault reads and writes proceed
         // meanwhile; an exception here propagates before anything is written.
         JSONObject credential = DebridAuth.request(
            "oauth/v2/token", DebridAuth.tokenForm(client, secret,
               refresh), null, null);

         synchronized (LOCK) {
            // Provisioning, disconnect, or another refresh may have changed
            // the account while this network request was in flight.
            JSONObject account = read();
            // Any change in generation or credentials means this response belongs to an outdated
            // grant, so it is discarded and the current token returned, or an error thrown if the
            // account was disconnected.
            if (generation != accountGeneration
                  || !account.optString("rd_token").equals(original)
                  || !account.optString("refresh_token").equals(refresh)
                  || !account.optString("client_id").equals(client)
                  || !account.optString("client_secret").equals(secret)) {
               String replacement = account.optString("rd_token");
               if (replacement.isEmpty()) {
                  throw new IOException(
                     "Sign in to Real-Debrid to watch.");
               }
               return replacement;
            }
            try {
               // applyToken keeps the old refresh_token when the response omits one;
               // accountGeneration is left unchanged by a refresh.
               applyToken(account, credential);
               save(account);
               return account.optString("rd_token");
            } catch (IOException error) {
               throw error;
            } catch (Exception error) {
               throw new IOException("Your connection could not be renewed.");
            }
         }
      }
   }

   public void refreshAfterUnauthorized(String rejected) throws IOException {
      // Same as refresh with the rejected token, except that the replacement token is not
      // returned.
      refresh(rejected);
   }

   public static void applyToken(JSONObject account, JSONObject offer)
      throws IOException, JSONException {
      // The offer must carry access_token; without one, account is left unchanged.
      String token = offer.optString("access_token");
      if (token.isEmpty()) {
         throw new IOException("Real-Debrid did not return a valid connection.");
      }
      account.put("rd_token", token);
      if (!offer.optString("refresh_token").isEmpty()) {
         account.put("refresh_token", offer.optString("refresh_token"));
      }
      // Lifetime is at least 60 seconds and 3600 when expires_in is absent. Example: expires_in 30
      // becomes 60, so expires_at is now plus 60000 ms.
      long seconds = Math.max(60, offer.optLong("expires_in", 3600));
      account.put("expires_at",
            System.currentTimeMillis() + seconds * 1000);
   }

   public JSONObject read() {
      try {
         // A missing key gives empty ciphertext, which decrypt maps to an empty JSON object.
         String stored = ((SharedPreferences) dir).getString("encrypted", "");
         if (!stored.equals(vaultCipher)) {
            // Decrypt only when the stored ciphertext changed; the clear
            // text is cached until then.
            vaultClear = decrypt(stored);
            vaultCipher = stored;
         }
         // A new object on each call, so edits by the caller never change the cache.
         return new JSONObject(vaultClear);
      } catch (Exception error) {
         // A corrupt vault must not make routine app launch unavailable.
         return new JSONObject();
      }
   }

   public void save(JSONObject account) throws IOException {
      try {
         String clear = account.toString();
         String sealed = encrypt(clear);
         // commit() writes synchronously and reports failure, which becomes an IOException before
         // the cache is touched.
         if (!((SharedPreferences) dir).edit()
               .putString("encrypted", sealed).commit()) throw new IOException(
               "Your connection could not be saved.");
         // The cache changes only after the commit succeeded, so a failed
         // write never poisons it.
         vaultCipher = sealed;
         vaultClear = clear;
      } catch (IOException error) {
         throw error;
      } catch (Exception error) {
         throw new IOException("Your connection could not be securely saved.");
      }
   }

   public static void bumpService(JSONObject account, ServiceId service)
         throws JSONException {
      String key = "generation_" + service.id;
      // Adds one to generation_ plus the service id in the given object, counting from 0; callers
      // save the object afterwards.
      account.put(key, account.optLong(key) + 1);
   }

   public static String encrypt(String clear) throws IOException,
         InvalidAlgorithmParameterException, InvalidKeyException,
         KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
         UnrecoverableKeyException, CertificateException, BadPaddingException,
         IllegalBlockSizeException, NoSuchPaddingException {
      // init picks the IV; the result is base64 IV, a colon, then base64 ciphertext with the GCM
      // tag appended by doFinal.
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, key());
      return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
            + Base64.encodeToString(cipher.doFinal(
                  clear.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
   }

   public static String decrypt(String sealed) throws IOException,
         InvalidAlgorithmParameterException, InvalidKeyException,
         KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
         UnrecoverableKeyException, CertificateException, BadPaddingException,
         IllegalBlockSizeException, NoSuchPaddingException {
      // Empty input stands for no vault and yields an empty JSON object.
      if (sealed.isEmpty()) return "{}";
      // Split at the first colon only, IV before and ciphertext after; a different key or altered
      // text fails the 128-bit tag check in doFinal and throws.
      String[] parts = sealed.split(":", 2);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
            Base64.decode(parts[0], Base64.NO_WRAP)));
      return new String(cipher.doFinal(
            Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
   }

   public static SecretKey key() throws IOException,
         InvalidAlgorithmParameterException, KeyStoreException,
         NoSuchAlgorithmException, NoSuchProviderException,
         UnrecoverableKeyException, CertificateException {
      if (vaultKey != null) return vaultKey;
      KeyStore store = KeyStore.getInstance("AndroidKeyStore");
      store.load(null);
      // Created once with GCM and no padding, matching the transformation in encrypt and decrypt;
      // later launches find it by alias.
      if (!store.containsAlias(ALIAS)) {
         KeyGenerator generator = KeyGenerator.getInstance(
               KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
         generator.init(new KeyGenParameterSpec.Builder(ALIAS,
               KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
               .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
               .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
               .build());
         generator.generateKey();
      }
      vaultKey = (SecretKey) store.getKey(ALIAS, null);
      return vaultKey;
   }

   public Household household() {
      // A missing or unreadable file, malformed JSON, or any of the five required fields absent
      // gives null.
      byte[] raw = read(new File((File) dir, "household.json"));
      if (raw == null) return null;
      try {
         return Household.of(new JSONObject(new String(
               raw, StandardCharsets.UTF_8)));
      } catch (JSONException error) {
         return null;
      }
   }

   public void save(Household household) throws IOException {
      try {
         write(new File((File) dir, "household.json"),
               household.json().toString().getBytes(StandardCharsets.UTF_8));
      } catch (JSONException error) {
         // JSON failure is wrapped so callers handle a single IOException type.
         throw new IOException(error);
      }
   }

   public Channel channel(String name) {
      Channel channel = new Channel(name);
      File file = new File((File) dir, "channel-" + name + ".bin");
      // A channel never saved starts empty with fresh set.
      if (!file.exists()) return channel;
      try (DataInputStream in = new DataInputStream(new BufferedInputStream(
            new FileInputStream(file)))) {
         // One layout only: an unknown version starts the channel clean.
         if (in.readInt() != 1) return channel;
         // Fields are read in exactly the order save(Channel) writes them; changing one side
         // without the other misreads every later field.
         Channel loaded = new Channel(name);
         loaded.household = in.readUTF();
         loaded.epoch = in.readUTF();
         loaded.mark = in.readUTF();
         loaded.cursor = in.readLong();
         loaded.badSeq = in.readLong();
         loaded.badTries = in.readInt();
         loaded.fresh = in.readBoolean();
         // Each collection is a count followed by that many entries; a truncated file throws
         // EOFException, an IOException, and the clean channel is returned.
         int count = in.readInt();
         while (count-- > 0) {
            String hash = in.readUTF();
            loaded.seen.put(hash, in.readLong());
         }
         count = in.readInt();
         while (count-- > 0) {
            String hash = in.readUTF();
            // tombs is refilled in file order, so its oldest-first order, used by tomb's eviction,
            // survives a reload.
            loaded.tombs.put(hash, in.readLong());
         }
         count = in.readInt();
         while (count-- > 0) loaded.gone.add(in.readUTF());
         count = in.readInt();
         while (count-- > 0) {
            String hash = in.readUTF();
            loaded.heard.put(hash, in.readLong());
         }
         count = in.readInt();
         while (count-- > 0) {
            String hash = in.readUTF();
            loaded.before.put(hash, in.readLong());
         }
         count = in.readInt();
         while (count-- > 0) {
            String key = in.readUTF();
            loaded.carry.put(key, in.readUTF());
         }
         return loaded;
      } catch (IOException error) {
         // A bad file starts the channel clean instead of crashing.
         return channel;
      }
   }

   public void save(Channel channel) throws IOException {
      // Write-to-temp, fsync, rename: a crash leaves either the old
      // channel or the new one, never a half-written file.
      File file = new File((File) dir, "channel-" + channel.name + ".bin");
      // Staged beside the target in the same folder with a .new suffix, so the rename stays within
      // one directory.
      File staged = new File((File) dir, file.getName() + ".new");
      File folder = (File) dir;
      // mkdirs returns false if the folder appeared in between, so isDirectory is checked again
      // before giving up.
      if (!folder.isDirectory() && !folder.mkdirs()
            && !folder.isDirectory()) throw new IOException("no folder");
      try (FileOutputStream out = new FileOutputStream(staged);
            DataOutputStream data = new DataOutputStream(
                  new BufferedOutputStream(out))) {
         // Format version 1, the only one channel() accepts.
         data.writeInt(1);
         // writeUTF throws for strings over 65535 encoded bytes, failing the save before the
         // rename.
         data.writeUTF(channel.household);
         data.writeUTF(channel.epoch);
         data.writeUTF(channel.mark);
         data.writeLong(channel.cursor);
         data.writeLong(channel.badSeq);
         data.writeInt(channel.badTries);
         data.writeBoolean(channel.fresh);
         data.writeInt(channel.seen.size());
         for (Map.Entry<String, Long> row : channel.seen.entrySet()) {
            data.writeUTF(row.getKey());
            data.writeLong(row.getValue());
         }
         data.writeInt(channel.tombs.size());
         for (Map.Entry<String, Long> row : channel.tombs.entrySet()) {
            data.writeUTF(row.getKey());
            data.writeLong(row.getValue());
         }
         data.writeInt(channel.gone.size());
         for (String saga : channel.gone) data.writeUTF(saga);
         data.writeInt(channel.heard.size());
         for (Map.Entry<String, Long> row : channel.heard.entrySet()) {
            data.writeUTF(row.getKey());
            data.writeLong(row.getValue());
         }
         data.writeInt(channel.before.size());
         for (Map.Entry<String, Long> row : channel.before.entrySet()) {
            data.writeUTF(row.getKey());
            data.writeLong(row.getValue());
         }
         data.writeInt(channel.carry.size());
         for (Map.Entry<String, String> row : channel.carry.entrySet()) {
            data.writeUTF(row.getKey());
            data.writeUTF(row.getValue());
         }
         // Buffered bytes are pushed to the file before the sync, otherwise the fsync could miss
         // them.
         data.flush();
         out.getFD().sync();
      } catch (IOException error) {
         throw error;
      }
      // If renaming over the old file fails, the old file is deleted and the rename tried again;
      // failing both throws.
      if (!staged.renameTo(file) && (!file.delete()
            || !staged.renameTo(file))) throw new IOException("not saved");
   }

   public JSONObject keep() {
      byte[] raw = read(new File((File) dir, "keep-device.json"));
      try {
         // A missing file gives an empty object, and an empty or malformed one fails parsing and
         // also gives an empty object, so callers never get null.
         return raw == null ? new JSONObject()
               : new JSONObject(new String(raw, StandardCharsets.UTF_8));
      } catch (JSONException error) {
         return new JSONObject();
      }
   }

   public void keep(JSONObject keep) throws IOException {
      // The keep- prefix makes this file survive forget().
      write(new File((File) dir, "keep-device.json"),
            keep.toString().getBytes(StandardCharsets.UTF_8));
   }

   public JSONObject house() {
      byte[] raw = read(new File((File) dir, "house.json"));
      try {
         // Same fallback as keep(): missing or malformed content gives an empty object.
         return raw == null ? new JSONObject()
               : new JSONObject(new String(raw, StandardCharsets.UTF_8));
      } catch (JSONException error) {
         return new JSONObject();
      }
   }

   public void house(JSONObject status) throws IOException {
      // Unlike keep-device.json, this file is removed by forget().
      write(new File((File) dir, "house.json"),
            status.toString().getBytes(StandardCharsets.UTF_8));
   }

   /** Deletes every file in the folder except those named "keep-*". */
   public void forget() {
      // listFiles returns null when dir is not a readable folder, and then nothing is deleted;
      // failed deletes are ignored.
      File[] files = ((File) dir).listFiles();
      if (files != null) {
         for (File file : files) {
            // Only the name prefix matters: household.json, house.json and channel files are
            // deleted, keep-device.json stays.
            if (!file.getName().startsWith("keep-")) file.delete();
         }
      }
   }

   // Reads a whole small file; null when it is missing, short or unreadable.
   public static byte[] read(File file) {
      if (!file.exists()) return null;
      try (FileInputStream in = new FileInputStream(file)) {
         // The size is taken once up front; an empty file gives an empty array, and a file that
         // ends before that size gives null.
         int size = (int) file.length();
         byte[] raw = new byte[size];
         for (int at = 0, got; at < size; at += got) {
            got = in.read(raw, at, size - at);
            if (got <= 0) return null;
         }
         return raw;
      } catch (IOException error) {
         return null;
      }
   }

   // Writes through a temporary file, then renames it over the target.
   public void write(File file, byte[] data) throws IOException {
      File folder = (File) dir;
      if (!folder.isDirectory() && !folder.mkdirs()
            && !folder.isDirectory()) throw new IOException("no folder");
      // The staged file always lands in dir under the target's name; callers here all pass targets
      // inside dir.
      File staged = new File(folder, file.getName() + ".new");
      try (FileOutputStream out = new FileOutputStream(staged)) {
         out.write(data);
         // The sync forces the bytes to storage before the rename makes them visible.
         out.getFD().sync();
      } catch (IOException error) {
         throw error;
      }
      if (!staged.renameTo(file) && (!file.delete()
            || !staged.renameTo(file))) throw new IOException("not saved");
   }

   /** Sync position and bookkeeping for one named channel, stored in its own file. */
   public static final class Channel {
      public final String name;
      /**
       * Empty strings by default so writeUTF never receives null from a new channel.
       */
      public String household = "", epoch = "", mark = "";
      public long cursor, badSeq;
      public int badTries;
      /**
       * New and restarted channels start fresh; save and load keep the flag.
       */
      public boolean fresh = true;

      public final HashMap<String, Long> seen = new HashMap<>();
      /**
       * Insertion-ordered so tomb can evict the oldest entries first.
       */
      public final LinkedHashMap<String, Long> tombs = new LinkedHashMap<>();
      /**
       * Ordered set, written and read back in insertion order.
       */
      public final LinkedHashSet<String> gone = new LinkedHashSet<>();
      public final HashMap<String, Long> heard = new HashMap<>();
      public final HashMap<String, Long> before = new HashMap<>();
      public final HashMap<String, String> carry = new HashMap<>();

      public Channel(String channelName) {name = channelName;}

      /** Resets the sync position; the seen entries are kept in `before`. */
      public final void restart() {
         // seen entries are merged into before, overwriting equal keys, before seen is cleared;
         // gone, carry, before and household are not reset.
         before.putAll(seen);
         mark = "";
         epoch = "";
         badSeq = 0;
         cursor = 0;
         badTries = 0;
         fresh = true;
         seen.clear();
         tombs.clear();
         heard.clear();
      }

      /** Records a removal, evicting the oldest entries beyond 2000. */
      public final void tomb(long at, String hash) {
         // Removing first moves a re-tombed hash to the newest end, since re-putting an existing
         // key keeps its old position in a LinkedHashMap.
         tombs.remove(hash);
         tombs.put(hash, at);
         // Example: with 2000 entries, adding a new hash makes 2001, and the loop removes the
         // single oldest one.
         Iterator<String> oldest = tombs.keySet().iterator();
         while (tombs.size() > 2000 && oldest.hasNext()) {
            oldest.next();
            oldest.remove();
         }
      }
   }

   /** The device's household membership, stored as JSON. */
   public static final class Household {
      public String id, key, device, token, rejoin, name;
      public boolean shareKeys, sendKeys, alone;
      public int gen;

      public final String auth() {
         // Dot-joined id, device and token, such as a.b.c for those three values; a null field
         // appears as the text null.
         return id + "." + device + "." + token;
      }

      public final JSONObject json() throws JSONException {
         // Every field is written; JSONObject.put with a null value removes the key, so id, key,
         // device, token and rejoin must be set for of() to read the file back.
         return new JSONObject().put("id", id).put("key", key)
               .put("device", device).put("token", token)
               .put("rejoin", rejoin).put("name", name)
               .put("shareKeys", shareKeys).put("sendKeys", sendKeys)
               .put("alone", alone).put("gen", gen);
      }

      public static Household of(JSONObject json) throws JSONException {
         Household household = new Household();
         // id, key, device, token and rejoin are required and throw JSONException when absent; the
         // rest default to empty, false or 0.
         household.id = json.getString("id");
         household.key = json.getString("key");
         household.device = json.getString("device");
         household.token = json.getString("token");
         household.rejoin = json.getString("rejoin");
         household.name = json.optString("name");
         household.shareKeys = json.optBoolean("shareKeys");
         household.sendKeys = json.optBoolean("sendKeys");
         household.alone = json.optBoolean("alone");
         household.gen = json.optInt("gen");
         return household;
      }
   }
}
