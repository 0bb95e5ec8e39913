/*
 * Carries out a page request chosen by kind: with kind 2 it connects Premiumize, and with any
 * other kind it restores a backup and returns a short message for the user. done() emits a
 * "pairing" success event, with id "backup" for kind 1 and "premiumize" for any other kind.
 * updated() forwards freshly arrived scores to the page on the "scores" channel.
 */
package app.dalnevia.tv;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/** Answers to pairing and restore requests, and score updates, passed back to the page. */
public final class BridgeHandler {

    /**
     * Selects the branch in accept() and in done().
     */
    public final int kind;
    public final Bridge owner;

    public BridgeHandler(Bridge owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    public String accept(String input) throws java.io.IOException {
        Bridge bridge = owner;
        switch (kind) {
            // The input is passed as the first argument with an empty second one.
            case 2 -> {
                bridge.connectPremiumize(input, "");
                return "Premiumize connected";
            }
            // On a failed check or a damaged library this throws IllegalArgumentException, whose
            // message is worded for the user.
            default -> {
                JSONObject backup = null;
                try {
                    backup = new JSONObject(input);
                } catch (JSONException e) {
                    // not JSON at all
                }
                // The input must be an object with dalnevia set to "backup" and a library object.
                // Otherwise this throws before anything is changed.
                if (backup == null || !"backup".equals(backup.optString("dalnevia"))
                        || backup.optJSONObject("library") == null) {
                    throw new IllegalArgumentException("That isn't an DALNEVIA backup file.");
                }
                try {
                    bridge.library.restore(backup.getJSONObject("library"));
                } catch (JSONException e) {
                    throw new IllegalArgumentException("That backup is damaged, so nothing was changed.");
                }
                // This clearing runs only after the library restore has succeeded.
                Recent.forget(null);
                // listFiles returns null when the folder is missing or can't be read, hence the
                // check below; the result of each delete is not checked.
                File[] files = Similar.folder(bridge.activity).listFiles(new RecRowsFileFilter(null));
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }
                // Settings are optional in a backup, and only keys listed in
                // CatalogClient.PORTABLE are applied, so other keys in the file are ignored and
                // listed keys the file lacks keep their current values.
                JSONObject settings = backup.optJSONObject("settings");
                if (settings != null) {
                    CatalogClient prefs = bridge.prefs;
                    for (String key : CatalogClient.PORTABLE) {
                        if (settings.has(key)) {
                            prefs.apply(settings.opt(key), key);
                        }
                    }
                }
                return "Backup restored";
            }
        }
    }

    public void done() throws JSONException {
        switch (kind) {
            case 1 -> owner.emit(new JSONObject().put("id", "backup").put("state", "success"), "pairing");
            default -> owner.emit(new JSONObject().put("id", "premiumize").put("state", "success"), "pairing");
        }
    }

    /** A title's scores just arrived. */
    public void updated(String imdb, JSONObject scores) {
        // JSON or emit failures are swallowed, so a score update never throws to its caller.
        try {
            owner.emit(new JSONObject().put("imdb", imdb).put("scores", scores), "scores");
        } catch (Exception e) {
            // nothing to report
        }
    }
}
