package com.jalmerel.item;

import com.jalmerel.artifact.ArtifactScanProfile;
import com.jalmerel.artifact.ArtifactSpellContainer;
import com.jalmerel.artifact.heart.HeartCooldowns;
import com.jalmerel.artifact.heart.PowerDrain;
import com.jalmerel.artifact.nullifier.NecklaceConfig;
import com.jalmerel.artifact.nullifier.NullifierDominion;
import com.jalmerel.client.NecklaceClientHooks;
import com.jalmerel.seeker.SeekerManager;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Necklace of Tutankhamun — legendary artifact that activates the nullifier
 * dominion. Right-click starts a {@link #CHANNEL_TICKS}-tick channel with a
 * glow at the wearer's chest, a ring of particles and a rising hum; when the
 * channel completes, energy is spent and {@link NullifierDominion#activate}
 * is called. While a dominion is active, the client opens the command screen
 * instead.
 */
public final class NecklaceOfTutankhamunItem extends Item implements ArtifactScanProfile {

    /** 2 seconds of channel before the cast. */
    public static final int CHANNEL_TICKS = 40;

    private static final String ID_KEY = "NecklaceId";

    public NecklaceOfTutankhamunItem(Properties props) { super(props); }

    // ---- stable instance id, persisted in CUSTOM_DATA ----

    @Nullable public static UUID instanceId(ItemStack stack) {
        // Stacks of any other item have no necklace id.
        if (!(stack.getItem() instanceof NecklaceOfTutankhamunItem)) return null;
        CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        // Reads from a copy, so looking up the id never changes the stack.
        CompoundTag tag = data.copyTag();
        return tag.hasUUID(ID_KEY) ? tag.getUUID(ID_KEY) : null;
    }

    /** Ensure the stack carries an id (also called on inventory tick so stacks without one get one). */
    public static UUID ensureId(ItemStack stack) {
        UUID id = instanceId(stack);
        if (id != null) return id;
        id = UUID.randomUUID();
        // Effectively final copy for the lambda, since id is reassigned above.
        UUID newId = id;
        CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> t.putUUID(ID_KEY, newId));
        return id;
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Server only, so a client-side random id never conflicts with the saved one.
        if (!level.isClientSide && instanceId(stack) == null) ensureId(stack);
    }

    // ---- use ----

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide) {
            // Inside a dominion the client opens the command screen instead of
            // starting the channel.
            if (NecklaceClientHooks.dominionActive()) {
                NecklaceClientHooks.openCommands();
                // On the client, an open dominion turns right-click into the command screen and no
                // channel starts; the server returns success separately below.
                return InteractionResultHolder.success(stack);
            }
        } else if (player instanceof ServerPlayer sp) {
            // No channel while a dominion is already active.
            if (NullifierDominion.active(sp)) return InteractionResultHolder.success(stack);
            // Gates fire before the channel begins so a refusal is instant feedback.
            if (SeekerManager.data(sp).maxEnergy() <= 0) {
                sp.displayClientMessage(Component.translatable("message.huntik.necklace.no_answer"), true);
                return InteractionResultHolder.fail(stack);
            }
            if (PowerDrain.refuse(sp)) return InteractionResultHolder.fail(stack);
            // Refuse on cooldown.
            UUID id = ensureId(stack);
            // Remaining time is measured against overworld game time, so it counts the same in
            // every dimension.
            long remaining = HeartCooldowns.get(sp.getServer())
                    .remaining(id, sp.getServer().overworld().getGameTime());
            if (remaining > 0L) {
                sp.getCooldowns().addCooldown(this, (int) remaining);
                sp.displayClientMessage(Component.translatable(
                        "message.huntik.necklace.cooldown", (remaining + 19L) / 20L), true);
                return InteractionResultHolder.fail(stack);
            }
            // Only checks energy here; it is spent at the end of the channel, so it must be
            // checked again in finishUsingItem.
            if (SeekerManager.data(sp).energy() < NecklaceConfig.energyCost()) {
                sp.displayClientMessage(Component.translatable(
                        "message.huntik.necklace.no_energy", NecklaceConfig.energyCost()), true);
                return InteractionResultHolder.fail(stack);
            }
            sp.serverLevel().playSound(null, sp.blockPosition(),
                    net.minecraft.sounds.SoundEvents.RESPAWN_ANCHOR_CHARGE, net.minecraft.sounds.SoundSource.PLAYERS,
                    0.9f, 0.5f);
        }
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    /**
     * Use ends by itself after this many ticks, which makes finishUsingItem the cast point.
     */
    @Override public int getUseDuration(ItemStack stack, LivingEntity livingEntity) {
        return CHANNEL_TICKS;
    }

    @Override public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.NONE; }

    /** Mid-channel effects: growing chest particles, a rising hum and a particle ring. */
    @Override public void onUseTick(Level level, LivingEntity living, ItemStack stack, int remaining) {
        if (!(level instanceof ServerLevel sl)) return;
        // Runs 0 to 39 as remaining counts down from 40.
        int elapsed = CHANNEL_TICKS - remaining;
        Vec3 chest = chest(living);
        float charge = elapsed / (float) CHANNEL_TICKS; // 0 → 1 across the channel
        var dust = new DustParticleOptions(new org.joml.Vector3f(0.36f, 1.0f, 0.6f), 0.7f + charge);
        // Every other tick, 2 to 5 particles that grow in size as charge rises.
        if (elapsed % 2 == 0)
            sl.sendParticles(dust, chest.x, chest.y, chest.z, 2 + (int) (charge * 4), 0.15, 0.15, 0.15, 0);
        // Every tenth tick (0, 10, 20, 30) plays a hum rising in pitch from 0.5 to 0.8 and draws a
        // ring.
        if (elapsed % 10 == 0) {
            sl.playSound(null, living.blockPosition(),
                    net.minecraft.sounds.SoundEvents.BEACON_AMBIENT, net.minecraft.sounds.SoundSource.PLAYERS,
                    0.8f, 0.5f + charge * 0.4f);
            // A ring of green particles around the feet, widening as the channel progresses.
            int spokes = 8;
            // Radius grows from 0.5 at the start to 3.0 at full charge.
            double radius = 2.5 * charge + 0.5;
            for (int i = 0; i < spokes; i++) {
                // The elapsed offset turns the ring a little at each pulse.
                double a = 2 * Math.PI * i / spokes + elapsed * 0.1;
                sl.sendParticles(new DustParticleOptions(new org.joml.Vector3f(0.36f, 1.0f, 0.6f), 0.9f),
                        living.getX() + Math.cos(a) * radius, living.getY() + 0.2,
                        living.getZ() + Math.sin(a) * radius, 1, 0, 0, 0, 0);
            }
        }
    }

    public static Vec3 chest(LivingEntity living) {
        // Point 0.55 blocks ahead of the body's facing, at 72% of its height.
        double yaw = Math.toRadians(living.yBodyRot);
        return living.position().add(-Math.sin(yaw) * 0.55, living.getBbHeight() * 0.72, Math.cos(yaw) * 0.55);
    }

    /** Cast only at the channel's end. */
    @Override public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity living) {
        if (!(living instanceof ServerPlayer sp)) return stack;
        int cost = NecklaceConfig.energyCost();
        // Energy may have dropped while channelling, so the charge happens here, not at use.
        if (!SeekerManager.consumeEnergy(sp, cost)) {
            sp.displayClientMessage(Component.translatable(
                    "message.huntik.necklace.no_energy", cost), true);
            return stack;
        }
        // Energy is taken before activation so it cannot be spent twice; any result other than
        // STARTED refunds it in full.
        NullifierDominion.Outcome out = NullifierDominion.activate(sp, stack, ensureId(stack), cost);
        if (out != NullifierDominion.Outcome.STARTED) {
            // Nothing started — refund and tell.
            SeekerManager.restoreEnergy(sp, cost);
            sp.displayClientMessage(Component.translatable("message.huntik.necklace.no_nullifiers")
                    .withStyle(ChatFormatting.DARK_GREEN), true);
        }
        return stack;
    }

    @Override public int getEntityLifespan(ItemStack stack, Level level) { return Integer.MAX_VALUE; }

    @Override public void appendHoverText(ItemStack stack, TooltipContext ctx,
                                          List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.huntik.necklace_of_tutankhamun.tooltip")
                .withStyle(ChatFormatting.GRAY));
    }

    // ---- artifact scan ----

    /**
     * With the loreslave tome the scan prints the full set of lines; any
     * other tome gets the short unknown-artifact result.
     */
    @Override public List<Component> scanResult(ArtifactSpellContainer.TomeType tome, ItemStack stack) {
        // Only the loreslave tome returns the seven detailed lines.
        if (tome == ArtifactSpellContainer.TomeType.LORESLAVE) {
            return List.of(
                    scanLine("type"), scanLine("material"), scanLine("origin"),
                    scanLine("creator"), scanLine("connection"), scanLine("threat"),
                    scanLine("function"));
        }
        return List.of(
                Component.translatable("message.huntik.scan.necklace.unknown").withStyle(ChatFormatting.GRAY),
                Component.translatable("message.huntik.scan.necklace.origin").withStyle(ChatFormatting.GRAY),
                Component.translatable("message.huntik.scan.necklace.no_data").withStyle(ChatFormatting.RED));
    }

    private static Component scanLine(String key) {
        return Component.translatable("message.huntik.scan.necklace.loreslave." + key)
                .withStyle(ChatFormatting.GREEN);
    }
}
