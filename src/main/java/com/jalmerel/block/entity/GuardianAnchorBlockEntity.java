package com.jalmerel.block.entity;

import com.jalmerel.block.GuardianAnchorBlock;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.item.TitanAmuletItem;
import com.jalmerel.registry.ModBlockEntities;
import com.jalmerel.registry.ModEntities;
import com.jalmerel.seeker.SeekerManager;
import com.jalmerel.titan.AmuletBond;
import com.jalmerel.titan.TitanControl;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.guardian.GuardianIndex;
import com.jalmerel.titan.guardian.GuardianSettings;
import com.jalmerel.titan.guardian.GuardianUpgrades;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * One placed Guardian Anchor: holds a titan amulet and manifests that
 * amulet's guardian near the block.
 *
 * <p>While the server ticks it, the anchor publishes a {@link GuardianIndex.Status}
 * (health, state key, attack timestamp), and it keeps its entry in the
 * {@link GuardianIndex} up to date when it is claimed, loaded or its settings change.
 */
public final class GuardianAnchorBlockEntity extends BlockEntity {

    /** Missing-entity checks that must fail in a row before a respawn. */
    private static final int MISSING_CHECKS = 5;
    /** Ticks between anchor checks; staggered per position. */
    private static final int CHECK_INTERVAL = 20;

    private ItemStack amulet = ItemStack.EMPTY;
    private @Nullable UUID owner;
    private String ownerName = "";

    /** UUID of the bound guardian entity. */
    private @Nullable UUID guardian;
    /** Game time before which the guardian must not respawn (defeat recovery). */
    private long recoveryUntil;
    /** While resting no guardian is manifested. */
    private boolean resting;
    /** Whether the stored amulet is powerbonded to its owner. */
    private boolean powerbonded;
    /** Consecutive checks that found no guardian entity — see {@link #MISSING_CHECKS}. */
    private int missingChecks;
    /** True while a manifest attempt found no free spot next to the block. */
    private boolean noSpace;
    /** Upgrades and the optional zone; a manifest always carries this into the entity. */
    private GuardianSettings settings = new GuardianSettings();
    /** Game time until which the anchor counts as under attack. */
    private long underAttackUntil;
    /** Player currently breaking the block. */
    private @Nullable UUID breaker;

