package com.jalmerel.client;

/**
 * Client side of {@link com.jalmerel.network.JumpscarePayload}: nothing on the client reads a
 * running jumpscare, so it keeps no state.
 */
public final class JumpscareClient {
    private JumpscareClient() {}

    public static void start(int entityId) {}
}
