/*
 * A no-argument check that compares the bridge's current session token with the one captured at
 * construction, returning true as soon as they differ.
 */
package app.device2;

import com.solriza.planitearth.AstroCameraBridge;

import kotlin.jvm.functions.Function0;

public final class AstroCameraCheck implements Function0 {
    public final AstroCameraBridge bridge;
    public final long expectedToken;

    public AstroCameraCheck(AstroCameraBridge bridge, long j) {
        this.bridge = bridge;
        this.expectedToken = j;
    }

    @Override
    public final Object invoke() {
        return this.bridge.sessionToken.get() != this.expectedToken;
    }
}
