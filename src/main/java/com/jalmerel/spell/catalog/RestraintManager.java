/*
 * Restrains living entities for binding spells. `bind` records a mutable `Hold` per target UUID,
 * applies fixed-id transient attribute penalties and syncs an aura lasting the hold. Each server
 * tick finds every held entity across levels and applies that spell's motion: lifting and
 * spinning, pulling toward the caster, caging around an anchor, or freezing. `release` is the
 * single exit path: it strips the modifiers, grants fall protection after a lift and can sync a
 * zero-length aura. Expiry, death, qualifying damage, leaving a level and logout all route to
 * `release`, and shutdown empties the map.
 */
package com.jalmerel.spell.catalog;

import com.jalmerel.network.SpellAuraPayload;
import com.jalmerel.spell.AuraSync;
import com.jalmerel.spell.FallProtection;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.spell.SpellMark;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "huntik")
public final class RestraintManager {
    /**
     * Fixed modifier ids let `add` replace rather than stack, and let `release` remove them
     * without knowing which were applied.
     */
    private static final ResourceLocation SPEED = ResourceLocation.fromNamespaceAndPath("huntik", "restraint_speed");
    private static final ResourceLocation JUMP = ResourceLocation.fromNamespaceAndPath("huntik", "restraint_jump");
    private static final ResourceLocation FLY = ResourceLocation.fromNamespaceAndPath("huntik", "restraint_fly");
    private static final ResourceLocation ATTACK = ResourceLocation.fromNamespaceAndPath("huntik", "restraint_attack_speed");
    private static final Map<UUID, Hold> HOLDS = new ConcurrentHashMap<>();

    /**
     * `start` and `end` are game times, `anchor` is the position at bind time, and `lifted`
     * records that a `TYPHOONBIND` raised the target.
     */
    private static final class Hold {
        SpellDefinition spell;
        UUID caster;
        long start;
        long end;
        Vec3 anchor;
        boolean lifted;
    }

    private RestraintManager() {}

    /**
     * Still true after `end` has passed, until the next tick or another event releases the hold.
     */
    public static boolean isHeld(LivingEntity entity) { return HOLDS.containsKey(entity.getUUID()); }
    public static SpellDefinition heldBy(LivingEntity entity) { Hold h = HOLDS.get(entity.getUUID()); return h == null ? null : h.spell; }

