package app.dalnevia.tv;

import android.os.IBinder;

// Drops the stage when the app that said hello dies, unless another client has taken its place.
record BinderDeathWatch(StageService s, IBinder binder) implements IBinder.DeathRecipient {
        @Override public void binderDied() {
            synchronized (s) {
                // The identity check runs under the service lock, so the death of an older client
                // never drops a newer client's stage.
                if (s.client == binder) {
                    s.client = null;
                    s.dropNow();
                }
            }
        }
    }
