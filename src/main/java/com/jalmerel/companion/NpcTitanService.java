/*
 * Manages the titans bonded to a seeker NPC, keeping their state in the NPC's SeekerData
 * attachment: bonded amulet keys with their titan type, a map from bond key to the live titan's
 * UUID, and cooldown end times in game ticks. roster turns that data into Bond snapshots, and
 * canSummon and summon take a Bond to spawn a titan beside the NPC, charge energy and record it as
 * active. recall, onTitanReturned and onForcedReturn clear the active entry and set a cooldown,
 * while validateActive prunes entries whose entity is no longer a live titan. Bond keys are amulet
 * UUIDs in string form and are parsed back with UUID.fromString.
 */
package com.jalmerel.companion;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.lancelot.LancelotGallery;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.registry.ModAttachments;
import com.jalmerel.registry.ModEntities;
import com.jalmerel.seeker.SeekerData;
import com.jalmerel.seeker.SeekerManager;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.TitanService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Тайтаны NPC-Seeker'ов: roster, призыв, отзыв и кулдауны. */
public final class NpcTitanService {
    private NpcTitanService() { }

    public static SeekerData data(SeekerNpcEntity npc) {
        return npc.getData(ModAttachments.SEEKER_DATA);
    }

    /**
     * Snapshot of one bond as built by roster; cooldown holds remaining ticks and is never
     * negative, rather than the absolute end time, so canSummon can simply test it against zero.
     */
    public record Bond(String key, TitanDefinition titan, boolean active, long cooldown,
                       boolean powerbonded, long progress) { }

    /**
     * Skips bonded keys whose stored type is missing or no longer resolves to a TitanDefinition. A
     * bond counts as active if its titan is loaded and alive, or if the active map still holds its
     * key while the entity is unloaded. Example: a cooldown end of 1200 at game time 1150 gives
     * 50, and at 1300 gives 0.
     */
    public static List<Bond> roster(SeekerNpcEntity npc) {
        SeekerData data = data(npc);
        long now = npc.level().getGameTime();
        List<Bond> out = new ArrayList<>();
        for (String key : data.bondedTitans()) {
            String type = data.bondedType(key);
            TitanDefinition def = type == null ? null : TitanDefinition.byId(type).orElse(null);
            if (def == null) continue;
            boolean active = activeTitan(npc, key) != null || data.activeTitans().containsKey(key);
            long cooldown = data.titanCooldownEnd(key);
            out.add(new Bond(key, def, active, Math.max(0L, cooldown - now), data.isPowerbonded(key),
                data.bondProgress(key)));
        }
        return out;
    }

    /**
     * Returns true without changes if this amulet is already bonded, so repeated calls are
     * harmless. Otherwise it refuses at maxTitanBonds, or when the titan's willpower cost would
     * push usage past maxWillpower; e.g. 6 used plus cost 5 against a max of 10 fails.
     */
    public static boolean bond(SeekerNpcEntity npc, UUID amuletId, TitanDefinition def) {
        SeekerData data = data(npc);
        if (data.isBondedToAmulet(amuletId)) return true;
        if (data.bondedTitans().size() >= data.maxTitanBonds()) return false;
        if (data.willpowerUsed() + def.willpowerCost() > data.maxWillpower()) return false;
        data.addBondedAmulet(amuletId);
        data.setBondedTypePublic(amuletId.toString(), def.id());
        return true;
    }

    /**
     * Returns null on the client, or when the stored UUID is absent, not loaded, not a
     * TitanEntity, dead or removed.
     */
    public static @Nullable TitanEntity activeTitan(SeekerNpcEntity npc, String bondKey) {
        UUID id = data(npc).activeTitans().get(bondKey);
        if (id == null || !(npc.level() instanceof ServerLevel level)) return null;
        Entity entity = level.getEntity(id);
        if (!(entity instanceof TitanEntity titan) || !titan.isAlive() || titan.isRemoved()) return null;
        return titan;
    }

