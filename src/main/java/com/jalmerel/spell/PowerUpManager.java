package com.jalmerel.spell;

import com.jalmerel.network.SpellAuraPayload;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Owns the two "power up" effects: Strike Mode and OverMode. Holds the active
 * set in memory, ticks it on the server, and syncs each entry to the client
 * via {@link AuraSync}.
 *
 * <p>Both buffs are applied as transient attribute modifiers (plus Resistance
 * for OverMode) that last until the entry's end time.
 */
@EventBusSubscriber(modid = "huntik")
public final class PowerUpManager {

    public enum Kind { STRIKE, OVER }

    /** Default buff duration in ticks. */
    public static final int DURATION_TICKS = 20 * 30;

    private static final class Entry {
        Kind kind;
        long end;        // server gameTime when the buff lapses
        long lastSync;   // server gameTime of the last periodic client sync
    }

    private static final Map<UUID, Entry> ACTIVE = new ConcurrentHashMap<>();

    private static final ResourceLocation S_DAMAGE = id("strikemode_damage");
    private static final ResourceLocation S_SPEED = id("strikemode_attack_speed");
    private static final ResourceLocation S_KB = id("strikemode_knockback");
    private static final ResourceLocation O_DAMAGE = id("overmode_damage");
    private static final ResourceLocation O_KB = id("overmode_knockback");
    private static final ResourceLocation O_MOVE = id("overmode_speed");
    private static final ResourceLocation O_SCALE = id("overmode_scale");
    private static final ResourceLocation O_HEALTH = id("overmode_health");

    private PowerUpManager() {}

    private static ResourceLocation id(String p) {
        return ResourceLocation.fromNamespaceAndPath("huntik", p);
    }

    /** Ends a live buff early. Returns false if none was active. */
    public static boolean dispel(LivingEntity e) {
        Entry entry = ACTIVE.remove(e.getUUID());
        if (entry == null) return false;
        end(e, entry, true);
        return true;
    }

    /** The active power-up kind (null if none). */
    @Nullable
    public static Kind kind(LivingEntity e) {
        Entry entry = ACTIVE.get(e.getUUID());
        return entry == null ? null : entry.kind;
    }

    /** True if OverMode is the live buff. */
    public static boolean isOver(LivingEntity e) {
        Entry entry = ACTIVE.get(e.getUUID());
        return entry != null && entry.kind == Kind.OVER;
    }

