/*
 * Keeps a server-side registry of timed spell buffs per living entity, where each buff applies
 * transient attribute modifiers, hidden mirrored mob effects and flags that the event handlers
 * read. apply installs a buff and records an Entry in ACTIVE, keyed by entity UUID and then by
 * spell; strip undoes the modifiers and mirrored effects. The server tick handler expires entries,
 * keeps ocean effects up, pulses contact burn and resends aura timers, while the damage hook turns
 * flags into melee reactions. Death, level leave, logout and server stop clear the state. Modifier
 * ids come from the spell id plus the mod's index, so apply and strip must read the same Spec list
 * order.
 */
package com.jalmerel.spell.catalog;

import com.jalmerel.network.SpellAuraPayload;
import com.jalmerel.seeker.SeekerXpEvents;
import com.jalmerel.spell.AuraSync;
import com.jalmerel.spell.SpellDamage;
import com.jalmerel.spell.SpellDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Tracks typed status buffs as attribute modifiers, mirrored effects, and runtime flags.
 */
@EventBusSubscriber(modid = "huntik")
public final class BuffManager {
    /** Reactive or condition flags consumed by the live event hooks. */
    public enum Flag { CONTACT_BURN, CONTACT_CHILL, CONTACT_SPINES, MIND_GUARD, SCAN_VEIL, REAR_EYES,
        FORESIGHT, BREAK_ON_ATTACK, SILENCED, OCEAN, RESTRAINT_RESIST, DOUBLESPELL, HARMFUL }

    /** Attribute modification declaration. */
    public record Mod(Holder<Attribute> attribute, double amount, AttributeModifier.Operation op) {}

    /** MobEffect declaration. */
    public record Effect(Holder<MobEffect> effect, int amplifier) {}

    /** Builder-produced buff payload. */
    public static final class Spec {
        /**
         * The position of each Mod in this list becomes the suffix of its modifier id, so the
         * order must stay fixed once a Spec is applied.
         */
        final List<Mod> mods = new ArrayList<>();
        final List<Effect> effects = new ArrayList<>();
        final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);
        /**
         * Defaults to 1 so a buff without spell(...) leaves the product in spellMultiplier
         * unchanged.
         */
        float spellMultiplier = 1F;