    public GuardianAnchorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.GUARDIAN_ANCHOR.get(), pos, state);
    }

    // --- Amulet ------------------------------------------------------------

    public boolean hasAmulet() {
        return !amulet.isEmpty();
    }

    public ItemStack amulet() {
        return amulet;
    }

    public @Nullable TitanDefinition titan() {
        return amulet.getItem() instanceof TitanAmuletItem item ? item.titan() : null;
    }

    public @Nullable UUID amuletId() {
        return hasAmulet() ? AmuletBond.amuletId(amulet).orElse(null) : null;
    }

    public boolean holds(UUID amuletId) {
        return amuletId != null && amuletId.equals(amuletId());
    }

    // --- Ownership ---------------------------------------------------------

    public @Nullable UUID owner() {
        return owner;
    }

    public String ownerName() {
        return ownerName;
    }

    /** Unowned anchors answer to everyone. */
    public boolean isOwner(UUID player) {
        return owner == null || owner.equals(player);
    }

    /** (Re)points ownership at a player — also notifies the registry. */
    public void claim(ServerPlayer player) {
        owner = player.getUUID();
        ownerName = player.getGameProfile().getName();
        if (level instanceof ServerLevel serverLevel) {
            GuardianIndex.get(serverLevel.getServer()).addAnchor(owner, serverLevel.dimension(), worldPosition);
        }
        setChanged();
    }

    public boolean isAssigned(UUID titanId) {
        return hasAmulet() && !resting && titanId.equals(guardian);
    }

    public boolean isResting() {
        return resting;
    }

    public boolean powerbonded() {
        return powerbonded;
    }

    public boolean noSpace() {
        return noSpace;
    }

    public GuardianSettings settings() {
        return settings;
    }

    /** Remaining defeat-recovery ticks (0 = ready to manifest). */
    public long recoveryTicksLeft() {
        return level == null ? 0L : Math.max(0L, recoveryUntil - level.getGameTime());
    }

    public void markUnderAttack(long until) {
        this.underAttackUntil = Math.max(underAttackUntil, until);
    }

    public long underAttackUntil() {
        return underAttackUntil;
    }

    public @Nullable UUID breaker() {
        return breaker;
    }

    public void setBreaker(@Nullable UUID breaker) {
        this.breaker = breaker;
    }

    // --- Storing / releasing the amulet -------------------------------------

    public void store(ItemStack incoming, boolean powerbonded, long recoveryTicks) {
        amulet = incoming;
        this.powerbonded = powerbonded;
        guardian = null;
        resting = false;
        // Starting at the limit means a respawn is not debounced: once recovery ends the next
        // check may manifest at once.
        missingChecks = MISSING_CHECKS;
        // Negative recovery ticks clamp to zero; with no level yet the amulet is ready
        // immediately.
        recoveryUntil = level == null ? 0L : level.getGameTime() + Math.max(0L, recoveryTicks);
        updateLit();
        setChanged();
    }

    /** Removes and returns the stored amulet, dismissing the guardian. */
    public ItemStack release() {
        // The guardian is discarded before the amulet leaves, since guardianEntity() needs the
        // stored UUID to find it.
        dismissGuardian(false);
        ItemStack out = amulet;
        amulet = ItemStack.EMPTY;
        guardian = null;
        resting = false;
        recoveryUntil = 0L;
        powerbonded = false;
        noSpace = false;
        updateLit();
        setChanged();
        return out;
    }

    /** Rest: the owner holds the guardian down; nothing manifests while resting. */
    public void setResting(boolean value) {
        if (resting == value) {
            return;
        }
        resting = value;
        if (value) {
            // Recall only applies when the guardian is not under TitanControl; a controlled one is
            // discarded instead.
            dismissGuardian(true);   // recall rather than discard
            guardian = null;
        } else {
            // Waking skips the missing-guardian debounce so the guardian manifests at the next
            // check.
            missingChecks = MISSING_CHECKS;
        }
        setChanged();
    }

    public void refreshPowerbond(boolean value) {
        if (powerbonded != value) {
            powerbonded = value;
            setChanged();
        }
    }

    /**
     * Settings were edited: push the new values into the live guardian and
     * rewrite the registry entry so offline asks and future manifestations
     * see the change.
     */
    public void settingsChanged() {
        TitanEntity live = guardianEntity();
        if (live != null) {
            live.updateGuardianSettings(settings);
        }
        // The registry entry needs amulet, owner, amulet id and titan all present; indexEntry
        // would fail on a null titan.
        if (level instanceof ServerLevel serverLevel
                && hasAmulet() && owner != null && amuletId() != null && titan() != null) {
            GuardianIndex.get(serverLevel.getServer()).put(indexEntry(serverLevel));
        }
        setChanged();
    }

    /** Registry snapshot of this anchor's current state. */
    public GuardianIndex.Entry indexEntry(ServerLevel level) {
        // Callers must ensure titan() is non-null, since titan().id() is dereferenced directly.
        return new GuardianIndex.Entry(amuletId(), owner, titan().id(), level.dimension(), worldPosition,
                powerbonded, settings.rank(GuardianUpgrades.Category.FORTIFICATION), settings.coreTier());
    }

    // --- Guardian lifecycle ---------------------------------------------------

    /** The bound guardian entity if it is currently loaded and alive. */
    public @Nullable TitanEntity guardianEntity() {
        if (guardian == null || !(level instanceof ServerLevel serverLevel)) {
            return null;
        }
        Entity entity = serverLevel.getEntity(guardian);
        // A dead or non-titan entity under the stored UUID counts as missing, feeding the respawn
        // debounce.
        return entity instanceof TitanEntity titan && titan.isAlive() ? titan : null;
    }

    /** Defeat recovery: hold the respawn for at least 20 ticks. */
    public void onGuardianDefeated(UUID killedId, long cooldownTicks) {
        // Defeat reports for any other entity, such as a stale earlier guardian, are ignored.
        if (!killedId.equals(guardian) || level == null) {
            return;
        }
        guardian = null;
        // Recovery is always at least 20 ticks, for example a cooldown of 5 still waits 20.
        recoveryUntil = level.getGameTime() + Math.max(20L, cooldownTicks);
        // The full debounce count lets manifest run as soon as recovery ends.
        missingChecks = MISSING_CHECKS;
        setChanged();
    }

    private void dismissGuardian(boolean peaceful) {
        TitanEntity live = guardianEntity();
        if (live == null || live.isRemoved()) {
            return;
        }
        if (live.level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.PORTAL, live.getX(), live.getY(0.5), live.getZ(),
                    24, 0.5, 0.8, 0.5, 0.12);
            serverLevel.playSound(null, live.blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.NEUTRAL,
                    0.65F, 1.35F);
        }
        if (peaceful && !TitanControl.controlled(live)) {
            live.beginRecall();
        } else {
            live.discard();
        }
    }

    private void updateLit() {
        if (level == null || level.isClientSide) {
            return;
        }
        BlockState state = level.getBlockState(worldPosition);
        if (state.getBlock() instanceof GuardianAnchorBlock
                && state.hasProperty(GuardianAnchorBlock.LIT)
                && state.getValue(GuardianAnchorBlock.LIT) != hasAmulet()) {
            // Flag 3 updates neighbours and sends the change to clients so the lit texture follows
            // the amulet.
            level.setBlock(worldPosition, state.setValue(GuardianAnchorBlock.LIT, hasAmulet()), 3);
        }
    }

    // --- Ticking --------------------------------------------------------------

    public static void serverTick(Level level, BlockPos pos, BlockState state, GuardianAnchorBlockEntity be) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // Adding the low four bits of the position spreads anchors over the 20-tick cycle, for
        // example offset 7 runs when game time mod 20 is 13.
        if ((level.getGameTime() + (pos.asLong() & 0xF)) % CHECK_INTERVAL != 0) {
            return;
        }
        // Status is published even when empty or resting, so the HUD still sees those states.
        be.publishStatus(serverLevel);
        if (!be.hasAmulet() || be.resting) {
            return;
        }

        TitanEntity live = be.guardianEntity();
        if (live != null) {
            be.missingChecks = 0;
            if (live.getTarget() != null) {
                // A guardian with a target keeps the anchor flagged under attack for 200 ticks
                // past this check.
                be.markUnderAttack(level.getGameTime() + 200);
            }
            return;
        }
        // Defeat recovery holds the respawn; debounce a missing guardian before
        // one; retry no-space manifests on a slow cadence.
        if (level.getGameTime() < be.recoveryUntil) {
            return;
        }
        // Only a previously bound guardian is debounced. A fresh or defeated anchor manifests at
        // once, but a missing one needs five failed checks, about 100 ticks, which avoids
        // duplicates while its chunk is unloaded.
        if (be.guardian != null && ++be.missingChecks < MISSING_CHECKS) {
            return;
        }
        // While parked for lack of space, retries run only every fifth check interval, about every
        // 100 ticks.
        if (be.noSpace && (level.getGameTime() / CHECK_INTERVAL) % 5 != 0) {
            return;
        }
        be.manifest(serverLevel);
    }

    /** Refresh the registry's status line for this anchor. */
    private void publishStatus(ServerLevel level) {
        if (owner == null) {
            return;
        }
        TitanEntity live = guardianEntity();
        TitanDefinition definition = titan();
        GuardianIndex.get(level.getServer()).putStatus(level.dimension(), worldPosition, new GuardianIndex.Status(
                definition == null ? "" : definition.id(),
                settings.coreTier(),
                settings.rank(GuardianUpgrades.Category.FORTIFICATION),
                live == null ? -1f : live.getHealth(),
                live == null ? -1f : live.getMaxHealth(),
                stateKey(),
                underAttackUntil,
                level.getGameTime()));
    }

    /** Create and release the bound guardian; parks instead if no free spot exists. */
    public void manifest(ServerLevel level) {
        TitanDefinition definition = titan();
        UUID id = amuletId();
        if (definition == null || id == null || owner == null || resting || level.getGameTime() < recoveryUntil) {
            return;
        }
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(owner);
        if (player != null) {
            // Powerbond state is refreshed from the owner's seeker data only while the owner is
            // online; otherwise the stored flag is kept.
            refreshPowerbond(SeekerManager.data(player).isPowerbonded(id.toString()));
        }
        TitanEntity titan = ModEntities.titan(definition).create(level);
        if (titan == null) {
            return;
        }
        // The titan is configured before findSpot, because its dimensions and pose decide the
        // fitting box.
        titan.configureAsGuardian(owner, worldPosition, id, powerbonded, settings);
        Vec3 spot = findSpot(level, titan, worldPosition);
        if (spot == null) {
            // setChanged runs only when noSpace changes, avoiding a dirty mark every retry.
            if (!noSpace) {
                noSpace = true;
                setChanged();
            }
            return;
        }
        noSpace = false;
        titan.moveTo(spot.x, spot.y, spot.z, level.random.nextFloat() * 360f, 0f);
        // If spawning is refused, nothing is bound and noSpace stays false, so the next check
        // tries again without the slow cadence.
        if (!level.addFreshEntity(titan)) {
            return; // retry next interval
        }
        guardian = titan.getUUID();
        missingChecks = 0;
        setChanged();
        level.sendParticles(ParticleTypes.PORTAL, titan.getX(), titan.getY(0.5), titan.getZ(),
                32, 0.5, 0.8, 0.5, 0.15);
        level.playSound(null, titan.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.NEUTRAL, 0.8f, 1.25f);
    }

    /** A spot that physically fits the guardian within eight rings around the anchor. */
    public static @Nullable Vec3 findSpot(ServerLevel level, TitanEntity titan, BlockPos anchor) {
        boolean flies = titan.definition().isFlying();
        for (int ring = 1; ring <= 8; ring++) {
            for (int step = 0; step < 16; step++) {
                // Sixteen directions per ring. Rounding at small radii repeats cells, for example
                // ring 1 hits each neighbour more than once.
                double angle = 2 * Math.PI * step / 16;
                int x = anchor.getX() + (int) Math.round(Math.cos(angle) * ring);
                int z = anchor.getZ() + (int) Math.round(Math.sin(angle) * ring);
                // Heights are tried from two above down to two below the anchor, so higher spots
                // win.
                for (int dy = 2; dy >= -2; dy--) {
                    BlockPos foot = new BlockPos(x, anchor.getY() + dy, z);
                    // Ground walkers need a sturdy top face under their feet; flyers may hover.
                    if (!flies && !level.getBlockState(foot.below()).isFaceSturdy(level, foot.below(), Direction.UP)) {
                        continue;
                    }
                    Vec3 bottom = Vec3.atBottomCenterOf(foot);
                    AABB box = titan.getDimensions(titan.getPose()).makeBoundingBox(bottom);
                    if (level.noCollision(titan, box) && !level.containsAnyLiquid(box)
                            && level.getWorldBorder().isWithinBounds(box)) {
                        return bottom;
                    }
                }
            }
        }
        return null;
    }

    // --- Status (HUD + monitor, server-side) ----------------------------------

    /** Short machine-readable state key, also used for the status lang keys. */
    public String stateKey() {
        if (!hasAmulet()) {
            return "empty";
        }
        if (resting) {
            return "resting";
        }
        // Order sets priority: resting overrides recovery, and recovery overrides no-space, when
        // several apply.
        if (recoveryTicksLeft() > 0L) {
            return "recovering";
        }
        if (noSpace) {
            return "no_space";
        }
        TitanEntity live = guardianEntity();
        if (live == null) {
            return "manifesting";
        }
        if (live.getTarget() != null) {
            return "combat";
        }
        // Patrolling guardians legitimately range past any fixed radius.
        double margin = Math.max(6.0, Math.min(12.0, settings.guardRadius() * 0.4));
        if (live.position().distanceToSqr(Vec3.atBottomCenterOf(worldPosition)) > margin * margin
                && settings.patrolPoints().isEmpty()) {
            return "returning";
        }
        return "active";
    }

    public Component statusLine() {
        String key = stateKey();
        if (key.equals("recovering")) {
            // Rounds up to whole seconds, so 1 to 20 ticks left both show 1.
            long secs = (recoveryTicksLeft() + 19) / 20;
            return Component.translatable("gui.huntik.guardian_anchor.status.recovering", secs);
        }
        return Component.translatable("gui.huntik.guardian_anchor.status." + key);
    }

    // --- NBT ------------------------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        if (!amulet.isEmpty()) {
            tag.put("Amulet", amulet.save(provider));
        }
        if (owner != null) {
            tag.putUUID("Owner", owner);
        }
        tag.putString("OwnerName", ownerName);
        if (guardian != null) {
            tag.putUUID("Guardian", guardian);
        }
        tag.putLong("RecoveryUntil", recoveryUntil);
        tag.putBoolean("Resting", resting);
        tag.putBoolean("Powerbonded", powerbonded);
        // missingChecks, underAttackUntil and breaker are not saved and reset on load.
        tag.putBoolean("NoSpace", noSpace);
        tag.put("Settings", settings.save());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        amulet = tag.contains("Amulet", Tag.TAG_COMPOUND)
                ? ItemStack.parseOptional(provider, tag.getCompound("Amulet"))
                : ItemStack.EMPTY;
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        ownerName = tag.getString("OwnerName");
        guardian = tag.hasUUID("Guardian") ? tag.getUUID("Guardian") : null;
        recoveryUntil = tag.getLong("RecoveryUntil");
        resting = tag.getBoolean("Resting");
        powerbonded = tag.getBoolean("Powerbonded");
        noSpace = tag.getBoolean("NoSpace");
        settings = tag.contains("Settings", Tag.TAG_COMPOUND)
                ? GuardianSettings.load(tag.getCompound("Settings"))
                : new GuardianSettings();
        // missingChecks is zero here, not MISSING_CHECKS, so a restored guardian UUID waits out
        // all five checks while its chunk loads.
        missingChecks = 0; // a saved guardian gets the full debounce before a respawn
    }

    /**
     * A copy of the settings with zone and patrol points stripped, wrapped
     * in a tag under "Settings".
     */
    public CompoundTag upgradesOnly() {
        CompoundTag tag = new CompoundTag();
        // Copied before stripping so the live settings keep their zone and patrol points.
        GuardianSettings stripped = settings.copy();
        stripped.clearPatrolPoints();
        stripped.setZone(null);
        tag.put("Settings", stripped.save());
        return tag;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Re-register in the index from the saved state.
        if (level instanceof ServerLevel serverLevel && owner != null) {
            GuardianIndex index = GuardianIndex.get(serverLevel.getServer());
            index.addAnchor(owner, serverLevel.dimension(), worldPosition);
            if (hasAmulet() && amuletId() != null && titan() != null) {
                index.put(indexEntry(serverLevel));
            }
        }
    }
}
