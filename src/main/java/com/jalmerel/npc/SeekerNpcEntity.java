/*
 * Implements the shared pathfinding mob behind every seeker NPC: a SeekerFaction plus an NpcRole
 * pick its health, attack, titan form, spell, name and combat AI. On the server, tick() sends each
 * entity down one path: companion brain, combat brain, the Rassimov goal, the Casterwill loop, the
 * Professor, the village protector or the legacy loop. Titans are summoned through ensureTitan and
 * its role helpers, tracked in UUID fields, pointed at the current target, and put on
 * per-definition cooldowns in titanCooldowns when lost. isAlliedTo, areHeroAllianceAllies and
 * canAttack gate targeting and damage, and the save methods persist roles, phases, cooldowns and
 * tracked titans.
 */
package com.jalmerel.npc;

import com.jalmerel.advancement.HuntikAdvancements;
import com.jalmerel.amazon.AmazonQueen;
import com.jalmerel.artifact.mjolnir.MjolnirCharge;
import com.jalmerel.companion.CompanionBrain;
import com.jalmerel.companion.CompanionData;
import com.jalmerel.companion.CompanionMenu;
import com.jalmerel.companion.CompanionService;
import com.jalmerel.companion.CompanionTargeting;
import com.jalmerel.companion.HumanEntity;
import com.jalmerel.companion.HumanNames;
import com.jalmerel.companion.NpcTitanService;
import com.jalmerel.entity.CombatTargetingEvents;
import com.jalmerel.entity.SpellProjectileEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.faction.FactionRelationService;
import com.jalmerel.faction.FactionService;
import com.jalmerel.item.TitanAmuletItem;
import com.jalmerel.item.WillbladeItem;
import com.jalmerel.lancelot.LancelotGallery;
import com.jalmerel.npc.ai.CasterwillCombatGoal;
import com.jalmerel.npc.ai.GrierTactics;
import com.jalmerel.npc.ai.KielTactics;
import com.jalmerel.npc.ai.RassimovCombatGoal;
import com.jalmerel.npc.ai.RassimovCombatPolicy;
import com.jalmerel.npc.ai.SeekerAiConfig;
import com.jalmerel.npc.ai.SeekerCombatBrain;
import com.jalmerel.npc.ai.SeekerCombatGoal;
import com.jalmerel.npc.ai.SeekerCombatProfile;
import com.jalmerel.quest.QuestNpcDialogue;
import com.jalmerel.registry.ModAttachments;
import com.jalmerel.registry.ModEntities;
import com.jalmerel.registry.ModItems;
import com.jalmerel.registry.ModNpcEntities;
import com.jalmerel.scarlet.ScarletMission;
import com.jalmerel.seeker.SeekerData;
import com.jalmerel.seeker.SeekerManager;
import com.jalmerel.seeker.SeekerStat;
import com.jalmerel.spell.HonorguardManager;
import com.jalmerel.spell.HyperstrideManager;
import com.jalmerel.spell.NewSpells;
import com.jalmerel.spell.SpellCastAnimation;
import com.jalmerel.spell.SpellCastAnimations;
import com.jalmerel.spell.SpellDamage;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.spell.SpellEffects;
import com.jalmerel.spell.SpellSoundscape;
import com.jalmerel.spell.SpellVfx;
import com.jalmerel.spell.catalog.BuffManager;
import com.jalmerel.spell.catalog.CatalogSpells;
import com.jalmerel.spell.catalog.FistManager;
import com.jalmerel.thor.ThorGuardians;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.TitanService;
import com.jalmerel.titan.gaze.Petrification;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.Vec3;

/**
 * Goals and targets are set up in the constructors and in registerGoals. The int fields below are
 * per-tick countdowns that the tick paths decrement. State that clients need (variant, downed
 * flag, companion skin and name, faction tag, ceremony pose) travels through the
 * EntityDataAccessor constants.
 */
public class SeekerNpcEntity extends PathfinderMob {
    public static final double SOPHIE_MAX_HEALTH = 70.0D;
    public static final double RASSIMOV_MAX_HEALTH = 260.0D;
    /**
     * Persistent-data flag. On a RASSIMOV seeker it swaps the titan form to CAVALIER, sends
     * ensureTitan into the Cavalier branch and suppresses the Thornment and Kopesh amulet drops.
     */
    public static final String LANCELOT_PENDRAGON = "huntik.lancelot_pendragon";
    /**
     * Persistent-data flag. It lets the Pendragon branch summon a Cavalier, makes RASSIMOV loot a
     * Cavalier amulet, and allows amulet drops on kills that were not made by a player.
     */
    public static final String LANCELOT_SEIZED = "huntik.lancelot_seized";
    public static final double LOK_MAX_HEALTH = 150.0D;
    public static final double DEN_MAX_HEALTH = 150.0D;
    public static final double ZALIA_MAX_HEALTH = 150.0D;
    /**
     * The enforcer, pharaoh and bonelasher suit roles use twice the ORGANIZATION faction health;
     * the Casterwill hunter likewise doubles BLOOD_SPIRAL health.
     */
    public static final double ENFORCER_SUIT_MAX_HEALTH = SeekerFaction.ORGANIZATION.maxHealth() * 2.0D;
    public static final double CASTERWILL_HUNTER_MAX_HEALTH = SeekerFaction.BLOOD_SPIRAL.maxHealth() * 2.0D;
    public static final double KIEL_MAX_HEALTH = 140.0D;
    public static final double GRIER_MAX_HEALTH = 140.0D;
    public static final double AMAZON_WARRIOR_MAX_HEALTH = 50.0D;
    public static final double HIPPOLYTA_MAX_HEALTH = 130.0D;
    public static final double THOR_GUARDIAN_MAX_HEALTH = 40.0D;
    public static final double THOR_ELDER_MAX_HEALTH = 120.0D;
    public static final double THOR_SUIT_MAX_HEALTH = 90.0D;
    /**
     * Persistent-data flag read in dropCustomDeathLoot; a seeker carrying it drops no titan
     * amulet.
     */
    public static final String AMAZON_ASSAULT = "huntik.amazon_assault";
    /**
     * Anger window, in game ticks, that beginForcedCombat gives a neutral seeker against the
     * player whose titan summon provoked it.
     */
    private static final long FORCED_COMBAT_ANGER_TICKS = 1_200L;
    /**
     * Synced index, kept between 0 and variantCount()-1 by setVariant. For ORGANIZATION,
     * CASTERWILL and STANDARD BLOOD_SPIRAL seekers it picks between two titan forms.
     */
    private static final EntityDataAccessor<Integer> VARIANT = SynchedEntityData.defineId(SeekerNpcEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DOWNED = SynchedEntityData.defineId(SeekerNpcEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * A value of -1 means no companion skin. onCompanionStateChanged sets it from the companion
     * only for civilian-origin companions or HumanEntity instances.
     */
    private static final EntityDataAccessor<Integer> HUMAN_SKIN = SynchedEntityData.defineId(SeekerNpcEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> HUMAN_SEEKER = SynchedEntityData.defineId(SeekerNpcEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<String> HUMAN_NAME = SynchedEntityData.defineId(SeekerNpcEntity.class, EntityDataSerializers.STRING);
    /**
     * An empty tag string makes getDisplayName return the plain name with no bracketed prefix.
     */
    private static final EntityDataAccessor<String> FACTION_TAG = SynchedEntityData.defineId(SeekerNpcEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> FACTION_COLOR = SynchedEntityData.defineId(SeekerNpcEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Byte> CEREMONY =
            SynchedEntityData.defineId(SeekerNpcEntity.class, EntityDataSerializers.BYTE);
    /**
     * Pose ids double as indices into the blend arrays. CEREMONY_NONE is index 0 and is never
     * blended, so with no pose every weight eases back to zero.
     */
    public static final byte CEREMONY_NONE = 0, CEREMONY_STAND = 1, CEREMONY_TRUTH = 2, CEREMONY_BOW = 3;
    /**
     * Client-only easing state: the current weight per pose, and in the O array the previous
     * tick's weight used for partial-tick interpolation.
     */
    private final float[] ceremonyBlend = new float[4];
    private final float[] ceremonyBlendO = new float[4];
    /**
     * Not final because loading a RASSIMOV save forces the faction to ORGANIZATION.
     */
    private SeekerFaction faction;
    private final boolean sophie;
    /**
     * Set by the constructor, and also forced on when loading a save that marks this seeker as
     * RASSIMOV.
     */
    private boolean rassimov;
    /**
     * Phase flags of the RASSIMOV fight. The Anubian phase starts at half health in ensureTitan;
     * the Redcap phase starts when the Anubian titan is lost during it. titanDefinition reads both
     * flags.
     */
    private boolean rassimovRedcapPhase;
    private boolean rassimovAnubianPhase;
    @Nullable
    private UUID rassimovThornmentUuid;

    public enum NpcRole {
        STANDARD,
        SOPHIE,
        RASSIMOV,
        ORGANIZATION_SUIT,
        ENFORCER_SUIT,
        DESERT_SEEKER,
        PHARAOH_SUIT,
        BONELASHER_SUIT,
        CASTERWILL_HUNTER,
        TANTRAS,
        KLAUS,
        PROFESSOR,
        ZALIA_MOON,
        LOK_LAMBERT,
        SCARLET_BYRNE,
        SHAUNA,
        WIND,
        HARRISON_FEARS,
        DEN_FEARS,
        VILLAGE_PROTECTOR,
        KIEL,
        GRIER,
        AMAZON_WARRIOR,
        HIPPOLYTA,
        THOR_GUARDIAN,
        THOR_ELDER,
        THOR_SUIT;
        /**
         * Any unknown name falls back to STANDARD. So does null, because valueOf then throws a
         * NullPointerException, which is caught.
         */
        public static NpcRole fromTag(String tag) {
            try { return valueOf(tag); } catch (Exception ignored) { return STANDARD; }
        }
    }

    /**
     * Overwritten by the NpcRole constructor after the delegated constructor has run, so code in
     * that constructor sees only the role derived from the sophie and rassimov flags.
     */
    private NpcRole role = NpcRole.STANDARD;
    /**
     * Anger is an absolute game time plus a single player UUID; a new angerAt call replaces any
     * earlier player and end time.
     */
    private long angerUntilTick;
    @Nullable
    private UUID angryAtPlayer;
    /**
     * Primary tracked titan. The role-specific UUID fields below track the extra titans of
     * multi-titan roles. A tracked UUID that no longer resolves makes the ensure helpers wait
     * instead of summoning.
     */
    @Nullable
    private UUID titanUuid;
    @Nullable
    private UUID zaliaGareonUuid;
    @Nullable
    private UUID zaliaKilthaneUuid;
    private UUID sophieIcarusUuid;
    private UUID rassimovKopeshUuid;
    private UUID rassimovPharaohUuid;
    private UUID rassimovSekhmetUuid;
    @Nullable
    private UUID lokBaselairdUuid;
    @Nullable
    private UUID lokLindormUuid;
    private UUID denVigilanteUuid;
    private UUID denFreelancerUuid;
    @Nullable
    private UUID danteSolwingUuid;
    @Nullable
    private UUID danteCalibanUuid;
    @Nullable
    private UUID danteMetagolemUuid;
    /**
     * Makes the DANTE Metagolem a one-time summon. It is reset if that summon produced nothing, or
     * when titans are recalled.
     */
    private boolean danteMetagolemSummoned;
    /**
     * Every titan UUID this seeker summoned or adopted. It is cleared together with the tracking
     * fields on recall and in the generic branch of startOwnedTitanCooldown.
     */
    private final Set<UUID> titanUuids = new HashSet<>();
    /**
     * Maps a titan definition id to the game time its recovery ends. Entries at or before the
     * current time count as expired and are pruned when read.
     */
    private final Map<String, Long> titanCooldowns = new HashMap<>();
    /**
     * Countdown between ensureTitan retries, normally reset to 40 ticks; setting it to 0 makes the
     * next combat tick re-summon.
     */
    private int titanRetryTicks;
    /**
     * Ticks until the next projectile spell. It is shared by the legacy, Casterwill, Professor and
     * village protector paths and by the RASSIMOV darkwave.
     */
    private int spellCooldown;
    private boolean danteTriggered;
    private boolean casterwillPairChecked;
    @Nullable
    private LivingEntity lastCommandedTarget;
    /**
     * Vanilla melee goal built in registerGoals. The constructors remove it for RASSIMOV,
     * CASTERWILL and village protector seekers.
     */
    private MeleeAttackGoal defaultMeleeGoal;
    @Nullable
    private RassimovCombatGoal rassimovCombatGoal;
    /**
     * Countdown between Casterwill resyncs of titans whose targets went invalid; the resync runs
     * every 20 ticks.
     */
    private int titanTargetSyncTicks;
    /**
     * Honorguard state: the remaining active ticks, the spell's cooldown, and the AI's own
     * cooldown between attempts, which may fail the 15% roll.
     */
    private int honorguardTicks;
    private int honorguardSpellCooldown;
    private int honorguardAiAttemptCooldown;
    /**
     * Set to 60 when a seeker using the Casterwill AI or the combat brain is hurt. While positive,
     * Honorguard treats the seeker as threatened.
     */
    private int recentThreatTicks;
    private int hyperstrideTicks;
    private int hyperstrideSpellCooldown;
    private int hyperstrideAiAttemptCooldown;
    /**
     * True while a successful Hyperstride should carry the seeker away. Cleared when Hyperstride
     * expires or through finishHyperstrideEscape.
     */
    private boolean hyperstrideEscape;
    /**
     * Limits RASSIMOV darkwave attempts to one per 60 ticks, whether or not the cast then
     * succeeds.
     */
    private int rassimovDarkwaveAttemptCooldown;
    /**
     * Windows during which rassimovPriorityThreat stays pinned: 60 ticks after a direct hit, 40
     * after an attack on one of his titans. The threat is dropped once both have run out.
     */
    private int rassimovDirectThreatTicks;
    private int rassimovTitanThreatTicks;
    /**
     * Counts down between hostile-player scans. Scans run every 10 ticks, and only while there is
     * no valid target.
     */
    private int hostilePlayerScanTicks;
    @Nullable
    private LivingEntity rassimovPriorityThreat;
    /**
     * Professor entourage state: whether Araknos and a Redcap were called in, whether the Strix
     * and Enforcer reinforcements followed, and which Redcap's loss triggers them.
     */
    private boolean professorEntourageSummoned;
    private boolean professorReinforcementsSummoned;
    @Nullable
    private UUID professorRedcapUuid;
    /**
     * Ticks without a target before the Professor's entourage flags reset; refilled to 200 on
     * every tick with a live target.
     */
    private int professorResetGraceTicks;
    /**
     * Countdown between village-threat scans while the protector has no target.
     */
    private int villageThreatScanTicks;
    @Nullable
    private CompanionData companion;
    @Nullable
    private CompanionBrain brain;
    private boolean fleeing;
    /**
     * Once set, a lethal hit on a recruited companion is no longer passed to
     * CompanionService.interceptLethal.
     */
    private boolean realDeathAllowed;
    /**
     * Makes ensureCompanionProfile run at most once per entity. It is also true after loading a
     * companion, or after loading a save that recorded the check.
     */
    private boolean companionProfileChecked;
    /**
     * Created lazily by combatBrain(). Until then, pendingCombatBrainTag holds loaded brain data
     * so it can be applied on creation and still be written back on save.
     */
    @Nullable
    private SeekerCombatBrain combatBrain;
    @Nullable
    private CompoundTag pendingCombatBrainTag;

    /**
     * Delegates with both special flags off, so the role stays STANDARD.
     */
    public SeekerNpcEntity(EntityType<? extends SeekerNpcEntity> type, Level level, SeekerFaction faction) {
        this(type, level, faction, false, false);
    }

    public SeekerNpcEntity(EntityType<? extends SeekerNpcEntity> type, Level level, SeekerFaction faction, boolean sophie) {
        this(type, level, faction, sophie, false);
    }

    /**
     * Role constructor: delegates with the SOPHIE and RASSIMOV flags derived from the role, then
     * applies the role and its role-only setup.
     */
    public SeekerNpcEntity(EntityType<? extends SeekerNpcEntity> type, Level level, SeekerFaction faction, NpcRole role) {
        this(type, level, faction, role == NpcRole.SOPHIE, role == NpcRole.RASSIMOV);
        this.role = role;
        // LOK_LAMBERT carries an empty willblade from construction, and finalizeSpawn and loading
        // equip it again. Village protectors lose the melee goal; doHurtTarget refuses them
        // anyway, and they fight by casting.
        if (role == NpcRole.LOK_LAMBERT) {
            equipEmptyWillblade();
        } else if (role == NpcRole.VILLAGE_PROTECTOR) {
            goalSelector.removeGoal(defaultMeleeGoal);
        }
        // Amazons also hunt non-companion ORGANIZATION and BLOOD_SPIRAL seekers, using a random
        // check interval of 10 and requiring line of sight.
        if ((role == NpcRole.AMAZON_WARRIOR || role == NpcRole.HIPPOLYTA) && !level.isClientSide) {
            targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, SeekerNpcEntity.class, 10, true, false,
                    entity -> entity instanceof SeekerNpcEntity h && h.companion == null
                            && (h.faction() == SeekerFaction.ORGANIZATION || h.faction() == SeekerFaction.BLOOD_SPIRAL)));
        }
    }

    /**
     * Main constructor: stores the faction and flags, picks the combat goal and installs the
     * target goals. Target goals are added only on the server.
     */
    public SeekerNpcEntity(EntityType<? extends SeekerNpcEntity> type, Level level, SeekerFaction faction, boolean sophie, boolean rassimov) {
        super(type, level);
        this.faction = faction;
        this.sophie = sophie;
        this.rassimov = rassimov;
        if (sophie) {
            this.role = NpcRole.SOPHIE;
        } else if (rassimov) {
            this.role = NpcRole.RASSIMOV;
        }
        this.xpReward = faction.experienceReward();
        // RASSIMOV and CASTERWILL replace the vanilla melee goal with their own priority-2 combat
        // goals; every other seeker keeps it.
        if (rassimov) {
            enableRassimovCombatGoal();
        } else if (faction == SeekerFaction.CASTERWILL) {
            goalSelector.removeGoal(defaultMeleeGoal);
            goalSelector.addGoal(2, new CasterwillCombatGoal(this));
        }
        // SeekerCombatGoal shares priority 2 with the melee goal or the role goal.
        if (!level.isClientSide) goalSelector.addGoal(2, new SeekerCombatGoal(this));
        if (!level.isClientSide) {
            // Targets mobs that CombatTargetingEvents marks hostile and that pass
            // isValidCombatTarget. The overridden canUse turns it off whenever this seeker is a
            // companion.
            targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, Mob.class, 10, true, false,
                    entity -> entity instanceof Mob mob && CombatTargetingEvents.isHostileNpc(mob)
                            && isValidCombatTarget(mob)) {
                        @Override
                        public boolean canUse() {
                            return companion == null && super.canUse();
                        }
                    });
        }
        // The player goal is added only if the seeker is not neutral at construction. canAttack
        // separately rejects players while the seeker is neutral and not angered.
        if (!level.isClientSide && !isNeutralToPlayers()) targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        // Hostile factions that target custom NPCs hunt seekers of any faction they are hostile
        // toward, except hero-alliance allies.
        if (!level.isClientSide && faction.hostile() && faction.targetsCustomNpcs()) {
            targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, SeekerNpcEntity.class, 10, true, false,
                    entity -> entity instanceof SeekerNpcEntity other && this.faction.isHostileToward(other.faction()) && !areHeroAllianceAllies(this, other)));
        }
    }

    /**
     * Checks both hands; null counts as not holding a willblade.
     */
    public static boolean isHoldingWillblade(LivingEntity entity) {
        if (entity == null) return false;
        return entity.getMainHandItem().getItem() instanceof WillbladeItem
                || entity.getOffhandItem().getItem() instanceof WillbladeItem;
    }

    /**
     * True only for the one stored player, and only while game time is below angerUntilTick. For
     * example, angerAt at tick 1000 for 600 ticks holds through tick 1599.
     */
    public boolean isAngryAt(Player player) { return player != null && player.getUUID().equals(angryAtPlayer) && level().getGameTime() < angerUntilTick; }
    public void angerAt(Player player, long durationTicks) {
        angryAtPlayer = player.getUUID(); angerUntilTick = level().getGameTime() + durationTicks;
    }
    public boolean isOrganizationSuit() { return role == NpcRole.ORGANIZATION_SUIT; }
    public boolean isEnforcerSuit() { return role == NpcRole.ENFORCER_SUIT; }
    public boolean isDesertSeeker() { return role == NpcRole.DESERT_SEEKER; }
    public boolean isPharaohSuit() { return role == NpcRole.PHARAOH_SUIT; }
    public boolean isBonelasherSuit() { return role == NpcRole.BONELASHER_SUIT; }
    public boolean isCasterwillHunter() { return role == NpcRole.CASTERWILL_HUNTER; }
    public boolean isTantras() { return role == NpcRole.TANTRAS; }
    public boolean isKiel() { return role == NpcRole.KIEL; }
    public boolean isGrier() { return role == NpcRole.GRIER; }

    private GrierStance grierStance = GrierStance.ORGANIZATION_COMMANDER;

    public GrierStance grierStance() { return grierStance; }