    public static List<TitanEntity> activeTitans(SeekerNpcEntity npc) {
        List<TitanEntity> out = new ArrayList<>();
        if (!(npc.level() instanceof ServerLevel level)) return out;
        for (var entry : data(npc).activeTitans().entrySet()) {
            Entity entity = level.getEntity(entry.getValue());
            if (entity instanceof TitanEntity titan && titan.isAlive()) out.add(titan);
        }
        return out;
    }

    /**
     * Counts map entries, including titans whose entity is unloaded, which matches the limit test
     * in canSummon.
     */
    public static int activeCount(SeekerNpcEntity npc) {
        return data(npc).activeTitans().size();
    }

    public static void validateActive(SeekerNpcEntity npc) {
        if (!(npc.level() instanceof ServerLevel level)) return;
        SeekerData data = data(npc);
        // Iterates over a copy because removeActiveTitan changes the map during the loop.
        for (var entry : new ArrayList<>(data.activeTitans().entrySet())) {
            Entity entity = level.getEntity(entry.getValue());
            // Незагруженные (null) не трогаем; убираем только чужие или удалённые сущности.
            if (entity == null || (entity instanceof TitanEntity titan && !titan.isRemoved())) continue;
            data.removeActiveTitan(entry.getValue());
        }
    }

    /**
     * Example: with maxActiveTitans 2 and two entries already in the active map, this returns
     * false unless hasUnlimitedTitans is set.
     */
    public static boolean canSummon(SeekerNpcEntity npc, Bond bond) {
        SeekerData data = data(npc);
        if (bond.active() || bond.cooldown() > 0 || !bond.titan().isSummonable()) return false;
        if (!data.hasUnlimitedTitans() && data.activeTitans().size() >= data.maxActiveTitans()) return false;
        // Summoning is refused while the NPC stands inside a LancelotGallery area.
        if (LancelotGallery.contains(npc.level(), npc.blockPosition())) return false;
        return SeekerManager.hasEnergy(npc, bond.titan().energyCost());
    }

    public static @Nullable TitanEntity summon(SeekerNpcEntity npc, Bond bond, @Nullable LivingEntity target) {
        // canSummon is rechecked here, so a stale Bond from an earlier roster call cannot bypass
        // limits; energy is only tested there and charged further down.
        if (!(npc.level() instanceof ServerLevel level) || !canSummon(npc, bond)) return null;
        TitanDefinition def = bond.titan();
        TitanEntity titan = ModEntities.titan(def).create(level);
        if (titan == null) return null;
        UUID amuletId = UUID.fromString(bond.key());
        titan.configureForNpc(npc);
        titan.setAmuletId(amuletId);
        // Picks a random point on a circle of radius 2.5 blocks around the NPC; flying titans
        // start at 55% of their cruise altitude above the NPC, e.g. altitude 10 gives 5.5 blocks.
        double angle = npc.getRandom().nextDouble() * Math.PI * 2;
        double x = npc.getX() + Math.cos(angle) * 2.5;
        double z = npc.getZ() + Math.sin(angle) * 2.5;
        titan.moveTo(x, npc.getY() + (def.isFlying() ? titan.cruiseAltitude() * 0.55 : 0), z, npc.getYRot(), 0);
        // If the chosen spot collides, the titan falls back to the NPC's own position.
        if (!level.noCollision(titan, titan.getBoundingBox())) {
            titan.moveTo(npc.getX(), npc.getY(), npc.getZ(), npc.getYRot(), 0);
        }
        // Energy is charged only after the entity is built and placed; if the level refuses it,
        // the same amount is returned so a failed spawn costs nothing.
        if (!SeekerManager.consumeEnergy(npc, def.energyCost())) return null;
        if (!level.addFreshEntity(titan)) {
            SeekerManager.restoreEnergyDirect(npc, def.energyCost());
            return null;
        }
        // Recorded only after a successful spawn, so the active map does not point at a titan that
        // never entered the world.
        data(npc).putActiveTitan(amuletId, titan.getUUID(), def.id());
        TitanBondProgress.applyOnSummon(npc, titan);
        TitanBondProgress.afterSummon(npc, titan);
        // The target is passed on only if the NPC itself accepts it as a valid combat target.
        if (target != null && npc.isValidCombatTarget(target)) titan.setTarget(target);
        level.sendParticles(ParticleTypes.PORTAL, titan.getX(), titan.getY(.5), titan.getZ(),
            32, .5, .8, .5, .15);
        level.playSound(null, titan.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.NEUTRAL, .8f, 1.25f);
        CompanionEvents.onTitanSummonedBy(npc, titan);
        return titan;
    }

