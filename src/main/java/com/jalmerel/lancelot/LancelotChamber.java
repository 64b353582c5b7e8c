package com.jalmerel.lancelot;

import com.jalmerel.npc.SeekerNpcEntity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Event wiring for the Lancelot chamber: lets the flagged seeker NPC seize
 * the amulet from its console and draws the amulet-link particle beam.
 */
@EventBusSubscriber(modid = "huntik")
public final class LancelotChamber {
    private LancelotChamber() {}

    /**
     * Every 10 ticks, once a survival player is in the chamber near the flagged
     * NPC, empty the amulet console it is linked to (only once per NPC).
     */
    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        // Checked every 10 ticks per NPC; the cheap tick and type tests come first to skip most
        // entities.
        if (!(event.getEntity() instanceof SeekerNpcEntity npc) || npc.tickCount % 10 != 0) return;
        if (!(npc.level() instanceof ServerLevel sl)) return;
        // Only NPCs carrying the pendragon flag take part; the seized flag makes the seizure
        // happen at most once.
        if (!npc.getPersistentData().getBoolean("huntik.lancelot_pendragon")) return;
        if (npc.getPersistentData().getBoolean("huntik.lancelot_seized")) return;
        // only while a player is actually in the chamber
        List<ServerPlayer> nearby = sl.getEntitiesOfClass(ServerPlayer.class,
                npc.getBoundingBox().inflate(16, 12, 16),
                p -> !p.isSpectator() && !p.isCreative() && LancelotGallery.inChamber(sl, p.blockPosition()));
        if (nearby.isEmpty()) return;
        if (!npc.getPersistentData().contains("huntik.lancelot_cushion")) return;
        BlockPos pos = BlockPos.of(npc.getPersistentData().getLong("huntik.lancelot_cushion"));
        // The chunk must be loaded before reading the block, and the console must still be there;
        // otherwise the flag stays unset and it retries later.
        if (!sl.isLoaded(pos) || !sl.getBlockState(pos).is(LancelotRegistry.AMULET_CONSOLE.get())) return;

        // Set before emptying the console, so the seizure cannot run twice even if later steps
        // repeat the event.
        npc.getPersistentData().putBoolean("huntik.lancelot_seized", true);
        // snap the amulet out of the console
        AmuletConsoleBlock.empty(sl, pos, sl.getBlockState(pos));
        // the amulet-link beam: particle line from the console to the NPC
        Vec3 from = Vec3.atCenterOf(pos).add(0, 0.4, 0);
        Vec3 to = npc.position().add(0, 1.2, 0);
        // 25 points from i=0 to 24 include both ends of the beam, spaced 1/24 of its length apart.
        for (int i = 0; i <= 24; i++) {
            Vec3 p = from.lerp(to, i / 24.0);
            sl.sendParticles(ParticleTypes.END_ROD, p.x, p.y, p.z, 1, 0.02, 0.02, 0.02, 0.0);
        }
        sl.sendParticles(ParticleTypes.FLAME, npc.getX(), npc.getY(1.0), npc.getZ(),
                40, 0.6, 1.0, 0.6, 0.08);
        sl.playSound(null, npc.blockPosition(), SoundEvents.BLAZE_SHOOT,
                SoundSource.HOSTILE, 1.2f, 0.6f);
        // Every player within 32 blocks gets the message, including creative and spectator
        // players.
        for (ServerPlayer sp : sl.getEntitiesOfClass(ServerPlayer.class,
                new AABB(npc.blockPosition()).inflate(32))) {
            sp.sendSystemMessage(Component.translatable(
                    "message.huntik.lancelot.rassimov_seizes")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
        }
    }

}
