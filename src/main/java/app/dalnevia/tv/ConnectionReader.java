/*
 * Builds a map of the debrid accounts held in the private "native.connection" preferences. It
 * decrypts the stored vault under SyncState.LOCK and keeps the plain text in SyncState until the
 * stored cipher text changes. A missing or unreadable vault becomes an empty JSON object, so
 * read() then returns an empty map rather than throwing. Entries keep insertion order, "torbox"
 * before "real_debrid", and each appears only when its token is non-empty.
 */
package app.dalnevia.tv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads the debrid accounts kept in the encrypted connection store, for sharing with the household. */
public final class ConnectionReader {

    public final Sync sync;

    public ConnectionReader(Sync sync) {
        this.sync = sync;
    }

    /**
     * The torbox entry carries its token and summary. The real_debrid entry carries its token,
     * refresh_token, client_id, client_secret and expires_at (0 when absent), copied from the
     * vault.
     */
    public LinkedHashMap<String, JSONObject> read() {
        SharedPreferences secret = sync.app.getSharedPreferences("native.connection", Context.MODE_PRIVATE);
        LinkedHashMap<String, JSONObject> accounts = new LinkedHashMap<>();
        JSONObject vault;
        // Both cache fields, vaultCipher and vaultClear, are read and written inside this lock, so
        // another thread never sees a cipher text paired with the wrong plain text.
        synchronized (SyncState.LOCK) {
            try {
                String raw = secret.getString("encrypted", "");
                // The decrypted vault is cached until the stored cipher text changes.
                if (!raw.equals(SyncState.vaultCipher)) { SyncState.vaultClear = SyncState.decrypt(raw); SyncState.vaultCipher = raw; }
                vault = new JSONObject(SyncState.vaultClear);
            } catch (Exception unreadable) { vault = new JSONObject(); }
            // A JSONException partway through keeps whatever accounts were already added and
            // returns them.
            try {
                ServiceId service = ServiceId.TORBOX;
                if (!SyncState.serviceToken(vault, service).isEmpty()) {
                    JSONObject account = new JSONObject().put("token", SyncState.serviceToken(vault, service)).put("summary", vault.optString("summary_torbox"));
                    accounts.put("torbox", account);
                }
                service = ServiceId.REAL_DEBRID;
                if (!SyncState.serviceToken(vault, service).isEmpty()) {
                    JSONObject account = new JSONObject().put("token", SyncState.serviceToken(vault, service));
                    for (String name : new String[]{"refresh_token", "client_id", "client_secret"})
                        account.put(name, vault.optString(name));
                    account.put("expires_at", vault.optLong("expires_at"));
                    accounts.put("real_debrid", account);
                }
            } catch (JSONException ignored) { }
        }
        return accounts;
    }
}
