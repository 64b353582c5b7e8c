/*
 * Checks that a jumpscare payload turns the local player to look straight at the named entity's
 * eyes. An armor stand is placed 5 blocks east at eye height. An unknown entity id first leaves
 * the rotation as it was. The stand's id then turns the player to yaw -90 and pitch 0.
 */
package com.jalmerel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalmerel.network.JumpscarePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import org.junit.jupiter.api.Test;
import standin.Host;

/** The jumpscare payload turns the local player to face the entity's eyes. */
class JumpscareClientTest {
    private final Host host = Host.start();

    @Test
    void jumpscareTurnsThePlayerToFaceTheEntity() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        ArmorStand stand = new ArmorStand(EntityType.ARMOR_STAND, mc.level);
        // Level with the player's eyes, 5 blocks east (+x): yaw -90, pitch 0.
        stand.moveTo(player.getX() + 5, player.getEyeY() - stand.getEyeHeight(), player.getZ(), 0f, 0f);
        mc.level.addFreshEntity(stand);
        try {
            player.setYRot(30f);
            player.setXRot(20f);
            // The id -12345 names no entity in the client level, so the handler must leave the yaw
            // of 30 and pitch of 20 untouched.
            JumpscarePayload.handle(new JumpscarePayload(-12345), host::player);
            assertEquals(30f, player.getYRot());
            assertEquals(20f, player.getXRot());
            JumpscarePayload.handle(new JumpscarePayload(stand.getId()), host::player);
            // Traced: dx = 5, dz = 0 gives atan2(0, 5) = 0 degrees, minus 90 gives yaw -90. dy = 0
            // gives pitch 0. The 1e-3 tolerance absorbs float rounding.
            assertEquals(-90f, player.getYRot(), 1e-3);
            assertEquals(0f, player.getXRot(), 1e-3);
        } finally {
            stand.discard();
        }
    }
}
