package app.dalnevia.tv;

import java.security.SecureRandom;

/** The randomness sync draws codes, secrets and nonces from. */
public final class SyncCrypto {

    /** Made on first use, not at class load. */
    public static final class Holder {
        public static final SecureRandom RANDOM = new SecureRandom();
    }
}
