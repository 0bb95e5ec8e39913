package app.dalnevia.tv;

import android.util.Pair;

import androidx.media3.exoplayer.MediaSourceList$ForwardingEventListener;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource$MediaPeriodId;

import java.io.IOException;
import java.io.Serializable;

/**
 * A Runnable that carries one of two jobs, chosen by $r8$classId: 0 runs a pairing ask, 1 forwards
 * a media load error.
 */
public final class SyncLan$$ExternalSyntheticLambda2 implements Runnable {
    public final int $r8$classId;
    public final Object f$0;
    public final Object f$1;
    public final Object f$3;
    public final Object f$2;
    public final Serializable f$4;
    public final boolean f$5;

    public SyncLan$$ExternalSyntheticLambda2(MediaSourceList$ForwardingEventListener listener, Pair pair,
            LoadEventInfo info, MediaLoadData data, IOException e, boolean z) {
        // f$3 holds the load info and f$2 the media data; run reads them back in that order.
        $r8$classId = 1;
        f$0 = listener;
        f$1 = pair;
        f$3 = info;
        f$2 = data;
        f$4 = e;
        f$5 = z;
    }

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
            // Any id other than 0 takes the media branch.
            default:
                {
                    DefaultAnalyticsCollector eventListener = ((MediaSourceList$ForwardingEventListener) f$0).this$0.eventListener;
                    Pair pair = (Pair) f$1;
                    eventListener.onLoadError((Integer) pair.first, (MediaSource$MediaPeriodId) pair.second,
                            (LoadEventInfo) f$3, (MediaLoadData) f$2, (IOException) f$4, f$5);
                    return;
                }
        }
    }

    public SyncLan$$ExternalSyntheticLambda2(SyncLan lan, String askId, SyncLan.Peer peer, String name, Boolean offer,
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
