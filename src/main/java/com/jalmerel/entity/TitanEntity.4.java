package com.jalmerel.entity;
import com.jalmerel.npc.SeekerFaction;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.titan.PendragonConfig;
import com.jalmerel.titan.SabrielConfig;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.guardian.GuardianSettings;
import com.jalmerel.titan.mindrone.MindroneMove;
import com.jalmerel.titan.summon.DependentSummons;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;

/**
 * Tamable titan entity that can be owned, wild, command-summoned or a guardian. Its behaviour is
 * keyed on its definition, entity tags and persistent-data arrays.
 */
public class TitanEntity extends TamableAnimal implements GeoEntity, PlayerRideableJumping
{
    private final TitanDefinition definition;
    private final DependentSummons dependentSummons = new DependentSummons();
    private long ymirSummonReadyAt;
    private boolean freelancerFirstHitBlocked;
    private boolean wild;
    private boolean commandSummoned;
    private int ownerMissingTicks;
    private long ownerRecallEpoch;
    @Nullable
    private LivingEntity configuredOwner;
    private final TitanControl.State controlState = new TitanControl.State();
    @Nullable
    private UUID amuletId;

    private final Map<String, Integer> powerCooldowns = new HashMap<>();
    private int powerGuardTicks;
    private float powerEmpowerMultiplier;
    private int powerEmpowerTicks;
    private int powerHasteTicks;
    private int powerFeatherTicks;
    private long angerUntilTick;
    @Nullable
    private UUID angryAtPlayer;

    private static final ResourceLocation GUARDIAN_HEALTH = ResourceLocation.fromNamespaceAndPath("huntik",
            "guardian_health");
    private static final ResourceLocation GUARDIAN_DAMAGE = ResourceLocation.fromNamespaceAndPath("huntik",
            "guardian_damage");
    @Nullable
    private BlockPos guardianAnchor;
    private boolean storyGuardian;
    private GuardianSettings guardianSettings = new GuardianSettings();
    @Nullable
    private OpenDoorGoal guardianDoorGoal;
    private double lairChaseBest = Double.MAX_VALUE;
    private int lairStuckTicks;

