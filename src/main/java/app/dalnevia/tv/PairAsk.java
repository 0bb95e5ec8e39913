/*
 * Holds the arguments of one pairing ask and, when run, passes them to SyncLan.askOn, then clears
 * the lan's asking flag however askOn ends. The fields are stored as Object or Serializable and
 * cast back to their real types inside run.
 */
package app.dalnevia.tv;

import java.io.Serializable;

/**
 * A Runnable that runs a pairing ask (kind 0).
 */
public final class PairAsk implements Runnable {
    public final int kind;
    public final Object lan;
    public final Object askId;
    public final Object name;
    public final Object peer;
    /**
     * Typed Serializable, but the constructor stores a Boolean here, which matches the cast to
     * Boolean in run.
     */
    public final Serializable offer;
    public final boolean takeOver;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                {
                    SyncLan lan = (SyncLan) this.lan;
                    String askId = (String) this.askId;
                    SyncLan.Peer peer = (SyncLan.Peer) this.peer;
                    String name = (String) this.name;
                    Boolean offer = (Boolean) this.offer;
                    boolean takeOver = this.takeOver;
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
        // The constructor fixes kind at 0, so run takes case 0 and the switch has no other branch.
        this.kind = 0;
        this.lan = lan;
        this.askId = askId;
        this.peer = peer;
        this.name = name;
        this.offer = offer;
        this.takeOver = takeOver;
    }
}
