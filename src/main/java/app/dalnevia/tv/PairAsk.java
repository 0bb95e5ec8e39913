package app.dalnevia.tv;

import java.io.Serializable;

/**
 * A Runnable that runs a pairing ask ($r8$classId 0).
 */
public final class PairAsk implements Runnable {
    public final int $r8$classId;
    public final Object f$0;
    public final Object f$1;
    public final Object f$3;
    public final Object f$2;
    public final Serializable f$4;
    public final boolean f$5;

    @Override
    public final void run() {
        switch ($r8$classId) {
            case 0:
                {
                    SyncLan lan = (SyncLan) f$0;
                    String askId = (String) f$1;
                    SyncLan.Peer peer = (SyncLan.Peer) f$2;
                    String name = (String) f$3;
                    Boolean offer = (Boolean) f$4;
                    boolean takeOver = f$5;
                    try {
                        lan.askOn(askId, peer, name, offer, takeOver);
                    } finally {
                        // Cleared in finally, so a new ask can start even when askOn throws or
                        // returns early.
                        lan.asking = false;
                    }
                    return;
                }
        }
    }

    public PairAsk(SyncLan lan, String askId, SyncLan.Peer peer, String name, Boolean offer,
            boolean takeOver) {
        $r8$classId = 0;
        f$0 = lan;
        f$1 = askId;
        f$2 = peer;
        f$3 = name;
        f$4 = offer;
        f$5 = takeOver;
    }
}