    public void applyGuardianFortification()
    {
        // Without a guardian anchor the factor is 1.0, so any earlier fortification modifiers are
        // removed and none are added back.
        double fortification = guardianAnchor == null ? 1.0 : guardianSettings.fortification();
        // Keep the current health fraction while the max health changes.
        float healthFraction = getMaxHealth() <= 0.0F ? 1.0F : getHealth() / getMaxHealth();
        for (Object[] pair : new Object[][]{{Attributes.MAX_HEALTH, GUARDIAN_HEALTH},
                {Attributes.ATTACK_DAMAGE, GUARDIAN_DAMAGE}})
        {
            // The raw Holder cast lets one loop handle both attributes. An attribute the entity
            // lacks is skipped.
            AttributeInstance attribute = getAttribute((Holder) pair[0]);
            if (attribute == null) continue;
            // The old modifier is removed first, so repeated calls never stack. Adding one with
            // the same id twice would also be rejected.
            attribute.removeModifier((ResourceLocation) pair[1]);
            // ADD_MULTIPLIED_TOTAL with amount (f - 1) scales the total by f. For example, a
            // fortification of 2.5 gives +1.5, so 40 max health becomes 100.
            if (fortification > 1.0)
            {
                attribute.addPermanentModifier(new AttributeModifier((ResourceLocation) pair[1], fortification - 1.0,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }
        // The saved fraction is reapplied, clamped to at least 1 so a re-fortified guardian is
        // never left dead. For example, 20 of 40 health becomes 50 of 100 at a factor of 2.5.
        setHealth(Math.max(1.0F, Math.min(getMaxHealth(), getMaxHealth() * healthFraction)));
    }

    public void applyGuardianMobility()
    {
        // Only non-story guardians with a mobility of at least 1 may open doors. Passing through
        // open doors is always allowed.
        boolean canOpenDoors = guardianAnchor != null && !storyGuardian && guardianSettings.mobility() >= 1;
        if (getNavigation() instanceof GroundPathNavigation navigation)
        {
            navigation.setCanOpenDoors(canOpenDoors);
            navigation.setCanPassDoors(true);
            // The door goal is added or removed only on a state change, so repeated calls never
            // register a duplicate goal.
            if (canOpenDoors && guardianDoorGoal == null)
            {
                guardianDoorGoal = new OpenDoorGoal(this, true);
                goalSelector.addGoal(4, guardianDoorGoal);
            }
            else if (!canOpenDoors && guardianDoorGoal != null)
            {
                goalSelector.removeGoal(guardianDoorGoal);
                guardianDoorGoal = null;
            }
        }
    }

    public boolean isWild()
    {
        return wild;
    }

    public boolean isAvalonGuardian()
    {
        return getTags().contains("huntik.avalon_guardian");
    }

    public boolean isLairGuardian()
    {
        return getTags().contains("huntik.lair_guardian");
    }

    @Nullable
    private AABB lairZone()
    {
        // The lair is stored as six ints, min xyz then max xyz. Any other length means there is no
        // lair.
        int[] z = getPersistentData().getIntArray("huntik.lair");
        // The zone is widened by 3 blocks on each side, so entities at the lair edge still count
        // as inside.
        return z.length == 6 ? new AABB(z[0], z[1], z[2], z[3], z[4], z[5]).inflate(3) : null;
    }

    public boolean insideLair(Entity e)
    {
        return insideLair(e.position());
    }

    public boolean insideLair(Vec3 p)
    {
        AABB zone = lairZone();
        return zone != null && zone.contains(p);
    }

    private void tickLairGuardian()
    {
        // Only unowned, uncontrolled wild lair guardians are leashed here.
        if (!isLairGuardian() || !isWild() || getOwnerUUID() != null || TitanControl.controlled(this)) return;
        AABB zone = lairZone();
        int[] home = getPersistentData().getIntArray("huntik.lair_home");
        if (zone == null || home.length != 3) return;
        BlockPos anchor = new BlockPos(home[0], home[1], home[2]);
        // The restriction is set when missing and refreshed every 100 ticks, so a cleared
        // restriction is restored.
        if (!hasRestriction() || tickCount % 100 == 0) restrictTo(anchor, 12);
        tickLairBoss(zone);
        tickLairContainment();
        // While hiding, the rest of the tick is skipped entirely.
        if (tickLairHiding(zone)) return;
        // While asleep the guardian drops any target and walks back to its home.
        if (!isLairAwake())
        {
            if (getTarget() != null) super.setTarget(null);
            // It walks home only when more than 3 blocks away (squared 9), and re-paths at most
            // once a second.
            if (tickCount % 20 == 0 && distanceToSqr(home[0] + 0.5, home[1], home[2] + 0.5) > 9.0)
                getNavigation().moveTo(home[0] + 0.5, home[1], home[2] + 0.5, 1.0);
            return;
        }
        // The teleport only triggers 16 blocks beyond the already inflated zone. Closer strays are
        // handled by pursuit or the walk home.
        if (!zone.inflate(16).contains(position()))
        {
            // Too far outside the lair: drop the target and teleport back home.
            setTarget(null);
            getNavigation().stop();
            setDeltaMovement(Vec3.ZERO);
            teleportTo(home[0] + 0.5, home[1], home[2] + 0.5);
            return;
        }
        // Targets that died or left the lair are dropped.
        LivingEntity target = getTarget();
        if (target != null && (!target.isAlive() || !zone.contains(target.position())))
        {
            setTarget(null);
            getNavigation().stop();
            target = null;
        }
        // Every 10 ticks, unless already chasing a player, pick the nearest attackable creature,
        // preferring players over anything else.
        if (tickCount % 10 == 0 && !(target instanceof Player))
        {
            LivingEntity best = null;
            double bestDist = Double.MAX_VALUE;
            boolean bestIsPlayer = false;
            for (LivingEntity candidate : level().getEntitiesOfClass(LivingEntity.class,
                    zone,
                    entity -> entity != this
                            && entity.isAlive()
                            && !(entity instanceof ArmorStand)
                            && !(entity instanceof TitanEntity titan && titan.isLairGuardian())
                            && EntitySelector.NO_CREATIVE_OR_SPECTATOR.test(entity)))
            {
                // canAttack already excludes creative and spectator players through the filter.
                // Allied titan targets are skipped as well.
                if (!canAttack(candidate) || isAlliedTitanTarget(candidate)) continue;
                boolean candidateIsPlayer = candidate instanceof Player;
                // Once a player has been found, non-players can no longer win, even if they are
                // closer.
                if (bestIsPlayer && !candidateIsPlayer) continue;
                double distance = distanceToSqr(candidate);
                // The first player found always replaces a non-player best. After that, the
                // shorter squared distance wins.
                if ((candidateIsPlayer && !bestIsPlayer) || distance < bestDist)
                {
                    best = candidate;
                    bestDist = distance;
                    bestIsPlayer = candidateIsPlayer;
                }
            }

            // A non-player candidate never replaces an existing target. Only an empty target slot
            // or a found player is accepted.
            if (best != null && (target == null || bestIsPlayer))
            {
                setTarget(best);
                target = best;
                // A new target resets the stuck-chase tracking.
                lairChaseBest = Double.MAX_VALUE;
                lairStuckTicks = 0;
            }
        }

        if (target != null) tickLairPursuit(target, zone);
        else if (tickCount % 20 == 0 && distanceToSqr(home[0] + 0.5, home[1], home[2] + 0.5) > 25.0)
            getNavigation().moveTo(home[0] + 0.5, home[1], home[2] + 0.5, 1.0);
    }

    private void tickAvalonHallLeash()
    {
        // Same ownership and control gate as the lair guardian, but keyed on the Avalon hall
        // array.
        if (!isAvalonGuardian() || !isWild() || getOwnerUUID() != null || TitanControl.controlled(this)) return;
        int[] h = getPersistentData().getIntArray("huntik.avalon_hall");
        if (h.length != 6) return;
        AABB hall = new AABB(h[0], h[1], h[2], h[3], h[4], h[5]);
        // The centre uses x and z only. The floor y (h[1]) is used as the return height.
        double cx = (h[0] + h[3]) / 2.0;
        double cz = (h[2] + h[5]) / 2.0;
        BlockPos anchor = BlockPos.containing(cx, h[1], cz);
        // Restrict to the hall centre, refreshed every 100 ticks.
        if (!hasRestriction() || tickCount % 100 == 0) restrictTo(anchor, 12);

        LivingEntity target = getTarget();
        // Targets outside the hall are dropped, unlike the lair, which also drops dead targets.
        if (target != null && !hall.contains(target.position()))
        {
            setTarget(null);
            getNavigation().stop();
        }

        Vec3 position = position();
        if (hall.contains(position)) return;
        // Each axis gap is zero inside the box span, so this is the distance from the box, not
        // from its centre.
        double dx = Math.max(Math.max(hall.minX - position.x, 0.0), position.x - hall.maxX);
        double dy = Math.max(Math.max(hall.minY - position.y, 0.0), position.y - hall.maxY);
        double dz = Math.max(Math.max(hall.minZ - position.z, 0.0), position.z - hall.maxZ);
        // More than 4 blocks outside the hall teleports back; closer, it walks back.
        if (dx * dx + dy * dy + dz * dz > 16.0)
        {
            getNavigation().stop();
            setDeltaMovement(Vec3.ZERO);
            teleportTo(cx, h[1], cz);
        }
        else if (tickCount % 10 == 0) getNavigation().moveTo(cx, h[1], cz, 1.1);
    }

    public boolean isAngryAt(Player player)
    {
        // A null or different player, or an expired game-time deadline, means the guardian is not
        // angry.
        return player != null && player.getUUID().equals(angryAtPlayer)
                && level().getGameTime() < angerUntilTick;
    }

    public void angerAt(Player player, long durationTicks)
    {
        angryAtPlayer = player.getUUID();
        // Anger is stored as an absolute game-time deadline, so it persists across saves and is
        // compared with the world clock.
        angerUntilTick = level().getGameTime() + durationTicks;
    }

    /**
     * Angers this guardian and the Avalon guardians and Casterwill seekers within 48 blocks at the
     * player, and makes them target the player where they have no target yet.
     */
    public void alertAvalonAllies(Player player)
    {
        // Does nothing on the client.
        if (!(level() instanceof ServerLevel level)) return;
        // 600 ticks is 30 seconds of anger.
        angerAt(player, 600L);
        setTarget(player);
        // A 48-block inflation of the bounding box means a cube, not a sphere.
        AABB radius = getBoundingBox().inflate(48);
        for (TitanEntity guardian : level.getEntitiesOfClass(TitanEntity.class, radius,
                entity -> entity != this && entity.isAlive() && entity.isAvalonGuardian()))
        {
            guardian.angerAt(player, 600L);
            // An ally that already has a target keeps it and is only angered.
            if (guardian.getTarget() == null) guardian.setTarget(player);
        }
        for (SeekerNpcEntity herald : level.getEntitiesOfClass(SeekerNpcEntity.class, radius,
                entity -> entity.isAlive() && entity.faction() == SeekerFaction.CASTERWILL))
        {
            herald.angerAt(player, 600L);
            if (herald.getTarget() == null) herald.setTarget(player);
        }
    }

    @Nullable
    @Override
    public SpawnGroupData finalizeSpawn(
            ServerLevelAccessor level,
            DifficultyInstance difficulty,
            MobSpawnType reason,
            @Nullable SpawnGroupData data)
    {
        SpawnGroupData result = super.finalizeSpawn(level, difficulty, reason, data);
        // Egg- and dispenser-spawned titans start wild.
        if (reason == MobSpawnType.SPAWN_EGG || reason == MobSpawnType.DISPENSER)
        {
            configureAsWild();
        }
        // Command-spawned titans are ownerless, untamed and persistent, and start with their
        // recall epoch reset.
        if (reason == MobSpawnType.COMMAND)
        {
            wild = false;
            commandSummoned = true;
            ownerMissingTicks = 0;
            configuredOwner = null;
            setOwnerUUID(null);
            setTame(false, false);
            setOrderedToSit(false);
            setPersistenceRequired();
            setInvulnerable(false);
            ownerRecallEpoch = 0L;
            applyDefinitionAttributes();
        }

        return result;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag)
    {
        super.addAdditionalSaveData(tag);
        // The flag is written only when true, since its absent value reads back as false.
        if (freelancerFirstHitBlocked) tag.putBoolean("FreelancerFirstHitBlocked", true);
        tag.putLong("DendrasControlReadyAt", controlState.readyAt);
        tag.putLong("AraknosMastermindReadyAt", controlState.mastermindReadyAt);
        tag.putLong("AraknosHumanoidWebReadyAt", controlState.humanoidWebReadyAt);
        tag.putLong("AraknosDefensiveWebReadyAt", controlState.defensiveWebReadyAt);
        tag.putBoolean("HuntikWildTitan", wild);
        tag.putBoolean("HuntikCommandSummoned", commandSummoned);
        tag.putLong("HuntikAngerUntil", angerUntilTick);
        if (angryAtPlayer != null) tag.putUUID("HuntikAngryAtPlayer", angryAtPlayer);
        tag.putBoolean("Powerbonded", isPowerbonded());
        // The Mindrone and Ymir keys are written only for their own definitions, matching the
        // guarded reads in load.
        if (definition == TitanDefinition.MINDRONE) tag.putBoolean("MindroneScout", isMindroneScout());
        if (definition == TitanDefinition.YMIR)
        {
            tag.put("YmirArmy", dependentSummons.save());
            tag.putLong("YmirSummonReadyAt", ymirSummonReadyAt);
        }
        if (amuletId != null) tag.putUUID("AmuletId", amuletId);
        // Guardian data is saved only with an anchor. On load, missing keys give a null anchor,
        // false and default settings.
        if (guardianAnchor != null)
        {
            tag.put("GuardianAnchor", NbtUtils.writeBlockPos(guardianAnchor));
            tag.putBoolean("StoryGuardian", storyGuardian);
            tag.put("GuardianSettings", guardianSettings.save());
        }
        tag.putLong("OwnerRecallEpoch", ownerRecallEpoch);
        // The cooldown compound is omitted when empty. Load clears the map first, so stale entries
        // never survive.
        if (!powerCooldowns.isEmpty())
        {
            CompoundTag powers = new CompoundTag();
            powerCooldowns.forEach(powers::putInt);
            tag.put("TitanPowers", powers);
        }
        if (powerGuardTicks > 0) tag.putInt("PowerGuardTicks", powerGuardTicks);
        // The multiplier is saved only together with positive ticks. Load requires both keys and
        // resets the pair otherwise.
        if (powerEmpowerMultiplier > 0.0F && powerEmpowerTicks > 0)
        {
            tag.putFloat("PowerEmpowerMultiplier", powerEmpowerMultiplier);
            tag.putInt("PowerEmpowerTicks", powerEmpowerTicks);
        }
        if (powerHasteTicks > 0) tag.putInt("PowerHasteTicks", powerHasteTicks);
        if (powerFeatherTicks > 0) tag.putInt("PowerFeatherTicks", powerFeatherTicks);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag)
    {
        super.readAdditionalSaveData(tag);
        freelancerFirstHitBlocked = tag.getBoolean("FreelancerFirstHitBlocked");
        // Any active control is ended before the control timers are restored from the tag.
        TitanControl.end(this);
        controlState.readyAt = tag.getLong("DendrasControlReadyAt");
        controlState.mastermindReadyAt = tag.getLong("AraknosMastermindReadyAt");
        controlState.humanoidWebReadyAt = tag.getLong("AraknosHumanoidWebReadyAt");
        controlState.defensiveWebReadyAt = tag.getLong("AraknosDefensiveWebReadyAt");
        wild = tag.getBoolean("HuntikWildTitan");
        commandSummoned = tag.getBoolean("HuntikCommandSummoned");
        angerUntilTick = tag.getLong("HuntikAngerUntil");
        angryAtPlayer = tag.hasUUID("HuntikAngryAtPlayer") ? tag.getUUID("HuntikAngryAtPlayer") : null;
        ownerMissingTicks = 0;
        // setPowerbonded is called only on a change, to avoid redundant updates.
        if (tag.getBoolean("Powerbonded") != isPowerbonded()) setPowerbonded(tag.getBoolean("Powerbonded"));
        if (definition == TitanDefinition.MINDRONE)
        {
            setMindroneScout(tag.getBoolean("MindroneScout"));
            // Mindrones always reload in ground movement.
            setMindroneMove(MindroneMove.GROUND);
        }
        powerCooldowns.clear();
        if (tag.contains("TitanPowers", CompoundTag.TAG_COMPOUND))
        {
            CompoundTag powers = tag.getCompound("TitanPowers");
            for (String key : powers.getAllKeys())
            {
                int cooldown = powers.getInt(key);
                // Non-positive cooldowns are dropped, so the map only holds active cooldowns.
                if (cooldown > 0) powerCooldowns.put(key, cooldown);
            }
        }
        // Negative saved tick counts are clamped to zero.
        powerGuardTicks = Math.max(0, tag.getInt("PowerGuardTicks"));
        if (tag.contains("PowerEmpowerMultiplier", CompoundTag.TAG_FLOAT)
                && tag.getInt("PowerEmpowerTicks") > 0)
        {
            powerEmpowerMultiplier = tag.getFloat("PowerEmpowerMultiplier");
            powerEmpowerTicks = tag.getInt("PowerEmpowerTicks");
        }
        else
        {
            powerEmpowerMultiplier = 0.0F;
            powerEmpowerTicks = 0;
        }
        powerHasteTicks = Math.max(0, tag.getInt("PowerHasteTicks"));
        powerFeatherTicks = Math.max(0, tag.getInt("PowerFeatherTicks"));
        if (tag.hasUUID("AmuletId")) amuletId = tag.getUUID("AmuletId");
        else amuletId = null;
        ownerRecallEpoch = Math.max(0L, tag.getLong("OwnerRecallEpoch"));
        guardianAnchor = NbtUtils.readBlockPos(tag, "GuardianAnchor").orElse(null);
        storyGuardian = tag.getBoolean("StoryGuardian");
        guardianSettings = GuardianSettings.load(tag.getCompound("GuardianSettings"));
        loadYmirState(tag);
        // Health is read before applyDefinitionAttributes, which resets health to the definition's
        // max.
        float savedHealth = tag.contains("Health", CompoundTag.TAG_ANY_NUMERIC)
                ? tag.getFloat("Health") : getHealth();
        applyDefinitionAttributes();
        // Fortification runs after the base attributes are reapplied, so its multiplier scales the
        // fresh base.
        applyGuardianFortification();
        applyGuardianMobility();
        // The saved health is restored but capped at the new max. A zero or negative value keeps
        // the reset health.
        if (savedHealth > 0.0F) setHealth(Math.min(savedHealth, getMaxHealth()));
        setInvulnerable(false);
    }

    private void loadYmirState(CompoundTag tag)
    {
        // Non-Ymir titans ignore Ymir keys. A missing army compound leaves the summons untouched.
        if (definition != TitanDefinition.YMIR) return;
        if (tag.contains("YmirArmy", CompoundTag.TAG_COMPOUND))
        {
            dependentSummons.load(tag.getCompound("YmirArmy"));
        }
        ymirSummonReadyAt = tag.getLong("YmirSummonReadyAt");
    }

    protected void applyDefinitionAttributes()
    {
        // Base values are set before the per-definition overrides below, which depend on being
        // applied last.
        applyFormBase();
        if (definition.isFlying() && getAttribute(Attributes.FOLLOW_RANGE) != null)
        {
            // Flying titans get a follow range of at least 48 blocks.
            getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(Math.max(48.0D,
                    getAttribute(Attributes.FOLLOW_RANGE).getBaseValue()));
        }
        // Step height is raised to at least 1.1, and Ymir later overrides it to 2.1.
        if (getAttribute(Attributes.STEP_HEIGHT) != null && getAttribute(Attributes.STEP_HEIGHT).getBaseValue() < 1.1D)
        {
            getAttribute(Attributes.STEP_HEIGHT).setBaseValue(1.1D);
        }
        if (definition == TitanDefinition.WARDEN)
        {
            // These getAttribute calls assume the attribute exists for these definitions. Only
            // follow range and step height are null-checked.
            getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1.0D);
            getAttribute(Attributes.ATTACK_KNOCKBACK).setBaseValue(1.5D);
        }
        if (definition == TitanDefinition.BRAHE)
        {
            getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(0.88D);
            getAttribute(Attributes.ATTACK_KNOCKBACK).setBaseValue(1.5D);
        }
        if (definition == TitanDefinition.SABRIEL)
        {
            getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(SabrielConfig.KNOCKBACK_RESISTANCE.get());
        }
        // Pendragon's speeds take priority over the generic flying speed of 1.4.
        if (definition == TitanDefinition.PENDRAGON)
        {
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.64D);
            getAttribute(Attributes.FLYING_SPEED).setBaseValue(0.55D);
            getAttribute(Attributes.KNOCKBACK_RESISTANCE)
                    .setBaseValue(PendragonConfig.KNOCKBACK_RESISTANCE.get());
        }
        else if (definition.isFlying())
        {
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(1.4);
            getAttribute(Attributes.FLYING_SPEED).setBaseValue(1.4);
        }
        if (definition == TitanDefinition.METAGOLEM)
        {
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.45D);
        }
        if (definition == TitanDefinition.UNDERGOLEM)
        {
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.285D);
        }
        if (definition == TitanDefinition.BRAHE)
        {
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.30D);
        }
        if (definition == TitanDefinition.CAVALIER)
        {
            double s = 1.6099999999999999;
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(s);
            getAttribute(Attributes.FLYING_SPEED).setBaseValue(s);
        }
        if (definition == TitanDefinition.VULCANA)
        {
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(1.61);
            getAttribute(Attributes.FLYING_SPEED).setBaseValue(1.61);
        }
        if (definition == TitanDefinition.YMIR)
        {
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.20D);
            getAttribute(Attributes.STEP_HEIGHT).setBaseValue(2.1D);
            getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(0.82D);
            getAttribute(Attributes.ATTACK_KNOCKBACK).setBaseValue(1.5D);
        }
        // Health is reset to the definition maximum. Callers that preserve health must save it
        // beforehand.
        setHealth(definition.maxHealth());
    }

}