    /**
     * A null stance falls back to ORGANIZATION_COMMANDER.
     */
    public void setGrierStance(GrierStance stance) {
        this.grierStance = stance == null ? GrierStance.ORGANIZATION_COMMANDER : stance;
        // The current target is re-checked against the new stance.
        if (getTarget() != null && !canAttack(getTarget())) setTarget(null);
    }

    // Grier fights back against whoever hurt him in the last 400 ticks, or against a mob that targets
    // him, his titans, or (depending on the stance) his allies.
    private boolean grierRetaliates(LivingEntity target) {
        // Both sides of the subtraction count this entity's ticks, so a hit at tick 1000 keeps
        // retaliation on through tick 1399.
        if (target == getLastHurtByMob()
                && tickCount - getLastHurtByMobTimestamp() < 400) return true;
        if (!(target instanceof Mob mob)) return false;
        LivingEntity their = mob.getTarget();
        if (their == null) return false;
        // A mob that targets Grier himself, or a titan he owns, always counts as provocation.
        if (their == this || (their instanceof TitanEntity t && getUUID().equals(t.getOwnerUUID()))) return true;
        // Otherwise, a player-hostile stance defends anything isAlliedTo accepts, and a hero-ally
        // stance defends hero alliance seekers. Under any other stance the mob is left alone.
        if (grierStance.hostileToPlayers()) return isAlliedTo(their);
        if (grierStance.heroAlly() && their instanceof SeekerNpcEntity other) return other.isHeroAllianceMember();
        return false;
    }

    public boolean isKlaus() { return role == NpcRole.KLAUS; }
    public boolean isProfessor() { return role == NpcRole.PROFESSOR; }
    public boolean isZaliaMoon() { return role == NpcRole.ZALIA_MOON; }
    public boolean isLokLambert() { return role == NpcRole.LOK_LAMBERT; }
    public boolean isScarlet() { return role == NpcRole.SCARLET_BYRNE; }
    public boolean isShauna() { return role == NpcRole.SHAUNA; }
    public boolean isWind() { return role == NpcRole.WIND; }
    public boolean isHarrison() { return role == NpcRole.HARRISON_FEARS; }

    private TitanDefinition harrisonCurrent = TitanDefinition.ANTEDELUVIAN;
    private boolean thorHostile;
    @Nullable
    private TitanDefinition suitTitan;
    @Nullable
    private TitanDefinition bloodSpiralTitan;
    private boolean kielDuplicate;

    /**
     * Either the rassimov flag or the RASSIMOV, SHAUNA or WIND role.
     */
    public boolean isBloodedCircle() { return rassimov || role == NpcRole.RASSIMOV
            || role == NpcRole.SHAUNA || role == NpcRole.WIND; }
    public boolean isDenFears() { return role == NpcRole.DEN_FEARS; }
    public boolean isVillageProtector() { return role == NpcRole.VILLAGE_PROTECTOR; }
    public boolean isAmazon() { return role == NpcRole.AMAZON_WARRIOR || role == NpcRole.HIPPOLYTA; }
    public boolean isHippolyta() { return role == NpcRole.HIPPOLYTA; }

    /**
     * Hero alliance: the SOPHIE flag, the LOK_LAMBERT, DEN_FEARS and ZALIA_MOON roles, every DANTE
     * seeker, and GRIER only while his stance is hero-allied.
     */
    public boolean isHeroAllianceMember() {
        return sophie || role == NpcRole.LOK_LAMBERT || role == NpcRole.DEN_FEARS
                || role == NpcRole.ZALIA_MOON
                || faction == SeekerFaction.DANTE
                || (role == NpcRole.GRIER && grierStance.heroAlly());
    }

    /**
     * Resolves a seeker to itself and a seeker-owned titan to its owner; players, player titans
     * and all other entities give null.
     */
    @Nullable
    private static SeekerNpcEntity permanentSeekerOwner(Entity entity) {
        if (entity instanceof SeekerNpcEntity seeker) return seeker;
        if (entity instanceof TitanEntity titan && titan.getOwner() instanceof SeekerNpcEntity owner) return owner;
        return null;
    }

    // Resolves titans to their seeker owners; Hero Alliance members, the Blooded Circle, and Rassimov
    // with the Blood Spiral never fight each other.
    public static boolean areHeroAllianceAllies(@Nullable Entity first, @Nullable Entity second) {
        // Null on either side means not allied. If either entity has no seeker behind it, the
        // result is also false.
        if (first == null || second == null) return false;
        SeekerNpcEntity firstSeeker = permanentSeekerOwner(first);
        SeekerNpcEntity secondSeeker = permanentSeekerOwner(second);
        // Example: a DANTE seeker and a ZALIA_MOON seeker's titan are both hero members, so the
        // result is true. A RASSIMOV titan and a BLOOD_SPIRAL seeker also give true, because the
        // titan resolves to its RASSIMOV owner.
        return firstSeeker != null && secondSeeker != null && ((firstSeeker.isHeroAllianceMember()
                && secondSeeker.isHeroAllianceMember())
                || firstSeeker.isBloodedCircle() && secondSeeker.isBloodedCircle()
                || (firstSeeker.isRassimov() && secondSeeker.faction() == SeekerFaction.BLOOD_SPIRAL)
                || (secondSeeker.isRassimov() && firstSeeker.faction() == SeekerFaction.BLOOD_SPIRAL));
    }