    public static boolean bind(LivingEntity caster, LivingEntity target, SpellDefinition spell, int duration) {
        if (!(target.level() instanceof ServerLevel level) || !target.isAlive()) return false;
        SpellMark.mark(caster, target);
        // A target with the `RESTRAINT_RESIST` flag resists every spell except `DARKSLEEP`;
        // resisting removes its `NEWFURY` buff and the bind fails.
        if (BuffManager.hasFlag(target, BuffManager.Flag.RESTRAINT_RESIST) && spell != SpellDefinition.DARKSLEEP) {
            BuffManager.remove(target, SpellDefinition.NEWFURY);
            return false;
        }
        duration = SpellRules.scaled(target, duration);
        // Clears any earlier hold and its modifiers first. No zero aura is sent because a new aura
        // follows.
        release(target, false);
        Hold hold = new Hold();
        hold.spell = spell;
        // The caster may be null; the pull spells then skip their pull.
        hold.caster = caster == null ? null : caster.getUUID();
        hold.start = level.getGameTime();
        hold.end = hold.start + duration;
        hold.anchor = target.position();
        HOLDS.put(target.getUUID(), hold);
        // `ADD_MULTIPLIED_TOTAL` scales the final value by (1 + amount). Speed keeps 40% under
        // `TRAPCAGE` and 3% otherwise, jump drops to 0 and flying speed keeps 10%.
        boolean net = spell == SpellDefinition.TRAPCAGE;
        add(target, Attributes.MOVEMENT_SPEED, SPEED, net ? -0.60D : -0.97D);
        add(target, Attributes.JUMP_STRENGTH, JUMP, -1.0D);
        add(target, Attributes.FLYING_SPEED, FLY, -0.90D);
        if (spell == SpellDefinition.SUNLOCK) add(target, Attributes.ATTACK_SPEED, ATTACK, -0.50D);
        if (spell == SpellDefinition.DARKSLEEP) {
            // Both effects outlast the hold by 20 ticks and hide their particles but keep their
            // icon.
            target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, duration + 20, 0, false, false, true));
            target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, duration + 20, 0, false, false, true));
        }
        if (target instanceof Mob mob) {
            mob.getNavigation().stop();
            if (spell == SpellDefinition.DARKSLEEP) mob.setTarget(null);
        }
        // Horizontal motion and any upward motion are cancelled while a fall continues.
        // `hurtMarked` pushes the new velocity to the client.
        target.setDeltaMovement(0.0D, Math.min(0.0D, target.getDeltaMovement().y), 0.0D);
        target.hurtMarked = true;
        // The aura id is the base plus the spell's ordinal, so each spell gets its own aura
        // channel.
        AuraSync.send(target, SpellAuraPayload.SPELL_BASE + spell.ordinal(), duration);
        return true;
    }

    public static void stun(LivingEntity caster, LivingEntity target, int duration) {
        // Does nothing to an entity that is already held, so a stun never overwrites another
        // restraint.
        if (!isHeld(target)) bind(caster, target, SpellDefinition.THUNDERCUT, duration);
    }

    private static void add(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id, double amount) {
        AttributeInstance instance = entity.getAttribute(attribute);
        // `getAttribute` is null for entities lacking that attribute, which are skipped. Removing
        // first keeps a single modifier per id.
        if (instance != null) { instance.removeModifier(id); instance.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)); }
    }

    private static void remove(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) instance.removeModifier(id);
    }

    /**
     * Strips all four modifiers even when no hold exists, and returns true only if a hold was
     * removed.
     */
    public static boolean release(LivingEntity entity, boolean notify) {
        Hold hold = HOLDS.remove(entity.getUUID());
        remove(entity, Attributes.MOVEMENT_SPEED, SPEED);
        remove(entity, Attributes.JUMP_STRENGTH, JUMP);
        remove(entity, Attributes.FLYING_SPEED, FLY);
        remove(entity, Attributes.ATTACK_SPEED, ATTACK);
        if (hold == null) return false;
        // A lifted target gets 40 ticks of fall protection so the drop after the spin does no
        // harm.
        if (hold.lifted) FallProtection.grant(entity, 40, true);
        if (notify) AuraSync.send(entity, SpellAuraPayload.SPELL_BASE + hold.spell.ordinal(), 0);
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (HOLDS.isEmpty()) return;
        var iterator = HOLDS.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            LivingEntity target = null;
            ServerLevel entityLevel = null;
            for (ServerLevel scan : event.getServer().getAllLevels()) {
                Entity found = scan.getEntity(entry.getKey());
                if (found instanceof LivingEntity living) { target = living; entityLevel = scan; break; }
            }
            // When the entity is in no level, the entry is dropped without `release`, since there
            // is no entity to strip modifiers from.
            if (target == null) { iterator.remove(); continue; }
            Hold hold = entry.getValue();
            ServerLevel level = entityLevel;
            long now = level.getGameTime();
            // `release` removes the entry through the map, not the iterator; `ConcurrentHashMap`
            // iterators tolerate this.
            if (!target.isAlive() || now >= hold.end) { release(target, true); continue; }
            long elapsed = now - hold.start;
            Entity caster = hold.caster == null ? null : level.getEntity(hold.caster);
            Vec3 motion = target.getDeltaMovement();
            switch (hold.spell) {
                case TYPHOONBIND -> {
                    // Lift the target up to 0.9 blocks above the anchor and spin it
                    double lift = Math.min(0.9D, elapsed * 0.08D);
                    target.setDeltaMovement(0.0D, (hold.anchor.y + lift - target.getY()) * 0.4D, 0.0D);
                    target.setYRot(target.getYRot() + 18.0F);
                    target.setYHeadRot(target.getYRot());
                    target.resetFallDistance();
                    target.hurtMarked = true;
                    hold.lifted = true;
                }
                case MAGICNET, SPIDERTOUCH, ROPETRICK -> {
                    // Drag the target toward the caster when more than 3 blocks away
                    if (caster != null && caster.distanceToSqr(target) > 9.0D) {
                        // 9.0 is 3 squared. The pull is 0.07 blocks per tick along the horizontal
                        // line to the caster, and 30% of its vertical part is added to any
                        // non-upward motion.
                        Vec3 pulled = caster.position().subtract(target.position()).normalize().scale(0.07D);
                        target.setDeltaMovement(pulled.x, Math.min(motion.y, 0.0D) + pulled.y * 0.3D, pulled.z);
                        target.hurtMarked = true;
                    } else if (!(target instanceof ServerPlayer)) target.setDeltaMovement(0.0D, Math.min(motion.y, 0.0D), 0.0D);
                }
                case TRAPCAGE -> {
                    // Push the target back inside the cage around the anchor
                    Vec3 offset = target.position().subtract(hold.anchor);
                    // The radius is at least 0.6, or 60% of the hitbox width if larger. Example: a
                    // target 1 block outside the anchor gets 0.5 blocks per tick of velocity back
                    // toward it.
                    double radius = Math.max(0.6D, target.getBbWidth() * 0.6D);
                    if (offset.x * offset.x + offset.z * offset.z > radius * radius) {
                        Vec3 pull = new Vec3(-offset.x, 0.0D, -offset.z).scale(0.5D);
                        target.setDeltaMovement(pull.x, Math.min(motion.y, 0.0D), pull.z);
                        target.hurtMarked = true;
                    }
                }
                case DARKSLEEP -> { if (target instanceof Mob mob) mob.setTarget(null); if (!(target instanceof ServerPlayer)) target.setDeltaMovement(0.0D, Math.min(motion.y, 0.0D), 0.0D); }
                // Covers spells with no special motion, such as `SUNLOCK` and the stun's
                // `THUNDERCUT`. Non-players lose horizontal and upward motion, and players are
                // held only by the modifiers.
                default -> { if (!(target instanceof ServerPlayer)) target.setDeltaMovement(0.0D, Math.min(motion.y, 0.0D), 0.0D); }
            }
            // Mob navigation is cancelled every tick so pathing cannot resume during the hold.
            if (target instanceof Mob mob) mob.getNavigation().stop();
        }
    }

    @SubscribeEvent
    public static void onDamaged(LivingDamageEvent.Post event) {
        Hold hold = HOLDS.get(event.getEntity().getUUID());
        if (hold == null) return;
        long elapsed = event.getEntity().level().getGameTime() - hold.start;
        // `TRAPCAGE` breaks on one hit of at least 12 after reductions. `DARKSLEEP` ends on any
        // positive damage once more than 20 ticks have passed.
        if ((hold.spell == SpellDefinition.TRAPCAGE && event.getNewDamage() >= 12.0F)
                || (hold.spell == SpellDefinition.DARKSLEEP && elapsed > 20 && event.getNewDamage() > 0.0F)) {
            release(event.getEntity(), true);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (HOLDS.containsKey(event.getEntity().getUUID())) release(event.getEntity(), true);
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        // Covers non-player entities leaving a level without dying, such as unloading or changing
        // dimension. Players are released only at logout.
        if (!event.getLevel().isClientSide() && event.getEntity() instanceof LivingEntity living && !(living instanceof ServerPlayer) && HOLDS.containsKey(living.getUUID())) {
            release(living, false);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Called whether or not a hold exists, because `release` handles a missing hold and
        // returns false.
        release(event.getEntity(), false);
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Empties the map without stripping modifiers from entities.
        HOLDS.clear();
    }
}