        public Spec mod(Holder<Attribute> a, double amount, AttributeModifier.Operation op) { mods.add(new Mod(a, amount, op)); return this; }
        /**
         * With ADD_MULTIPLIED_TOTAL a value of 0.2 scales the final attribute value by 1.2, after
         * all other operations.
         */
        public Spec total(Holder<Attribute> a, double value) { return mod(a, value, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL); }
        public Spec add(Holder<Attribute> a, double value) { return mod(a, value, AttributeModifier.Operation.ADD_VALUE); }
        public Spec effect(Holder<MobEffect> e, int amp) { effects.add(new Effect(e, amp)); return this; }
        public Spec flag(Flag f) { flags.add(f); return this; }
        public Spec spell(float multiplier) { spellMultiplier = multiplier; return this; }
    }

    private static final class Entry {
        /**
         * end is an absolute game time, lastSync is the game time of the last aura send, and
         * outOfWater counts consecutive dry ticks for OCEAN buffs.
         */
        SpellDefinition spell; Spec spec; long end, lastSync; int outOfWater;
    }
    /** Living entity UUID to active typed-buff entries. */
    private static final Map<UUID, Map<SpellDefinition, Entry>> ACTIVE = new ConcurrentHashMap<>();

    private BuffManager() {}
    /**
     * For spell id "x" and index 2 this gives huntik:buff_x_2, so two spells modifying the same
     * attribute keep separate modifiers that stack.
     */
    private static ResourceLocation id(SpellDefinition spell, int index) { return ResourceLocation.fromNamespaceAndPath("huntik", "buff_" + spell.id() + "_" + index); }

    /** Applies one typed buff, replacing any active buff of the same spell. */
    public static void apply(LivingEntity target, SpellDefinition spell, int duration, Spec spec) {
        // Client-side or dead targets are ignored; the bound ServerLevel supplies the game time
        // for the entry.
        if (!(target.level() instanceof ServerLevel level) || !target.isAlive()) {
            return;
        }
        Map<SpellDefinition, Entry> map = ACTIVE.computeIfAbsent(target.getUUID(), id -> new ConcurrentHashMap<>());
        // Removing and stripping the old entry first makes a recast refresh the buff instead of
        // stacking it; sync is false because a fresh aura send follows below.
        Entry previous = map.remove(spell); if (previous != null) {
            strip(target, previous, false);
        }
        // The ratio is read before any modifier changes max health; for example 10 of 20 is 0.5,
        // and if max health rises to 30 the target is set to 15.
        float healthRatio = target.getMaxHealth() > 0F ? target.getHealth() / target.getMaxHealth() : 1F;
        for (int i = 0; i < spec.mods.size(); i++) {
            Mod m = spec.mods.get(i); AttributeInstance a = target.getAttribute(m.attribute());
            // The old modifier with this id is removed first because the attribute rejects adding
            // an id that is already present; attributes the entity lacks are skipped.
            if (a != null) { a.removeModifier(id(spell, i)); a.addTransientModifier(new AttributeModifier(id(spell, i), m.amount(), m.op())); }
        }
        // Preserve the current health ratio when max health changes.
        if (target.getMaxHealth() > 0F) { target.setHealth(Math.min(target.getMaxHealth(), Math.max(1F, healthRatio * target.getMaxHealth()))); }
        // Effects are mirrored as hidden instances alongside the attribute modifiers.
        for (Effect e : spec.effects) {
            // Created with no ambient flag and no particles but with an icon; strip relies on this
            // invisible state to tell its own copies from others.
            target.addEffect(new MobEffectInstance(e.effect(), duration, e.amplifier(), false, false, true));
        }

        Entry entry = new Entry(); entry.spell = spell; entry.spec = spec; entry.end = level.getGameTime() + duration; entry.lastSync = level.getGameTime(); map.put(spell, entry);
        // The aura channel is SPELL_BASE plus the spell ordinal, and duration gives the client its
        // countdown.
        AuraSync.send(target, SpellAuraPayload.SPELL_BASE + spell.ordinal(), duration);
    }

    /**
     * Passing sync as false suits replacement or silent cleanup, where no zero-duration aura
     * packet should go out.
     */
    private static void strip(LivingEntity target, Entry entry, boolean sync) {
        for (int i = 0; i < entry.spec.mods.size(); i++) {
            AttributeInstance a = target.getAttribute(entry.spec.mods.get(i).attribute()); if (a != null) {
                a.removeModifier(id(entry.spell, i));
            }
        }
        // Mirrored effects are created hidden; a visible instance at the same amplifier comes from another source.
        for (Effect e : entry.spec.effects) { MobEffectInstance current = target.getEffect(e.effect()); if (current != null && current.getAmplifier() == e.amplifier() && !current.isVisible()) {
            // This removes the whole effect of that type, not just a single instance.
            target.removeEffect(e.effect());
        } }
        // Removing a max-health modifier can leave health above the new maximum, so it is clamped
        // down.
        if (target.getHealth() > target.getMaxHealth()) {
            target.setHealth(target.getMaxHealth());
        }
        if (sync) {
            // A duration of 0 tells the client the aura has ended.
            AuraSync.send(target, SpellAuraPayload.SPELL_BASE + entry.spell.ordinal(), 0);
        }
    }

    /** Whether the target currently has the specified spell buff. */
    public static boolean has(LivingEntity target, SpellDefinition spell) { Map<SpellDefinition, Entry> m = ACTIVE.get(target.getUUID()); return m != null && m.containsKey(spell); }
    /** Whether any active buff carries the specified flag. */
    public static boolean hasFlag(LivingEntity target, Flag flag) { Map<SpellDefinition, Entry> m = ACTIVE.get(target.getUUID()); if (m == null) {
        return false;
    } for (Entry e : m.values()) {
        if (e.spec.flags.contains(flag)) {
            return true;
        }
    } return false; }
    /** Product of the spell multipliers of all active buffs. */
    public static float spellMultiplier(LivingEntity target) { Map<SpellDefinition, Entry> m = ACTIVE.get(target.getUUID()); if (m == null) {
        // An entity with no entries has a neutral multiplier of 1.
        return 1F;
    } float result = 1F; for (Entry e : m.values()) {
        // Multipliers compound; buffs of 1.5 and 0.5 give 0.75.
        result *= e.spec.spellMultiplier;
    } return result; }

    /** Removes one target buff instance and restores attributes/health. */
    public static boolean remove(LivingEntity target, SpellDefinition spell) { Map<SpellDefinition, Entry> m = ACTIVE.get(target.getUUID()); Entry e = m == null ? null : m.remove(spell); if (e == null) {
        return false;
    } strip(target, e, true); return true; }
    /** Removes up to limit buffs matching the predicate from one target and returns how many were removed. */
    public static int removeIf(LivingEntity target, Predicate<SpellDefinition> predicate, int limit) { Map<SpellDefinition, Entry> m = ACTIVE.get(target.getUUID()); if (m == null) {
        return 0;
    } int removed = 0; for (SpellDefinition spell : new ArrayList<>(m.keySet())) {
        if (removed >= limit) {
            break;
        }
        // Only removals that actually found an entry are counted toward the limit.
        if (predicate.test(spell) && remove(target, spell)) {
            removed++;
        }
    } return removed; }
    /** Removes every buff that breaks when its holder attacks. */
    public static void breakCover(LivingEntity target) { Map<SpellDefinition, Entry> m = ACTIVE.get(target.getUUID()); if (m == null) {
        return;
    } for (Entry e : new ArrayList<>(m.values())) {
        if (e.spec.flags.contains(Flag.BREAK_ON_ATTACK)) {
            remove(target, e.spell);
        }
    } }
    /** Whether the spell is classed as harmful. */
    public static boolean isHarmful(SpellDefinition spell) { return spell == SpellDefinition.WEAKENSHADE || spell == SpellDefinition.UNDERFEAR || spell == SpellDefinition.BANEBOUND; }

    /**
     * Looks the UUID up in every loaded level and returns null when no loaded level has a living
     * entity with it.
     */
    private static LivingEntity find(MinecraftServer server, UUID id) { for (ServerLevel level : server.getAllLevels()) {
        if (level.getEntity(id) instanceof LivingEntity living) {
            return living;
        }
    } return null; }

    /** Expires typed buffs, keeps ocean effects up and applies contact burn to nearby entities. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The common case of no buffs skips the level scans entirely.
        if (ACTIVE.isEmpty()) {
            return;
        }
        var iterator = ACTIVE.entrySet().iterator();
        // An entity not found in any level has all its entries dropped without strip, since there
        // is no entity to restore.
        while (iterator.hasNext()) { var owner = iterator.next(); LivingEntity entity = find(event.getServer(), owner.getKey()); if (entity == null) {
            iterator.remove();
            continue;
        } long now = entity.level().getGameTime();
            // A buff expires when its holder dies or the game time reaches end.
            var inner = owner.getValue().values().iterator(); while (inner.hasNext()) { Entry e = inner.next(); boolean expired = !entity.isAlive() || now >= e.end;
                // The counter resets in water and grows by one for each tick on land, so the buff
                // ends after 41 dry ticks in a row.
                if (e.spec.flags.contains(Flag.OCEAN)) { e.outOfWater = entity.isInWater() ? 0 : e.outOfWater + 1; expired |= e.outOfWater > 40;
                    // These are refreshed each tick in water with short durations, so they lapse
                    // soon after the holder leaves water.
                    if (entity.isInWater()) { entity.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, 30, 0, false, false, true)); entity.addEffect(new MobEffectInstance(MobEffects.DOLPHINS_GRACE, 30, 1, false, false, true)); entity.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 240, 0, false, false, true)); } }
                // The entry is removed from the map before stripping, and continue skips the burn
                // pulse and the resend for an expired buff.
                if (expired) { inner.remove(); strip(entity, e, true); continue; }
                // Runs every 10 game ticks against non-allied living entities within 0.45 blocks
                // of the holder's box; holders of CONTACT_CHILL are immune, and the holder itself
                // is extinguished after each pulse.
                if (e.spec.flags.contains(Flag.CONTACT_BURN) && now % 10 == 0) { AABB box = entity.getBoundingBox().inflate(0.45); for (LivingEntity other : entity.level().getEntitiesOfClass(LivingEntity.class, box, x -> x != entity && x.isAlive() && !SpellRules.isAlly(entity, x))) {
                    if (!hasFlag(other, Flag.CONTACT_CHILL)) {
                        SeekerXpEvents.noteHit(entity, other);

                        SpellDamage.deal(other, entity.level().damageSources().onFire(), 2F);

                        other.igniteForSeconds(2F);
                    }
                } entity.clearFire(); }
                // Every 40 ticks the remaining time is resent; with end 1000 and now 960 the
                // client receives 40.
                if (now - e.lastSync >= 40) { e.lastSync = now; AuraSync.send(entity, SpellAuraPayload.SPELL_BASE + e.spell.ordinal(), (int) (e.end - now)); } }
            // Empty per-entity maps are dropped so ACTIVE can become empty again and the early
            // return applies.
            if (owner.getValue().isEmpty()) {
                iterator.remove();
            } }
    }

    /** Live contact burn/chill/spine reactions. */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide) {
            return;
        }

        var source = event.getSource();
        var direct = source.getDirectEntity();
        var responsible = source.getEntity();
        // Any damage caused by the holder, projectiles included, breaks cover before the
        // melee-only check below.
        if (responsible instanceof LivingEntity attacker && hasFlag(attacker, Flag.BREAK_ON_ATTACK)) {
            breakCover(attacker);
        }
        // Reactions need melee contact: projectiles and indirect damage have a direct entity other
        // than the responsible one, and self-damage and thorns replies are ignored.
        if (!(direct instanceof LivingEntity attacker) || direct != responsible || attacker == victim || source.is(DamageTypes.THORNS)) {
            return;
        }

        // Burn deals 4 fire damage and sets fire for 3 seconds, but an attacker holding
        // CONTACT_CHILL is spared.
        if (hasFlag(victim, Flag.CONTACT_BURN) && !hasFlag(attacker, Flag.CONTACT_CHILL)) {
            SeekerXpEvents.noteHit(victim, attacker);

            SpellDamage.deal(attacker, victim.level().damageSources().onFire(), 4F);
            attacker.igniteForSeconds(3F);
        }
        if (hasFlag(victim, Flag.CONTACT_CHILL)) {
            // Chill applies slowness at amplifier 1 for 50 ticks and 2 freeze damage, and ends any
            // ARMORBURN buff on the attacker.
            attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 50, 1), victim); SeekerXpEvents.noteHit(victim, attacker); SpellDamage.deal(attacker, victim.level().damageSources().freeze(), 2F); if (has(attacker, SpellDefinition.ARMORBURN)) {
                remove(attacker, SpellDefinition.ARMORBURN);
            }
        }
        if (hasFlag(victim, Flag.CONTACT_SPINES)) {
            // Spines use a thorns source, which the check above ignores, so two spine holders
            // striking each other do not reply to each other without end.
            SpellDamage.deal(attacker, victim.level().damageSources().thorns(victim), 3F);
            attacker.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0), victim);
            attacker.addEffect(new MobEffectInstance(MobEffects.POISON, 50, 0), victim);
        }
    }

    /**
     * The entity's map is taken out of ACTIVE before stripping, so the tick handler no longer sees
     * these entries.
     */
    private static void clear(LivingEntity entity, boolean sync) { Map<SpellDefinition, Entry> map = ACTIVE.remove(entity.getUUID()); if (map != null) {
        for (Entry e : map.values()) {
            strip(entity, e, sync);
        }
    } }
    /** Clears dead targets and syncs the removal. */
    @SubscribeEvent public static void onDeath(LivingDeathEvent event) { if (!event.getEntity().level().isClientSide) {
        clear(event.getEntity(), true);
    } }
    /** Clears despawned/unloaded non-players without redundant packets. */
    @SubscribeEvent public static void onLeave(EntityLeaveLevelEvent event) { if (!event.getLevel().isClientSide() && event.getEntity() instanceof LivingEntity living && !(living instanceof ServerPlayer)) {
        // Players are skipped here, so their buffs survive leaving a level and are cleared on
        // death or logout instead.
        clear(living, false);
    } }
    /** Removes all typed buffs when a player leaves. */
    @SubscribeEvent public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) { clear(event.getEntity(), false); }
    /**
     * Only the registry is emptied; no modifiers are stripped during shutdown.
     */
    @SubscribeEvent public static void onStopping(ServerStoppingEvent event) { ACTIVE.clear(); }
}