    /**
     * Activate (or re-activate) a buff for {@code durationTicks}. Returns false
     * if refused (Strike requested while OverMode is live — OverMode supersedes).
     */
    public static boolean apply(LivingEntity e, Kind kind, int durationTicks) {
        // Only server-side, living entities can be buffed; the client never holds entries.
        if (!(e.level() instanceof ServerLevel lvl) || !e.isAlive()) return false;

        Entry existing = ACTIVE.get(e.getUUID());
        // OverMode blocks Strike, but an OVER request replaces a live Strike, and a same-kind
        // request refreshes the end time.
        if (kind == Kind.STRIKE && existing != null && existing.kind == Kind.OVER) return false;

        // Preserve missing health across a capacity refresh — removing the
        // modifiers can transiently cap current health, so record it first,
        // strip ALL buff modifiers, apply the new set, then restore it.
        float ratio = e.getMaxHealth() > 0 ? e.getHealth() / e.getMaxHealth() : 1f;
        // Strips both kinds' modifiers, so switching Strike to OverMode never leaves Strike
        // bonuses stacked on top.
        removeModifiers(e);

        if (kind == Kind.STRIKE) {
            add(e, Attributes.ATTACK_DAMAGE, S_DAMAGE, 0.25, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            add(e, Attributes.ATTACK_SPEED, S_SPEED, 0.15, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            add(e, Attributes.KNOCKBACK_RESISTANCE, S_KB, 0.10, AttributeModifier.Operation.ADD_VALUE);
        } else {
            add(e, Attributes.ATTACK_DAMAGE, O_DAMAGE, 0.50, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            add(e, Attributes.KNOCKBACK_RESISTANCE, O_KB, 0.20, AttributeModifier.Operation.ADD_VALUE);
            add(e, Attributes.MOVEMENT_SPEED, O_MOVE, 0.10, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            // ADD_MULTIPLIED_BASE adds 30% of base scale, so a base of 1.0 becomes 1.3 regardless
            // of other multipliers.
            add(e, Attributes.SCALE, O_SCALE, 0.30, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
            // With base max health 20 this adds 4, giving 24; restoreHealthRatio then scales
            // current health to match.
            add(e, Attributes.MAX_HEALTH, O_HEALTH, 0.20, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
            // Resistance runs for the same durationTicks as the entry, so it normally lapses on
            // the tick the buff ends.
            e.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE,
                    durationTicks, 0, false, true, true));
        }

        restoreHealthRatio(e, ratio);

        // Reuses the existing Entry object so a refresh keeps the same map value while the tick
        // loop may be iterating.
        Entry entry = existing != null ? existing : new Entry();
        entry.kind = kind;
        entry.end = lvl.getGameTime() + durationTicks;
        entry.lastSync = lvl.getGameTime();
        ACTIVE.put(e.getUUID(), entry);
        // Channel 2 marks Strike and 3 marks OverMode; the same numbers are used by the tick loop
        // and by end().
        AuraSync.send(e, kind == Kind.STRIKE ? SpellAuraPayload.STRIKEMODE : SpellAuraPayload.OVERMODE,
                durationTicks);
        return true;
    }

    private static void add(LivingEntity e, Holder<Attribute> attr, ResourceLocation id,
                            double amount, AttributeModifier.Operation op) {
        AttributeInstance inst = e.getAttribute(attr);
        if (inst == null) return;
        // Skip if the id is still present rather than adding a duplicate.
        if (inst.hasModifier(id)) return;
        inst.addTransientModifier(new AttributeModifier(id, amount, op));
    }

    private static void remove(LivingEntity e, Holder<Attribute> attr, ResourceLocation id) {
        AttributeInstance inst = e.getAttribute(attr);
        if (inst != null) inst.removeModifier(id);
    }

    private static void removeModifiers(LivingEntity e) {
        remove(e, Attributes.ATTACK_DAMAGE, S_DAMAGE);
        remove(e, Attributes.ATTACK_SPEED, S_SPEED);
        remove(e, Attributes.KNOCKBACK_RESISTANCE, S_KB);
        remove(e, Attributes.ATTACK_DAMAGE, O_DAMAGE);
        remove(e, Attributes.KNOCKBACK_RESISTANCE, O_KB);
        remove(e, Attributes.MOVEMENT_SPEED, O_MOVE);
        remove(e, Attributes.SCALE, O_SCALE);
        remove(e, Attributes.MAX_HEALTH, O_HEALTH);
    }

    /**
     * Restores health as a proportion of the new (modified) max, preserving
     * missing health; a living entity keeps at least 1 health.
     */
    private static void restoreHealthRatio(LivingEntity e, float ratio) {
        float max = e.getMaxHealth();
        e.setHealth(Math.min(max, Math.max(ratio > 0f ? 1f : 0f, ratio * max)));
    }

    private static void end(LivingEntity e, Entry entry, boolean syncClient) {
        // Ratio is taken before removal because dropping MAX_HEALTH clamps current health and
        // would lose the proportion.
        float ratio = e.getMaxHealth() > 0 ? e.getHealth() / e.getMaxHealth() : 1f;
        boolean over = entry.kind == Kind.OVER;
        removeModifiers(e);
        if (over) {
            MobEffectInstance eff = e.getEffect(MobEffects.DAMAGE_RESISTANCE);
            // Removes only a level-0 Resistance that lapses no later than the buff would have
            // (within 40 ticks), so a stronger or longer Resistance from another source survives
            // an early dispel.
            long remaining = Math.max(0L, entry.end - e.level().getGameTime());
            if (eff != null && eff.getAmplifier() == 0 && eff.getDuration() <= remaining + 40) {
                e.removeEffect(MobEffects.DAMAGE_RESISTANCE);
            }
            // Only OverMode changes max health, so only OverMode needs the ratio restored; a dead
            // entity is left at its health.
            if (e.isAlive()) restoreHealthRatio(e, ratio);
        }
        if (syncClient) {
            // A remaining time of 0 tells the client the aura on that channel has ended.
            AuraSync.send(e, over ? SpellAuraPayload.OVERMODE : SpellAuraPayload.STRIKEMODE, 0);
        }
    }

    @Nullable
    private static LivingEntity find(MinecraftServer server, UUID uuid) {
        // Searches every dimension, because the entity may have changed level since the buff was
        // applied.
        for (ServerLevel lvl : server.getAllLevels()) {
            if (lvl.getEntity(uuid) instanceof LivingEntity le) return le;
        }
        return null;
    }

    /** Counts down each active buff, ends expired ones and periodically syncs the client. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Skips the per-level entity lookups on every tick when no buff is live.
        if (ACTIVE.isEmpty()) return;
        MinecraftServer server = event.getServer();
        // ConcurrentHashMap iterators tolerate it.remove() and concurrent removals from the event
        // handlers without throwing.
        Iterator<Map.Entry<UUID, Entry>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Entry> row = it.next();
            LivingEntity e = find(server, row.getKey());
            Entry entry = row.getValue();
            if (e == null) {
                // Modifiers are transient, so nothing needs stripping from an entity that is no
                // longer loaded.
                it.remove(); // entity no longer loaded
                continue;
            }
            // Uses the entity's own level time; end times were set from the level where the buff
            // was applied.
            long now = e.level().getGameTime();
            if (!e.isAlive()) {
                end(e, entry, true);
                it.remove();
                continue;
            }
            if (now >= entry.end) {
                end(e, entry, true);
                it.remove();
                continue;
            }
            // Periodic sync without sending every tick.
            if (now - entry.lastSync >= 40) {
                entry.lastSync = now;
                AuraSync.send(e, entry.kind == Kind.STRIKE ? SpellAuraPayload.STRIKEMODE : SpellAuraPayload.OVERMODE,
                        (int) (entry.end - now));
            }
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        Entry entry = ACTIVE.remove(event.getEntity().getUUID());
        if (entry != null) end(event.getEntity(), entry, true);
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof LivingEntity le)) return;
        // Players are excluded here so that a dimension change, which also fires leave, does not
        // end their buff.
        if (le instanceof ServerPlayer) return; // player quit handled by LoggedOut
        Entry entry = ACTIVE.remove(le.getUUID());
        // No client sync, since the entity is leaving the level.
        if (entry != null) end(le, entry, false);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        Entry entry = ACTIVE.remove(event.getEntity().getUUID());
        if (entry != null) end(event.getEntity(), entry, false);
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Entities are not touched here; transient modifiers are not saved with the world.
        ACTIVE.clear();
    }
}
