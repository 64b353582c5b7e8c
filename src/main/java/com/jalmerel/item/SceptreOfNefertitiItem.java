/*
 * Defines an artifact item that holds the NEVERLOST spell, gives scan text to tomes, and casts its
 * spell after a short channel. On the server, a right-click checks the player's maximum energy,
 * PowerDrain and the spell's remaining cooldown before item use starts. While the player keeps
 * using it, the game calls onUseTick on each tick, and that spawns particles that grow at
 * headPosition. After CHANNEL_TICKS, finishUsingItem casts the stored spell and copies the spell
 * cooldown onto the item cooldown. On the client the checks are skipped and use simply starts, so
 * the server alone decides whether a cast happens.
 */
package com.jalmerel.item;

import com.jalmerel.artifact.ArtifactScanProfile;
import com.jalmerel.artifact.ArtifactSpellContainer;
import com.jalmerel.artifact.heart.PowerDrain;
import com.jalmerel.seeker.SeekerManager;
import com.jalmerel.spell.SpellCasting;
import com.jalmerel.spell.SpellDefinition;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class SceptreOfNefertitiItem extends Item implements ArtifactSpellContainer, ArtifactScanProfile {
    /**
     * Length of the channel in ticks: getUseDuration returns it, and glow divides elapsed ticks by
     * it to scale the dust.
     */
    public static final int CHANNEL_TICKS = 8;
    public static final String TRACKED_TAG = "huntik:tracked_artifact";

    public SceptreOfNefertitiItem(Properties properties) {
        super(properties);
    }

    @Override public SpellDefinition containedSpell(ItemStack stack) { return SpellDefinition.NEVERLOST; }
    @Override public boolean canBeScannedBy(TomeType type) { return true; }

    @Override
    public List<Component> scanResult(TomeType type, ItemStack stack) {
        return List.of(Component.translatable("message.huntik.scan.sceptre.1").withStyle(ChatFormatting.GRAY),
                Component.translatable("message.huntik.scan.sceptre.2").withStyle(ChatFormatting.AQUA));
    }

    @Override
    public SpellDefinition spellExtractedBy(TomeType type, ItemStack stack) {
        // A LORESLAVE tome extracts nothing (null); every other tome type extracts NEVERLOST.
        return type == TomeType.LORESLAVE ? null : SpellDefinition.NEVERLOST;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer serverPlayer) {
            // A maximum energy of zero or less blocks use with an action-bar message and a fail
            // result, so channeling never begins.
            if (SeekerManager.data(serverPlayer).maxEnergy() <= 0.0D) {
                serverPlayer.displayClientMessage(Component.translatable("message.huntik.sceptre.no_power"), true);
                return InteractionResultHolder.fail(stack);
            }
            // When PowerDrain.refuse returns true, use fails here without a message of its own.
            if (PowerDrain.refuse(serverPlayer)) {
                return InteractionResultHolder.fail(stack);
            }
            long cooldown = SeekerManager.remainingSpellCooldown(serverPlayer, SpellDefinition.NEVERLOST);
            // The remaining ticks also become the item cooldown, so the hotbar shows it. The
            // message rounds up to whole seconds with a floor of 1: 21 ticks gives (21+19)/20 = 2,
            // and 1 tick gives 1.
            if (cooldown > 0L) {
                serverPlayer.getCooldowns().addCooldown(this, (int) cooldown);
                serverPlayer.displayClientMessage(Component.translatable("message.huntik.spell.cooldown",
                        Math.max(1L, (cooldown + 19L) / 20L)), true);
                return InteractionResultHolder.fail(stack);
            }
            // Passing a null player sends the sound to everyone nearby, the user included.
            serverPlayer.serverLevel().playSound(null, serverPlayer.blockPosition(),
                    SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.7F, 0.5F);
        }
        // Both sides start using the item, so the server will later call onUseTick and
        // finishUsingItem and the client tracks the same use.
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    @Override public int getUseDuration(ItemStack stack, LivingEntity entity) { return CHANNEL_TICKS; }
    @Override public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.NONE; }

    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int count) {
        // count is the remaining use time, so CHANNEL_TICKS - count turns it into elapsed ticks;
        // for example, count 6 gives 2.
        if (level instanceof ServerLevel serverLevel) glow(serverLevel, entity, CHANNEL_TICKS - count);
    }

    public static void glow(ServerLevel level, LivingEntity entity, int ticks) {
        Vec3 position = headPosition(entity);
        // Intensity is (ticks+1)/8, capped at 1: tick 0 gives 0.125 and dust scale 0.675, while
        // tick 7 gives 1 and scale 1.2.
        final float intensity = Math.min(1F, (ticks + 1) / (float) CHANNEL_TICKS);
        level.sendParticles(new DustParticleOptions(new Vector3f(0.31F, 0.64F, 1F), 0.6F + 0.6F * intensity),
                position.x, position.y, position.z, 3, 0.12D, 0.15D, 0.12D, 0.0D);
        // End-rod sparks appear only on even ticks, which halves their rate next to the dust.
        if (ticks % 2 == 0) {
            level.sendParticles(ParticleTypes.END_ROD, position.x, position.y, position.z, 1, 0.08D, 0.1D, 0.08D, 0.01D);
        }
    }

    // Point ahead of the entity's body yaw, shifted toward the using hand, above eye height.
    public static Vec3 headPosition(LivingEntity entity) {
        final double yaw = Math.toRadians(entity.yBodyRot);
        final boolean usingMain = entity.getUsedItemHand() == InteractionHand.MAIN_HAND;
        // The hand is on the right when the main hand is used with a right main arm, or the off
        // hand is used with a left main arm.
        final boolean right = usingMain == (entity.getMainArm() == HumanoidArm.RIGHT);
        final double side = right ? 1D : -1D;
        final double forward = 0.55D;
        final double outward = 0.38D;
        // Forward is (-sin, cos) of yaw and outward is (-cos, -sin) times side. At yaw 0 with the
        // right hand this is x = -0.38, z = 0.55.
        final double x = -Math.sin(yaw) * forward + (-Math.cos(yaw) * outward * side);
        final double z = Math.cos(yaw) * forward + (-Math.sin(yaw) * outward * side);
        return entity.position().add(x, entity.getEyeHeight() + 0.55D, z);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        if (entity instanceof ServerPlayer serverPlayer) {
            // Cooldown is read after the cast, so the item cooldown matches whatever cooldown the
            // cast set.
            SpellCasting.castStored(serverPlayer, SpellDefinition.NEVERLOST);
            long cooldown = SeekerManager.remainingSpellCooldown(serverPlayer, SpellDefinition.NEVERLOST);
            if (cooldown > 0L) {
                serverPlayer.getCooldowns().addCooldown(this, (int) cooldown);
            }
        }
        return stack;
    }

    @Override
    public int getEntityLifespan(ItemStack stack, Level level) { return Integer.MAX_VALUE; }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.huntik.sceptre_of_nefertiti.tooltip").withStyle(ChatFormatting.GRAY));
    }
}
