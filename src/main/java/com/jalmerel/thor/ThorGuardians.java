package com.jalmerel.thor;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.quest.QuestEvents;
import com.jalmerel.registry.ModNpcEntities;
import com.jalmerel.seeker.SeekerXpEvents;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.titan.bond.BondingEvents;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Thor's temple people — guardians, elders and the Iron Suit. They reuse the Seeker NPC, and this class
 * handles what is special about them: spawning them, knocking them down instead of killing them,
 * coordinating their targets, and limiting their Thunder's Child casts.
 *
 * Each carries the id of the temple it belongs to.
 */
@EventBusSubscriber(modid = "huntik")
public final class ThorGuardians {

    /** How a temple person shows up. */
    public enum Kind {
        /** A temple warrior. */
        GUARDIAN,
        /** An elder, spawned with a sword he never drops. */
        ELDER,
        /** The living Iron Suit. */
        SUIT
    }

    /** Persistent-data key: the UUID of the temple this person belongs to. */
    public static final String TEMPLE = "huntik.thor_temple";

    /** Persistent-data key: which part of the temple this person was spawned for. */
    public static final String PART = "huntik.thor_part";
    /** Persistent-data key: the game-time this person fell. Absent while they are standing. */
    private static final String DOWN_AT = "huntik.thor_down_at";
    /** Persistent-data flag: a chanter takes no damage and is given no targets. */
    public static final String CHANTER = "huntik.thor_chanter";
    /** Persistent-data flag: beating this person gives no XP, bonding or quest credit. */
    public static final String NO_REWARD = "huntik.thor_no_reward";

    /** How long a downed keeper lies before he is withdrawn. */
    private static final int DOWN_TICKS = 30 * 20; // thirty seconds
    /** Ticks between Thunder's Child casts per temple. */
    private static final int VOLLEY_GAP = 3 * 20;

    /** temple id → game-time of its last Thunder's Child cast. */
    private static final Map<UUID, Long> LAST_THUNDERCUT = new ConcurrentHashMap<>();

    private ThorGuardians() {
    }

    // ---------------------------------------------------------------------
    // Spawning
    // ---------------------------------------------------------------------

