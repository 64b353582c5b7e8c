/*
 * Tracks, per caster UUID, an armed fist spell with an absolute end time and a persistent flag.
 * arm records the entry and starts an aura and charge animation; disarm removes it and sends the
 * same aura channel with duration 0 plus a charge end. onHit runs at high priority on direct melee
 * hits by an armed caster: it drops stale entries, adds or multiplies spell damage with per-spell
 * side effects, plays a burst, and disarms unless the entry is persistent. Stale entries are
 * removed only by a hit, an explicit disarm or server stop; isArmed merely reports them as
 * unarmed.
 */
package com.jalmerel.spell.catalog;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.network.SpellAuraPayload;
import com.jalmerel.spell.AuraSync;
import com.jalmerel.spell.SpellCastAnimations;
import com.jalmerel.spell.SpellDamage;
import com.jalmerel.spell.SpellDefinition;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Elemental Fist spells: for a short window the caster's punches are upgraded with
 * an elemental variant (plus status); unless persistent, the spell is spent on the first hit.
 */
@EventBusSubscriber(modid = "huntik")
public final class FistManager {
    private FistManager() {
    }

    /**
     * end is an absolute game time: arming at time 500 with duration 100 gives end 600.
     */
    private record Armed(SpellDefinition spell, long end, boolean persistent) {
    }

    /**
     * One entry per caster UUID; arming again replaces the earlier entry.
     */
    private static final Map<UUID, Armed> ARMED = new ConcurrentHashMap<>();

    public static void arm(LivingEntity caster, SpellDefinition spell, int duration, boolean persistent) {
        ARMED.put(caster.getUUID(), new Armed(spell, caster.level().getGameTime() + duration, persistent));
        // The aura channel is SPELL_BASE plus the spell's ordinal, so reordering SpellDefinition
        // changes which channel each spell uses.
        AuraSync.send(caster, SpellAuraPayload.SPELL_BASE + spell.ordinal(), duration);
        SpellCastAnimations.charge(caster, spell, duration);
    }

    public static boolean isArmed(LivingEntity caster) {
        Armed armed = ARMED.get(caster.getUUID());
        // Treats a stale entry as unarmed but leaves it in the map.
        return armed != null && caster.level().getGameTime() < armed.end;
    }

    public static void disarm(LivingEntity caster) {
        Armed removed = ARMED.remove(caster.getUUID());
        if (removed != null) {
            AuraSync.send(caster, SpellAuraPayload.SPELL_BASE + removed.spell.ordinal(), 0);
            SpellCastAnimations.chargeEnd(caster, removed.spell);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onHit(LivingIncomingDamageEvent event) {
        // Cheap exit for the common case where nobody is armed.
        if (ARMED.isEmpty()) {
            return;
        }
        Entity direct = event.getSource().getDirectEntity();
        // The direct and causing entity must be the same living entity, so projectile hits, where
        // the direct entity is the projectile, do not trigger a fist.
        if (!(direct instanceof LivingEntity caster) || event.getSource().getEntity() != caster) {
            return; // only direct melee swings
        }
        Armed armed = ARMED.get(caster.getUUID());
        if (armed == null) {
            return;
        }
        LivingEntity target = event.getEntity();
        if (!(caster.level() instanceof ServerLevel level)) {
            return;
        }
        // An expired entry found on a hit is removed, and that hit is left unmodified.
        if (level.getGameTime() >= armed.end) {
            disarm(caster);
            return;
        }

        // Flat bonuses scale with spell power; for example, a scale of 1.5 turns Firebrand's 14
        // into 21 extra damage.
        float scale = SpellRules.spellPower(caster);
        Vec3 at = caster.position();
        boolean titan = target instanceof TitanEntity;

        switch (armed.spell) {
            case FIREBRAND -> {
                SpellDamage.addSpell(event, 14.0f * scale);
                target.igniteForSeconds(4.0f);
            }
            case STONEGLOVE -> {
                SpellDamage.addSpell(event, 9.0f * scale);
                SpellRules.push(target, at, 0.9, 0.2);
            }
            case IRONHAND -> {
                SpellDamage.addSpell(event, 16.0f * scale);
                SpellRules.push(target, at, 1.4, 0.35);
            }
            case VENOMHAND -> {
                SpellDamage.addSpell(event, 26.0f * scale);
                if (SpellRules.effectsApply(target, armed.spell)) {
                    target.addEffect(titan ? new MobEffectInstance(MobEffects.POISON, 60, 0)
                            : new MobEffectInstance(MobEffects.POISON, 100, 2), caster);
                }
            }
            case THUNDERCUT -> {
                SpellDamage.addSpell(event, 24.0f * scale);
                RestraintManager.stun(caster, target, 10);
            }
            case DRAGONFIST -> {
                // The apex fist: a flat crushing multiple instead of a flat add.
                SpellDamage.multiplySpell(event, DRAGONFIST_MULTIPLIER);
                SpellRules.push(target, at, 0.8, 0.25);
            }
            default -> {
            }
        }
        // Plays for every armed hit, including spells that fall to the default case and add no
        // damage.
        SpellFx.at(level, SpellFx.BURST, armed.spell, target.getBoundingBox().getCenter(), Vec3.ZERO, 0.8f, 8);
        if (!armed.persistent) {
            disarm(caster); // single-strike fists are spent
        }
    }

    /**
     * Dragon Fist's damage multiplier.
     */
    public static final float DRAGONFIST_MULTIPLIER = 2.0f;

    /**
     * The map is static, so it is emptied when the server stops; no aura or animation end is sent.
     */
    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        ARMED.clear();
    }
}
