/*
 * Groups three unrelated jobs by kind, each casting the untyped arguments for itself. Kind 0 makes
 * a household invite for a nearby device, kind 1 builds a FestiveSplash, and any other kind reads
 * the TORBOX library through a SourceEngine.
 */
package app.dalnevia.tv;

import android.content.Context;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Callable;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import org.json.JSONException;

public final class SyncCall implements Callable {

    public final int kind;
    public final Object first;
    public final Object second;

    public SyncCall(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object call() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,
            ShortBufferException, JSONException {
        switch (kind) {
        case 0: {
                Sync sync = (Sync) first;
                Boolean shareKeys = (Boolean) second;
                // The invite returns the code at [0] and the link at [1]; SyncWork kind 6 seals
                // [1] for the peer. linkedNow then hands on the possibly new household, and a pass
                // is queued without waiting for it.
                String[] pairing = sync.core.invite(sync.name, shareKeys, false);
                sync.linkedNow();
                sync.post(new SyncTask(sync, 1));
                return pairing;
            }
        case 1:
                return FestiveSplash.make((Context) first, true, (String) second);
        default: {
                return ((SourceEngine) first).services.library(ServiceId.TORBOX, (String) second);
            }
        }
    }
}