    /**
     * Put one of Thor's people in the world, nudged to a free spot nearby if needed. Returns the entity, or null
     * if it could not be created or added.
     *
     * @param hostile whether it should fight people.
     */
    @Nullable
    public static SeekerNpcEntity spawn(ServerLevel level, Kind kind, Vec3 pos, float yaw,
                                        UUID temple, String part, boolean hostile, boolean withFx) {
        EntityType<? extends SeekerNpcEntity> type = switch (kind) {
            case GUARDIAN -> ModNpcEntities.THOR_GUARDIAN.get();
            case ELDER -> ModNpcEntities.THOR_ELDER.get();
            case SUIT -> ModNpcEntities.THOR_SUIT.get();
        };
        if (!(type.create(level) instanceof SeekerNpcEntity npc)) {
            return null;
        }
        npc.moveTo(pos.x, pos.y, pos.z, yaw, 0.0F);
        // Only a blocked spot triggers the search. The rings run at Chebyshev distance 1 to 3, so
        // ring 1 tries the 8 cells around the spot and ring 2 tries 16. If every spot is blocked,
        // the NPC is left at the last one tried, (+3, +3).
        if (!level.noCollision(npc)) {
            // Try the rings of spots around the requested one until one is free
            search:
            for (int ring = 1; ring <= 3; ring++) {
                for (int dx = -ring; dx <= ring; dx++) {
                    for (int dz = -ring; dz <= ring; dz++) {
                        // Skips the cells inside the ring that earlier rings already tried. Each
                        // ring therefore checks only its border.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                        npc.moveTo(pos.x + dx, pos.y, pos.z + dz, yaw, 0.0F);
                        if (level.noCollision(npc)) {
                            // The chosen spot feeds the difficulty lookup and the spawn effects
                            // below. Those then match where the NPC actually stands, not the
                            // requested spot.
                            pos = npc.position();
                            break search;
                        }
                    }
                }
            }
        }
        npc.setYHeadRot(yaw);
        npc.setYBodyRot(yaw);
        // The temple tag and the elder's sword are applied after finalizeSpawn. That way the spawn
        // setup cannot overwrite them.
        npc.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(pos)), MobSpawnType.EVENT, null);
        npc.setPersistenceRequired();
        npc.getPersistentData().putUUID(TEMPLE, temple);
        npc.getPersistentData().putString(PART, part);
        if (kind == Kind.ELDER) {
            // The elder carries a sword that never drops.
            npc.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
            npc.setDropChance(EquipmentSlot.MAINHAND, 0.0F);
        }
        npc.setThorHostile(hostile);
        // Everything that sets up the entity happens before it is added to the level. If adding
        // fails, null is returned and no effects play.
        if (!level.addFreshEntity(npc)) {
            return null;
        }
        if (withFx) {
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, pos.x, pos.y + 1.0, pos.z, 24, 0.35, 0.9, 0.35, 0.02);
            level.sendParticles(ParticleTypes.ENCHANT, pos.x, pos.y + 1.2, pos.z, 30, 0.5, 1.0, 0.5, 0.6);
            level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.HOSTILE, 0.9F, 0.8F);
        }
        return npc;
    }

    /** Find a live temple keeper by his entity id, across the level. */
    @Nullable
    public static SeekerNpcEntity find(ServerLevel level, @Nullable UUID entityId) {
        if (entityId == null) return null;
        // A dead keeper counts as not found, even while the entity is still in the level.
        return level.getEntity(entityId) instanceof SeekerNpcEntity npc && npc.isAlive() ? npc : null;
    }

    // ---------------------------------------------------------------------
    // Down and out
    // ---------------------------------------------------------------------

    /** True if this keeper is alive, still in the world and not down. */
    public static boolean standing(@Nullable SeekerNpcEntity npc) {
        return npc != null && npc.isAlive() && !npc.isRemoved()
                && !npc.getPersistentData().contains(DOWN_AT);
    }

    /** True if a keeper is lying down after being beaten. */
    public static boolean isDown(SeekerNpcEntity npc) {
        return npc.getPersistentData().contains(DOWN_AT);
    }

    /**
     * Drop a keeper instead of killing him. He stays where he fell, without AI and invulnerable, until he is withdrawn.
     */
    public static void knockOut(SeekerNpcEntity npc) {
        // Does nothing when the keeper is already down. That keeps the first DOWN_AT time, so the
        // thirty-second withdrawal timer is not reset.
        if (!(npc.level() instanceof ServerLevel level) || isDown(npc)) return;
        npc.getPersistentData().putLong(DOWN_AT, level.getGameTime());
        // Health is kept at no less than 1 so the downed keeper stays alive.
        npc.setHealth(Math.max(1.0F, npc.getHealth()));
        npc.setTarget(null);
        npc.getNavigation().stop();
        npc.setDownedSynced(true);
        // No AI and no hurting while down.
        npc.setNoAi(true);
        npc.setInvulnerable(true);
        level.sendParticles(ParticleTypes.CRIT, npc.getX(), npc.getY() + 0.5, npc.getZ(), 12, 0.4, 0.3, 0.4, 0.1);
        level.playSound(null, npc.blockPosition(), SoundEvents.PLAYER_ATTACK_KNOCKBACK, SoundSource.HOSTILE, 0.9F, 0.7F);
    }

    /**
     * The suit vanishes in smoke rather than dying, and nearby players are told it escaped.
     */
    public static void escape(SeekerNpcEntity npc) {
        if (!(npc.level() instanceof ServerLevel level)) return;
        level.sendParticles(ParticleTypes.LARGE_SMOKE, npc.getX(), npc.getY() + 1.0, npc.getZ(), 40, 0.5, 0.9, 0.5, 0.03);
        level.sendParticles(ParticleTypes.POOF, npc.getX(), npc.getY() + 1.0, npc.getZ(), 20, 0.4, 0.8, 0.4, 0.05);
        level.playSound(null, npc.blockPosition(), SoundEvents.FIRE_EXTINGUISH, SoundSource.HOSTILE, 1.0F, 0.6F);
        say(level, npc.position(), Component.translatable("message.huntik.thor.suit_escapes")
                .withStyle(ChatFormatting.DARK_PURPLE));
        npc.discard();
    }

    /** Remove a keeper from the world, with a small flourish. */
    public static void withdraw(SeekerNpcEntity npc) {
        if (npc.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, npc.getX(), npc.getY() + 1.0, npc.getZ(),
                    16, 0.3, 0.8, 0.3, 0.02);
        }
        npc.discard();
    }

    /** One line shown to every player within 64 blocks. */
    public static void say(ServerLevel level, Vec3 pos, Component line) {
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(pos) < 64 * 64) {
                player.displayClientMessage(line, false);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Coordination
    // ---------------------------------------------------------------------

    /**
     * Aim Thor's people at the company: the players in play and their titans nearby.
     *
     * Elders go for the titan with the most max health, or failing a titan the healthiest player. Of the other
     * keepers, the one nearest to any company member takes that member; the rest are spread across the company.
     */
    public static void coordinate(ServerLevel level, List<SeekerNpcEntity> guard, List<ServerPlayer> owners) {
        List<LivingEntity> companies = new ArrayList<>();
        for (ServerPlayer owner : owners) {
            // Spectators and creative players are never counted in the company, and neither are
            // their titans.
            if (!owner.isAlive() || owner.isSpectator() || owner.isCreative()) continue;
            companies.add(owner);
            // Only titans within 24 blocks of their own owner join, and recalling titans are left
            // out.
            for (TitanEntity titan : level.getEntitiesOfClass(TitanEntity.class, owner.getBoundingBox().inflate(24.0),
                    t -> t.isAlive() && !t.isRecalling() && owner.getUUID().equals(t.getOwnerUUID()))) {
                companies.add(titan);
            }
        }
        if (companies.isEmpty()) {
            return; // nobody to fight
        }

        // Standing keepers that are not chanting; elders pick their own target here.
        List<SeekerNpcEntity> awake = new ArrayList<>();
        for (SeekerNpcEntity m : guard) {
            if (standing(m) && !m.getPersistentData().getBoolean(CHANTER)) {
                if (m.isThorElder()) {
                    // Titans rank above any player; among titans, max health decides, among players, current health.
                    LivingEntity marked = companies.stream()
                            .max(Comparator.comparingDouble(e -> e instanceof TitanEntity
                                    ? 1000.0 + e.getMaxHealth()
                                    : e.getHealth()))
                            .orElse(null);
                    // The elder switches targets only when his pick changes. The same target is
                    // not set again every call.
                    if (marked != null && m.getTarget() != marked && m.isValidCombatTarget(marked)) {
                        m.setTarget(marked);
                    }
                } else {
                    awake.add(m);
                } 
            }
        }
        if (awake.isEmpty()) return;

        // The nearest (keeper, company member) pair: that keeper takes that member. The rest spread across the company.
        SeekerNpcEntity advanceGuard = null;
        LivingEntity advanceTarget = null;
        double bestDistance = Double.MAX_VALUE;

        for (SeekerNpcEntity npc : awake) {
            for (LivingEntity member : companies) {
               
                double d = npc.distanceToSqr(member);
                // The strict "<" means the first pair found wins a tie, in list order.
                if (d < bestDistance) { bestDistance = d; advanceGuard = npc; advanceTarget = member; }
            }
            
        }

        int spread = 0;
        for (SeekerNpcEntity npc : awake) {
            // The rest are dealt out round-robin in list order. With 3 company members, the other
            // keepers get members 0, 1, 2, 0, ... in turn. The advance guard does not use up a
            // slot.
            LivingEntity tgt = npc == advanceGuard ? advanceTarget : companies.get(spread++ % companies.size());

            // A keeper with a live, valid target keeps it; one idling or holding a dead or invalid one takes a fresh one.
            LivingEntity current = npc.getTarget();
            if ((current == null || !current.isAlive() || !npc.isValidCombatTarget(current)) && npc.isValidCombatTarget(tgt)) {
                npc.setTarget(tgt);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Thunder's Child limits
    // ---------------------------------------------------------------------

    /**
     * May this keeper cast Thunder's Child right now? Guardians and elders share one cast per volley gap per temple.
     */
    public static boolean mayCast(SeekerNpcEntity npc, SpellDefinition definition) {
        // Any other spell, or a caster that is not a guardian or elder, is never limited here.
        if (definition != SpellDefinition.THUNDERCUT || !(npc.isThorGuardian() || npc.isThorElder())) {
            return true;
        }
        if (!npc.getPersistentData().hasUUID(TEMPLE)) {
            return true; // no temple, no shared limit
        }
        Long last = LAST_THUNDERCUT.get(npc.getPersistentData().getUUID(TEMPLE));
        long now = npc.level().getGameTime();
        // A stored time in the future (last > now) lets the cast through, so a game-time that
        // moved backwards does not block casting. For example, a last cast at 100 allows the next
        // one at 160 or later.
        return last == null || last > now || now - last >= VOLLEY_GAP;
    }

    /** Record that this keeper's temple has cast. */
    public static void noteCast(SeekerNpcEntity npc, SpellDefinition definition) {
        if (definition == SpellDefinition.THUNDERCUT && (npc.isThorGuardian() || npc.isThorElder())
                && npc.getPersistentData().hasUUID(TEMPLE)) {
            // The shared map stores one time per temple. Any guardian or elder casting refreshes
            // the gap for all of them.
            LAST_THUNDERCUT.put(npc.getPersistentData().getUUID(TEMPLE), npc.level().getGameTime());
        }
    }

    // ---------------------------------------------------------------------
    // Game events
    // ---------------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof SeekerNpcEntity npc) || !npc.isThorPeople()) return;
        if (npc.level().isClientSide) return;

        // Damage that bypasses invulnerability still kills.
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return;
        }

        // Cancel the death: the keeper is beaten, not killed. Rewards are still handed out unless withheld.
        event.setCanceled(true);
        // The death is cancelled, so health must be set back above 0 or the entity would still
        // count as dead.
        npc.setHealth(1.0F); // keep him alive
        if (!npc.getPersistentData().getBoolean(NO_REWARD)) {
            SeekerXpEvents.awardFor(npc, event.getSource());
            BondingEvents.defeated(npc, event.getSource());
            // The quest system is passed the original death event, even though it is cancelled.
            QuestEvents.onDeath(event);
        }

        if (npc.isThorSuit()) {
            escape(npc);
        } else {
            knockOut(npc);
        }
    }

    /** Downed keepers and chanters take no damage. */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof SeekerNpcEntity npc) || !npc.isThorPeople()) return;
        if (isDown(npc) || npc.getPersistentData().getBoolean(CHANTER)) {
            event.setCanceled(true);
            if (npc.getPersistentData().getBoolean(CHANTER) && npc.level() instanceof ServerLevel level
                    && level.getGameTime() % 10 == 0) {
                level.sendParticles(ParticleTypes.ENCHANT, npc.getX(), npc.getY() + 1.2, npc.getZ(),
                        10, 0.5, 0.8, 0.5, 0.4);
            }
        }
    }

    /** Withdraw keepers that have been down too long or no longer belong; show the chanter's particles. */
    @SubscribeEvent
    public static void onTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof SeekerNpcEntity npc) || !npc.isThorPeople()) return;
        if (!(npc.level() instanceof ServerLevel level)) return;

        // Run every ten ticks, staggered by entity id.
        if ((npc.tickCount + npc.getId()) % 10 != 0) return;

        if (npc.getPersistentData().contains(DOWN_AT)) {
            // Sync any downed keeper
            if(!npc.isDownedSynced())
               npc.setDownedSynced(true);
               
            long elapsed = level.getGameTime() - npc.getPersistentData().getLong(DOWN_AT);
            // A negative elapsed time means game-time moved backwards. The keeper is withdrawn
            // instead of lying down forever.
            if (elapsed > DOWN_TICKS || elapsed < 0L) {
                withdraw(npc);
            }
            // A downed keeper skips the chanter and membership checks.
            return;
        }

        if (npc.getPersistentData().getBoolean(CHANTER)) {
            // Sparks and snow around a chanter.
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, npc.getX(), npc.getY() + 1.1, npc.getZ(),
                    3, 0.35, 0.2, 0.35, 0.05);
            level.sendParticles(ParticleTypes.SNOWFLAKE, npc.getX(), npc.getY() + 0.3, npc.getZ(),
                    2, 0.6, 0.1, 0.6, 0.01);
            
        }

    // This check covers standing keepers. Chanters are included after their particles are shown.
    if( !ThorEncounter.belongs(level,npc))
    {
       withdraw(npc); // no longer part of the temple's encounter
    }        
    }

    /** Every temple keeper of the given temple inside a bounding box. */
    public static List<SeekerNpcEntity> around(ServerLevel level, AABB box, UUID temple) {
        // Keepers with no temple tag never match.
        return level.getEntitiesOfClass(SeekerNpcEntity.class, box,
                m -> m.isThorPeople() && m.getPersistentData().hasUUID(TEMPLE)
                        && temple.equals(m.getPersistentData().getUUID(TEMPLE)));
    }
}
