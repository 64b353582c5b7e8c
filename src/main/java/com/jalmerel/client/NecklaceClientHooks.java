/*
 * Client-only entry points for the necklace: reports whether its state is active and opens the
 * command screen.
 */
package com.jalmerel.client;

import com.jalmerel.client.screen.NecklaceCommandScreen;

import net.minecraft.client.Minecraft;

/**
 * Client-only entry points for the Necklace of Tutankhamun.
 */
public final class NecklaceClientHooks {
    private NecklaceClientHooks() {
    }

    public static boolean dominionActive() {
        return NecklaceClient.active();
    }

    public static void openCommands() {
        Minecraft.getInstance().setScreen(new NecklaceCommandScreen());
    }
}
