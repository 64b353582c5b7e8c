package com.jalmerel.artifact.nullifier;

import com.jalmerel.artifact.heart.HeartCooldowns;
import com.jalmerel.item.NecklaceOfTutankhamunItem;
import com.jalmerel.npc.SeekerNpcEntity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The historic Necklace of Tutankhamun.
 *
 * <p>This class owns:
 * <ul>
 *   <li>NPC auto-use: a Seeker NPC holding the Necklace activates Dominion when Nullifiers
 *       target it and the Necklace is off cooldown.</li>
 *   <li>Red Comet Event: a control attempt under the comet always fails; a first attempt only
 *       refuses, a second destroys the Necklace outright.</li>
 * </ul>
 */
public final class NecklaceStory {
    private NecklaceStory() {}

    public static final String RASSIMOV_HAS_TUTANKHAMUN_NECKLACE = "huntik.rassimov_has_tutankhamun_necklace";

    /** Lore string: the Necklace's maker. */
    public static final String CREATOR = "The Betrayer";

    /** Lore string: the Necklace's historic possessor. */
    public static final String HISTORIC_POSSESSOR = "Tutankhamun";

    // ---- NPC auto-use --------------------------------------------------------------------------

    /**
     * Server-side: activate Dominion when a Nullifier within control range is targeting the NPC
     * and the held Necklace is off cooldown.
     */
    public static void considerNpcDominion(SeekerNpcEntity npc) {
        // A Dominion already running for this NPC is left alone so it is not restarted every 40
        // ticks.
        if (!(npc.level() instanceof ServerLevel level) || NullifierDominion.active(npc)) {
            return;
        }
        ItemStack necklace = ItemStack.EMPTY;
        // The main hand wins when both hands hold a Necklace.
        if (npc.getMainHandItem().getItem() instanceof NecklaceOfTutankhamunItem) {
            necklace = npc.getMainHandItem();
        } else if (npc.getOffhandItem().getItem() instanceof NecklaceOfTutankhamunItem) {
            necklace = npc.getOffhandItem();
        } else {
            return;
        }
        // Only living Nullifier mobs inside the control-range box whose current target is this NPC
        // count; a Nullifier merely nearby does not trigger Dominion.
        var nearby = level.getEntitiesOfClass(LivingEntity.class,
                npc.getBoundingBox().inflate(NecklaceConfig.controlRange()),
                e -> e.isAlive() && Nullifiers.isNullifier(e)
                        && e instanceof Mob m && m.getTarget() == npc);
        if (nearby.isEmpty()) {
            return;
        }
        // The cooldown is keyed by the stack's id rather than the NPC, so it follows the Necklace;
        // ensureId is called only after a threat is found.
        UUID necklaceId = NecklaceOfTutankhamunItem.ensureId(necklace);
        // Remaining time is measured against overworld game time so all dimensions share one
        // clock.
        if (HeartCooldowns.get(level.getServer()).remaining(necklaceId, level.getServer().overworld().getGameTime()) > 0) {
            return;
        }
        // Energy cost 0 is passed for the NPC, which is not charged Seeker Energy here.
        NullifierDominion.activate(npc, necklace, necklaceId, 0);
    }

    // ---- Red Comet Event -----------------------------------------------------------------------

    public enum CometResult { NOT_POSSIBLE, FAILED, FAILED_NECKLACE_DESTROYED }

    /** An attempt under the comet always fails; the second attempt also destroys the Necklace. */
    public static CometResult attemptCometControl(LivingEntity wearer, ItemStack necklace,
            @Nullable Vec3 cometPos, boolean secondAttempt) {
        // Both a client-side wearer and a stack that is not the Necklace count as not possible,
        // with no message sent.
        if (!(wearer.level() instanceof ServerLevel level)
                || !(necklace.getItem() instanceof NecklaceOfTutankhamunItem)) {
            return CometResult.NOT_POSSIBLE;
        }
        RedCometEvent event = RedCometEvent.get(level.getServer());
        // Without an active event or a known comet position, nothing plays and the Necklace is
        // unharmed.
        if (!event.active() || cometPos == null) {
            if (wearer instanceof ServerPlayer p) {
                p.displayClientMessage(Component.translatable("message.huntik.necklace.comet_not_possible"), true);
            }
            return CometResult.NOT_POSSIBLE;
        }

        // A column of green dust rising from the wearer's chest, a burst high above, and the
        // sound of breaking glass.
        Vec3 chest = wearer.position().add(0, wearer.getBbHeight() * 0.7, 0);
        var green = new DustParticleOptions(
                new Vector3f(0.36F, 1.0F, 0.6F), 1.4F);
        // 40 puffs 0.6 blocks apart make a column 24 blocks high, matching the explosion burst at
        // chest.y + 24.
        for (int i = 0; i < 40; i++) {
            level.sendParticles(green, chest.x, chest.y + i * 0.6, chest.z, 2, 0.1, 0.1, 0.1, 0.0);
        }
        level.sendParticles(ParticleTypes.EXPLOSION,
                chest.x, chest.y + 24, chest.z, 3, 1.0, 1.0, 1.0, 0.0);
        level.playSound(null, wearer.blockPosition(), SoundEvents.GLASS_BREAK,
                SoundSource.PLAYERS, 1.5F, 0.4F);
        level.playSound(null, wearer.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.PLAYERS, 0.8F, 0.6F);

        if (secondAttempt) {
            // The second attempt destroys the Necklace outright.
            necklace.setCount(0);
            if (wearer instanceof ServerPlayer p) {
                p.displayClientMessage(Component
                        .translatable("message.huntik.necklace.comet_destroyed").withStyle(ChatFormatting.DARK_RED), false);
            }
            return CometResult.FAILED_NECKLACE_DESTROYED;
        }
        // The first attempt fails without further harm.
        if (wearer instanceof ServerPlayer p) {
            p.displayClientMessage(Component
                            .translatable("message.huntik.necklace.cannot_command")
                            .withStyle(ChatFormatting.DARK_GREEN), true);
        }
        return CometResult.FAILED;
    }
}