    public static void recall(SeekerNpcEntity npc, TitanEntity titan) {
        // Titans under TitanControl, or that TitanService refuses to recall, are left in the world
        // untouched.
        if (TitanControl.controlled(titan) || !TitanService.canRecall(npc, titan)) return;
        // Passes false so the definition-based cooldown is skipped; a fixed 40-tick cooldown is
        // set below instead.
        onTitanReturned(npc, titan, false);
        if (titan.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.PORTAL, titan.getX(), titan.getY(.5), titan.getZ(),
                24, .5, .8, .5, .12);
            level.playSound(null, titan.blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.NEUTRAL,
                .65f, 1.35f);
        }
        // If the titan carries no bond key, no cooldown is set, but the titan is still discarded.
        String key = TitanBondProgress.bondKey(titan);
        if (key != null) data(npc).putTitanCooldown(UUID.fromString(key), npc.level().getGameTime() + 40L);
        titan.discard();
    }

    public static void recallAll(SeekerNpcEntity npc) {
        // activeTitans builds a fresh list, so recall may change the active map during this loop.
        for (TitanEntity titan : activeTitans(npc)) recall(npc, titan);
    }

    /**
     * With cooldown true the end time comes from the definition's individual cooldown; with false
     * only the active entry is cleared.
     */
    public static void onTitanReturned(SeekerNpcEntity npc, TitanEntity titan, boolean cooldown) {
        SeekerData data = data(npc);
        data.removeActiveTitan(titan.getUUID());
        String key = TitanBondProgress.bondKey(titan);
        if (cooldown && key != null) {
            data.putTitanCooldown(UUID.fromString(key),
                npc.level().getGameTime() + TitanService.individualCooldownTicks(titan.definition()));
        }
    }

    /**
     * Without an amulet id, clears only the first active bond whose stored type matches, in map
     * iteration order; with an id, clears that bond directly. Negative delays are clamped to zero,
     * so the cooldown never ends before now.
     */
    public static void onForcedReturn(SeekerNpcEntity npc, TitanDefinition type, @Nullable UUID amuletId,
                                      long delay) {
        SeekerData data = data(npc);
        if (amuletId == null) {
            for (String key : new ArrayList<>(data.activeTitans().keySet())) {
                if (!type.id().equals(data.bondedType(key))) continue;
                data.removeActiveTitan(key);
                data.putTitanCooldown(UUID.fromString(key), npc.level().getGameTime() + Math.max(0, delay));
                break;
            }
        } else {
            data.removeActiveTitanByAmulet(amuletId);
            data.putTitanCooldown(amuletId, npc.level().getGameTime() + Math.max(0, delay));
        }
    }

    /**
     * With an amulet id, returns that bond's remaining ticks. Otherwise returns the smallest
     * remaining cooldown among bonds of this type, so one ready bond makes the type ready:
     * remainders of 0 and 80 give 0. No bond of the type also gives 0.
     */
    public static long remainingCooldown(SeekerNpcEntity npc, TitanDefinition type, @Nullable UUID amuletId) {
        SeekerData data = data(npc);
        long now = npc.level().getGameTime();
        if (amuletId != null) return Math.max(0, data.titanCooldownEnd(amuletId) - now);
        long best = Long.MAX_VALUE;
        for (String key : data.bondedTitans()) {
            if (type.id().equals(data.bondedType(key)))
                best = Math.min(best, Math.max(0, data.titanCooldownEnd(key) - now));
        }
        return best == Long.MAX_VALUE ? 0 : best;
    }
}
