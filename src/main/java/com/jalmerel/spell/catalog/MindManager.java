/*
 * Applies mind spells to a living target and keeps them going until they expire. `affect` either
 * shows a blocked burst or applies per-spell effects and records a `State` in the shared `STATES`
 * map, keyed by the target's UUID. `onTarget` consults that map to veto target changes while the
 * state is live. `onServerTick` steers affected `PathfinderMob`s every 10 ticks and evicts entries
 * whose entity is gone, dead or expired. `isAffected` and `clear` read and drop entries, and
 * server shutdown empties the map.
 */
package com.jalmerel.spell.catalog;

import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.spell.SpellMark;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "huntik")
public final class MindManager {
    /**
     * `end` is an absolute game time, not a duration; a state counts as active while the level's
     * game time is below it.
     */
    private record State(SpellDefinition spell, UUID source, long end) {}
    /**
     * Holds one state per target UUID, so a second `affect` on the same target replaces the first
     * whatever spell it carried.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private MindManager() {}

    /**
     * Returns false only for client-side or mind-immune targets; otherwise it records a state and
     * returns true. Example: a scaled duration of 100 cast at game time 5000 stores end 5100.
     */
    public static boolean affect(LivingEntity caster, LivingEntity target, SpellDefinition spell, int duration) {
        // A client-side target fails here too, but it gets neither the blocked burst nor a state.
        if (!(target.level() instanceof ServerLevel level) || SpellRules.mindImmune(target)) {
            // Mind-immune targets show a blocked effect instead
            if (target.level() instanceof ServerLevel blocked) {
                SpellFx.at(blocked, SpellFx.BURST, SpellDefinition.HEADCAGE, target.getEyePosition(), Vec3.ZERO, 0.6F, 8);
            }
            return false;
        }
        SpellMark.mark(caster, target);
        // This scaled value sets every effect length below and also the stored end time.
        int scaled = SpellRules.scaled(target, duration);
        if (target instanceof SeekerNpcEntity seeker) seeker.onMentalSpellReceived();
        if (target instanceof ServerPlayer player) {
            switch (spell) {
                case TERRORSIGHT -> {
                    player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, scaled, 0), caster);
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, scaled, 1), caster);
                    player.addEffect(new MobEffectInstance(MobEffects.HUNGER, scaled, 0, false, false, false), caster);
                    player.setSprinting(false);
                    SpellFx.only(player, SpellFx.VIGNETTE, spell, caster, player, player.position(), 1.0F, scaled);
                }
                case UNDERFEAR -> {
                    player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, scaled, 1), caster);
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, scaled, 0), caster);
                }
                case OVERSIGHT -> SpellFx.only(player, SpellFx.HIDE, spell, caster, caster, caster.position(), 1.0F, scaled);
                case SIMPLEMIND -> {
                    // Example: scaled 100 gives 140 ticks of confusion and 50 ticks of darkness,
                    // with a vignette of matching half length.
                    player.addEffect(new MobEffectInstance(MobEffects.CONFUSION, scaled + 40, 0), caster);
                    player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, scaled / 2, 0), caster);
                    SpellFx.only(player, SpellFx.VIGNETTE, spell, caster, player, player.position(), 0.6F, scaled / 2);
                }
                default -> {}
            }
        } else {
            if (spell == SpellDefinition.UNDERFEAR) target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, scaled, 1), caster);
            if (spell == SpellDefinition.SIMPLEMIND) target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, scaled, 0), caster);
            // `OVERSIGHT` drops a mob's target only when that target is the caster, while the
            // other spells always clear it.
            if (target instanceof Mob mob && (mob.getTarget() == caster || spell != SpellDefinition.OVERSIGHT)) mob.setTarget(null);
        }
        // A state is recorded for players as well as mobs, so `isAffected` reports on both.
        STATES.put(target.getUUID(), new State(spell, caster.getUUID(), level.getGameTime() + scaled));
        return true;
    }

    public static boolean isAffected(LivingEntity entity, SpellDefinition spell) {
        State state = STATES.get(entity.getUUID());
        // An expired entry still in the map reads as not affected; this method never removes it.
        return state != null && state.spell() == spell && entity.level().getGameTime() < state.end();
    }

    /**
     * Removes the entry even if it has already expired, and returns whether one was present.
     */
    public static boolean clear(LivingEntity entity) {
        return STATES.remove(entity.getUUID()) != null;
    }

    @SubscribeEvent
    public static void onTarget(LivingChangeTargetEvent event) {
        State state = STATES.get(event.getEntity().getUUID());
        LivingEntity newTarget = event.getNewAboutToBeSetTarget();
        // A change to a null target, meaning the mob drops its target, is never blocked.
        if (state == null || newTarget == null) return;
        // Expired states are also evicted lazily here, not only in the tick handler.
        if (event.getEntity().level().getGameTime() >= state.end()) {
            STATES.remove(event.getEntity().getUUID());
            return;
        }
        // `TERRORSIGHT` and `SIMPLEMIND` forbid any new target, while `UNDERFEAR` and `OVERSIGHT`
        // forbid only the caster.
        boolean cancel = switch (state.spell()) {
            case TERRORSIGHT, SIMPLEMIND -> true;
            case UNDERFEAR, OVERSIGHT -> newTarget.getUUID().equals(state.source());
            default -> false;
        };
        if (cancel) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (STATES.isEmpty()) return;
        // The server tick count only paces the steering below; expiry is judged by each level's
        // game time.
        final long tick = event.getServer().getTickCount();
        var iterator = STATES.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            State state = entry.getValue();
            Entity found = null;
            // The map holds only UUIDs, so every level is searched for the entity.
            for (ServerLevel level : event.getServer().getAllLevels()) {
                found = level.getEntity(entry.getKey());
                if (found != null) break;
            }
            if (!(found instanceof LivingEntity target) || !target.isAlive() || target.level().getGameTime() >= state.end()) {
                iterator.remove();
                continue;
            }
            // Only pathfinding mobs are steered, and only on ticks divisible by 10. Players and
            // other entities stay in the map until they expire.
            if (!(target instanceof PathfinderMob mob) || tick % 10 != 0) continue;
            // The caster is looked up only in the target's own level, so a caster in another
            // dimension yields null and the mob does not flee.
            Entity source = ((ServerLevel) target.level()).getEntity(state.source());
            switch (state.spell()) {
                case TERRORSIGHT, UNDERFEAR -> {
                    // `TERRORSIGHT` re-plans its flight on every 10-tick pass, with a range of 12
                    // at speed 1.4. `UNDERFEAR` re-plans only when the tick is also a multiple of
                    // 40 (every fourth pass), with a range of 4 at speed 1.0.
                    if (source != null && (state.spell() == SpellDefinition.TERRORSIGHT || tick % 40 == 0)) {
                        Vec3 away = DefaultRandomPos.getPosAway(mob, state.spell() == SpellDefinition.TERRORSIGHT ? 12 : 4, 4, source.position());
                        if (away != null) mob.getNavigation().moveTo(away.x, away.y, away.z, state.spell() == SpellDefinition.TERRORSIGHT ? 1.4D : 1.0D);
                    }
                    if (state.spell() == SpellDefinition.TERRORSIGHT) mob.setTarget(null);
                }
                case SIMPLEMIND -> {
                    mob.setTarget(null);
                    // Nested in the 10-tick gate, so wandering happens on ticks that are multiples
                    // of 30.
                    if (tick % 30 == 0) {
                        Vec3 wander = DefaultRandomPos.getPos(mob, 6, 3);
                        if (wander != null) mob.getNavigation().moveTo(wander.x, wander.y, wander.z, 0.8D);
                    }
                }
                default -> {}
            }
        }
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // The map is static, so clearing it stops states from outliving the server that created
        // them.
        STATES.clear();
    }
}
