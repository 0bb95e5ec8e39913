/*
 * Shares one household sync record among a fixed set of sibling packages, each pinned to a
 * certificate hash, through ContentProvider.call. call maps the calling uid to its packages,
 * admits the request only if one passes pinned, then reads SyncState from the "sync" directory and
 * answers "household", "adopt" or "unlink". ask is the client side: it resolves the sibling's
 * "<pkg>.sync" authority, checks who owns that provider and whether it is pinned, then calls it.
 * Failures end in a null Bundle rather than a thrown exception.
 */
package app.dalnevia.tv;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.security.MessageDigest;

import org.json.JSONObject;

/** One doorway onto the household sync state, for the dalnevia family. Nothing else. */
public final class SisterLink extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Context c = getContext();
        if (c == null) return null;
        // A shared uid can map to several packages; one pinned package among them is enough to
        // admit the call.
        String[] who = c.getPackageManager().getPackagesForUid(Binder.getCallingUid());
        if (who == null) return null;
        boolean ours = false;
        for (String pkg : who) if (pinned(c, pkg)) { ours = true; break; }
        if (!ours) return null;

        // File access then runs under this app's identity; the finally block restores the caller's
        // identity even when parsing or saving throws.
        long me = Binder.clearCallingIdentity();
        try {
            SyncState store = new SyncState(new File(c.getFilesDir(), "sync"));
            SyncState.Household house = store.household();
            Bundle out = new Bundle();
            switch (method) {
                case "household":
                    // A household marked alone is not shared, so the caller gets an empty Bundle,
                    // unlike the null returned on rejection or error.
                    if (house != null && !house.alone) out.putString("json", house.json().toString());
                    return out;
                case "adopt":
                    SyncState.Household offered = SyncState.Household.of(new JSONObject(extras.getString("json", "")));
                    // The stored record is replaced only when none exists or the ids differ, so
                    // offering the current id again writes nothing.
                    if (house == null || !house.id.equals(offered.id)) {
                        store.forget();
                        store.save(offered);
                    }
                    return out;
                case "unlink":
                    // Only a matching id clears the store; a stale or null arg leaves it
                    // untouched.
                    if (house != null && house.id.equals(arg)) store.forget();
                    return out;
            }
            // Unknown method names fall out of the switch and return null.
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            Binder.restoreCallingIdentity(me);
        }
    }

    public static Bundle ask(Context c, String pkg, String method, String arg, Bundle input) {
        String authority = pkg + ".sync";
        try {
            ProviderInfo info = c.getPackageManager().resolveContentProvider(authority, 0);
            // Comparing info.packageName with pkg stops a different package that holds the
            // authority from receiving the call.
            if (info == null || !pkg.equals(info.packageName) || !pinned(c, pkg)) return null;
            return c.getContentResolver()
                    .call(Uri.parse("content://" + authority), method, arg, input);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static boolean pinned(Context c, String pkg) {
        // A package absent from APPS never matches and falls through to false.
        for (String[] sis : APPS) {
            if (!sis[0].equals(pkg)) continue;
            try {
                PackageManager pm = c.getPackageManager();
                Signature[] sigs;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
                    sigs = info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
                } else {
                    PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
                    sigs = info.signatures;
                }
                if (sigs == null || sigs.length == 0) return false;
                // Every signer must match the single pinned hash, so an APK with two signers
                // passes only if both digests equal sis[1].
                for (Signature s : sigs) {
                    byte[] digest = MessageDigest.getInstance("SHA-256").digest(s.toByteArray());
                    if (!sis[1].equals(Ui.hex(digest))) return false;
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    // The only packages ever allowed through this door, with the SHA-256 of their signing certificates.
    public static final String[][] APPS = {
            {"app.dalnevia.tv", "18b92149729de95f6982ef9c99c6bdc109473d9b8da8faac7db02ea8c706d89d"},
            {"app.dalnevia.sports", "e8e1c582310de5cba1f9c086a4d8853fa9505f0966edb1c76564b95ed37e2da3"},
            {"app.dalnevia.tube", "d85c029251daba368c0077c1d85f4424fe8ea3f48b905ed813f9b59c1e48f327"}
    };

    /**
     * These are inert; only call exchanges data.
     */
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
