/*
 * Reports, under the bridge's lock, whether this sign-in is among the bridge's cancelled sign-ins,
 * for use as a BooleanSupplier.
 */
package app.dalnevia.tv;

import java.util.function.BooleanSupplier;

public final class CancelledSignInCheck implements BooleanSupplier {
  public final Bridge bridge;
  public final String signIn;
  public CancelledSignInCheck(Bridge bridge, String signIn) { this.bridge = bridge; this.signIn = signIn; }
  @Override public final boolean getAsBoolean() {
    synchronized (bridge) {
      return bridge.cancelledSignIns.contains(signIn);
    }
  }
}