    public NpcRole npcRole() { return role; }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Interactions are tried in order: companion menu, SCARLET_BYRNE mission talk, foundation
        // trade, DANTE client claim, HIPPOLYTA, quest dialogue, then vanilla. Every custom path
        // reacts only to the main hand.
        if (companion != null && hand == InteractionHand.MAIN_HAND && isAlive()) {
            if (level().isClientSide) return InteractionResult.SUCCESS;
            if (player instanceof ServerPlayer sp) {
                long now = level().getGameTime();
                // A downed companion routes the interaction to CompanionService.reviveTick before
                // any owner check.
                if (companion.isDowned(now)) { CompanionService.reviveTick(this, sp); return InteractionResult.CONSUME; }
                if (player.isShiftKeyDown() && player.getMainHandItem().isEmpty()
                        && companion.isOwner(player.getUUID())) {
                    // The owner sneaking with an empty main hand cycles the order FOLLOW, then
                    // STAY, then HOME, then back to FOLLOW; any other current order moves to
                    // FOLLOW.
                    CompanionData.Order next = companion.order == CompanionData.Order.FOLLOW
                            ? CompanionData.Order.STAY
                            : companion.order == CompanionData.Order.STAY
                            ? CompanionData.Order.HOME : CompanionData.Order.FOLLOW;
                    CompanionService.setOrder(this, sp, next);
                    return InteractionResult.CONSUME;
                }
                // A sleeping companion is woken before its menu opens.
                if (isSleeping()) stopSleeping();
                CompanionMenu.open(sp, this); return InteractionResult.CONSUME;
            }
            // On the server with a player that is not a ServerPlayer, the companion claims
            // nothing.
            return InteractionResult.PASS;
        }
        // SCARLET_BYRNE answers SUCCESS on both sides; only the server runs the mission talk.
        if (isScarlet() && hand == InteractionHand.MAIN_HAND && isAlive()) {
            if (!level().isClientSide && player instanceof ServerPlayer sp) {
                ScarletMission.talk(sp, this);
            }
            return InteractionResult.SUCCESS;
        }
        if (!level().isClientSide && hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer sp
                && DanteFoundationTrade.canTalk(this)) {
            DanteFoundationTrade.open(sp, this);
            return InteractionResult.SUCCESS;
        }
        // On the client, an untriggered DANTE seeker claims main-hand clicks itself instead of
        // falling through to vanilla handling.
        if (level().isClientSide && hand == InteractionHand.MAIN_HAND
                && faction == SeekerFaction.DANTE && !danteTriggered) {
            return InteractionResult.SUCCESS;
        }
        if (!level().isClientSide && hand == InteractionHand.MAIN_HAND && isHippolyta() && isAlive()
                && player instanceof ServerPlayer sp && AmazonQueen.interact(this, sp)) {
            return InteractionResult.SUCCESS;
        }
        // Client-side HIPPOLYTA clicks are claimed in the same way; the server decides through
        // AmazonQueen.interact.
        if (level().isClientSide && hand == InteractionHand.MAIN_HAND && isHippolyta()) {
            return InteractionResult.SUCCESS;
        }
        // Quest dialogue only opens outside combat.
        if (!level().isClientSide && hand == InteractionHand.MAIN_HAND && isAlive()
                && getTarget() == null && player instanceof ServerPlayer sp
                && QuestNpcDialogue.tryOpen(sp, this)) {
            return InteractionResult.SUCCESS;
        }
        return super.mobInteract(player, hand);
    }

    public byte ceremonyPose() { return entityData.get(CEREMONY); }
    public void setCeremonyPose(byte pose) { entityData.set(CEREMONY, pose); }

    /**
     * Eases each pose weight toward 1 for the synced pose and toward 0 for the rest, by at most
     * 0.125 per tick, so a full fade takes 8 ticks. Index 0 (CEREMONY_NONE) is skipped.
     */
    private void tickCeremonyBlend() {
        byte pose = ceremonyPose();
        for (int i = 1; i < ceremonyBlend.length; i++) {
            ceremonyBlendO[i] = ceremonyBlend[i];
            float target = pose == i ? 1.0F : 0.0F;
            ceremonyBlend[i] += Mth.clamp(target - ceremonyBlend[i], -0.125F, 0.125F);
        }
    }

    // Smoothstep-eased weight of a ceremony pose.
    public float ceremonyWeight(int pose, float partialTick) {
        // Interpolates between the last and current tick weights, then applies smoothstep
        // t*t*(3-2t): t=0.5 stays 0.5, and t=0.25 becomes 0.15625.
        float t = Mth.lerp(partialTick, ceremonyBlendO[pose], ceremonyBlend[pose]);
        return t * t * (3.0F - 2.0F * t);
    }

    public SeekerFaction faction() { return faction; }
    public boolean isSophie() { return sophie; }

    /**
     * Neutral means canAttack refuses players unless this seeker is angry at them. Companions,
     * DANTE, INDEPENDENT, SOPHIE and village protectors always qualify; GRIER and Thor people
     * qualify depending on stance or hostility.
     */
    public boolean isNeutralToPlayers() {
        return companion != null || faction == SeekerFaction.DANTE
                || faction == SeekerFaction.INDEPENDENT || sophie || isVillageProtector()
                || (isGrier() && !grierStance.hostileToPlayers())
                || (isThorPeople() && !thorHostile);
    }

    public boolean isThorPeople() {
        return role == NpcRole.THOR_GUARDIAN || role == NpcRole.THOR_ELDER || role == NpcRole.THOR_SUIT;
    }

    /**
     * True when a Thor seeker should sit out combat: pacified, downed, without AI, or flagged as a
     * chanter in persistent data.
     */
    public boolean thorOutOfFight() {
        return isThorPeople() && (!thorHostile || isDownedSynced() || isNoAi()
                || getPersistentData().getBoolean("huntik.thor_chanter"));
    }

    // Downed Thor people can be neither picked nor hit by projectiles.
    @Override
    public boolean isPickable() { return !(isThorPeople() && isDownedSynced()) && super.isPickable(); }
    /**
     * Projectiles pass through downed Thor people, matching isPickable above.
     */
    @Override
    public boolean canBeHitByProjectile() {
        return !(isThorPeople() && isDownedSynced()) && super.canBeHitByProjectile();
    }

    public boolean isThorGuardian() { return role == NpcRole.THOR_GUARDIAN; }
    public boolean isThorElder() { return role == NpcRole.THOR_ELDER; }
    public boolean isThorSuit() { return role == NpcRole.THOR_SUIT; }
    public boolean isThorHostile() { return thorHostile; }

    /**
     * Pacifying drops a player target at once; other targets are kept.
     */
    public void setThorHostile(boolean hostile) {
        thorHostile = hostile;
        if (!hostile && getTarget() instanceof Player) setTarget(null);
    }
    /**
     * Summons one titan of the given definition and makes it the primary tracked titan. The list
     * is empty when nothing spawned, for example for SCARLET_BYRNE or SHAUNA.
     */
    public List<TitanEntity> summonScripted(ServerLevel level, TitanDefinition definition) {
        List<TitanEntity> titans = summonTitans(level, definition, 1);
        if (!titans.isEmpty()) titanUuid = titans.getFirst().getUUID();
        return titans;
    }

    public boolean isRassimov() { return rassimov; }
    public boolean usesCasterwillCombatAi() { return faction == SeekerFaction.CASTERWILL; }
    public boolean usesRassimovCombatAi() { return rassimov; }

    @Override
    public boolean canAttack(LivingEntity target) {
        // Checks run in order: hero alliance, Amazon rules, companion rules (which always return),
        // player rules, GRIER stance rules, then vanilla.
        if (areHeroAllianceAllies(this, target)) return false;
        // Amazon rules apply only on the server. Ordinary Amazon warriors spare the challenge
        // party; HIPPOLYTA does not.
        if (isAmazon() && !level().isClientSide) {
            if (!isHippolyta() && AmazonQueen.isChallengeParty(this, target)) return false;
            // A player's titan is only attacked once its owner has angered the Amazons.
            if (target instanceof TitanEntity beast && beast.getOwner() instanceof Player keeper
                    && !isAngryAt(keeper)) return false;
        }
        if (companion != null) {
            // Companion rules: downed companions never attack, and recruited PASSIVE companions
            // never choose targets.
            if (isDownedSynced()) return false;
            if (companion.stance == CompanionData.Stance.PASSIVE && companion.isRecruited()) return false;
            // An unrecruited civilian only fights back at close range against someone it is engaged with.
            if (!companion.isRecruited() && !companion.seeker) {
                if (!isEngaged(target)) return false;
                // A squared distance below 9 means closer than 3 blocks.
                return distanceToSqr(target) < 9.0D;
            }
            // DEFENSIVE recruits only target the engaged threat.
            return CompanionTargeting.isEnemy(this, target, CompanionService.ownerPlayer(this))
                    && (companion.stance != CompanionData.Stance.DEFENSIVE || !companion.isRecruited()
                        || CompanionTargeting.isEngagedThreat(this, target, CompanionService.ownerPlayer(this)));
        }
        // A player must be alive, not spectating, not in creative and in this level. A neutral
        // seeker then also needs an active anger entry against that player.
        if (target instanceof Player player) {
            if (!player.isAlive() || player.isSpectator() || player.isCreative() || player.level() != level()) return false;
            return !isNeutralToPlayers() || isAngryAt(player);
        }
        // Grier judges a titan by its owner and only fights what his stance or a provocation allows.
        if (isGrier()) {
            // A titan with an owner is judged by that owner; anything else is judged by itself.
            LivingEntity seekerTarget = target instanceof TitanEntity itsTitan && itsTitan.getOwner() != null
                    ? itsTitan.getOwner() : target;
            // This branch only covers a player's titan, since players themselves already returned
            // above.
            if (seekerTarget instanceof Player player && target != seekerTarget) {
                if (!grierStance.hostileToPlayers() && !isAngryAt(player) && !grierRetaliates(target)) return false;
            } else if (seekerTarget instanceof SeekerNpcEntity seeker) {
                if (!grierStance.hostileTo(seeker.faction()) && !grierRetaliates(target)) return false;
            }
        }
        return super.canAttack(target);
    }

    /**
     * Hero alliance allies can never become targets. For companions on the server, every new
     * target must also pass canAttack; other seekers accept any non-allied target here.
     */
    @Override
    public void setTarget(@Nullable LivingEntity target) {
        if (target != null && areHeroAllianceAllies(this, target)) {
            super.setTarget(null);
            return;
        }
        if (target != null && companion != null && !level().isClientSide && !canAttack(target)) {
            super.setTarget(null);
            return;
        }
        super.setTarget(target);
    }

    /**
     * Idempotent: the goal is created at most once, even though both the constructor and loading
     * call this.
     */
    private void enableRassimovCombatGoal() {
        if (rassimovCombatGoal != null) return;
        goalSelector.removeGoal(defaultMeleeGoal);
        rassimovCombatGoal = new RassimovCombatGoal(this);
        goalSelector.addGoal(2, rassimovCombatGoal);
    }

    /**
     * A target must be another living, unremoved entity in this level, not allied in either
     * direction, and accepted by canAttack; null gives false.
     */
    public boolean isValidCombatTarget(@Nullable LivingEntity target) {
        return target != null && target != this && target.isAlive() && !target.isRemoved()
                && target.level() == level() && !isAlliedTo(target) && !target.isAlliedTo(this) && canAttack(target);
    }

    public int variant() { return entityData.get(VARIANT); }
    /**
     * floorMod wraps any value into range. With two variants, 5 becomes 1 and -1 becomes 1; with
     * one variant, every value becomes 0.
     */
    public void setVariant(int variant) { entityData.set(VARIANT, Math.floorMod(variant, variantCount())); }

    /**
     * Deterministic per UUID: a roll of 0 or 3 gives MINDRONE, 1 gives DARK_PHARAOH, and 2 or 5 in
     * a biome tagged for desert pyramids gives SEKHMET. Every other case gives ENFORCER.
     */
    private TitanDefinition organizationSuitTitan() {
        if (suitTitan == null) {
            // Rolled from the UUID so the choice stays stable for this seeker.
            long roll = Math.floorMod(getUUID().getLeastSignificantBits(), 6L);
            boolean desert = level() != null && level().getBiome(blockPosition()).is(BiomeTags.HAS_DESERT_PYRAMID);
            TitanDefinition rolled = roll % 3 == 0 ? TitanDefinition.MINDRONE : roll == 1
                    ? TitanDefinition.DARK_PHARAOH : desert && (roll == 2 || roll == 5)
                    ? TitanDefinition.SEKHMET : TitanDefinition.ENFORCER;
            // Not cached before the first tick.
            if (firstTick) return rolled;
            suitTitan = rolled;
        }
        return suitTitan;
    }

    /**
     * One UUID in five (most significant bits mod 5 equal to 0) locks in PSIKOFEN. The others
     * return MARAUDER or HARLEKIN from the current variant without caching here, so they follow
     * variant changes.
     */
    private TitanDefinition bloodSpiralTitan() {
        if (bloodSpiralTitan != null) return bloodSpiralTitan;
        // One in five Blood Spiral seekers carries a Psikofen.
        if (Math.floorMod(getUUID().getMostSignificantBits(), 5) == 0) return bloodSpiralTitan = TitanDefinition.PSIKOFEN;
        return variant() == 0 ? TitanDefinition.MARAUDER : TitanDefinition.HARLEKIN;
    }

    /**
     * Current titan form. For RASSIMOV the Pendragon flag wins, then the Redcap phase
     * (DARK_PHARAOH), then the Anubian phase, otherwise THORNMENT. STANDARD seekers map by faction
     * and, for two-variant factions, by variant.
     */
    public TitanDefinition titanDefinition() {
        return switch (role) {
            case SOPHIE -> TitanDefinition.SABRIEL;
            case RASSIMOV -> getPersistentData().getBoolean(LANCELOT_PENDRAGON)
                    ? TitanDefinition.CAVALIER : rassimovRedcapPhase ? TitanDefinition.DARK_PHARAOH
                    : rassimovAnubianPhase ? TitanDefinition.ANUBIAN : TitanDefinition.THORNMENT;
            case ORGANIZATION_SUIT -> organizationSuitTitan();
            case ENFORCER_SUIT -> TitanDefinition.ENFORCER;
            case DESERT_SEEKER -> TitanDefinition.SEKHMET;
            case PHARAOH_SUIT -> TitanDefinition.DARK_PHARAOH;
            case BONELASHER_SUIT -> TitanDefinition.BONELASHER;
            case CASTERWILL_HUNTER -> TitanDefinition.PSIKOFEN;
            case TANTRAS -> TitanDefinition.JERICHO;
            case KLAUS -> TitanDefinition.BRAHE;
            case PROFESSOR -> TitanDefinition.ARAKNOS;
            case ZALIA_MOON -> TitanDefinition.GAREON;
            case LOK_LAMBERT -> TitanDefinition.BASELAIRD;
            case SCARLET_BYRNE -> TitanDefinition.GYBOLG;
            case SHAUNA -> TitanDefinition.MARAUDER;
            case WIND -> TitanDefinition.SHAKRIT;
            // Follows whichever titan ensureHarrisonTitan last adopted or summoned.
            case HARRISON_FEARS -> harrisonCurrent;
            case DEN_FEARS -> TitanDefinition.VIGILANTE;
            case VILLAGE_PROTECTOR -> TitanDefinition.IRON_GOLEM;
            case KIEL -> TitanDefinition.VULCANA;
            case GRIER -> TitanDefinition.BREAKER;
            case AMAZON_WARRIOR -> TitanDefinition.FREELANCER;
            case HIPPOLYTA -> TitanDefinition.SOLWING;
            case THOR_GUARDIAN, THOR_ELDER, THOR_SUIT -> TitanDefinition.FREELANCER;
            case STANDARD -> switch (faction) {
                case INDEPENDENT -> TitanDefinition.FREELANCER;
                case ORGANIZATION -> variant() == 0 ? TitanDefinition.REDCAP : TitanDefinition.STRIX;
                case CASTERWILL -> variant() == 0 ? TitanDefinition.PELLINORE : TitanDefinition.PALAMEDES;
                case BLOOD_SPIRAL -> bloodSpiralTitan();
                case DANTE -> TitanDefinition.CALIBAN;
                case PROFESSOR_CASTLE_GUARD -> TitanDefinition.UNDERGOLEM;
            };
        };
    }

    /**
     * Named roles return a fixed text even if a custom name is set. Every other role, including
     * STANDARD and companions, falls back to the custom name or type name from super.
     */
    @Override
    public Component getName() {
        return switch (role) {
            case SOPHIE -> Component.literal("Sophie Casterwill");
            case RASSIMOV -> Component.literal("Rassimov");
            case ORGANIZATION_SUIT, ENFORCER_SUIT, PHARAOH_SUIT,
                    BONELASHER_SUIT -> Component.literal("Organization Suit");
            case TANTRAS -> Component.literal("Tantras");
            case KLAUS -> Component.literal("Klaus");
            case PROFESSOR -> Component.literal("The Professor");
            case ZALIA_MOON -> Component.literal("Zalia Moon");
            case LOK_LAMBERT -> Component.literal("Lok Lambert");
            case SCARLET_BYRNE -> Component.literal("Scarlet Byrne");
            case SHAUNA -> Component.literal("Shauna");
            case WIND -> Component.literal("Wind");
            case HARRISON_FEARS -> Component.literal("Harrison Fears");
            case DEN_FEARS -> Component.literal("Den Fears");
            case VILLAGE_PROTECTOR -> Component.literal("Village Protector");
            case KIEL -> Component.literal("Kiel");
            case GRIER -> Component.literal("Grier");
            case AMAZON_WARRIOR -> Component.translatable("entity.huntik.amazon_warrior");
            case HIPPOLYTA -> Component.literal("Hippolyta");
            case THOR_GUARDIAN -> Component.translatable("entity.huntik.thor_guardian");
            case THOR_ELDER -> Component.translatable("entity.huntik.thor_elder");
            case THOR_SUIT -> Component.translatable("entity.huntik.thor_suit");
            default -> super.getName();
        };
    }

    /**
     * Role checks come first: village protector, Amazons, Thor guardian and elder, SOPHIE,
     * RASSIMOV. Thor suits and every other role use the faction spell.
     */
    public SpellDefinition spellDefinition() {
        if (isVillageProtector()) return SpellDefinition.BOLTFLARE;
        if (isAmazon()) return SpellDefinition.RAYPULSE;
        if (isThorGuardian() || isThorElder()) return SpellDefinition.THUNDERCUT;
        if (sophie) return SpellDefinition.AUGERFROST;
        if (rassimov) return SpellDefinition.DARKWAVE;
        return switch (faction) {
            case ORGANIZATION -> SpellDefinition.AUGERFROST;
            case INDEPENDENT -> SpellDefinition.BOLTFLARE;
            case CASTERWILL, DANTE -> SpellDefinition.RAYPULSE;
            case BLOOD_SPIRAL -> SpellDefinition.NULLCURSE;
            case PROFESSOR_CASTLE_GUARD -> SpellDefinition.HONORGUARD;
        };
    }

    public boolean isDanteTriggered() { return danteTriggered; }

    /**
     * Defeated means the current titan definition still has cooldown left.
     */
    public boolean isTitanDefeated() {
        return remainingOwnedTitanCooldown(titanDefinition()) > 0L;
    }

    /**
     * Marking defeated starts the definition's standard individual cooldown. Clearing removes only
     * the local map entry; cooldowns kept by NpcTitanService for seeker companions are left alone.
     */
    public void setTitanDefeated(boolean defeated) {
        if (defeated) startOwnedTitanCooldown(titanDefinition(), TitanService.individualCooldownTicks(titanDefinition()));
        else titanCooldowns.remove(titanDefinition().id());
    }

    public long remainingOwnedTitanCooldown(TitanDefinition definition) {
        // Seeker companions keep their cooldowns in NpcTitanService; all other seekers read the
        // local map. Example: an entry ending at tick 1200 read at tick 1000 returns 200; read at
        // tick 1200 it is removed and 0 is returned.
        if (companion != null && companion.seeker) return NpcTitanService.remainingCooldown(this, definition, null);
        long now = level().getGameTime();
        long until = titanCooldowns.getOrDefault(definition.id(), 0L);
        if (until <= now) {
            titanCooldowns.remove(definition.id());
            return 0L;
        }
        return until - now;
    }

    /**
     * Overload that forwards the titan UUID to NpcTitanService for seeker companions; for other
     * seekers the UUID is not used.
     */
    public void startOwnedTitanCooldown(TitanDefinition definition, @Nullable UUID uuid, long duration) {
        if (companion != null && companion.seeker) {
            NpcTitanService.onForcedReturn(this, definition, uuid, duration);
            return;
        }
        startOwnedTitanCooldown(definition, duration);
    }

    /**
     * Records a lost titan's cooldown and clears whichever tracking field pointed at it, so the
     * ensure helpers stop waiting for it. It then triggers role follow-ups (Strix, Metagolem,
     * Redcap phase) and schedules the next summon attempt.
     */
    public void startOwnedTitanCooldown(TitanDefinition definition, long duration) {
        if (companion != null && companion.seeker) {
            NpcTitanService.onForcedReturn(this, definition, null, duration);
            return;
        }
        // Losing Anubian during the Anubian phase moves Rassimov into the Redcap phase.
        boolean startRedcap = rassimov && definition == TitanDefinition.ANUBIAN
                && rassimovAnubianPhase && !rassimovRedcapPhase;
        if (startRedcap) rassimovRedcapPhase = true;
        long now = level().getGameTime();
        // A non-positive duration clears the cooldown instead of recording one.
        if (duration > 0L) titanCooldowns.put(definition.id(), now + Math.max(0L, duration));
        else titanCooldowns.remove(definition.id());
        if (isZaliaMoon()) {
            // ZALIA_MOON: Gareon is also the primary titan, so losing it clears titanUuid. Losing
            // either titan calls one Strix right away while she is alive on the server.
            if (definition == TitanDefinition.GAREON) { zaliaGareonUuid = null; titanUuid = null; }
            else if (definition == TitanDefinition.KILTHANE) zaliaKilthaneUuid = null;
            // Losing Gareon or Kilthane calls in a Strix.
            if ((definition == TitanDefinition.GAREON || definition == TitanDefinition.KILTHANE)
                    && isAlive() && level() instanceof ServerLevel serverLevel) {
                summonTitans(serverLevel, TitanDefinition.STRIX, 1);
            }
        } else if (isLokLambert()) {
            // LOK_LAMBERT and DEN_FEARS clear the field for the lost form; the forms that serve as
            // primary also clear titanUuid.
            if (definition == TitanDefinition.BASELAIRD) { lokBaselairdUuid = null; titanUuid = null; }
            else if (definition == TitanDefinition.LINDORM) lokLindormUuid = null;
        } else if (isDenFears()) {
            if (definition == TitanDefinition.VIGILANTE) { denVigilanteUuid = null; titanUuid = null; }
            else if (definition == TitanDefinition.FREELANCER) { denFreelancerUuid = null; titanUuid = null; }
        } else if (faction == SeekerFaction.DANTE) {
            // DANTE clears the lost form's field. The first loss of Solwing or Caliban after
            // triggering brings the Metagolem, reusing one already owned nearby, and re-arms the
            // one-shot flag if none could be produced.
            if (definition == TitanDefinition.SOLWING) { danteSolwingUuid = null; titanUuid = null; }
            else if (definition == TitanDefinition.CALIBAN) danteCalibanUuid = null;
            else if (definition == TitanDefinition.METAGOLEM) danteMetagolemUuid = null;
            // Losing Solwing or Caliban once calls in the Metagolem.
            if ((definition == TitanDefinition.SOLWING || definition == TitanDefinition.CALIBAN)
                    && !danteMetagolemSummoned && danteTriggered && isAlive()
                    && level() instanceof ServerLevel serverLevel) {
                danteMetagolemSummoned = true;
                List<TitanEntity> owned = findOwnedTitans(serverLevel, TitanDefinition.METAGOLEM);
                List<TitanEntity> summoned = owned.isEmpty()
                        ? summonTitans(serverLevel, TitanDefinition.METAGOLEM, 1) : owned;
                if (!summoned.isEmpty()) {
                    TitanEntity metagolem = summoned.getFirst();
                    danteMetagolemUuid = metagolem.getUUID();
                    // The Metagolem joins the fight against the current target if that target is
                    // still valid.
                    if (isValidCombatTarget(getTarget())) metagolem.setTarget(getTarget());
                } else {
                    danteMetagolemSummoned = false;
                }
            }
        } else if (rassimov && definition == TitanDefinition.DARK_PHARAOH) {
            // RASSIMOV side titans each clear only their own field.
            rassimovPharaohUuid = null;
        } else if (rassimov && definition == TitanDefinition.SEKHMET) {
            rassimovSekhmetUuid = null;
        } else if (rassimov && definition == TitanDefinition.THORNMENT) {
            rassimovThornmentUuid = null;
            // Thornment is primary only before the Anubian phase; during that phase titanUuid
            // tracks Anubian and is kept.
            if (!rassimovAnubianPhase) titanUuid = null;
        } else if (rassimov && definition == TitanDefinition.KOPESH) {
            rassimovKopeshUuid = null;
        } else if (isSophie() && definition == TitanDefinition.ICARUS) {
            sophieIcarusUuid = null;
        } else if (isSophie()) {
            // SOPHIE losing her main titan clears only titanUuid, so Icarus stays tracked.
            titanUuid = null;
        } else {
            // Every other seeker forgets all tracked titans.
            titanUuid = null;
            titanUuids.clear();
        }
        // A phase change re-summons at once instead of waiting for the retry timer.
        titanRetryTicks = startRedcap ? 0 : 40;
        // On entering the Redcap phase, the new titans are summoned immediately and pointed at the
        // preferred target if it is valid.
        if (startRedcap && isAlive() && level() instanceof ServerLevel serverLevel) {
            ensureTitan(serverLevel);
            LivingEntity reformTarget = rassimovPreferredTarget();
            if (isValidCombatTarget(reformTarget)) synchronizeRassimovTitan(serverLevel, reformTarget, true);
        }
    }

    @Override
    public boolean isAlliedTo(Entity entity) {
        // Companion rules come first. Allies are the owner player, other companions of the same
        // owner, titans of that owner or of this seeker (unless under TitanControl), and players
        // allied to the online owner.
        if (companion != null && entity != null && entity != this) {
            UUID ownerUuid = companion.owner;
            if (ownerUuid != null) {
                if (ownerUuid.equals(entity.getUUID())) return true;
                if (entity instanceof SeekerNpcEntity other && other.companion != null
                        && ownerUuid.equals(other.companion.owner)) {
                    return true;
                }
                // Titans owned by the same player, by this seeker, or by a companion of the same player.
                if (entity instanceof TitanEntity titan && !TitanControl.controlled(titan)) {
                    UUID titanOwner = titan.getOwnerUUID();
                    if (ownerUuid.equals(titanOwner) || getUUID().equals(titanOwner)) return true;
                    if (titan.getOwner() instanceof SeekerNpcEntity seekerOwner
                            && seekerOwner.companion != null
                            && ownerUuid.equals(seekerOwner.companion.owner)) return true;
                }
                // Players allied to the owning player.
                if (entity instanceof Player player && level() instanceof ServerLevel serverLevel) {
                    Player ownerPlayer = serverLevel.getServer().getPlayerList().getPlayer(ownerUuid);
                    if (ownerPlayer != null && ownerPlayer != player && ownerPlayer.isAlliedTo(player)) return true;
                }
            } else if (entity instanceof TitanEntity titan && getUUID().equals(titan.getOwnerUUID())) {
                // A companion without an owner still counts its own titans as allies.
                return true;
            }
            // Two unrecruited companions never fight each other.
            if (entity instanceof SeekerNpcEntity other && other.companion != null
                    && !other.companion.isRecruited() && !companion.isRecruited()) {
                return true;
            }
        }
        // Village protectors side with villagers and iron golems.
        if (isVillageProtector()
                && (entity instanceof AbstractVillager || entity instanceof IronGolem)) return true;
        if (areHeroAllianceAllies(this, entity)) return true;
        // For companions on the server, faction relations can force friendship. A recruited
        // companion that is declared an enemy returns false at once, skipping the faction and
        // titan checks below.
        if (companion != null && !level().isClientSide
                && FactionRelationService.areFriendly(this, entity)) return true;
        if (companion != null && companion.isRecruited() && !level().isClientSide
                && FactionRelationService.areEnemies(this, entity)) return false;
        // Faction alliance between seekers comes next. Then titans are judged by their combat
        // owner: this seeker, or a seeker of an allied faction.
        if (entity instanceof SeekerNpcEntity other && faction.isAlliedWith(other.faction())) return true;
        if (entity instanceof TitanEntity titan) {
            if (getUUID().equals(titan.getCombatOwnerUUID())) return true;
            if (titan.getCombatOwner() instanceof SeekerNpcEntity owner
                    && faction.isAlliedWith(owner.faction())) return true;
        }
        return super.isAlliedTo(entity);
    }

    /**
     * One-shot switch for a DANTE seeker: it becomes persistent and arms an iron sword. On the
     * server it flashes, plays a summon sound, and brings Solwing and Caliban through ensureTitan
     * right away.
     */
    public void triggerDante(@Nullable Player player) {
        if (faction == SeekerFaction.DANTE && !danteTriggered) {
            danteTriggered = true;
            setPersistenceRequired();
            setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
            titanRetryTicks = 0;
            if (level() instanceof ServerLevel serverLevel) {
                serverLevel.sendParticles(ParticleTypes.FLASH, getX(), getEyeY(), getZ(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
                serverLevel.sendParticles(ParticleTypes.PORTAL, getX(), getY(0.5D), getZ(), 40, 0.7D, 1.0D, 0.7D, 0.18D);
                serverLevel.playSound(null, blockPosition(), SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.HOSTILE, 1.0F, 0.78F);
                ensureTitan(serverLevel);
            }
        }
    }

    /**
     * Synced defaults: variant 0, not downed, skin -1 (none), no human name, empty faction tag
     * with colour 0, ceremony pose none.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(VARIANT, 0);
        builder.define(DOWNED, false);
        builder.define(HUMAN_SKIN, -1);
        builder.define(HUMAN_SEEKER, false);
        builder.define(HUMAN_NAME, "");
        builder.define(FACTION_TAG, "");
        builder.define(FACTION_COLOR, 0);
        builder.define(CEREMONY, (byte) 0);
    }

    /** Server-driven so every client draws the tag. */
    public void setFactionTag(String abbreviation, int rgb) {
        if (!abbreviation.equals(entityData.get(FACTION_TAG))) entityData.set(FACTION_TAG, abbreviation);
        if (rgb != entityData.get(FACTION_COLOR)) entityData.set(FACTION_COLOR, rgb);
    }

    /**
     * Prefixes the name with the synced faction tag in its colour. For example, tag ORG with
     * colour 0xFF0000 gives a red "[ORG] " followed by the normal display name. An empty tag
     * leaves the name as it is.
     */
    @Override
    public Component getDisplayName() {
        Component base = super.getDisplayName();
        String abbr = entityData.get(FACTION_TAG);
        if (abbr.isEmpty()) return base;
        int c = entityData.get(FACTION_COLOR);
        return Component.literal("[" + abbr + "] ")
                .withStyle(s -> s.withColor(TextColor.fromRgb(c)))
                .append(base);
    }

    @Nullable
    public CompanionData companion() { return companion; }

    /**
     * Lazily creates the companion brain. isEngaged reads the field directly and returns false
     * until this has run once.
     */
    public CompanionBrain brain() {
        if (brain == null) brain = new CompanionBrain(this);
        return brain;
    }

    /** Server: set/replace the companion identity; mirrors the skin and name to the client. */
    public void setCompanion(@Nullable CompanionData data) {
        // Null detaches the companion identity but leaves the synced name, skin and attributes as
        // they were, since onCompanionStateChanged returns early for null.
        companion = data;
        onCompanionStateChanged();
    }

    /**
     * Pushes the companion identity to clients and to the attributes. The name is applied only
     * when a first name exists, the skin only for civilian origin or HumanEntity, and recruited
     * companions become persistent.
     */
    public void onCompanionStateChanged() {
        if (companion == null) return;
        if (!companion.firstName.isEmpty()) {
            entityData.set(HUMAN_NAME, companion.displayName());
            setCustomName(Component.literal(companion.displayName()));
            setCustomNameVisible(true);
        }
        entityData.set(HUMAN_SKIN, companion.origin == CompanionData.Origin.CIVILIAN
                || this instanceof HumanEntity ? companion.skin : -1);
        entityData.set(HUMAN_SEEKER, companion.seeker);
        applyCompanionAttributes();
        if (companion.isRecruited()) setPersistenceRequired();
    }

    public int humanSkin() { return entityData.get(HUMAN_SKIN); }
    public boolean isHumanSeeker() { return entityData.get(HUMAN_SEEKER); }
    public boolean isDownedSynced() { return entityData.get(DOWNED); }
    public void setDownedSynced(boolean down) { entityData.set(DOWNED, down); }
    public boolean isFleeing() { return fleeing; }
    public void setFleeing(boolean fleeing) { this.fleeing = fleeing; }
    public void allowRealDeath() { realDeathAllowed = true; }

    public boolean isEngaged(LivingEntity target) {
        return brain != null && brain.isEngaged(target);
    }

    public boolean isCastingAnimation() { return SpellCastAnimations.isCasting(this); }
    public void addCompanionGoal(int priority, Goal goal) { goalSelector.addGoal(priority, goal); }
    public boolean companionCanReplace(ItemStack current, ItemStack candidate) {
        return canReplaceCurrentItem(current, candidate);
    }

    /**
     * NPC Honorguard and Hyperstride timers only take effect for seekers that pass this check; for
     * all others, isHonorguardActive and isHyperstrideActive stay false.
     */
    public boolean supportsNpcSpellBuffs() {
        return usesCasterwillCombatAi() || companion != null || usesCombatBrain();
    }

    /**
     * Creates the brain on first use and applies, once, any data loaded before it existed.
     */
    public SeekerCombatBrain combatBrain() {
        if (combatBrain == null) {
            combatBrain = new SeekerCombatBrain(this);
            if (pendingCombatBrainTag != null) {
                combatBrain.load(pendingCombatBrainTag);
                pendingCombatBrainTag = null;
            }
        }
        return combatBrain;
    }

    @Nullable
    public SeekerCombatProfile combatProfile() {
        // No profile on the client, for companions or for village protectors; otherwise the brain
        // decides, and may also return null.
        if (level().isClientSide || companion != null || isVillageProtector()) return null;
        return combatBrain().profile();
    }

    /**
     * Server-only. Requires the global SeekerAiConfig switch and a combat profile. Calling this
     * may create the combat brain as a side effect of combatProfile().
     */
    public boolean usesCombatBrain() {
        if (level().isClientSide || companion != null || isVillageProtector() || faction == null) return false;
        if (!SeekerAiConfig.enabled()) return false;
        // The generic Independent mob keeps the vanilla AI.
        if (faction == SeekerFaction.INDEPENDENT && role == NpcRole.STANDARD) return false;
        return combatProfile() != null;
    }

    /**
     * Brain hooks. onMentalSpellReceived is ignored unless the brain is in use, while the other
     * two create the brain if needed.
     */
    public void onMentalSpellReceived() { if (usesCombatBrain()) combatBrain().onMentalSpell(); }

    public void brainEverfightStarted() { combatBrain().everfightStarted(); }

    public void brainStartTouchram() { combatBrain().startTouchram(); }

    /**
     * True if any cooldown entry has not yet expired; expired entries are left in the map here.
     */
    public boolean hasRecoveringTitan() {
        long now = level().getGameTime();
        for (Long until : titanCooldowns.values()) if (until > now) return true;
        return false;
    }

    /**
     * Ends the recovery with the latest end time: with entries ending at now+100 and now+400, the
     * second is restored. Regeneration (amplifier 1) for 100 ticks is always applied, and titans
     * are summoned and recommanded only with a valid target. Returns false on the client or when
     * nothing is recovering.
     */
    public boolean newlifeRestoreTitan() {
        if (!(level() instanceof ServerLevel level)) return false;
        long now = level.getGameTime();
        String restored = null;
        long end = now;
        for (var entry : titanCooldowns.entrySet()) {
            if (entry.getValue() > end) { end = entry.getValue(); restored = entry.getKey(); }
        }
        if (restored == null) return false;
        titanCooldowns.remove(restored);
        titanRetryTicks = 0; // the titan with the longest remaining cooldown is restored this tick
        addEffect(new MobEffectInstance(MobEffects.REGENERATION, 100, 1));
        LivingEntity target = getTarget();
        if (isValidCombatTarget(target)) {
            ensureTitan(level);
            lastCommandedTarget = null; // forces a fresh command to all titans
            commandBrainTitans(level, target);
        }
        return true;
    }

    /**
     * Public entry to ensureTitan for the combat brain.
     */
    public void ensureBrainTitans(ServerLevel level) { ensureTitan(level); }

    /**
     * Commands owned, living, non-recalling titans within 72 blocks that are not under
     * TitanControl. All of them are retargeted when the target changed; otherwise only those whose
     * own target has gone invalid.
     */
    public void commandBrainTitans(ServerLevel level, LivingEntity target) {
        boolean changed = target != lastCommandedTarget;
        lastCommandedTarget = target;
        for (TitanEntity titan : level.getEntitiesOfClass(TitanEntity.class, getBoundingBox().inflate(72.0),
                entity -> entity.isAlive() && !entity.isRecalling()
                        && getUUID().equals(entity.getOwnerUUID()) && !TitanControl.controlled(entity))) {
            if (changed || !isValidTitanTarget(titan, titan.getTarget())) titan.setTarget(target);
        }
    }

    /**
     * Recalls every eligible owned titan in range. If any was recalled, every tracking field is
     * cleared, so the next ensureTitan pass finds or summons titans afresh instead of waiting on
     * the recalled UUIDs. If none was, tracking is kept.
     */
    public void recallBrainTitans(ServerLevel level) {
        boolean recalled = false;
        for (TitanEntity titan : level.getEntitiesOfClass(TitanEntity.class, getBoundingBox().inflate(72.0),
                entity -> entity.isAlive() && !entity.isRecalling()
                        && getUUID().equals(entity.getOwnerUUID()) && !TitanControl.controlled(entity))) {
            titan.beginRecall();
            recalled = true;
        }
        if (!recalled) return;
        lastCommandedTarget = null;
        titanUuid = null; titanUuids.clear();
        zaliaGareonUuid = null; zaliaKilthaneUuid = null;
        sophieIcarusUuid = null;
        rassimovThornmentUuid = null; rassimovKopeshUuid = null;
        rassimovPharaohUuid = null; rassimovSekhmetUuid = null;
        lokBaselairdUuid = null; lokLindormUuid = null;
        denVigilanteUuid = null; denFreelancerUuid = null;
        danteSolwingUuid = null; danteCalibanUuid = null;
        danteMetagolemUuid = null; danteMetagolemSummoned = false;
    }

    /**
     * Refuses on the client or while Honorguard is already active; on success the state is synced
     * through HonorguardManager.
     */
    public boolean activateNpcHonorguard(int duration) {
        if (isHonorguardActive() || !(level() instanceof ServerLevel level)) return false;
        honorguardTicks = duration;
        SpellVfx.honorguard(level, this, true);
        HonorguardManager.sync(this);
        return true;
    }

    public void tickNpcBuffTimers() {
        // CASTERWILL seekers skip this; tickCasterwillCombatTimers runs the same countdown on
        // their combat-brain and Casterwill tick paths.
        if (usesCasterwillCombatAi()) return;
        // Hyperstride expiring also ends any escape.
        if (hyperstrideTicks > 0 && --hyperstrideTicks == 0) {
            hyperstrideEscape = false;
        }
        HyperstrideManager.tickEntityEffects(this);
        if (recentThreatTicks > 0) recentThreatTicks--;
        if (honorguardTicks > 0) honorguardTicks--;
        HonorguardManager.sync(this);
    }

    /**
     * Public entry for the combat brain and other AI; it has the same gates, energy rules and
     * return value as castProjectile.
     */
    public boolean castNpcSpell(ServerLevel level, LivingEntity target, SpellDefinition spell) {
        return castProjectile(level, target, spell);
    }

    /**
     * Seeker companions take stats from SeekerData: max health at least 20, speed +0.005 per
     * agility, attack +2% per strength, with the health fraction kept, so 15 of 30 becomes 20 of
     * 40. Civilians get fixed stats: guards have 30 health and 3 attack, others 20 and 2, all
     * speed 0.27, with health clamped to the new maximum.
     */
    public void applyCompanionAttributes() {
        if (companion == null) return;
        var health = getAttribute(Attributes.MAX_HEALTH);
        var speed = getAttribute(Attributes.MOVEMENT_SPEED);
        var attack = getAttribute(Attributes.ATTACK_DAMAGE);
        if (companion.seeker) {
            SeekerData data = getData(ModAttachments.SEEKER_DATA);
            // The fraction is taken before the maximum changes; a zero maximum counts as full
            // health. The result is kept at 1 health or more.
            float ratio = getMaxHealth() <= 0 ? 1f : getHealth() / getMaxHealth();
            setAttributeBase(health, Math.max(20.0D, data.maxHealth()));
            setAttributeBase(speed, faction.movementSpeed() + data.stat(SeekerStat.AGILITY) * 0.005D);
            setAttributeBase(attack, faction.attackDamage() * (1.0D + data.stat(SeekerStat.STRENGTH) * 0.02D));
            setHealth(Math.max(1.0F, Math.min(getMaxHealth(), getMaxHealth() * ratio)));
        } else {
            setAttributeBase(health, companion.background == CompanionData.Background.GUARD ? 30.0D : 20.0D);
            setAttributeBase(attack, companion.background == CompanionData.Background.GUARD ? 3.0D : 2.0D);
            setAttributeBase(speed, 0.27D);
            if (getHealth() > getMaxHealth()) setHealth(getMaxHealth());
        }
    }

    /** Once per entity: moves an unrecruited companion's name outside the current name pools onto them. */
    private void ensureCompanionProfile(ServerLevel level) {
        // Runs once per entity, on the first server tick, and only for unrecruited companions
        // whose full name has left the current pools.
        if (companionProfileChecked) return;
        companionProfileChecked = true;
        CompanionData data = companion;
        if (data == null || data.isRecruited() || data.firstName.isEmpty()) return;
        if (HumanNames.inCurrentPools(data.firstName, data.surname, data.female)) return;
        // A first name that is still in the pools is kept.
        if (!HumanNames.inCurrentPools(data.firstName, "", data.female)) {
            // A first name is redrawn only if it is also out of the pools; a surname is mapped to
            // its replacement.
            data.firstName = HumanNames.first(getRandom(), data.female);
        }
        if (!data.surname.isEmpty()) data.surname = HumanNames.replacementSurname(data.surname);
        // Pushes the new name to the client.
        onCompanionStateChanged();
    }

    @Override
    protected void registerGoals() {
        // FloatGoal at priority 0, so staying afloat outranks every other goal.
        goalSelector.addGoal(0, new FloatGoal(this));
        // Vanilla melee yields to the combat brain: while usesCombatBrain is true, the goal can
        // neither start nor continue.
        defaultMeleeGoal = new MeleeAttackGoal(this, 1.05D, false) {
            @Override
            public boolean canUse() {
                return !usesCombatBrain() && super.canUse();
            }

            @Override
            public boolean canContinueToUse() {
                return !usesCombatBrain() && super.canContinueToUse();
            }
        };
        goalSelector.addGoal(2, defaultMeleeGoal);
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.85D));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        // alertOthers also sets the attacker as target for nearby mobs of this class.
        targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
            MobSpawnType spawnType, @Nullable SpawnGroupData data) {
        // Reuses an incoming SeekerGroupData so that one spawn group shares its counter; otherwise
        // a new one starts at a random index.
        SeekerGroupData groupData = super.finalizeSpawn(level, difficulty, spawnType, data) instanceof SeekerGroupData existing
                ? existing : new SeekerGroupData(getRandom().nextInt(Math.max(1, variantCount())));
        // RASSIMOV is always variant 0. CASTERWILL seekers other than SOPHIE take consecutive
        // group indices, so a group starting at 1 gets variants 1, 0, 1. Others roll randomly when
        // they have two variants.
        if (rassimov) setVariant(0);
        else if (faction == SeekerFaction.CASTERWILL && !sophie) setVariant(groupData.nextIndex++);
        else if (variantCount() > 1) setVariant(getRandom().nextInt(variantCount()));
        // Role attributes are applied and health is filled to the new maximum.
        applyNpcAttributes(true);
        if (isLokLambert()) equipEmptyWillblade();
        // Tantras spawns with Harrison Fears beside him; both are registered as one group.
        if (role == NpcRole.TANTRAS && level.getLevel() instanceof ServerLevel serverLevel) {
            // The group is registered even if the second entity fails to be created; it then holds
            // only this seeker.
            Set<UUID> group = new HashSet<>();
            group.add(getUUID());
            SeekerNpcEntity harrison = ModNpcEntities.HARRISON_FEARS.get().create(serverLevel);
            if (harrison != null) {
                // Placed 2 blocks along x and 1 along z, finalized with a fresh group, and made
                // persistent.
                harrison.moveTo(getX() + 2.0D, getY(), getZ() + 1.0D, getYRot(), 0.0F);
                harrison.finalizeSpawn(level, difficulty, spawnType, null);
                harrison.setPersistenceRequired();
                level.addFreshEntity(harrison);
                group.add(harrison.getUUID());
            }
            HuntikAdvancements.registerTantrasGroup(getUUID(), group);
        }
        // These named roles never despawn.
        if (role == NpcRole.GRIER || role == NpcRole.SCARLET_BYRNE
                || role == NpcRole.SHAUNA || role == NpcRole.WIND
                || role == NpcRole.HARRISON_FEARS) setPersistenceRequired();
        // Amazons are persistent and wield a modifier-free trident that never drops.
        if (isAmazon()) {
            setPersistenceRequired();
            ItemStack trident = new ItemStack(Items.TRIDENT);
            // The trident carries no attribute modifiers and never drops.
            trident.set(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
            setItemSlot(EquipmentSlot.MAINHAND, trident);
            setDropChance(EquipmentSlot.MAINHAND, 0.0F);
        }
        // Only one natural Kiel may live; a duplicate is discarded on its first tick. A natural Kiel
        // brings a Casterwill Hunter.
        if (role == NpcRole.KIEL && spawnType == MobSpawnType.NATURAL
                && level.getLevel() instanceof ServerLevel serverLevel
                && !serverLevel.getEntities(EntityTypeTest.forClass(SeekerNpcEntity.class),
                        other -> other != this && other.isKiel() && other.isAlive()).isEmpty()) {
            // The duplicate check covers every loaded living KIEL in the whole server level, not
            // only nearby ones. The flag makes tick() discard this entity before anything else
            // runs.
            kielDuplicate = true;
        } else if (role == NpcRole.KIEL && spawnType == MobSpawnType.NATURAL
                && level.getLevel() instanceof ServerLevel serverLevel) {
            // Otherwise a natural KIEL brings one Casterwill hunter, placed beside it and added
            // without its own finalizeSpawn.
            SeekerNpcEntity hunter = ModNpcEntities.CASTERWILL_HUNTER.get().create(serverLevel);
            if (hunter != null) {
                hunter.moveTo(getX() + 2.0D, getY(), getZ() + 1.0D, getYRot(), 0.0F);
                level.addFreshEntity(hunter);
            }
        }
        return groupData;
    }

    @Override
    public void tick() {
        // Server-side duplicates leave before vanilla ticking.
        if (kielDuplicate && !level().isClientSide) { discard(); return; }
        super.tick();
        // Clients only advance the ceremony blend.
        if (level().isClientSide) tickCeremonyBlend();
        // A petrified seeker still runs the vanilla tick but none of the seeker logic below.
        if (!level().isClientSide && Petrification.isPetrified(this)) return;
        if (level().isClientSide) return;
        ServerLevel level = (ServerLevel) level();
        SeekerData seekerData = getData(ModAttachments.SEEKER_DATA);
        // Seeker energy is refilled to its maximum at the start of every server tick, before any
        // cast check.
        if (seekerData.energy() < seekerData.maxEnergy()) seekerData.setEnergyDirect(seekerData.maxEnergy());
        ensureCompanionProfile(level);
        if (companion != null) {
            // Companions hand all control to CompanionBrain unless MjolnirCharge occupies them;
            // none of the hostile-seeker logic below runs for them.
            if (MjolnirCharge.occupies(this)) return;
            brain().tick(level);
            // Faction state is refreshed every 100 ticks.
            if ((tickCount + getId()) % 100 == 0) FactionService.refreshCompanion(this);
            return;
        }
        // Thor people without AI or downed drop their target and do nothing else.
        if (isThorPeople() && (isNoAi() || isDownedSynced())) {
            if (getTarget() != null) setTarget(null);
            return;
        }
        // Hostile player acquisition runs for every non-companion path before the routing below.
        tickHostilePlayerAcquisition(level);
        // Combat-brain seekers skip the hand-written loops below.
        if (usesCombatBrain()) {
            tickCombatBrain(level);
            return;
        }
        // Energy upkeep runs only for darkwave casters and village protectors.
        if (spellDefinition() == SpellDefinition.DARKWAVE || isVillageProtector()) SeekerManager.tickEnergy(this);
        if (rassimov) tickRassimovCombatTimers();
        // Once, from the second tick on, a CASTERWILL seeker other than SOPHIE and KLAUS looks for
        // a partner of the other variant.
        if (faction == SeekerFaction.CASTERWILL && !sophie && role != NpcRole.KLAUS && !casterwillPairChecked && tickCount >= 2) {
            casterwillPairChecked = true;
            ensureCasterwillPartner(level);
        }
        // RASSIMOV's combat runs in RassimovCombatGoal and Casterwill has its own loop; the rest
        // split between the Professor, the village protector and the legacy loop.
        if (usesRassimovCombatAi()) return;
        if (usesCasterwillCombatAi()) {
            tickCasterwillCombat(level);
            return;
        }
        if (role == NpcRole.PROFESSOR) tickProfessorCombat(level, true);
        else if (isVillageProtector()) tickVillageProtectorCombat(level);
        else tickLegacyCombat(level);
    }

    /**
     * Brain path. Spell timers, RASSIMOV threat timers, the Casterwill partner check and the
     * Professor's summons still run here, but the Professor casts nothing. A target that is no
     * longer valid is dropped before the brain ticks.
     */
    private void tickCombatBrain(ServerLevel level) {
        tickCasterwillCombatTimers(level);
        if (rassimov) tickRassimovCombatTimers();
        if (faction == SeekerFaction.CASTERWILL && !sophie && role != NpcRole.KLAUS && !casterwillPairChecked && tickCount >= 2) {
            casterwillPairChecked = true;
            ensureCasterwillPartner(level);
        }
        if (role == NpcRole.PROFESSOR) tickProfessorCombat(level, false);
        LivingEntity stale = getTarget();
        if (stale != null && !isValidCombatTarget(stale)) setTarget(null);
        combatBrain().tick(level);
    }

    private void tickHostilePlayerAcquisition(ServerLevel level) {
        // Only non-neutral seekers without a valid target scan, and the counter moves only while a
        // scan is needed, so the first call after losing a target scans at once.
        if (isNeutralToPlayers()) return;
        if (isValidCombatTarget(getTarget())) return;
        if (--hostilePlayerScanTicks > 0) return;
        hostilePlayerScanTicks = 10;
        // The range is at least 16 blocks; hostile factions use their 28-block follow range. The
        // nearest player that canAttack accepts becomes the target.
        double range = Math.max(16.0D, getAttributeValue(Attributes.FOLLOW_RANGE));
        level.getEntitiesOfClass(Player.class, getBoundingBox().inflate(range),
                        player -> canAttack(player)).stream()
                .min(Comparator.comparingDouble(this::distanceToSqr))
                .ifPresent(this::setTarget);
    }

    /**
     * Counts down the RASSIMOV cooldowns. The pinned threat clears only when the window that ran
     * out leaves the other at zero, and at once if the threat becomes invalid.
     */
    private void tickRassimovCombatTimers() {
        if (spellCooldown > 0) spellCooldown--;
        if (rassimovDarkwaveAttemptCooldown > 0) rassimovDarkwaveAttemptCooldown--;
        if (rassimovDirectThreatTicks > 0 && --rassimovDirectThreatTicks == 0
                && rassimovTitanThreatTicks <= 0) rassimovPriorityThreat = null;
        if (rassimovTitanThreatTicks > 0 && --rassimovTitanThreatTicks == 0
                && rassimovDirectThreatTicks <= 0) rassimovPriorityThreat = null;
        if (rassimovPriorityThreat != null && !isValidCombatTarget(rassimovPriorityThreat)) {
            rassimovPriorityThreat = null;
            rassimovDirectThreatTicks = 0;
            rassimovTitanThreatTicks = 0;
        }
    }

    /**
     * Legacy loop. With a live target, ensureTitan runs on the first tick and then every 40 ticks.
     * Titans are recommanded on a target change, and between changes the primary titan is kept on
     * the target.
     */
    private void tickLegacyCombat(ServerLevel level) {
        LivingEntity target = getTarget();
        boolean validTarget = target != null && target.isAlive();
        if (validTarget && --titanRetryTicks <= 0) {
            titanRetryTicks = 40;
            ensureTitan(level);
        }
        if (validTarget) {
            if (target != lastCommandedTarget) {
                lastCommandedTarget = target;
                commandTitans(level, target);
            } else if (titanUuid != null) {
                TitanEntity titan = findTitan(level, titanUuid);
                if (titan != null && titan.getTarget() != target) titan.setTarget(target);
            }
            if (spellCooldown > 0) spellCooldown--;
            double distance = distanceToSqr(target);
            // Casts only between 4 and 18 blocks (16 to 324 squared) with line of sight. A success
            // sets the cooldown to 55 to 84 ticks, or to the spell's own cooldown for RASSIMOV.
            if (spellCooldown <= 0 && distance >= 16.0D && distance <= 324.0D && getSensing().hasLineOfSight(target)) {
                SpellDefinition spell = spellDefinition();
                if (castProjectile(level, target, spell))
                    spellCooldown = rassimov ? spell.cooldownTicks() : 55 + getRandom().nextInt(30);
            }
            return;
        }
        // Forgetting the last target makes the next target count as a change.
        lastCommandedTarget = null;
    }

    private void tickVillageProtectorCombat(ServerLevel level) {
        LivingEntity target = getTarget();
        // Only village threats are kept as targets.
        if (!isVillageThreat(target)) { setTarget(null); target = null; }
        // Scans every 10 ticks while there is no target; a threat that is found is adopted at
        // once.
        if (target == null && --villageThreatScanTicks <= 0) {
            villageThreatScanTicks = 10;
            target = findVillageThreat(level);
            if (target != null) setTarget(target);
        }
        if (target == null) { lastCommandedTarget = null; return; }
        // Titans are summoned, and all owned titans of any definition are commanded, on a target
        // change and then every 40 ticks.
        if (target != lastCommandedTarget) {
            lastCommandedTarget = target;
            ensureTitan(level);
            commandAllOwnedTitans(level, target);
        } else if (--titanRetryTicks <= 0) {
            titanRetryTicks = 40;
            ensureTitan(level);
            commandAllOwnedTitans(level, target);
        }
        if (spellCooldown > 0) spellCooldown--;
        double distance = distanceToSqr(target);
        // Too close: back off before casting.
        if (distance <= 9.0D) {
            // Retreats 7 blocks straight away from the target at speed 1.35: a target 2 blocks
            // east sends the protector 7 blocks west. If both stand at the same horizontal spot, a
            // random diagonal is used instead of a zero vector.
            Vec3 away = position().subtract(target.position());
            if (away.horizontalDistanceSqr() < 0.0001D) away = new Vec3(getRandom().nextBoolean() ? 1 : -1, 0, getRandom().nextBoolean() ? 1 : -1);
            Vec3 retreat = position().add(away.normalize().scale(7.0D));
            getNavigation().moveTo(retreat.x, getY(), retreat.z, 1.35D);
            return;
        }
        // Beyond 3 blocks it stands still, faces the target, and casts BOLTFLARE within 18 blocks
        // with line of sight, using the spell's own cooldown.
        getNavigation().stop();
        getLookControl().setLookAt(target, 30.0F, 30.0F);
        SpellDefinition spell = SpellDefinition.BOLTFLARE;
        if (spellCooldown <= 0 && distance <= 324.0D && getSensing().hasLineOfSight(target) && castProjectile(level, target, spell))
            spellCooldown = spell.cooldownTicks();
    }

    @Nullable
    private LivingEntity findVillageThreat(ServerLevel level) {
        return level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(32.0D), this::isVillageThreat).stream()
                .min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
    }

    private boolean isVillageThreat(@Nullable LivingEntity entity) {
        // Rejects null, itself, dead, removed and other-level entities, and entities allied in
        // either direction. Every accepted case must also pass canAttack.
        if (entity == null || entity == this || !entity.isAlive() || entity.isRemoved()
                || entity.level() != level() || isAlliedTo(entity) || entity.isAlliedTo(this)) return false;
        // Monsters and raiders always count; players only once angered; seekers only from hostile factions.
        if (entity instanceof Monster
                || entity instanceof Raider) return canAttack(entity);
        // Players count only while this protector is angry at them; seekers count only if they are
        // from hostile factions.
        if (entity instanceof Player player) return isAngryAt(player) && canAttack(player);
        if (entity instanceof SeekerNpcEntity other) return other.faction().hostile() && canAttack(other);
        // A titan of a hostile seeker is a threat; any other titan only while it targets this protector or a villager.
        if (entity instanceof TitanEntity titan) {
            // A titan of a hostile-faction seeker always counts; other titans count only while
            // targeting this protector or a villager.
            if (titan.getOwner() instanceof SeekerNpcEntity owner && owner.faction().hostile()) {
                return canAttack(titan);
            }
            LivingEntity beastTarget = titan.getTarget();
            return (beastTarget == this || beastTarget instanceof AbstractVillager)
                    && canAttack(titan);
        }
        return false;
    }

    /**
     * Professor fight. On first engagement, Araknos is summoned if absent and a Redcap is adopted
     * or summoned and remembered. Once that Redcap cannot be found, one Strix and one Enforcer
     * arrive, once per engagement.
     */
    private void tickProfessorCombat(ServerLevel level, boolean castSpell) {
        LivingEntity target = getTarget();
        if (target != null && target.isAlive()) {
            // Any tick with a live target refills the 200-tick grace. After 200 targetless ticks
            // the entourage flags reset, so the next fight summons again.
            professorResetGraceTicks = 200;
            if (!professorEntourageSummoned) {
                professorEntourageSummoned = true;
                professorReinforcementsSummoned = false;
                professorRedcapUuid = null;
                if (!hasLivingOwnedTitan(level, TitanDefinition.ARAKNOS))
                    summonTitans(level, TitanDefinition.ARAKNOS, 1);
                List<TitanEntity> redcaps = findOwnedTitans(level, TitanDefinition.REDCAP);
                if (redcaps.isEmpty()) redcaps = summonTitans(level, TitanDefinition.REDCAP, 1);
                if (!redcaps.isEmpty()) professorRedcapUuid = redcaps.getFirst().getUUID();
            } else if (!professorReinforcementsSummoned && professorRedcapUuid != null
                    && findTitan(level, professorRedcapUuid) == null) {
                professorReinforcementsSummoned = true;
                summonTitans(level, TitanDefinition.STRIX, 1);
                summonTitans(level, TitanDefinition.ENFORCER, 1);
            }
            if (target != lastCommandedTarget) {
                lastCommandedTarget = target;
                titanRetryTicks = 40;
                // All owned titans are commanded on a target change and every 40 ticks after.
                commandAllOwnedTitans(level, target);
            } else if (--titanRetryTicks <= 0) {
                titanRetryTicks = 40;
                commandAllOwnedTitans(level, target);
            }
            if (spellCooldown > 0) spellCooldown--;
            double distance = distanceToSqr(target);
            // castSpell is false on the combat-brain path. Otherwise the legacy rules apply: 4 to
            // 18 blocks, line of sight, and a 55 to 84 tick cooldown.
            if (castSpell && spellCooldown <= 0 && distance >= 16.0D && distance <= 324.0D
                    && getSensing().hasLineOfSight(target)
                    && castProjectile(level, target, spellDefinition())) {
                spellCooldown = 55 + getRandom().nextInt(30);
            }
            return;
        }
        lastCommandedTarget = null;
        if (professorEntourageSummoned && --professorResetGraceTicks <= 0) {
            professorEntourageSummoned = false;
            professorReinforcementsSummoned = false;
            professorRedcapUuid = null;
        }
    }

    private boolean hasLivingOwnedTitan(ServerLevel level, TitanDefinition definition) {
        return !findOwnedTitans(level, definition).isEmpty();
    }

    /**
     * Commands every living owned titan within 72 blocks, regardless of definition, recall state
     * or TitanControl.
     */
    private void commandAllOwnedTitans(ServerLevel level, LivingEntity target) {
        for (TitanEntity titan : level.getEntitiesOfClass(TitanEntity.class, getBoundingBox().inflate(72.0),
                entity -> entity.isAlive() && getUUID().equals(entity.getOwnerUUID()))) {
            titan.setTarget(target);
        }
    }

    /**
     * Creates titans and places them around this seeker, returning only those the level accepted.
     * SCARLET_BYRNE and SHAUNA always get an empty list.
     */
    private List<TitanEntity> summonTitans(ServerLevel level, TitanDefinition definition, int requested) {
        List<TitanEntity> summoned = new ArrayList<>();
        // Scarlet and Shauna never summon titans.
        if (isScarlet() || isShauna()) return summoned;
        // At least one titan is made, even if fewer are requested.
        int count = Math.max(1, requested);
        for (int index = 0; index < count; index++) {
            TitanEntity entity = ModEntities.titan(definition).create(level);
            if (entity != null) {
                entity.configureForNpc(this);
                // GRIER's Breaker is powerbonded when his stance says so.
                if (isGrier() && definition == TitanDefinition.BREAKER && grierStance.breakerPowerbonded()) {
                    entity.setPowerbonded(true);
                }
                // Spread the titans in a circle of radius 3 around the seeker.
                double angle = 2.0D * Math.PI * index / count;
                // For three titans the angles are 0, 120 and 240 degrees, 3 blocks out. Flying
                // titans start at 0.55 times their cruise altitude above the seeker.
                entity.moveTo(getX() + Math.cos(angle) * 3.0D, getY() + (definition.isFlying()
                        ? entity.cruiseAltitude() * 0.55D : 0.0D), getZ() + Math.sin(angle) * 3.0D,
                        getYRot(), 0.0F);
                if (getTarget() != null) entity.setTarget(getTarget());
                // Only titans actually added are tracked and returned, and particles play only if
                // at least one was added.
                if (level.addFreshEntity(entity)) {
                    titanUuids.add(entity.getUUID());
                    summoned.add(entity);
                }
            }
        }
        if (!summoned.isEmpty()) {
            level.sendParticles(ParticleTypes.PORTAL, getX(), getY(0.5D), getZ(), 28, 0.6D, 0.8D, 0.6D, 0.15D);
        }
        return summoned;
    }

    /**
     * When a player summons a titan, the nearest eligible seeker within the titan's follow range
     * becomes its target and is pulled into combat against it.
     */
    public static void onPlayerTitanSummoned(TitanEntity titan, @Nullable Player summoner) {
        if (titan == null || summoner == null || !titan.isAlive() || !(titan.level() instanceof ServerLevel serverLevel)) return;
        double followRange = titan.getAttributeValue(Attributes.FOLLOW_RANGE);
        if (followRange <= 0.0D) return;
        LivingEntity owner = titan.getOwner();
        SeekerNpcEntity target = serverLevel.getEntitiesOfClass(SeekerNpcEntity.class,
                        titan.getBoundingBox().inflate(followRange),
                        hostile -> isSummonAggroTarget(titan, owner, hostile, followRange)).stream()
                .min(Comparator.comparingDouble(titan::distanceToSqr)).orElse(null);
        if (target == null) return;
        titan.setTarget(target);
        target.beginForcedCombat(titan, summoner);
    }

    private static boolean isSummonAggroTarget(TitanEntity titan, @Nullable LivingEntity owner,
            SeekerNpcEntity hostile, double followRange) {
        // Excludes the owner, dead or removed seekers, other levels, seekers out of range or out
        // of sight, anyone allied with the titan or its owner, and companions.
        if (hostile == owner || !hostile.isAlive() || hostile.isRemoved() || hostile.level() != titan.level()
                || titan.distanceToSqr(hostile) > followRange * followRange
                || !titan.getSensing().hasLineOfSight(hostile)
                || titan.isAlliedTo(hostile) || owner != null && owner.isAlliedTo(hostile)
                || hostile.companion() != null) return false;
        // GRIER stances that are not hostile to players, untriggered DANTE seekers and INDEPENDENT
        // seekers are never provoked.
        if (hostile.isGrier() && !hostile.grierStance().hostileToPlayers()) return false;
        if (hostile.faction() == SeekerFaction.DANTE && !hostile.isDanteTriggered()) return false;
        return hostile.faction() != SeekerFaction.INDEPENDENT;
    }

    /**
     * Neutral seekers are angered at the summoning player, and DANTE seekers are also triggered.
     * The seeker then targets the intruder, or the player if the intruder is not valid, and
     * engages through its own AI path.
     */
    public void beginForcedCombat(LivingEntity intruder, @Nullable Player angeringPlayer) {
        if (!(level() instanceof ServerLevel serverLevel) || !isAlive() || intruder == null || !intruder.isAlive()) return;
        if (isNeutralToPlayers() && angeringPlayer != null) {
            if (faction == SeekerFaction.DANTE) triggerDante(angeringPlayer);
            angerAt(angeringPlayer, FORCED_COMBAT_ANGER_TICKS);
        }
        LivingEntity validTarget = isValidCombatTarget(intruder) ? intruder
                : angeringPlayer != null && isValidCombatTarget(angeringPlayer) ? angeringPlayer : null;
        if (validTarget == null) return;
        setTarget(validTarget);
        // RASSIMOV syncs his titans. The Professor runs one combat tick at once, casting only if
        // the combat brain is off. All others summon and command every owned titan.
        if (usesRassimovCombatAi()) onRassimovTargetSelected(validTarget);
        else if (role == NpcRole.PROFESSOR) tickProfessorCombat(serverLevel, !usesCombatBrain());
        else {
            ensureTitan(serverLevel);
            commandAllOwnedTitans(serverLevel, validTarget);
        }
    }

    /**
     * Casterwill loop, in order: timers, target validation (clearing titans that chase an invalid
     * target), titan sync, then Hyperstride, a projectile and Honorguard.
     */
    private void tickCasterwillCombat(ServerLevel level) {
        tickCasterwillCombatTimers(level);
        LivingEntity target = getTarget();
        if (target != null && !isValidCombatTarget(target)) {
            clearInvalidCasterwillTarget(level, target);
            target = null;
        }
        if (target == null) {
            lastCommandedTarget = null;
            titanTargetSyncTicks = 0;
            return;
        }
        boolean changed = target != lastCommandedTarget;
        // On a target change, titans are ensured and all of the current form are retargeted.
        // Otherwise titans are ensured every 40 ticks, and those with invalid targets are resynced
        // every 20.
        if (changed) {
            lastCommandedTarget = target;
            ensureTitan(level);
            titanRetryTicks = 40;
            synchronizeCasterwillTitans(level, target, true);
            titanTargetSyncTicks = 20;
        } else {
            if (--titanRetryTicks <= 0) {
                titanRetryTicks = 40;
                ensureTitan(level);
            }
            if (--titanTargetSyncTicks <= 0) {
                titanTargetSyncTicks = 20;
                synchronizeCasterwillTitans(level, target, false);
            }
        }
        if (spellCooldown > 0) spellCooldown--;
        double distance = distanceToSqr(target);
        tryCasterwillHyperstride(level, target, distance);
        // Same spell window as the legacy loop: 4 to 18 blocks with line of sight.
        if (spellCooldown <= 0 && distance >= 16.0D && distance <= 324.0D && getSensing().hasLineOfSight(target)) {
            SpellDefinition spell = spellDefinition();
            if (castProjectile(level, target, spell)) {
                spellCooldown = rassimov ? spell.cooldownTicks() : 55 + getRandom().nextInt(30);
            }
        }
        tryCasterwillHonorguard(level, target, distance);
    }

    private void tickCasterwillCombatTimers(ServerLevel level) {
        if (honorguardSpellCooldown > 0) honorguardSpellCooldown--;
        if (honorguardAiAttemptCooldown > 0) honorguardAiAttemptCooldown--;
        if (hyperstrideSpellCooldown > 0) hyperstrideSpellCooldown--;
        if (hyperstrideAiAttemptCooldown > 0) hyperstrideAiAttemptCooldown--;
        if (hyperstrideTicks > 0 && --hyperstrideTicks == 0) hyperstrideEscape = false;
        HyperstrideManager.tickEntityEffects(this);
        if (recentThreatTicks > 0) recentThreatTicks--;
        if (honorguardTicks > 0) honorguardTicks--;
        HonorguardManager.sync(this);
    }

    private void tryCasterwillHonorguard(ServerLevel level, LivingEntity target, double distanceSqr) {
        // Skips while silenced, while either buff or the escape is active, or during either
        // cooldown.
        if (BuffManager.hasFlag(this, BuffManager.Flag.SILENCED) || isHonorguardActive() || isHyperstrideActive() || hyperstrideEscape
                || honorguardSpellCooldown > 0 || honorguardAiAttemptCooldown > 0) return;
        // Threatened means hurt within the last 60 ticks, closer than 6 blocks, or closer than 10
        // blocks while the target is closing in.
        boolean threatened = recentThreatTicks > 0 || distanceSqr < 36.0D
                || distanceSqr < 100.0D && isApproaching(target, this);
        if (!threatened) return;
        // An attempt every 160 ticks at most, succeeding with a 15% chance.
        honorguardAiAttemptCooldown = 160;
        // A successful roll gives 100 ticks of Honorguard and starts the spell's full cooldown;
        // any attempt, successful or not, then waits 160 ticks.
        if (getRandom().nextFloat() < 0.15f) {
            honorguardTicks = 100;
            honorguardSpellCooldown = SpellDefinition.HONORGUARD.cooldownTicks();
            SpellVfx.honorguard(level, this, true);
            HonorguardManager.sync(this);
        }
    }

    private void tryCasterwillHyperstride(ServerLevel level, LivingEntity target, double distanceSqr) {
        // Tried only within 3 blocks, and only when no buff, escape or cooldown is in the way. The
        // attempt cooldown starts even if activation fails.
        if (BuffManager.hasFlag(this, BuffManager.Flag.SILENCED) || distanceSqr > 9.0D
                || isHyperstrideActive() || hyperstrideEscape || isHonorguardActive()
                || hyperstrideSpellCooldown > 0 || hyperstrideAiAttemptCooldown > 0) return;
        hyperstrideAiAttemptCooldown = Math.max(1, SpellDefinition.HYPERSTRIDE.cooldownTicks());
        HyperstrideManager.activate(this, 160);
        SpellCastAnimations.visual(this, SpellDefinition.HYPERSTRIDE);
        // Only a successful activation starts the cooldown and the escape.
        if (isHyperstrideActive()) {
            // Success is read back through isHyperstrideActive after HyperstrideManager.activate.
            hyperstrideSpellCooldown = SpellDefinition.HYPERSTRIDE.cooldownTicks();
            hyperstrideEscape = true;
            getNavigation().stop();
        }
    }

    public void activateHyperstride(int duration) {
        // Never shortens a running Hyperstride; negative durations count as 0.
        hyperstrideTicks = Math.max(hyperstrideTicks, Math.max(0, duration));
    }

    public boolean isHyperstrideActive() {
        // Active only for seekers that support NPC spell buffs; for others it reads false even
        // with ticks left.
        return supportsNpcSpellBuffs() && hyperstrideTicks > 0;
    }

    public boolean isHyperstrideEscapeActive() {
        return hyperstrideEscape && isHyperstrideActive();
    }

    public void finishHyperstrideEscape() { hyperstrideEscape = false; }

    @Nullable
    public LivingEntity closestHyperstrideThreat(@Nullable LivingEntity explicitTarget) {
        // The client only validates the explicit target. On the server, the nearest valid entity
        // within 10 blocks wins among the explicit target, the last attacker, and mobs targeting
        // this seeker.
        if (!(level() instanceof ServerLevel level)) return isValidCombatTarget(explicitTarget) ? explicitTarget : null;
        LivingEntity nearest = null;
        double best = Double.MAX_VALUE;
        LivingEntity lastHurtBy = getLastHurtByMob();
        for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(10.0),
                entity -> isValidCombatTarget(entity) && (entity == explicitTarget
                        || entity == lastHurtBy || entity instanceof Mob mob && mob.getTarget() == this))) {
            double distance = distanceToSqr(candidate);
            if (distance < best) {
                best = distance;
                nearest = candidate;
            }
        }
        return nearest;
    }

    private static boolean isApproaching(LivingEntity source, LivingEntity self) {
        // Approaching means the source's velocity along the line toward self exceeds 0.04 per
        // tick. For example, moving 0.1 straight toward gives 0.1, while moving sideways gives 0.
        // Coincident positions return false.
        Vec3 direction = self.position().subtract(source.position());
        return direction.lengthSqr() > 1.0E-5D && source.getDeltaMovement().dot(direction.normalize()) > 0.04D;
    }

    public int honorguardTicksLeft() {
        // 0 while inactive, even if ticks remain on a seeker without buff support.
        return isHonorguardActive() ? honorguardTicks : 0;
    }

    public void breakHonorguard() {
        honorguardTicks = 0;
    }

    public boolean isHonorguardActive() {
        return supportsNpcSpellBuffs() && honorguardTicks > 0;
    }

    private void clearInvalidCasterwillTarget(ServerLevel level, LivingEntity invalidTarget) {
        // Drops the target, forces a re-command next time, and clears titans of the current form
        // that still chase the invalid target.
        setTarget(null);
        lastCommandedTarget = null;
        for (TitanEntity titan : ownedTitans(level)) {
            if (titan.getTarget() == invalidTarget) titan.setTarget(null);
        }
    }

    private void synchronizeCasterwillTitans(ServerLevel level, LivingEntity target, boolean changed) {
        // On a change, every titan of the current form is retargeted; otherwise only those whose
        // target is invalid.
        for (TitanEntity titan : ownedTitans(level)) {
            LivingEntity titanTarget = titan.getTarget();
            if (changed || !isValidTitanTarget(titan, titanTarget)) titan.setTarget(target);
        }
    }

    private List<TitanEntity> ownedTitans(ServerLevel level) {
        // Only titans of the current titanDefinition within 72 blocks; titans of other forms are
        // not included.
        TitanDefinition definition = titanDefinition();
        return level.getEntitiesOfClass(TitanEntity.class, getBoundingBox().inflate(72.0),
                titan -> titan.isAlive() && titan.definition() == definition && getUUID().equals(titan.getOwnerUUID()));
    }

    private static boolean isValidTitanTarget(TitanEntity titan, @Nullable LivingEntity target) {
        // Valid means alive, present, in the same level, not an allied titan target, and accepted
        // by the titan's canAttack.
        return target != null && target.isAlive() && !target.isRemoved() && target.level() == titan.level()
                && !titan.isAlliedTitanTarget(target) && titan.canAttack(target);
    }

    public void onOwnedTitanAttacked(LivingEntity attacker) {
        // RASSIMOV routes the attack through his threat policy; other seekers react only when they
        // use the Casterwill AI or the combat brain.
        if (!isValidCombatTarget(attacker)) return;
        if (usesRassimovCombatAi()) {
            onRassimovTitanThreat(attacker);
            return;
        }
        if (!usesCasterwillCombatAi() && !usesCombatBrain()) return;
        LivingEntity current = getTarget();
        // Switches when the current target is invalid, or when the attacker is closer than 80% of
        // the current distance (0.64 on squared distances). With the current target at 10 blocks,
        // an attacker at 7 causes a switch (49 < 64); one at 9 does not.
        if (!isValidCombatTarget(current) || current != attacker
                && distanceToSqr(attacker) < distanceToSqr(current) * 0.64D) setTarget(attacker);
    }

    private void onDirectlyThreatened(LivingEntity attacker) {
        // A player who threatens this seeker angers it for 600 ticks.
        if (attacker instanceof Player player && !player.isSpectator() && player.isAlive()) angerAt(player, 600L);
        // Only valid attackers are retargeted.
        if (!isValidCombatTarget(attacker)) return;
        if (usesRassimovCombatAi()) {
            // RASSIMOV pins the attacker for 60 ticks, drops any titan-threat window, and syncs
            // his titans to the attacker right away.
            rassimovPriorityThreat = attacker;
            rassimovDirectThreatTicks = 60;
            rassimovTitanThreatTicks = 0;
            setLastHurtByMob(attacker);
            setTarget(attacker);
            if (level() instanceof ServerLevel level) {
                ensureTitan(level);
                synchronizeRassimovTitan(level, attacker, true);
            }
            return;
        }
        // Other seekers open a 60-tick threat window for Honorguard when they use the Casterwill
        // AI or the combat brain, and then target the attacker.
        if (usesCasterwillCombatAi() || usesCombatBrain()) recentThreatTicks = 60;
        setLastHurtByMob(attacker);
        setTarget(attacker);
    }

    private void onRassimovTitanThreat(LivingEntity attacker) {
        // RassimovCombatPolicy decides from whether a direct threat is pinned, from the current
        // target and from both distances. An adopted titan threat is pinned for 40 ticks.
        LivingEntity current = rassimovPreferredTarget();
        boolean hasCurrent = isValidCombatTarget(current);
        boolean currentIsAttacker = current == attacker;
        double currentDistance = hasCurrent ? distanceToSqr(current) : Double.MAX_VALUE;
        if (!RassimovCombatPolicy.shouldAdoptTitanThreat(rassimovDirectThreatTicks > 0, hasCurrent,
                currentIsAttacker, rassimovTitanThreatTicks > 0,
                distanceToSqr(attacker), currentDistance)) return;
        rassimovPriorityThreat = attacker;
        rassimovTitanThreatTicks = 40;
        setTarget(attacker);
        if (level() instanceof ServerLevel level) {
            ensureTitan(level);
            synchronizeRassimovTitan(level, attacker, true);
        }
    }

    private void ensureCasterwillPartner(ServerLevel level) {
        // Nothing happens when another living CASTERWILL seeker of the other variant, not SOPHIE,
        // is within 24 blocks. Otherwise a partner is created with the opposite variant, marked as
        // already checked so it spawns no partner of its own, and placed 1.5 blocks away on x and
        // z.
        if (!level.getEntitiesOfClass(SeekerNpcEntity.class, getBoundingBox().inflate(24.0),
                other -> other != this && other.isAlive() && other.faction() == SeekerFaction.CASTERWILL
                        && !other.isSophie() && other.variant() != variant()).isEmpty()) return;
        SeekerNpcEntity partner = ModNpcEntities.CASTERWILL_SEEKER.get().create(level);
        if (partner == null) return;
        partner.setVariant(variant() == 0 ? 1 : 0);
        partner.casterwillPairChecked = true;
        partner.moveTo(getX() + 1.5D, getY(), getZ() + 1.5D, getYRot(), getXRot());
        level.addFreshEntity(partner);
    }

    @Nullable
    public LivingEntity rassimovPreferredTarget() {
        // Non-RASSIMOV seekers just return their target. RASSIMOV returns a valid pinned threat,
        // switching his target to it as a side effect.
        if (!rassimov) return getTarget();
        if (rassimovPriorityThreat != null && isValidCombatTarget(rassimovPriorityThreat)) {
            if (getTarget() != rassimovPriorityThreat) setTarget(rassimovPriorityThreat);
            return rassimovPriorityThreat;
        }
        return getTarget();
    }

    /**
     * For a fresh target: summon titans as needed and retarget all of his titans.
     */
    public void onRassimovTargetSelected(LivingEntity target) {
        if (!rassimov || !isValidCombatTarget(target) || !(level() instanceof ServerLevel level)) return;
        ensureTitan(level);
        synchronizeRassimovTitan(level, target, true);
    }

    /**
     * For an ongoing target: summon titans as needed and fix only titans with invalid targets.
     */
    public void maintainRassimovTitan(LivingEntity target) {
        if (!rassimov || !isValidCombatTarget(target) || !(level() instanceof ServerLevel level)) return;
        ensureTitan(level);
        synchronizeRassimovTitan(level, target, false);
    }

    public void stopRassimovCombat(@Nullable LivingEntity target) {
        // Clears the target only if it is still the given one and has become invalid.
        if (rassimov && getTarget() == target && !isValidCombatTarget(target)) setTarget(null);
    }

    public boolean hasRassimovDarkwaveEnergy() {
        return rassimov && SeekerManager.hasEnergy(this, SpellDefinition.DARKWAVE.energyCost());
    }

    public boolean isRassimovDarkwaveReady() {
        // Only the spell cooldown is checked here; energy and line of sight are checked in
        // castPreparedRassimovDarkwave.
        return rassimov && spellCooldown <= 0;
    }

    public boolean beginRassimovDarkwaveAttempt() {
        // Allows one attempt per 60 ticks, whatever the outcome of the cast.
        if (!rassimov || rassimovDarkwaveAttemptCooldown > 0) return false;
        rassimovDarkwaveAttemptCooldown = 60;
        return true;
    }

    public boolean castPreparedRassimovDarkwave(LivingEntity target) {
        // Every gate must pass: RASSIMOV, cooldown over, a valid target in sight, enough energy,
        // and a server level.
        if (!rassimov || spellCooldown > 0 || !isValidCombatTarget(target)
                || !getSensing().hasLineOfSight(target) || !hasRassimovDarkwaveEnergy()
                || !(level() instanceof ServerLevel level)) return false;
        // A failed cast does not start the cooldown.
        if (!castProjectile(level, target, SpellDefinition.DARKWAVE)) return false;
        spellCooldown = SpellDefinition.DARKWAVE.cooldownTicks();
        return true;
    }

    private void synchronizeRassimovTitan(ServerLevel level, LivingEntity target, boolean changed) {
        // Each tracked side titan (Thornment, Kopesh, Pharaoh, Sekhmet) is retargeted on a change
        // or when its own target is invalid. The primary titan is then handled the same way if it
        // matches the current form and he owns it.
        if (!rassimov || !isValidCombatTarget(target)) return;
        TitanEntity thornment = rassimovThornmentUuid == null ? null
                : findTitan(level, rassimovThornmentUuid);
        if (thornment != null && thornment.isAlive()
                && (changed || !isValidTitanTarget(thornment, thornment.getTarget())))
            thornment.setTarget(target);
        TitanEntity kopesh = rassimovKopeshUuid == null ? null : findTitan(level, rassimovKopeshUuid);
        if (kopesh != null && kopesh.isAlive()
                && (changed || !isValidTitanTarget(kopesh, kopesh.getTarget())))
            kopesh.setTarget(target);
        TitanEntity pharaoh = rassimovPharaohUuid == null ? null : findTitan(level, rassimovPharaohUuid);
        if (pharaoh != null && pharaoh.isAlive()
                && (changed || !isValidTitanTarget(pharaoh, pharaoh.getTarget()))) pharaoh.setTarget(target);
        TitanEntity sekhmet = rassimovSekhmetUuid == null ? null : findTitan(level, rassimovSekhmetUuid);
        if (sekhmet != null && sekhmet.isAlive()
                && (changed || !isValidTitanTarget(sekhmet, sekhmet.getTarget())))
            sekhmet.setTarget(target);
        TitanDefinition current = titanDefinition();
        TitanEntity currentTitan = titanUuid == null ? null : findTitan(level, titanUuid);
        if (currentTitan != null && currentTitan.level() == level
                && currentTitan.definition() == current && getUUID().equals(currentTitan.getOwnerUUID())) {
            if (changed || !isValidTitanTarget(currentTitan, currentTitan.getTarget()))
                currentTitan.setTarget(target);
            return;
        }
        // Without a tracked current titan, command every nearby owned titan of the current form.
        for (TitanEntity titan : ownedTitans(level)) {
            if (changed || !isValidTitanTarget(titan, titan.getTarget())) titan.setTarget(target);
        }
    }

    private void ensureTitan(ServerLevel level) {
        // Thor people never summon, and HIPPOLYTA may hold back. Multi-titan roles delegate to
        // their helpers; the generic path reuses a tracked or nearby owned titan before summoning.
        // The helpers share one order: skip on cooldown, wait while a tracked UUID does not
        // resolve, adopt an owned titan, then summon.
        if (isThorPeople()) return;
        if (isHippolyta() && AmazonQueen.holdsBack(this, true)) return;
        if (isZaliaMoon()) {
            ensureZaliaTitan(level, TitanDefinition.GAREON);
            ensureZaliaTitan(level, TitanDefinition.KILTHANE);
        } else if (isLokLambert()) {
            // LOK_LAMBERT recalls any Freelancer before ensuring Baselaird and Lindorm.
            for (TitanEntity standby : findOwnedTitans(level, TitanDefinition.FREELANCER)) {
                if (!standby.isRecalling()) standby.beginRecall();
            }
            ensureLokTitan(level, TitanDefinition.BASELAIRD);
            ensureLokTitan(level, TitanDefinition.LINDORM);
        } else if (isDenFears()) {
            ensureDenTitan(level);
        } else if (isHarrison()) {
            ensureHarrisonTitan(level);
        } else {
            // SOPHIE keeps Icarus alongside her main titan.
            if (isSophie()) ensureSophieIcarus(level);
            // Standard Casterwill seekers never keep an Icarus.
            if (!isSophie() && role == NpcRole.STANDARD && faction == SeekerFaction.CASTERWILL) {
                // Recalled Icarus titans are also dropped from tracking.
                for (TitanEntity icarus : findOwnedTitans(level, TitanDefinition.ICARUS)) {
                    if (!icarus.isRecalling()) icarus.beginRecall();
                    if (icarus.getUUID().equals(titanUuid)) titanUuid = null;
                    titanUuids.remove(icarus.getUUID());
                }
            }
            // A triggered DANTE seeker keeps Solwing and Caliban and stops here.
            if (faction == SeekerFaction.DANTE && danteTriggered) {
                ensureDanteTitan(level, TitanDefinition.SOLWING);
                ensureDanteTitan(level, TitanDefinition.CALIBAN);
                return;
            } else if (rassimov && getPersistentData().getBoolean(LANCELOT_PENDRAGON)) {
                // Pendragon: an existing Cavalier is adopted. A new one is summoned only when
                // seized, off cooldown and outside the gallery. This branch never reaches the main
                // path.
                List<TitanEntity> cavalier = findOwnedTitans(level, TitanDefinition.CAVALIER);
                if (!cavalier.isEmpty()) titanUuid = cavalier.getFirst().getUUID();
                else if (getPersistentData().getBoolean(LANCELOT_SEIZED)
                        && TitanService.remainingCooldown(this, TitanDefinition.CAVALIER, null) <= 0L
                        // Never summoned inside the Lancelot gallery.
                        && !LancelotGallery.contains(level, blockPosition())) {
                    List<TitanEntity> summoned = summonTitans(level, TitanDefinition.CAVALIER, 1);
                    if (!summoned.isEmpty()) titanUuid = summoned.getFirst().getUUID();
                }
                return;
            } else if (rassimov) {
                // RASSIMOV always keeps Thornment and Kopesh. When ensureTitan runs at or below
                // half health (130 of 260) the Anubian phase starts and adds Sekhmet; the Redcap
                // phase adds the Dark Pharaoh.
                ensureRassimovPair(level, TitanDefinition.THORNMENT);
                ensureRassimovPair(level, TitanDefinition.KOPESH);
                if (!rassimovAnubianPhase && getHealth() <= getMaxHealth() * 0.5F)
                    rassimovAnubianPhase = true;
                if (rassimovRedcapPhase) ensureRassimovPharaoh(level);
                if (rassimovAnubianPhase) ensureRassimovSekhmet(level);
                // Rassimov never keeps a Redcap.
                for (TitanEntity redcap : findOwnedTitans(level, TitanDefinition.REDCAP)) {
                    // Owned Redcaps are recalled and dropped from tracking.
                    if (!redcap.isRecalling()) redcap.beginRecall();
                    if (redcap.getUUID().equals(titanUuid)) titanUuid = null;
                    titanUuids.remove(redcap.getUUID());
                }
                // Only the Anubian phase before the Redcap phase continues to the main titan below.
                if (!rassimovAnubianPhase || rassimovRedcapPhase) return;
            }
            TitanDefinition definition = titanDefinition();
            // Generic path: nothing happens while the current form is recovering.
            if (TitanService.remainingCooldown(this, definition, null) > 0L) return;
            TitanEntity titan = titanUuid == null ? null
                    : findTitan(level, titanUuid);
            // A RASSIMOV primary of an outdated form is dropped so that the current form is looked
            // up.
            if (rassimov && titan != null && titan.definition() != definition) {
                titan = null;
                titanUuid = null;
            }
            // A tracked UUID that no longer resolves to a living titan in any level blocks
            // summoning until something clears it, such as startOwnedTitanCooldown or
            // recallBrainTitans.
            boolean waitingForTrackedTitan = titanUuid != null && titan == null;
            if (waitingForTrackedTitan) return;
            if (titan == null) {
                List<TitanEntity> owned = findOwnedTitans(level, definition);
                if (!owned.isEmpty()) titan = owned.getFirst();
            }
            // An adopted titan becomes primary, and every owned titan of the same form is tracked.
            if (titan != null) {
                titanUuid = titan.getUUID();
                titanUuids.add(titan.getUUID());
                for (TitanEntity duplicate : findOwnedTitans(level, definition)) titanUuids.add(duplicate.getUUID());
                return;
            }
            // Strix come in threes, castle guards bring two titans.
            int count = definition == TitanDefinition.STRIX ? 3
                    : faction() == SeekerFaction.PROFESSOR_CASTLE_GUARD ? 2 : 1;
            // STRIX come as three, castle guard seekers bring two of their titan, and all others
            // bring one. Placement matches summonTitans, and the first titan added becomes
            // primary.
            for (int index = 0; index < count; index++) {
                TitanEntity summoned = ModEntities.titan(definition).create(level);
                if (summoned != null) {
                    summoned.configureForNpc(this);
                    double angle = 2.0D * Math.PI * index / count;
                    summoned.moveTo(getX() + Math.cos(angle) * 3.0D, getY() + (definition.isFlying()
                            ? summoned.cruiseAltitude() * 0.55D : 0.0D), getZ() + Math.sin(angle) * 3.0D,
                            getYRot(), 0.0F);
                    if (getTarget() != null) summoned.setTarget(getTarget());
                    if (level.addFreshEntity(summoned)) {
                        if (titanUuid == null) titanUuid = summoned.getUUID();
                        titanUuids.add(summoned.getUUID());
                    }
                }
            }
            level.sendParticles(ParticleTypes.PORTAL, getX(), getY(0.5D), getZ(), 28, 0.6D, 0.8D, 0.6D, 0.15D);
        }
    }

    /**
     * Keeps one Thornment (placed 3 blocks along +x) and one Kopesh (3 blocks along -x), following
     * the shared order: cooldown, wait on a tracked UUID, adopt, summon.
     */
    private void ensureRassimovPair(ServerLevel level, TitanDefinition definition) {
        boolean kopesh = definition == TitanDefinition.KOPESH;
        if (TitanService.remainingCooldown(this, definition, null) > 0L) return;
        UUID storedUuid = kopesh ? rassimovKopeshUuid : rassimovThornmentUuid;
        TitanEntity entity = storedUuid == null ? null : findTitan(level, storedUuid);
        boolean waitingForTrackedTitan = storedUuid != null && entity == null;
        if (waitingForTrackedTitan) return;
        if (entity == null) {
            List<TitanEntity> owned = findOwnedTitans(level, definition);
            if (!owned.isEmpty()) entity = owned.getFirst();
        }
        if (entity == null) {
            List<TitanEntity> summoned = summonTitans(level, definition, 1);
            if (!summoned.isEmpty()) {
                entity = summoned.getFirst();
                entity.moveTo(getX() + (kopesh ? -3.0D : 3.0D), entity.getY(), getZ(), getYRot(), 0.0F);
            }
        }
        if (entity != null) {
            if (kopesh) rassimovKopeshUuid = entity.getUUID();
            else rassimovThornmentUuid = entity.getUUID();
            titanUuids.add(entity.getUUID());
        }
    }

    /**
     * Dark Pharaoh for the Redcap phase, placed 3 blocks along -z when summoned.
     */
    private void ensureRassimovPharaoh(ServerLevel level) {
        if (TitanService.remainingCooldown(this, TitanDefinition.DARK_PHARAOH, null) > 0L) return;
        TitanEntity pharaoh = rassimovPharaohUuid == null ? null
                : findTitan(level, rassimovPharaohUuid);
        boolean waitingForTrackedPharaoh = rassimovPharaohUuid != null && pharaoh == null;
        if (waitingForTrackedPharaoh) return;
        if (pharaoh == null) {
            List<TitanEntity> owned = findOwnedTitans(level, TitanDefinition.DARK_PHARAOH);
            if (!owned.isEmpty()) pharaoh = owned.getFirst();
        }
        if (pharaoh == null) {
            List<TitanEntity> summoned = summonTitans(level, TitanDefinition.DARK_PHARAOH, 1);
            if (!summoned.isEmpty()) {
                pharaoh = summoned.getFirst();
                pharaoh.moveTo(getX(), pharaoh.getY(), getZ() - 3.0D, getYRot(), 0.0F);
            }
        }
        if (pharaoh != null) {
            rassimovPharaohUuid = pharaoh.getUUID();
            titanUuids.add(pharaoh.getUUID());
        }
    }

    /**
     * Sekhmet for the Anubian phase, placed 3 blocks along +z when summoned.
     */
    private void ensureRassimovSekhmet(ServerLevel level) {
        if (TitanService.remainingCooldown(this, TitanDefinition.SEKHMET, null) > 0L) return;
        TitanEntity sekhmet = rassimovSekhmetUuid == null ? null
                : findTitan(level, rassimovSekhmetUuid);
        boolean waitingForTrackedSekhmet = rassimovSekhmetUuid != null && sekhmet == null;
        if (waitingForTrackedSekhmet) return;
        if (sekhmet == null) {
            List<TitanEntity> owned = findOwnedTitans(level, TitanDefinition.SEKHMET);
            if (!owned.isEmpty()) sekhmet = owned.getFirst();
        }
        if (sekhmet == null) {
            List<TitanEntity> summoned = summonTitans(level, TitanDefinition.SEKHMET, 1);
            if (!summoned.isEmpty()) {
                sekhmet = summoned.getFirst();
                sekhmet.moveTo(getX(), sekhmet.getY(), getZ() + 3.0D, getYRot(), 0.0F);
            }
        }
        if (sekhmet != null) {
            rassimovSekhmetUuid = sekhmet.getUUID();
            titanUuids.add(sekhmet.getUUID());
        }
    }

    /**
     * Icarus for SOPHIE, placed 3 blocks along -x when summoned and tracked separately from her
     * main titan.
     */
    private void ensureSophieIcarus(ServerLevel level) {
        if (TitanService.remainingCooldown(this, TitanDefinition.ICARUS, null) > 0L) return;
        TitanEntity icarus = sophieIcarusUuid == null ? null
                : findTitan(level, sophieIcarusUuid);
        if (sophieIcarusUuid != null && icarus == null) return;
        if (icarus == null) {
            List<TitanEntity> owned = findOwnedTitans(level, TitanDefinition.ICARUS);
            if (!owned.isEmpty()) icarus = owned.getFirst();
        }
        if (icarus == null) {
            List<TitanEntity> summoned = summonTitans(level, TitanDefinition.ICARUS, 1);
            if (!summoned.isEmpty()) {
                icarus = summoned.getFirst();
                icarus.moveTo(getX() - 3.0D, icarus.getY(), getZ(), getYRot(), 0.0F);
            }
        }
        if (icarus != null) {
            sophieIcarusUuid = icarus.getUUID();
            titanUuids.add(icarus.getUUID());
        }
    }

    /**
     * ZALIA_MOON's pair: Gareon at +3 x becomes the primary titan, while Kilthane at -3 x is
     * tracked only in its own field.
     */
    private void ensureZaliaTitan(ServerLevel level, TitanDefinition definition) {
        if (TitanService.remainingCooldown(this, definition, null) > 0L) return;
        UUID storedUuid = definition == TitanDefinition.GAREON ? zaliaGareonUuid : zaliaKilthaneUuid;
        TitanEntity entity = storedUuid == null ? null : findTitan(level, storedUuid);
        if (storedUuid != null && entity == null) return;
        if (entity == null) {
            List<TitanEntity> owned = findOwnedTitans(level, definition);
            if (!owned.isEmpty()) entity = owned.getFirst();
        }
        if (entity == null) {
            List<TitanEntity> summoned = summonTitans(level, definition, 1);
            if (!summoned.isEmpty()) {
                entity = summoned.getFirst();
                double side = definition == TitanDefinition.GAREON ? 3.0D : -3.0D;
                entity.moveTo(getX() + side, entity.getY(), getZ(), getYRot(), 0.0F);
            }
        }
        if (entity != null) {
            if (definition == TitanDefinition.GAREON) {
                zaliaGareonUuid = entity.getUUID();
                titanUuid = entity.getUUID();
            } else {
                zaliaKilthaneUuid = entity.getUUID();
            }
            titanUuids.add(entity.getUUID());
        }
    }

    private void commandTitans(ServerLevel level, LivingEntity target) {
        // Multi-titan roles command every owned titan of their listed forms. Other seekers command
        // the primary titan and stop there, unless the form is STRIX or the primary is missing;
        // then every owned titan of the current form within 72 blocks is commanded.
        if (isZaliaMoon()) {
            for (TitanDefinition definition : new TitanDefinition[]{TitanDefinition.GAREON, TitanDefinition.KILTHANE}) {
                for (TitanEntity titan : findOwnedTitans(level, definition)) titan.setTarget(target);
            }
            return;
        }
        if (isLokLambert()) {
            for (TitanDefinition definition : new TitanDefinition[]{TitanDefinition.FREELANCER, TitanDefinition.LINDORM}) {
                for (TitanEntity titan : findOwnedTitans(level, definition)) titan.setTarget(target);
            }
            return;
        }
        if (isDenFears()) {
            for (TitanDefinition definition : new TitanDefinition[]{TitanDefinition.VIGILANTE, TitanDefinition.FREELANCER}) {
                for (TitanEntity titan : findOwnedTitans(level, definition)) titan.setTarget(target);
            }
            return;
        }
        if (faction == SeekerFaction.DANTE) {
            for (TitanDefinition definition : new TitanDefinition[]{TitanDefinition.SOLWING, TitanDefinition.CALIBAN,
                    TitanDefinition.METAGOLEM}) {
                for (TitanEntity titan : findOwnedTitans(level, definition)) titan.setTarget(target);
            }
            return;
        }
        if (titanUuid != null) {
            TitanEntity titan = findTitan(level, titanUuid);
            if (titan != null) {
                titan.setTarget(target);
                if (titanDefinition() != TitanDefinition.STRIX) return;
            }
        }
        TitanDefinition definition = titanDefinition();
        for (TitanEntity titan : level.getEntitiesOfClass(TitanEntity.class, getBoundingBox().inflate(72.0),
                candidate -> candidate.isAlive() && candidate.definition() == definition && getUUID().equals(candidate.getOwnerUUID()))) {
            titan.setTarget(target);
        }
    }

    /**
     * LOK_LAMBERT's pair: Baselaird at +3 x becomes primary, while Lindorm at -3 x is tracked in
     * its own field.
     */
    private void ensureLokTitan(ServerLevel level, TitanDefinition definition) {
        if (TitanService.remainingCooldown(this, definition, null) > 0L) return;
        UUID storedUuid = definition == TitanDefinition.BASELAIRD ? lokBaselairdUuid : lokLindormUuid;
        TitanEntity entity = storedUuid == null ? null : findTitan(level, storedUuid);
        if (storedUuid != null && entity == null) return;
        if (entity == null) {
            List<TitanEntity> owned = findOwnedTitans(level, definition);
            if (!owned.isEmpty()) entity = owned.getFirst();
        }
        if (entity == null) {
            List<TitanEntity> summoned = summonTitans(level, definition, 1);
            if (!summoned.isEmpty()) {
                entity = summoned.getFirst();
                double side = definition == TitanDefinition.BASELAIRD ? 3.0D : -3.0D;
                entity.moveTo(getX() + side, entity.getY(), getZ(), getYRot(), 0.0F);
            }
        }
        if (entity != null) {
            if (definition == TitanDefinition.BASELAIRD) {
                lokBaselairdUuid = entity.getUUID();
                titanUuid = entity.getUUID();
            } else {
                lokLindormUuid = entity.getUUID();
            }
            titanUuids.add(entity.getUUID());
        }
    }

    private void ensureDenTitan(ServerLevel level) {
        // Den uses Vigilante first and falls back to Freelancer; a tracked Freelancer ends the search.
        if (denFreelancerUuid != null) return;
        // Tries Vigilante first. A false result means no Vigilante could be produced, so
        // Freelancer is tried next.
        if (ensureDenTitan(level, TitanDefinition.VIGILANTE)) return;
        ensureDenTitan(level, TitanDefinition.FREELANCER);
    }

    /**
     * Returns true when the form is handled: waiting on a tracked UUID that does not resolve,
     * adopting a titan, or a fresh summon. Returns false only when no titan exists and the form is
     * recovering or the summon failed. Either form becomes primary; Vigilante spawns at +3 x and
     * Freelancer at -3 x.
     */
    private boolean ensureDenTitan(ServerLevel level, TitanDefinition definition) {
        boolean vigilante = definition == TitanDefinition.VIGILANTE;
        UUID storedUuid = vigilante ? denVigilanteUuid : denFreelancerUuid;
        TitanEntity entity = storedUuid == null ? null : findTitan(level, storedUuid);
        if (storedUuid != null && entity == null) return true;
        if (entity == null) {
            List<TitanEntity> owned = findOwnedTitans(level, definition);
            if (!owned.isEmpty()) entity = owned.getFirst();
        }
        if (entity == null) {
            if (TitanService.remainingCooldown(this, definition, null) > 0L) return false;
            List<TitanEntity> summoned = summonTitans(level, definition, 1);
            if (summoned.isEmpty()) return false;
            entity = summoned.getFirst();
            entity.moveTo(getX() + (vigilante ? 3.0D : -3.0D), entity.getY(), getZ(), getYRot(), 0.0F);
        }
        if (vigilante) denVigilanteUuid = entity.getUUID();
        else denFreelancerUuid = entity.getUUID();
        titanUuid = entity.getUUID();
        titanUuids.add(entity.getUUID());
        return true;
    }

    // Harrison keeps one titan out at a time: Antedeluvian, or Marauder while Antedeluvian recovers.
    private void ensureHarrisonTitan(ServerLevel level) {
        // The first form with an owned titan (Antedeluvian is checked first) becomes active and
        // primary; every other owned titan of either form is recalled.
        for (TitanDefinition definition : new TitanDefinition[]{TitanDefinition.ANTEDELUVIAN, TitanDefinition.MARAUDER}) {
            List<TitanEntity> owned = findOwnedTitans(level, definition);
            if (!owned.isEmpty()) {
                TitanEntity active = owned.getFirst();
                titanUuid = active.getUUID();
                titanUuids.add(active.getUUID());
                harrisonCurrent = definition;
                for (TitanDefinition recall : new TitanDefinition[]{TitanDefinition.ANTEDELUVIAN, TitanDefinition.MARAUDER}) {
                    for (TitanEntity titan : findOwnedTitans(level, recall)) {
                        if (titan != active && !titan.isRecalling()) titan.beginRecall();
                    }
                }
                return;
            }
        }
        // With no titan out, Antedeluvian is summoned if ready, otherwise Marauder if ready,
        // otherwise nothing. A summon resets tracking to just the new titan.
        TitanDefinition next = TitanService.remainingCooldown(this, TitanDefinition.ANTEDELUVIAN, null) <= 0L ? TitanDefinition.ANTEDELUVIAN
                : TitanService.remainingCooldown(this, TitanDefinition.MARAUDER, null) <= 0L ? TitanDefinition.MARAUDER : null;
        if (next == null) return;
        List<TitanEntity> summoned = summonTitans(level, next, 1);
        if (summoned.isEmpty()) return;
        TitanEntity active = summoned.getFirst();
        harrisonCurrent = next; titanUuid = active.getUUID();
        titanUuids.clear(); titanUuids.add(active.getUUID());
    }

    private void ensureDanteTitan(ServerLevel level, TitanDefinition definition) {
        // Only Solwing and Caliban are handled. Solwing at +3 x becomes primary; Caliban at -3 x
        // is tracked in its own field.
        if (definition != TitanDefinition.SOLWING && definition != TitanDefinition.CALIBAN) return;
        if (TitanService.remainingCooldown(this, definition, null) > 0L) return;
        UUID storedUuid = definition == TitanDefinition.SOLWING ? danteSolwingUuid : danteCalibanUuid;
        TitanEntity entity = storedUuid == null ? null : findTitan(level, storedUuid);
        if (storedUuid != null && entity == null) return;
        if (entity == null) {
            List<TitanEntity> owned = findOwnedTitans(level, definition);
            if (!owned.isEmpty()) entity = owned.getFirst();
        }
        if (entity == null) {
            List<TitanEntity> summoned = summonTitans(level, definition, 1);
            if (!summoned.isEmpty()) {
                entity = summoned.getFirst();
                double side = definition == TitanDefinition.SOLWING ? 3.0D : -3.0D;
                entity.moveTo(getX() + side, entity.getY(), getZ(), getYRot(), 0.0F);
            }
        }
        if (entity != null) {
            if (definition == TitanDefinition.SOLWING) {
                danteSolwingUuid = entity.getUUID();
                titanUuid = entity.getUUID();
            } else {
                danteCalibanUuid = entity.getUUID();
            }
            titanUuids.add(entity.getUUID());
        }
    }

    @Nullable
    private static TitanEntity findTitan(ServerLevel level, UUID uuid) {
        // Searches every level of the server, so a titan in another dimension still counts as
        // tracked; dead titans count as missing.
        for (ServerLevel candidateLevel : level.getServer().getAllLevels()) {
            if (candidateLevel.getEntity(uuid) instanceof TitanEntity titan && titan.isAlive()) return titan;
        }
        return null;
    }

    private List<TitanEntity> findOwnedTitans(ServerLevel level, TitanDefinition definition) {
        // The scan is cached for one tick and one definition.
        long now = level.getGameTime();
        // Repeated lookups of the same form within one tick reuse the last scan, with dead titans
        // filtered out; a lookup of another form replaces the cache. The 96-block radius is wider
        // than the 72 blocks used for commanding.
        if (now == ownedTitanScanTick && definition == ownedTitanScanDef) {
            ownedTitanScan.removeIf(entity -> !entity.isAlive());
            return ownedTitanScan;
        }
        ownedTitanScanTick = now;
        ownedTitanScanDef = definition;
        ownedTitanScan = level.getEntitiesOfClass(TitanEntity.class, getBoundingBox().inflate(96.0),
                entity -> entity.isAlive() && entity.definition() == definition
                        && getUUID().equals(entity.getOwnerUUID()));
        return ownedTitanScan;
    }
    /**
     * Cache state for findOwnedTitans; starting at Long.MIN_VALUE makes the first call always
     * scan.
     */
    private long ownedTitanScanTick = Long.MIN_VALUE;
    @Nullable private TitanDefinition ownedTitanScanDef;
    private List<TitanEntity> ownedTitanScan = List.of();

    private boolean castProjectile(ServerLevel level, LivingEntity target, SpellDefinition spell) {
        // Gates: silence, HIPPOLYTA holding back, and the Thor casting rules. A failure returns
        // false, and every caller sets a spell cooldown only on true.
        if (BuffManager.hasFlag(this, BuffManager.Flag.SILENCED)) return false;
        if (isHippolyta() && AmazonQueen.holdsBack(this, false)) return false;
        if (isThorPeople() && !ThorGuardians.mayCast(this, spell)) return false;
        // Catalog and new spells run their own action instead of a plain projectile.
        if (CatalogSpells.handles(spell)) {
            // Catalog spells also need canNpcCast; a null action means the spell declined to
            // start.
            if (!spell.canNpcCast()) return false;
            NewSpells.Action action = CatalogSpells.begin(this, spell, target);
            if (action == null) return false;
            getLookControl().setLookAt(target, 40.0F, 40.0F);
            // Animated spells return true as soon as the animation starts; the action runs, and
            // the sound plays, at its end if the seeker is still alive.
            if (SpellCastAnimations.animated(spell)) {
                SpellCastAnimations.cast(this, spell, target, () -> {
                    if (isAlive() && action.run()) SpellSoundscape.cast(level, this, spell);
                });
                return true;
            }
            boolean performed = action.run();
            if (performed) {
                SpellSoundscape.cast(level, this, spell);
                SpellCastAnimations.visual(this, spell, target);
            }
            return performed;
        }
        // New spells follow the same pattern, without the canNpcCast check.
        if (NewSpells.handles(spell)) {
            NewSpells.Action action = NewSpells.begin(this, spell, target);
            if (action == null) return false;
            getLookControl().setLookAt(target, 40.0F, 40.0F);
            if (SpellCastAnimations.animated(spell)) {
                SpellCastAnimations.cast(this, spell, target, () -> {
                    if (isAlive() && action.run()) SpellSoundscape.cast(level, this, spell);
                });
                return true;
            }
            boolean performed = action.run();
            if (performed) {
                SpellSoundscape.cast(level, this, spell);
                SpellCastAnimations.visual(this, spell, target);
            }
            return performed;
        }
        // Plain projectiles draw energy for darkwave, village protectors, companions and
        // combat-brain users; for these, a cast without enough energy fails at once.
        boolean drainsEnergy = spell == SpellDefinition.DARKWAVE || isVillageProtector() || companion != null || usesCombatBrain();
        if (drainsEnergy && !SeekerManager.hasEnergy(this, spell.energyCost())) return false;
        if (SpellCastAnimations.animated(spell)) {
            // The projectile is fired when the cast animation completes.
            getLookControl().setLookAt(target, 40.0F, 40.0F);
            // The deferred shot is skipped if the caster or the target died or the target was
            // removed; the caller has already seen true.
            SpellCastAnimations.cast(this, spell, target, () -> {
                if (!target.isAlive() || target.isRemoved() || !isAlive()) return;
                fireCastProjectile(level, target, spell, drainsEnergy);
            });
            return true;
        }
        boolean fired = fireCastProjectile(level, target, spell, drainsEnergy);
        if (fired) SpellCastAnimations.visual(this, spell, target);
        return fired;
    }

    private boolean fireCastProjectile(ServerLevel level, LivingEntity target, SpellDefinition spell,
            boolean drainsEnergy) {
        // Energy is checked again at fire time, since an animated cast fires later than it was
        // started.
        if (drainsEnergy && !SeekerManager.hasEnergy(this, spell.energyCost())) return false;
        SpellProjectileEntity projectile = SpellEffects.spawnProjectile(level, this, spell, 1.0F);
        if (projectile == null) return false;
        // Fired from 80% of eye height above the feet; darkwave flies at 3.2, other spells at
        // 2.35.
        Vec3 origin = position().add(0.0D, getEyeHeight() * 0.8D, 0.0D);
        float speed = spell == SpellDefinition.DARKWAVE ? 3.2F : 2.35F;
        if (!SpellEffects.aimAtTarget(projectile, origin, target, speed, 0.5F)) return false;
        if (!level.addFreshEntity(projectile)) return false;
        // Energy is consumed only after the projectile is in the world. If consuming fails, the
        // projectile is discarded and the cast counts as failed.
        if (drainsEnergy && !SeekerManager.consumeEnergy(this, spell.energyCost())) {
            projectile.discard();
            return false;
        }
        // Doublespell fires a second projectile from a point offset sideways.
        if (CatalogSpells.Doublespell.consume(this, spell)) {
            // The second shot starts 0.45 blocks to one side of the first, perpendicular to the
            // horizontal line to the target. Aiming along +x gives a side vector along +z and an
            // origin shifted 0.45 toward -z. No energy is consumed for it here.
            SpellProjectileEntity second = SpellEffects.spawnProjectile(level, this, spell, 1.0F);
            if (second != null) {
                Vec3 toTarget = target.getBoundingBox().getCenter().subtract(origin);
                Vec3 side = new Vec3(-toTarget.z, 0.0D, toTarget.x);
                Vec3 secondOrigin = origin.subtract(side.lengthSqr() < 1.0E-4D
                        ? Vec3.ZERO : side.normalize().scale(0.45D));
                if (SpellEffects.aimAtTarget(second, secondOrigin, target, speed, 0.5F)) {
                    level.addFreshEntity(second);
                }
            }
        }
        level.sendParticles(ParticleTypes.ENCHANT, origin.x, origin.y, origin.z, 14, 0.25D, 0.3D, 0.25D, 0.08D);
        SpellSoundscape.cast(level, this, spell);
        SpellCastAnimation castAnimation = SpellCastAnimation.forSpell(spell);
        if (castAnimation != null) SpellCastAnimations.handParticles(level, this, castAnimation, 5);
        return true;
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        // Village protectors never melee.
        if (isVillageProtector()) return false;
        // Read before the vanilla hit, so GrierTactics receives the armed state from before the
        // swing.
        boolean grierArmed = isGrier() && FistManager.isArmed(this);
        boolean hit = super.doHurtTarget(target);
        // If the vanilla melee against a player fails, a generic hit with the attack damage is applied.
        if (!hit && target instanceof Player && level() instanceof ServerLevel) {
            // A vanilla hit that fails against a player on the server is retried as generic damage
            // equal to the attack attribute. On success the usual bookkeeping and attack sound
            // follow.
            float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
            if (damage > 0.0F) {
                hit = target.hurt(damageSources().source(DamageTypes.GENERIC, this), damage);
                if (hit) {
                    setLastHurtMob(target);
                    playAttackSound();
                }
            }
        }
        // Successful hits add flames for triggered DANTE seekers and hand off to KielTactics or
        // GrierTactics for those roles.
        if (hit && faction == SeekerFaction.DANTE && danteTriggered && level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.FLAME, target.getX(), target.getY(0.5D), target.getZ(), 22, 0.35D, 0.45D, 0.35D, 0.08D);
            playSound(SoundEvents.PLAYER_ATTACK_STRONG, 1.0F, 0.72F);
        }
        if (hit && isKiel() && target instanceof LivingEntity living) KielTactics.onMeleeHit(this, living);
        if (hit && isGrier() && target instanceof LivingEntity living) {
            GrierTactics.onMeleeHit(this, living, grierArmed);
        }
        return hit;
    }

    public void alertCasterwillAllies(Player attacker) {
        // Angers this seeker, and every CASTERWILL seeker and Avalon guardian titan within 48
        // blocks, at the player for 600 ticks. Allies and guardians that already have a target
        // keep it.
        if (!(level() instanceof ServerLevel level)) return;
        angerAt(attacker, 600L);
        setTarget(attacker);
        for (SeekerNpcEntity ally : level.getEntitiesOfClass(SeekerNpcEntity.class, getBoundingBox().inflate(48.0),
                candidate -> candidate != this && candidate.isAlive() && candidate.faction() == SeekerFaction.CASTERWILL)) {
            ally.angerAt(attacker, 600L);
            if (ally.getTarget() == null) ally.setTarget(attacker);
        }
        for (TitanEntity guardian : level.getEntitiesOfClass(TitanEntity.class, getBoundingBox().inflate(48.0),
                candidate -> candidate.isAlive() && candidate.isAvalonGuardian())) {
            guardian.angerAt(attacker, 600L);
            if (guardian.getTarget() == null) guardian.setTarget(attacker);
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // SCARLET_BYRNE takes damage only from sources that bypass invulnerability.
        if (isScarlet() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        // Projectile owners are credited too, so an arrow or spell from a hero alliance ally is
        // ignored. The attacker variable below uses only the direct source entity.
        LivingEntity attributedAttacker = source.getEntity() instanceof LivingEntity living ? living
                : source.getDirectEntity() instanceof TraceableEntity traceable
                && traceable.getOwner() instanceof LivingEntity owner ? owner : null;
        if (areHeroAllianceAllies(this, attributedAttacker)) return false;
        // Player damage triggers a DANTE seeker and rallies CASTERWILL allies.
        if (!level().isClientSide && faction == SeekerFaction.DANTE && source.getEntity() instanceof Player attacker) {
            triggerDante(attacker);
        }
        if (!level().isClientSide && faction == SeekerFaction.CASTERWILL && source.getEntity() instanceof Player attacker) {
            alertCasterwillAllies(attacker);
        }
        LivingEntity attacker = source.getEntity() instanceof LivingEntity living ? living : null;
        if (!level().isClientSide && companion != null) {
            long now = level().getGameTime();
            // Downed companions ignore damage that does not bypass invulnerability, and a
            // non-allied attacker becomes engaged.
            if ((companion.isDowned(now) || isDownedSynced()) && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
            if (attacker != null && !isAlliedTo(attacker)) brain().engage(attacker);
            // Hits from the owner, or from any player against an unrecruited companion, go to
            // CompanionService first.
            if (attacker instanceof ServerPlayer player && (companion.isOwner(player.getUUID()) || !companion.isRecruited())) {
                CompanionService.onHurtByPlayer(this, player, amount);
                // Recruits take half damage from their owner, never lethal.
                if (companion.isRecruited()) {
                    // Example: at 6 health, an owner's 14 damage halves to 7, then caps at 5, so
                    // the recruit keeps 1 health.
                    amount *= 0.5F;
                    if (amount >= getHealth()) amount = Math.max(0.0F, getHealth() - 1.0F);
                }
            }
            if (attacker instanceof ServerPlayer player && !companion.isRecruited()) brain().engage(player);
        }
        if (!level().isClientSide && supportsNpcSpellBuffs()
                && source.getDirectEntity() instanceof SpellProjectileEntity spell) {
            // Spell projectiles hitting buff-capable seekers are reduced through
            // guardedSpellDamage. A hit reduced to nothing still counts as a threat and returns
            // false.
            amount = SpellEffects.guardedSpellDamage(this, amount, spell.spell());
            if (isHonorguardActive() && !spell.spell().bypassesHonorguard()) {
                playSound(SoundEvents.SHIELD_BLOCK, 0.9F, 0.9F);
            }
            if (amount <= 0.0F) {
                if (attacker != null) onDirectlyThreatened(attacker);
                return false;
            }
        }
        // A lethal hit on a recruit may be intercepted by the companion service.
        if (!level().isClientSide && companion != null && companion.isRecruited() && !realDeathAllowed
                && SpellDamage.landing(this, amount) >= getHealth() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && CompanionService.interceptLethal(this)) {
            // An intercepted blow plays hurt feedback and reports a hit without applying damage.
            hurtTime = 10; hurtDuration = 10; playHurtSound(source);
            return true;
        }
        // A lethal hit on Hippolyta may be intercepted by the Amazon queen logic.
        if (!level().isClientSide && isHippolyta()
                && SpellDamage.landing(this, amount) >= getHealth()
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && AmazonQueen.onLethalBlow(this, source)) {
            hurtTime = 10; hurtDuration = 10; playHurtSound(source);
            return true;
        }
        // After a real hit come the Amazon hooks, then the combat-brain reaction, then threat
        // handling, which may retarget and anger a player attacker.
        boolean hit = super.hurt(source, amount);
        if (hit && !level().isClientSide && isAmazon()) AmazonQueen.onAmazonHurt(this, source);
        if (hit && !level().isClientSide && usesCombatBrain()) combatBrain().onHurt(source, amount);
        if (hit && !level().isClientSide && attacker != null) onDirectlyThreatened(attacker);
        return hit;
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean playerKill) {
        // Amulet drops come on top of vanilla loot; the role checks below decide which amulet, if
        // any.
        super.dropCustomDeathLoot(level, source, playerKill);
        boolean seekerOwned = companion != null || faction == SeekerFaction.INDEPENDENT && role == NpcRole.STANDARD;
        // Amazons, seekers from an Amazon assault and Thor people drop no amulets.
        if (isAmazon() || getPersistentData().getBoolean(AMAZON_ASSAULT)) return;
        // Thor people drop none either.
        if (isThorPeople()) return;
        // Without a player kill, only SOPHIE, seized, ZALIA_MOON, LOK_LAMBERT, DEN_FEARS and
        // village protector seekers drop an amulet. DANTE seekers and seeker-owned ones
        // (companions and generic INDEPENDENT seekers) never drop one.
        if (!playerKill && !sophie && !getPersistentData().getBoolean(LANCELOT_SEIZED)
                && !isZaliaMoon() && !isLokLambert() && !isDenFears() && !isVillageProtector() || faction == SeekerFaction.DANTE || seekerOwned) return;
        // Mostly mirrors titanDefinition, with these differences. RASSIMOV drops Anubian, or under
        // Pendragon a Cavalier only when seized. ZALIA_MOON drops Gareon or Kilthane at random,
        // LOK_LAMBERT drops Kipperin, HARRISON_FEARS always drops Antedeluvian, and SCARLET_BYRNE
        // and SHAUNA drop nothing.
        TitanDefinition titan = switch (role) {
            case SOPHIE -> TitanDefinition.SABRIEL;
            case RASSIMOV -> getPersistentData().getBoolean(LANCELOT_PENDRAGON)
                    ? getPersistentData().getBoolean(LANCELOT_SEIZED) ? TitanDefinition.CAVALIER : null
                    : TitanDefinition.ANUBIAN;
            case ORGANIZATION_SUIT -> organizationSuitTitan();
            case ENFORCER_SUIT -> TitanDefinition.ENFORCER;
            case DESERT_SEEKER -> TitanDefinition.SEKHMET;
            case PHARAOH_SUIT -> TitanDefinition.DARK_PHARAOH;
            case BONELASHER_SUIT -> TitanDefinition.BONELASHER;
            case CASTERWILL_HUNTER -> TitanDefinition.PSIKOFEN;
            case TANTRAS -> TitanDefinition.JERICHO;
            case KLAUS -> TitanDefinition.BRAHE;
            case PROFESSOR -> TitanDefinition.ARAKNOS;
            case ZALIA_MOON -> getRandom().nextBoolean() ? TitanDefinition.GAREON : TitanDefinition.KILTHANE;
            case LOK_LAMBERT -> TitanDefinition.KIPPERIN;
            case SCARLET_BYRNE, SHAUNA -> null;
            case WIND -> TitanDefinition.SHAKRIT;
            case HARRISON_FEARS -> TitanDefinition.ANTEDELUVIAN;
            case DEN_FEARS -> TitanDefinition.VIGILANTE;
            case VILLAGE_PROTECTOR -> TitanDefinition.IRON_GOLEM;
            case KIEL -> TitanDefinition.VULCANA;
            case GRIER -> TitanDefinition.BREAKER;
            default -> titanDefinition();
        };
        // Castle guards drop two copies.
        int amulets = faction == SeekerFaction.PROFESSOR_CASTLE_GUARD ? 2 : 1;
        for (int i = 0; i < amulets && titan != null; i++) {
            spawnAtLocation(new ItemStack(ModItems.amulet(titan)));
        }
        // Rassimov also drops Thornment and Kopesh, unless he is Lancelot's Pendragon.
        if (role == NpcRole.RASSIMOV && !getPersistentData().getBoolean(LANCELOT_PENDRAGON)) {
            spawnAtLocation(new ItemStack(ModItems.amulet(TitanDefinition.THORNMENT)));
            spawnAtLocation(new ItemStack(ModItems.amulet(TitanDefinition.KOPESH)));
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("HuntikVariant", variant());
        tag.putString("HuntikNpcRole", role.name());
        if (role == NpcRole.GRIER) tag.putString("GrierStance", grierStance.name());
        if (isThorPeople()) tag.putBoolean("HuntikThorHostile", thorHostile);
        // Resolving the suit titan here also caches it, unless this is still the first tick.
        if (role == NpcRole.ORGANIZATION_SUIT) tag.putString("HuntikSuitTitan", organizationSuitTitan().id());
        if (role == NpcRole.STANDARD && faction == SeekerFaction.BLOOD_SPIRAL)
            tag.putString("HuntikBloodSpiralTitan", bloodSpiralTitan().id());
        tag.putLong("HuntikAngerUntil", angerUntilTick);
        if (angryAtPlayer != null) tag.putUUID("HuntikAngryAtPlayer", angryAtPlayer);
        tag.putBoolean("DanteTriggered", danteTriggered);
        tag.putBoolean("CasterwillPairChecked", casterwillPairChecked);
        tag.putBoolean("HuntikRassimov", rassimov);
        tag.putBoolean("HuntikRassimovRedcapPhase", rassimovRedcapPhase);
        tag.putBoolean("HuntikRassimovAnubianPhase", rassimovAnubianPhase);
        CompoundTag cooldowns = new CompoundTag();
        // Cooldowns are stored as absolute end times under each definition id.
        titanCooldowns.forEach(cooldowns::putLong);
        tag.put("HuntikTitanCooldowns", cooldowns);
        if (titanUuid != null) tag.putUUID("HuntikTitan", titanUuid);
        if (zaliaGareonUuid != null) tag.putUUID("HuntikZaliaGareon", zaliaGareonUuid);
        if (sophieIcarusUuid != null) tag.putUUID("HuntikSophieIcarus", sophieIcarusUuid);
        if (rassimovThornmentUuid != null) tag.putUUID("HuntikRassimovThornment", rassimovThornmentUuid);
        if (rassimovKopeshUuid != null) tag.putUUID("HuntikRassimovKopesh", rassimovKopeshUuid);
        if (rassimovPharaohUuid != null) tag.putUUID("HuntikRassimovPharaoh", rassimovPharaohUuid);
        if (rassimovSekhmetUuid != null) tag.putUUID("HuntikRassimovSekhmet", rassimovSekhmetUuid);
        if (zaliaKilthaneUuid != null) tag.putUUID("HuntikZaliaKilthane", zaliaKilthaneUuid);
        if (lokBaselairdUuid != null) tag.putUUID("HuntikLokBaselaird", lokBaselairdUuid);
        if (lokLindormUuid != null) tag.putUUID("HuntikLokLindorm", lokLindormUuid);
        if (denVigilanteUuid != null) tag.putUUID("HuntikDenVigilante", denVigilanteUuid);
        if (denFreelancerUuid != null) tag.putUUID("HuntikDenFreelancer", denFreelancerUuid);
        if (danteSolwingUuid != null) tag.putUUID("HuntikDanteSolwing", danteSolwingUuid);
        if (danteCalibanUuid != null) tag.putUUID("HuntikDanteCaliban", danteCalibanUuid);
        if (danteMetagolemUuid != null) tag.putUUID("HuntikDanteMetagolem", danteMetagolemUuid);
        tag.putBoolean("HuntikDanteMetagolemSummoned", danteMetagolemSummoned);
        tag.putBoolean("HuntikProfEntourage", professorEntourageSummoned);
        tag.putBoolean("HuntikProfReinforced", professorReinforcementsSummoned);
        if (professorRedcapUuid != null) tag.putUUID("HuntikProfRedcap", professorRedcapUuid);
        if (companion != null) tag.put("HuntikCompanion", companion.save(registryAccess()));
        tag.putBoolean("HuntikProfileChecked", companionProfileChecked);
        // Brain data survives a save even if the brain was never created after loading.
        if (combatBrain != null) combatBrain.save(tag);
        else if (pendingCombatBrainTag != null) tag.put("HuntikSeekerAi", pendingCombatBrainTag.getCompound("HuntikSeekerAi"));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // An unknown role name falls back to STANDARD.
        if (tag.contains("HuntikNpcRole", Tag.TAG_STRING)) {
            try { role = NpcRole.valueOf(tag.getString("HuntikNpcRole")); }
            catch (IllegalArgumentException ignored) { role = NpcRole.STANDARD; }
        }
        if (tag.contains("GrierStance", Tag.TAG_STRING)) {
            // Applied through setGrierStance, which may also drop a target the new stance forbids.
            setGrierStance(GrierStance.fromTag(tag.getString("GrierStance")));
        }
        thorHostile = tag.getBoolean("HuntikThorHostile");
        // Without a saved id, the suit titan falls back to MINDRONE or ENFORCER chosen from the
        // UUID.
        if (role == NpcRole.ORGANIZATION_SUIT)
            suitTitan = TitanDefinition.byId(tag.getString("HuntikSuitTitan")).orElse(
                    Math.floorMod(getUUID().getLeastSignificantBits(), 3) == 0
                            ? TitanDefinition.MINDRONE : TitanDefinition.ENFORCER);
        angerUntilTick = tag.getLong("HuntikAngerUntil");
        angryAtPlayer = tag.hasUUID("HuntikAngryAtPlayer") ? tag.getUUID("HuntikAngryAtPlayer") : null;
        int savedVariant = tag.getInt("HuntikVariant");
        // Blood Spiral variant 2 is an old save of Rassimov.
        boolean oldRassimov = faction == SeekerFaction.BLOOD_SPIRAL && savedVariant == 2;
        // Any RASSIMOV marker turns this seeker into RASSIMOV of the ORGANIZATION faction and
        // installs his combat goal.
        if (rassimov || tag.getBoolean("HuntikRassimov") || oldRassimov
                || role == NpcRole.RASSIMOV) {
            rassimov = true;
            role = NpcRole.RASSIMOV;
            faction = SeekerFaction.ORGANIZATION;
            enableRassimovCombatGoal();
        }
        rassimovRedcapPhase = rassimov && tag.getBoolean("HuntikRassimovRedcapPhase");
        // A Redcap phase implies the Anubian phase; an alternative Thornment phase key also sets
        // it.
        rassimovAnubianPhase = rassimov && (tag.getBoolean("HuntikRassimovAnubianPhase")
                || tag.getBoolean("HuntikRassimovThornmentPhase") || rassimovRedcapPhase);
        // RASSIMOV is forced to variant 0; others get the saved variant wrapped into range.
        setVariant(rassimov ? 0 : savedVariant);
        if (faction == SeekerFaction.BLOOD_SPIRAL && role == NpcRole.STANDARD)
            bloodSpiralTitan = TitanDefinition.byId(tag.getString("HuntikBloodSpiralTitan"))
                    .orElse(variant() == 0 ? TitanDefinition.MARAUDER : TitanDefinition.HARLEKIN);
        // Attributes are reapplied without healing; health is only clamped to the maximum.
        applyNpcAttributes(false);
        danteTriggered = tag.getBoolean("DanteTriggered");
        casterwillPairChecked = tag.getBoolean("CasterwillPairChecked");
        titanCooldowns.clear();
        if (tag.contains("HuntikTitanCooldowns", Tag.TAG_COMPOUND)) {
            CompoundTag saved = tag.getCompound("HuntikTitanCooldowns");
            for (String id : saved.getAllKeys()) {
                long until = saved.getLong(id);
                // Cooldowns that have already expired are dropped on load.
                if (until > level().getGameTime()) titanCooldowns.put(id, until);
            }
        } else if (tag.getBoolean("TitanDefeated")) {
            // The old TitanDefeated flag becomes a fresh cooldown for the current titan.
            TitanDefinition definition = titanDefinition();
            titanCooldowns.put(definition.id(), level().getGameTime()
                    + TitanService.individualCooldownTicks(definition));
        }
        // Saves without the phase flag: an Anubian cooldown means the Redcap phase was already reached.
        if (rassimov && !tag.contains("HuntikRassimovRedcapPhase", Tag.TAG_BYTE)
                && titanCooldowns.containsKey(TitanDefinition.ANUBIAN.id())) {
            rassimovRedcapPhase = true;
            rassimovAnubianPhase = true;
        }
        // Tracked UUIDs are restored as they were saved; a missing key clears the field.
        titanUuid = tag.hasUUID("HuntikTitan") ? tag.getUUID("HuntikTitan") : null;
        zaliaGareonUuid = tag.hasUUID("HuntikZaliaGareon") ? tag.getUUID("HuntikZaliaGareon") : null;
        zaliaKilthaneUuid = tag.hasUUID("HuntikZaliaKilthane") ? tag.getUUID("HuntikZaliaKilthane") : null;
        sophieIcarusUuid = tag.hasUUID("HuntikSophieIcarus") ? tag.getUUID("HuntikSophieIcarus") : null;
        rassimovThornmentUuid = tag.hasUUID("HuntikRassimovThornment")
                ? tag.getUUID("HuntikRassimovThornment") : null;
        rassimovKopeshUuid = tag.hasUUID("HuntikRassimovKopesh") ? tag.getUUID("HuntikRassimovKopesh") : null;
        rassimovPharaohUuid = tag.hasUUID("HuntikRassimovPharaoh") ? tag.getUUID("HuntikRassimovPharaoh") : null;
        rassimovSekhmetUuid = tag.hasUUID("HuntikRassimovSekhmet") ? tag.getUUID("HuntikRassimovSekhmet") : null;
        lokBaselairdUuid = tag.hasUUID("HuntikLokBaselaird") ? tag.getUUID("HuntikLokBaselaird") : null;
        lokLindormUuid = tag.hasUUID("HuntikLokLindorm") ? tag.getUUID("HuntikLokLindorm") : null;
        denVigilanteUuid = tag.hasUUID("HuntikDenVigilante") ? tag.getUUID("HuntikDenVigilante") : null;
        denFreelancerUuid = tag.hasUUID("HuntikDenFreelancer") ? tag.getUUID("HuntikDenFreelancer") : null;
        danteSolwingUuid = tag.hasUUID("HuntikDanteSolwing") ? tag.getUUID("HuntikDanteSolwing") : null;
        danteCalibanUuid = tag.hasUUID("HuntikDanteCaliban") ? tag.getUUID("HuntikDanteCaliban") : null;
        danteMetagolemUuid = tag.hasUUID("HuntikDanteMetagolem") ? tag.getUUID("HuntikDanteMetagolem") : null;
        danteMetagolemSummoned = tag.getBoolean("HuntikDanteMetagolemSummoned");
        professorEntourageSummoned = tag.getBoolean("HuntikProfEntourage");
        professorReinforcementsSummoned = tag.getBoolean("HuntikProfReinforced");
        professorRedcapUuid = tag.hasUUID("HuntikProfRedcap") ? tag.getUUID("HuntikProfRedcap") : null;
        // Role equipment is re-applied on load: the iron sword for triggered DANTE seekers and the
        // empty willblade for LOK_LAMBERT.
        if (danteTriggered && faction == SeekerFaction.DANTE) setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        if (isLokLambert()) equipEmptyWillblade();
        if (tag.contains("HuntikCompanion", Tag.TAG_COMPOUND)) {
            // Loading a companion skips the profile check and re-syncs its identity; a
            // non-negative downedUntil marks it downed.
            companion = CompanionData.load(tag.getCompound("HuntikCompanion"), registryAccess());
            companionProfileChecked = true;
            onCompanionStateChanged();
            if (companion.downedUntil >= 0L) setDownedSynced(true);
        } else companionProfileChecked = tag.getBoolean("HuntikProfileChecked");
        if (tag.contains("HuntikSeekerAi", Tag.TAG_COMPOUND)) {
            // Brain data is wrapped in a compound under the same key, the form that
            // combatBrain.load receives.
            CompoundTag nested = new CompoundTag();
            nested.put("HuntikSeekerAi", tag.getCompound("HuntikSeekerAi").copy());
            // Without a combat brain yet, the data is kept until the brain is created.
            if (combatBrain != null) combatBrain.load(nested);
            else pendingCombatBrainTag = nested;
        }
    }

    @Override
    public boolean removeWhenFarAway(double distanceSquared) {
        // SCARLET_BYRNE never despawns by distance. Neither do companions that are recruited, have
        // a home, or hold any trust entries.
        if (isScarlet()) return false;
        if (companion != null && (companion.isRecruited() || companion.home != null || !companion.trust.isEmpty())) return false;
        return super.removeWhenFarAway(distanceSquared);
    }

    /**
     * Downed seekers cannot be seen as enemies.
     */
    @Override
    public boolean canBeSeenAsEnemy() { return !isDownedSynced() && super.canBeSeenAsEnemy(); }

    @Override
    public void die(DamageSource source) {
        // A recruited companion drops every inventory item except titan amulets, which stay in its
        // inventory. Then its owner is notified and FactionService is told.
        if (!level().isClientSide && companion != null && companion.isRecruited()) {
            for (int i = 0; i < companion.inventory.size(); i++) {
                ItemStack stack = companion.inventory.get(i);
                if (stack.isEmpty() || stack.getItem() instanceof TitanAmuletItem) continue;
                spawnAtLocation(stack);
                companion.inventory.set(i, ItemStack.EMPTY);
            }
            CompanionService.notifyOwner(this, getName().getString() + " has died.", ChatFormatting.DARK_RED);
            FactionService.onCompanionDied(this);
        }
        super.die(source);
    }

    @Override
    protected boolean shouldDespawnInPeaceful() { return false; }

    public static AttributeSupplier.Builder createAttributes(SeekerFaction faction) {
        return createAttributes(faction, faction.maxHealth());
    }

    /**
     * Base attributes for registration. Follow range is 28 for hostile factions and 18 otherwise,
     * matching applyNpcAttributes.
     */
    public static AttributeSupplier.Builder createAttributes(SeekerFaction faction, double maxHealth) {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, maxHealth)
                .add(Attributes.ATTACK_DAMAGE, faction.attackDamage())
                .add(Attributes.ARMOR, faction.armor())
                .add(Attributes.MOVEMENT_SPEED, faction.movementSpeed())
                .add(Attributes.FOLLOW_RANGE, faction.hostile() ? 28.0D : 18.0D);
    }

    public static boolean checkSpawnRules(EntityType<? extends SeekerNpcEntity> type, ServerLevelAccessor level,
            MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        // Monster-category types need darkness; other types need light above 8. Either rule is
        // waived when the spawn type ignores light.
        if (!Mob.checkMobSpawnRules(type, level, spawnType, pos, random)) return false;
        return type.getCategory() == MobCategory.MONSTER
                ? MobSpawnType.ignoresLightRequirements(spawnType) || Monster.isDarkEnoughToSpawn(level, pos, random)
                : MobSpawnType.ignoresLightRequirements(spawnType) || level.getMaxLocalRawBrightness(pos) > 8;
    }

    /**
     * SOPHIE has one variant. ORGANIZATION, CASTERWILL and BLOOD_SPIRAL have two; the rest have
     * one.
     */
    private int variantCount() {
        if (sophie) return 1;
        return switch (faction) {
            case ORGANIZATION, CASTERWILL, BLOOD_SPIRAL -> 2;
            case INDEPENDENT, DANTE, PROFESSOR_CASTLE_GUARD -> 1;
        };
    }

    private double npcMaxHealth() {
        // Checked in order, and the first match wins. For example, SHAUNA and WIND share
        // RASSIMOV's 260 and SCARLET_BYRNE shares the LOK value of 150, while ORGANIZATION_SUIT
        // and DESERT_SEEKER use the faction value.
        if (rassimov || isShauna() || isWind()) return RASSIMOV_MAX_HEALTH;
        if (isLokLambert() || isScarlet()) return LOK_MAX_HEALTH;
        if (isDenFears()) return DEN_MAX_HEALTH;
        if (isZaliaMoon()) return ZALIA_MAX_HEALTH;
        if (isCasterwillHunter()) return CASTERWILL_HUNTER_MAX_HEALTH;
        if (isKiel()) return KIEL_MAX_HEALTH;
        if (isGrier()) return GRIER_MAX_HEALTH;
        if (role == NpcRole.AMAZON_WARRIOR) return AMAZON_WARRIOR_MAX_HEALTH;
        if (isHippolyta()) return HIPPOLYTA_MAX_HEALTH;
        if (role == NpcRole.THOR_GUARDIAN) return THOR_GUARDIAN_MAX_HEALTH;
        if (role == NpcRole.THOR_ELDER) return THOR_ELDER_MAX_HEALTH;
        if (role == NpcRole.THOR_SUIT) return THOR_SUIT_MAX_HEALTH;
        if (isEnforcerSuit() || isPharaohSuit() || isBonelasherSuit()) return ENFORCER_SUIT_MAX_HEALTH;
        return sophie ? SOPHIE_MAX_HEALTH : faction.maxHealth();
    }

    /**
     * Sets the role attributes. Attack is 1 for LOK_LAMBERT, 7 for HIPPOLYTA, 5 for other Amazons,
     * 4 for Thor elders, 3 for Thor guardians, and the faction value otherwise. With heal set,
     * health is filled; otherwise it is only clamped to the maximum.
     */
    private void applyNpcAttributes(boolean heal) {
        setAttributeBase(getAttribute(Attributes.MAX_HEALTH), npcMaxHealth());
        setAttributeBase(getAttribute(Attributes.ATTACK_DAMAGE), isLokLambert() ? 1.0D
                : isHippolyta() ? 7.0D : isAmazon() ? 5.0D : isThorElder() ? 4.0D
                : isThorGuardian() ? 3.0D : faction.attackDamage());
        setAttributeBase(getAttribute(Attributes.ARMOR), faction.armor());
        setAttributeBase(getAttribute(Attributes.MOVEMENT_SPEED), faction.movementSpeed());
        setAttributeBase(getAttribute(Attributes.FOLLOW_RANGE),
                faction.hostile() ? 28.0D : 18.0D);
        if (heal) setHealth(getMaxHealth());
        else if (getHealth() > getMaxHealth()) setHealth(getMaxHealth());
    }

    private void equipEmptyWillblade() {
        // The willblade holds no amulet and never drops.
        ItemStack blade = new ItemStack(ModItems.WILLBLADE.get());
        WillbladeItem.setSlottedAmulet(blade, ItemStack.EMPTY, level().registryAccess());
        setItemSlot(EquipmentSlot.MAINHAND, blade);
        setDropChance(EquipmentSlot.MAINHAND, 0.0F);
    }

    /**
     * Missing attributes are skipped without error.
     */
    private static void setAttributeBase(@Nullable AttributeInstance attribute, double value) {
        if (attribute != null) attribute.setBaseValue(value);
    }

    /**
     * Spawn-group state shared by the seekers of one finalizeSpawn group; nextIndex hands out
     * consecutive Casterwill variants.
     */
    private static final class SeekerGroupData implements SpawnGroupData {
        private int nextIndex;

        private SeekerGroupData(int nextIndex) {
            this.nextIndex = nextIndex;
        }
    }
}
