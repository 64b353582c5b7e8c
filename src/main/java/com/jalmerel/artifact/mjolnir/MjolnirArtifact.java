/*
 * Gives each Mjolnir stack a lasting identity and builds shared helpers around it. ensureId writes
 * a random UUID into the stack's custom data once. cooldown and setCooldown key HeartCooldowns
 * entries by that UUID and measure time in overworld game ticks, so a cooldown follows the stack
 * itself and reads the same in any dimension. The remaining helpers turn charge into damage and
 * answer who holds the hammer, who counts as a Seeker and who may wield it alone.
 */
package com.jalmerel.artifact.mjolnir;

import com.jalmerel.artifact.heart.HeartCooldowns;
import com.jalmerel.item.MjolnirItem;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.seeker.SeekerManager;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Shared constants, queries, and helpers for Mjolnir. */
public final class MjolnirArtifact {

    public static final String ID_KEY = "huntik_mjolnir_id";
    public static final ResourceKey<DamageType> ARTIFACT_ELECTRIC = ResourceKey.create(
            Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("huntik", "artifact_electric"));
    public static final int PREPARE_TICKS = 10;
    public static final int COOP_CHARGE_TICKS = 60;
    public static final int SOLO_CHARGE_TICKS = 80;
    public static final int SOLO_CAP = 25;
    public static final int FULL_HOLD_TICKS = 60;
    public static final double ASSIST_RANGE = 3.0;
    public static final double ASSIST_BREAK_RANGE = 4.5;
    public static final int MIN_THROW_CHARGE = 5;
    public static final int FULL_COOLDOWN_TICKS = 600;
    public static final int PARTIAL_COOLDOWN_TICKS = 100;
    public static final int INTERRUPT_LOCK_TICKS = 50;
    public static final double THROW_SPEED = 3.2;
    public static final double EFFECTIVE_RANGE = 56.0;
    public static final float FULL_DIRECT_DAMAGE = 50.0F;
    public static final double FULL_SHOCKWAVE_RADIUS = 5.0;

    private MjolnirArtifact() {}

    @Nullable
    public static UUID instanceId(ItemStack stack) {
        // Read-only lookup: a stack with no custom data, or data without the key, gives null and
        // is left unstamped.
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return null;
        }
        // copyTag returns a copy, so reading here never changes the stack.
        CompoundTag tag = data.copyTag();
        return tag.hasUUID(ID_KEY) ? tag.getUUID(ID_KEY) : null;
    }

    public static UUID ensureId(ItemStack stack) {
        UUID id = instanceId(stack);
        if (id != null) {
            return id;
        }
        UUID fresh = UUID.randomUUID();
        // Later instanceId calls on this stack return the same UUID, which keeps its cooldown tied
        // to it.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> t.putUUID(ID_KEY, fresh));
        return fresh;
    }

    public static long cooldown(MinecraftServer server, ItemStack stack) {
        // Going through ensureId means even a query stamps an id onto a fresh stack.
        return HeartCooldowns.get(server).remaining(ensureId(stack), server.overworld().getGameTime());
    }

    public static void setCooldown(MinecraftServer server, ItemStack stack, int ticks) {
        // Stores an absolute expiry tick, for example a full cooldown of 600 set at game time 1000
        // is stored as 1600.
        HeartCooldowns.get(server).set(ensureId(stack), server.overworld().getGameTime() + ticks);
    }

    /**
     * Direct-hit damage for a charge percentage, interpolated linearly between
     * the points 0→4, 25→12, 50→22, 75→35 and 100→50; anything above 100 gives 50.
     */
    public static float directDamage(int charge) {
        float[][] points = {{0.0F, 4.0F}, {25.0F, 12.0F}, {50.0F, 22.0F}, {75.0F, 35.0F}, {100.0F, 50.0F}};
        for (int index = 1; index < points.length; index++) {
            if (charge <= points[index][0]) {
                // Finds the first point at or above the charge and blends it with the one before.
                // For example, charge 60 stops at 75, so the fraction is (60-50)/25 = 0.4 and the
                // damage is 22 + 13 × 0.4 = 27.2.
                float fraction = (charge - points[index - 1][0]) / (points[index][0] - points[index - 1][0]);
                return points[index - 1][1] + (points[index][1] - points[index - 1][1]) * fraction;
            }
        }
        // Reached only when the charge is above 100.
        return FULL_DIRECT_DAMAGE;
    }

    /** A player counts as a Seeker when they have any energy pool; Seeker NPCs always do. */
    public static boolean isSeeker(@Nullable Entity entity) {
        if (entity instanceof ServerPlayer sp) {
            // Players qualify only when their maximum energy is above zero.
            return SeekerManager.data(sp).maxEnergy() > 0.0;
        }
        return entity instanceof SeekerNpcEntity;
    }

    /** Persistent-data flag marking an entity allowed to wield Mjolnir alone. */
    public static final String SOLO_MASTER_KEY = "huntik:can_solo_wield_mjolnir";

    public static boolean canSoloWield(@Nullable Entity entity) {
        // getBoolean gives false for a missing key, so only entities with the flag explicitly set
        // may wield alone.
        return entity != null && entity.getPersistentData().getBoolean(SOLO_MASTER_KEY);
    }

    public static DamageSource electric(ServerLevel level, @Nullable Entity direct, @Nullable Entity source) {
        // Both lookups throw if the damage type is absent from the registry. The direct entity is
        // what lands the hit and the source is what caused it.
        return new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(ARTIFACT_ELECTRIC), direct, source);
    }

    public static boolean isMjolnir(ItemStack stack) {
        return stack.getItem() instanceof MjolnirItem;
    }

    /** Which hand holds Mjolnir, or null. */
    @Nullable
    public static InteractionHand heldHand(LivingEntity entity) {
        // Main hand is checked first, so a player holding two hammers gets MAIN_HAND.
        if (isMjolnir(entity.getMainHandItem())) {
            return InteractionHand.MAIN_HAND;
        }
        if (isMjolnir(entity.getOffhandItem())) {
            return InteractionHand.OFF_HAND;
        }
        return null;
    }
}
