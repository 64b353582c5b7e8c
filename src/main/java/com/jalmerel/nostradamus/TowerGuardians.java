package com.jalmerel.nostradamus;

import com.jalmerel.entity.TitanEntity;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.prophecy.NostradamusObservatory;
import com.jalmerel.registry.ModItems;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.canon.SentryPowers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * The guardians of a Nostradamus tower.
 *
 * <p>They wait at their posts <b>invisible, silent and invulnerable</b> until woken, either by
 * <b>magic</b> used near the tower ({@link #magic(LivingEntity)}) or by a Titan appearing inside it
 * ({@link #onJoin}).
 *
 * <p>On waking they turn visible but stand still for {@link #REVEAL_TICKS} before striking. They then
 * hunt the marked intruders, and once none of them is left nearby they return to their posts and
 * sleep again.
 */
@EventBusSubscriber(modid = "huntik")
public final class TowerGuardians {
    public static final String PREFIX = "nostradamus_tower@";

    /** Ticks a guardian stands still after waking, before it strikes. */
    public static final int REVEAL_TICKS = 20;

    /** How far a marked hunter may roam from the tower before the guardians stop hunting it. */
    private static final double ESCAPE = 96;

    /** Server-side, per running tower. Never written to SavedData. */
    static final class Episode {
        final Set<UUID> marked = new HashSet<>();
        long attackAt;
        boolean fighting;
    }

    /** Tower id -> the guardians' current state. The source of truth for hidden/awake. */
    private static final Map<String, Episode> EPISODES = new HashMap<>();

    private TowerGuardians() {}

    /** Is this observatory a tower rather than a plain site? */
    public static boolean isTower(NostradamusObservatory.Observatory observatory) {
        return observatory.id.startsWith(PREFIX);
    }

    /** Recover the tower's world origin from its id. */
    @Nullable
    static BlockPos origin(NostradamusObservatory.Observatory observatory) {
        try {
            String[] part = observatory.id.substring(PREFIX.length()).split(",");
            // An id without three comma-separated integers makes this throw, and the method then
            // returns null.
            return new BlockPos(Integer.parseInt(part[0].trim()), Integer.parseInt(part[1].trim()), Integer.parseInt(part[2].trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static boolean hidden(NostradamusObservatory.Observatory observatory) {
        // Being awake is defined only by an entry in EPISODES. Because EPISODES is never saved,
        // every tower counts as hidden again after a restart, and the next tick puts its guardians
        // back to sleep.
        return !EPISODES.containsKey(observatory.id);
    }

    /** May the guardians fight this entity? Only during a fight, and only if it or its Titan's owner is marked. */
    public static boolean mayFight(NostradamusObservatory.Observatory observatory, LivingEntity entity) {
        Episode episode = EPISODES.get(observatory.id);
        // The owner of a marked Titan is not covered by its Titan's mark. Only a Titan can inherit
        // its owner's mark, not the other way round.
        return episode != null && episode.fighting
                && (episode.marked.contains(entity.getUUID())
                || entity instanceof TitanEntity titan && titan.getOwnerUUID() != null
                && episode.marked.contains(titan.getOwnerUUID()));
    }

    /** Is this entity, or the owner of this Titan, spared by this tower? */
    static boolean pacified(NostradamusObservatory.Observatory observatory, LivingEntity entity) {
        return observatory.pacified.contains(entity.getUUID())
                || entity instanceof TitanEntity titan && titan.getOwnerUUID() != null
                && observatory.pacified.contains(titan.getOwnerUUID());
    }

    /** Marks an entity as a target of a tower that is already awake. */
    public static void struck(NostradamusObservatory.Observatory observatory, LivingEntity entity) {
        Episode episode = EPISODES.get(observatory.id);
        if (episode != null) {
            episode.marked.add(entity.getUUID());
        }
    }

    /** Magic used by this entity wakes any tower it stands in. */
    public static void magic(LivingEntity entity) {
        if (entity.level() instanceof ServerLevel level) {
            wake(level, entity.blockPosition(), entity);
        }
    }

    /** A Titan appearing in a tower, or whose owner stands in one, wakes that tower. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // A Titan reloaded from disk or spawned while the tower piece itself is being built must
        // not trigger an alarm. Without these checks, chunk loading or world generation would wake
        // towers.
        if (NostradamusTowerPiece.calling || event.loadedFromDisk()
                || !(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof TitanEntity entity)) {
            return;
        }
        if (NostradamusObservatory.get(level).all().isEmpty()) {
            return;
        }
        // The tower's own guardians also fire this event when they spawn. They are skipped here so
        // a guardian never wakes its own tower.
        for (NostradamusObservatory.Observatory observatory : NostradamusObservatory.get(level).all()) {
            if (observatory.guardians.contains(entity.getUUID())) {
                // A single match anywhere in the list is enough to ignore this Titan.
                return; // one of the guardians themselves
            }
        }
        wake(level, entity.blockPosition(), entity);
        // Also check the tower around the Titan's owner.
        LivingEntity master = entity.getOwnerUUID() == null
                ? null : level.getPlayerByUUID(entity.getOwnerUUID());
        if (master != null) {
            // The owner's position is checked separately, so a Titan summoned just outside the
            // bounds still wakes the tower its owner stands in. The Titan is still the cause, so
            // its owner gets marked.
            wake(level, master.blockPosition(), entity);
        }
    }

    /**
     * {@code around} is the position that must lie in the tower, {@code cause} who set it off.
     */
    private static void wake(ServerLevel level, BlockPos around, LivingEntity cause) {
        for (NostradamusObservatory.Observatory observatory : NostradamusObservatory.get(level).all()) {
            // A tower that already has an episode is skipped. This keeps a second alarm from
            // replacing the current marks and resetting attackAt.
            if (!isTower(observatory) || EPISODES.containsKey(observatory.id)) {
                continue;
            }
            // The one-block inflation counts the walls and doorway as inside. A pacified cause
            // never raises the alarm, even if unpacified entities stand nearby.
            if (!observatory.bounds.inflatedBy(1).isInside(around) || pacified(observatory, cause)) {
                continue;
            }
            Episode episode = new Episode();
            // Everyone in the tower is marked from the start, not just whoever raised the alarm.
            AABB ring = AABB.of(observatory.bounds);
            for (LivingEntity in : level.getEntitiesOfClass(LivingEntity.class, ring,
                    e -> e.isAlive() && !observatory.guardians.contains(e.getUUID()))) {
                // Creative and spectator players are never marked, not even the one who raised the
                // alarm.
                if (in instanceof Player p && (p.isCreative() || p.isSpectator())) {
                    continue; // creative and spectator players are ignored
                }
                if (!pacified(observatory, in)
                        && (in instanceof Player || in instanceof TitanEntity
                        || in instanceof SeekerNpcEntity)) {
                    episode.marked.add(in.getUUID());
                }
            }
            if (!(cause instanceof Player cp && (cp.isCreative() || cp.isSpectator()))) {
                episode.marked.add(cause.getUUID());
            }
            // A Titan's owner is marked along with it.
            if (cause instanceof TitanEntity titan && titan.getOwnerUUID() != null) {
                episode.marked.add(titan.getOwnerUUID());
            }
            // If nothing was marked, for example when the cause is a creative player alone, no
            // episode is stored and the tower stays hidden.
            if (episode.marked.isEmpty()) {
                continue;
            }
            // For example, an alarm at game time 1000 gives attackAt 1020. The guardians are
            // visible but hold still until that tick.
            episode.attackAt = level.getGameTime() + REVEAL_TICKS;
            EPISODES.put(observatory.id, episode);
            // The whole team flickers into view at once.
            for (TitanEntity guardian : guardians(level, observatory)) {
                guardian.setInvisible(false);
                guardian.setInvulnerable(false);
                guardian.setSilent(false);
            }
            // And the ward updates with them.
            SentryPowers.refreshWard(level, observatory);
            Vec3 core = ring.getCenter();
            level.playSound(null, core.x, observatory.bounds.minY() + 2, core.z,
                    SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.HOSTILE, 1.5f, 0.5f);
        }
    }

    // ---- The keep's chest -----------------------------------------------------------------------

    /**
     * A player casting at a tower's cartouche is spared by that tower from then on, is shown its chest,
     * and the first time also gets a Sentry Triclops amulet put into it. Otherwise, a player standing in
     * a tower whose chest is not shown yet is shown it.
     */
    public static void breakspell(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        BlockPos cartouche = null;
        if (player.pick(24, 1.0f, false) instanceof BlockHitResult hit
                && hit.getType() == HitResult.Type.BLOCK
                && level.getBlockState(hit.getBlockPos()).is(NostradamusRegistry.CARTOUCHE.get())) {
            cartouche = hit.getBlockPos();
        }
        for (NostradamusObservatory.Observatory observatory : NostradamusObservatory.get(level).all()) {
            if (!isTower(observatory)) {
                continue;
            }
            if (cartouche != null && observatory.entrance != null
                    && cartouche.distSqr(observatory.entrance) <= 64) {
                // add() returns false for a player who was already pacified. In that case the
                // chest is still shown, but the message is sent only once.
                boolean fresh = observatory.pacified.add(player.getUUID());
                showChest(level, observatory, player);
                // amulets.add() only succeeds the first time for each player, so each player is
                // given at most one amulet per tower.
                if (observatory.amulets.add(player.getUUID())
                        && level.getBlockEntity(observatory.chest) instanceof ChestBlockEntity entity) {
                    // The loot is unpacked first so that rolling the loot table later cannot
                    // overwrite the slot the amulet goes into.
                    entity.unpackLootTable(player); // fill any pending loot before adding the amulet
                    ItemStack amulet = new ItemStack(ModItems.amulet(TitanDefinition.SENTRY_TRICLOPS));
                    boolean placed = false;
                    for (int slot = 0; slot < entity.getContainerSize() && !placed; slot++) {
                        if (entity.getItem(slot).isEmpty()) {
                            entity.setItem(slot, amulet);
                            placed = true;
                        }
                    }
                    // When every slot is full, the amulet drops on top of the chest instead of
                    // being lost.
                    if (!placed) {
                        Containers.dropItemStack(level,
                                observatory.chest.getX() + 0.5, observatory.chest.getY() + 1, observatory.chest.getZ() + 0.5, amulet);
                    }
                    entity.setChanged();
                }
                NostradamusObservatory.get(level).setDirty();
                Vec3 at = Vec3.atCenterOf(cartouche);
                level.sendParticles(ParticleTypes.ENCHANT, at.x, at.y, at.z, 60, 0.9, 0.4, 0.3, 0.6);
                level.playSound(null, cartouche, SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.BLOCKS, 1, 0.8f);
                if (fresh) {
                    player.displayClientMessage(Component.translatable("message.huntik.observatory.cartouche"), false);
                }
                continue;
            }
            // Standing in the tower shows the chest too.
            if (!observatory.chestShown && observatory.bounds.inflatedBy(1).isInside(player.blockPosition())) {
                showChest(level, observatory, player);
            }
        }
    }

    /**
     * Place the keep's chest if it is missing, give it its loot table once, and reveal the observatory
     * to the reader.
     */
    private static void showChest(ServerLevel level, NostradamusObservatory.Observatory observatory,
                                  ServerPlayer reader) {
        boolean already = observatory.chestShown;
        observatory.chestShown = true;
        if (!(level.getBlockEntity(observatory.chest) instanceof ChestBlockEntity)) {
            level.setBlock(observatory.chest, Blocks.CHEST.defaultBlockState()
                    .setValue(ChestBlock.FACING, Direction.WEST), 3);
        }
        // The loot table is assigned at most once between hides, and never after the chest is
        // claimed. hideChest clears filled so that showing the chest again restocks it.
        if (!observatory.filled && !observatory.claimed) {
            RandomizableContainer.setBlockEntityLootTable(level, level.getRandom(),
                    observatory.chest, NostradamusObservatory.CHEST_LOOT);
            observatory.filled = true;
        }
        NostradamusObservatory.get(level).setDirty();
        if (!already) {
            Vec3 at = Vec3.atCenterOf(observatory.chest);
            level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 40, 0.5, 0.5, 0.5, 0.05);
            level.playSound(null, observatory.chest, SoundEvents.ILLUSIONER_CAST_SPELL, SoundSource.BLOCKS, 1, 1.2f);
        }
        NostradamusObservatory.revealTo(level, observatory, reader);
    }

    /**
     * Keep the chest hidden while it has not been shown: remove it if present, and let a few particles
     * mark where it sits. A claimed chest counts as shown.
     */
    private static void hideChest(ServerLevel level, NostradamusObservatory.Observatory observatory, long time) {
        // Once shown, the chest is left alone for good. A claimed chest is marked shown without
        // being removed.
        if (observatory.chestShown) {
            return;
        }
        if (observatory.claimed) {
            observatory.chestShown = true;
            NostradamusObservatory.get(level).setDirty();
            return;
        }
        if (level.getBlockEntity(observatory.chest) instanceof ChestBlockEntity) {
            // The block entity is removed before the block is set to air, so the chest's contents
            // are not spilled as drops.
            level.removeBlockEntity(observatory.chest);
            level.setBlock(observatory.chest, Blocks.AIR.defaultBlockState(), 3);
            // The loot table is set again when the chest is shown.
            observatory.filled = false; // the loot table is set again when it is shown
            NostradamusObservatory.get(level).setDirty();
        }
        // Occasional wisps where it sits.
        if (time % 8 == 0) {
            Vec3 at = Vec3.atCenterOf(observatory.chest);
            level.sendParticles(ParticleTypes.ENCHANT, at.x, at.y - 0.2, at.z, 6, 0.35, 0.3, 0.35, 0.4);
            level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 1, 0.3, 0.3, 0.3, 0.005);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        UUID dead = event.getEntity().getUUID();
        // A dead entity is unmarked from every tower at once, not only the one it was fighting.
        for (Episode episode : EPISODES.values()) {
            episode.marked.remove(dead);
        }
    }

    @SubscribeEvent
    public static void onTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        long time = level.getGameTime();
        for (NostradamusObservatory.Observatory observatory : NostradamusObservatory.get(level).all()) {
            // Towers whose chest position is not loaded are skipped entirely, so their episodes
            // freeze until the area is loaded again.
            if (!isTower(observatory) || !level.isLoaded(observatory.chest)) {
                continue;
            }
            hideChest(level, observatory, time);
            Episode episode = EPISODES.get(observatory.id);
            if (episode == null) {
                // Keep dormant guardians asleep at their posts.
                if (time % 10 == 0) {
                    for (TitanEntity guardian : guardians(level, observatory)) {
                        sleep(level, observatory, guardian);
                    }
                }
                continue;
            }
            if (!episode.fighting) {
                // During the reveal, the guardians keep facing their post's direction. AI is still
                // off at this point because sleep() turned it off.
                if (time < episode.attackAt) {
                    for (TitanEntity guardian : guardians(level, observatory)) {
                        faceHome(observatory, guardian);
                    }
                    continue;
                }
                episode.fighting = true;
                // Fighting starts once attackAt has passed. AI is turned back on so the guardians
                // can path to their targets.
                observatory.guardiansAwake = true;
                for (TitanEntity guardian : guardians(level, observatory)) {
                    guardian.setNoAi(false);
                }
            }
            // Marks are pruned every 10 ticks, not every tick.
            if (time % 10 == 0) {
                Vec3 center = AABB.of(observatory.bounds).getCenter();
                episode.marked.removeIf(id -> {
                    Entity entity = level.getEntity(id);
                    if (entity == null) {
                        // An unloaded player is kept marked while they are online, alive and in
                        // this level. Any other id that cannot be resolved is dropped.
                        Player player = level.getServer().getPlayerList().getPlayer(id);
                        return player == null || player.level() != level || !player.isAlive();
                    }
                    // Anything farther than ESCAPE (96 blocks) from the tower's centre counts as
                    // having escaped.
                    return !entity.isAlive() || entity.position().distanceTo(center) > ESCAPE;
                });
                if (episode.marked.isEmpty()) {
                    // Settled: back to the posts, back into invisibility.
                    EPISODES.remove(observatory.id);
                    observatory.guardiansAwake = false;
                    for (TitanEntity guardian : guardians(level, observatory)) {
                        sleep(level, observatory, guardian);
                    }
                    SentryPowers.refreshWard(level, observatory);
                    continue;
                }
            }
            for (TitanEntity guardian : guardians(level, observatory)) {
                // Keep a valid target; otherwise pick the nearest marked one.
                LivingEntity target = guardian.getTarget();
                // A current target is kept only while mayFight still allows it, so a target that
                // was unmarked or spared is replaced.
                if (target != null && target.isAlive() && mayFight(observatory, target)) {
                    continue;
                }
                // This may set the target to null when no marked entity is loaded.
                guardian.setTarget(nearest(level, observatory, guardian, episode));
            }
        }
    }

    // ---- Teams ----------------------------------------------------------------------------

    /** The nearest living marked entity, ignoring creative and spectator players. */
    @Nullable
    private static LivingEntity nearest(ServerLevel level, NostradamusObservatory.Observatory observatory,
                                         TitanEntity guardian, Episode episode) {
        LivingEntity best = null;
        double nearest = Double.MAX_VALUE;
        for (UUID id : episode.marked) {
            Entity found = level.getEntity(id);
            // Marked ids whose entity is not loaded are skipped here, but they stay in the set
            // until the next pruning.
            if (!(found instanceof LivingEntity target) || !target.isAlive()) {
                continue;
            }
            if (target instanceof Player p && (p.isCreative() || p.isSpectator())) {
                continue;
            }
            double d = target.distanceToSqr(guardian);
            if (d < nearest) {
                nearest = d;
                best = target;
            }
        }
        return best;
    }

    /**
     * Only loaded, living guardians are returned, in the order of observatory.guardians.
     */
    static List<TitanEntity> guardians(ServerLevel level, NostradamusObservatory.Observatory observatory) {
        List<TitanEntity> out = new ArrayList<>();
        for (UUID id : observatory.guardians) {
            if (level.getEntity(id) instanceof TitanEntity titan && titan.isAlive()) {
                out.add(titan);
            }
        }
        return out;
    }

    /** Where this guardian belongs and which way it faces — null if the geometry does not line up. */
    @Nullable
    private static double[] home(NostradamusObservatory.Observatory observatory, TitanEntity guardian) {
        BlockPos origin = origin(observatory);
        // A guardian's post is its index in observatory.guardians. An index outside
        // NostradamusTowerPiece.GUARDIANS has no post.
        int slot = observatory.guardians.indexOf(guardian.getUUID());
        if (origin == null || slot < 0 || slot >= NostradamusTowerPiece.GUARDIANS.length) {
            return null;
        }
        double[] at = NostradamusTowerPiece.GUARDIANS[slot];
        double x = origin.getX() + at[0];
        double y = origin.getY() + at[1];
        double z = origin.getZ() + at[2];
        // Facing a fixed point of the tower.
        float yaw = (float) Math.toDegrees(Math.atan2(-((origin.getX() + 11 + 11.5) - x), (origin.getZ() + 11 + 43.5) - z));
        return new double[]{x, y, z, yaw};
    }

    /** Turn to the post's facing without sleeping. */
    private static void faceHome(NostradamusObservatory.Observatory observatory, TitanEntity guardian) {
        double[] home = home(observatory, guardian);
        if (home == null) {
            return;
        }
        guardian.setYRot((float) home[3]);
        guardian.setYHeadRot((float) home[3]);
        guardian.setYBodyRot((float) home[3]);
    }

    /** Back to the post, facing its way, healed and hidden once more. */
    private static void sleep(ServerLevel level, NostradamusObservatory.Observatory observatory, TitanEntity guardian) {
        double[] home = home(observatory, guardian);
        if (home == null) {
            return;
        }
        // The guardian is teleported only when it is more than 0.2 blocks from its post, which
        // avoids a teleport on every sleep tick.
        if (guardian.position().distanceToSqr(home[0], home[1], home[2]) > 0.04) {
            guardian.teleportTo(home[0], home[1], home[2]);
        }
        guardian.setYRot((float) home[3]);
        guardian.setYHeadRot((float) home[3]);
        guardian.setYBodyRot((float) home[3]);
        guardian.setDeltaMovement(Vec3.ZERO);
        guardian.setTarget(null);
        guardian.getNavigation().stop();
        // A sleeping guard is fully healed.
        if (guardian.getHealth() < guardian.getMaxHealth()) {
            guardian.setHealth(guardian.getMaxHealth());
        }
        // Each flag is checked before it is set, so a guardian that is already asleep is not
        // written to again.
        if (!guardian.isNoAi()) {
            guardian.setNoAi(true);
        }
        if (!guardian.isInvisible()) {
            guardian.setInvisible(true);
        }
        if (!guardian.isInvulnerable()) {
            guardian.setInvulnerable(true);
        }
        if (!guardian.isSilent()) {
            guardian.setSilent(true);
        }
    }
}
