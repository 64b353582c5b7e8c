package com.jalmerel.nefertiti;

import com.jalmerel.advancement.HuntikCriteria;
import com.jalmerel.artifact.sceptre.TombOfNefertiti;
import com.jalmerel.atlantis.AtlantisEvents;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.lancelot.LooseStoneBlock;
import com.jalmerel.quest.QuestDefinition;
import com.jalmerel.quest.QuestRegistry;
import com.jalmerel.quest.QuestService;
import com.jalmerel.registry.ModItems;
import com.jalmerel.registry.ModNpcEntities;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Tracks players through the Tomb of Nefertiti and drives its mechanisms,
 * traps and ambushes. The traps set themselves back once the players have
 * been gone a while.
 */
@EventBusSubscriber(modid = "huntik")
public final class NefertitiEvents {

    /** Tag on every NPC the tomb spawns, so despawning them is unambiguous. */
    public static final String ACTOR_TAG = "huntik_nefertiti_actor";

    private static final ResourceKey<Structure> STRUCTURE =
            ResourceKey.create(Registries.STRUCTURE,
                    ResourceLocation.fromNamespaceAndPath("huntik", "tomb_of_nefertiti"));

    private NefertitiEvents() {}

    /** A located tomb: the level it stands in and its origin corner. */
    public record Tomb(ServerLevel level, BlockPos origin) {

        public BlockPos world(final BlockPos local) {
            return origin.offset(local);
        }

        public AABB world(final AABB local) {
            return local.move(origin.getX(), origin.getY(), origin.getZ());
        }

        public Vec3 local(final Vec3 world) {
            return world.subtract(origin.getX(), origin.getY(), origin.getZ());
        }

        public TombState.Tomb state() {
            return TombState.get(level.getServer()).tomb(origin.asLong());
        }

        public void dirty() {
            TombState.get(level.getServer()).setDirty();
        }
    }

    /** Per-tomb, in-memory tick state: anything that changes too fast to store. */
    private static final class Runtime {
        /** Tiles scheduled to fall, by position, with the tick they go. */
        final Map<Long, Long> crumbling = new HashMap<>();
        /** Actors currently in play. */
        final List<UUID> actors = new ArrayList<>();
        /** The professor, while he is in play. */
        UUID professor;
        /** The player he came for. */
        UUID ambushed;
        /**
         * Game time the collapse begins; a negative value means no collapse is running.
         */
        long collapseStart = -1;
        /** Whether the cage drops on the next player to tread its trigger. */
        boolean cagePrimed;
    }

    /**
     * Runtime state lives only in memory and is lost on a restart; anything that must survive,
     * like caged or fallen tiles, is kept in TombState.
     */
    private static final Map<Long, Runtime> RUNTIME = new HashMap<>();

    /** Tombs that need ticking, keyed by origin so two players share one. */
    private static final Map<Long, Tomb> ACTIVE = new HashMap<>();

    /**
     * Keyed by player UUID: the run length of wrong presses and the game time of the last one.
     */
    private static final Map<UUID, long[]> WRONG = new HashMap<>();

    /**
     * Each player's most recently located tomb, refreshed every fourth tick and dropped on logout.
     */
    private static final Map<UUID, Tomb> PLAYER_TOMB = new HashMap<>();

    private static Runtime runtime(final Tomb tomb) {
        return RUNTIME.computeIfAbsent(tomb.origin().asLong(), key -> new Runtime());
    }

    /**
     * Returns the tomb whose structure has a piece at the position, or null off a server level,
     * when the structure is not registered, or when no tomb piece is found.
     */
    @Nullable
    public static Tomb find(final Level level, final BlockPos pos) {
        if (!(level instanceof ServerLevel server)) {
            return null;
        }
        final Structure structure = server.registryAccess()
                .registryOrThrow(Registries.STRUCTURE)
                .get(STRUCTURE);
        if (structure == null) {
            return null;
        }
        // getStructureWithPieceAt matches the position against the structure pieces, so a point in
        // a gap between pieces does not count as inside.
        final StructureStart start = server.structureManager().getStructureWithPieceAt(pos, structure);
        if (!start.isValid()) {
            return null;
        }
        for (final StructurePiece piece : start.getPieces()) {
            if (piece instanceof TombOfNefertitiPiece tomb) {
                return new Tomb(server, tomb.origin());
            }
        }
        return null;
    }

    private static boolean inside(final Tomb tomb, final AABB local, final Vec3 world) {
        return tomb.world(local).contains(world);
    }

    private static void narrate(final ServerPlayer player, final String key, final Object... args) {
        player.sendSystemMessage(Component.translatable(key, args)
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }

    private static void narrateNear(final Tomb tomb, final BlockPos pos, final double range, final String key) {
        for (final ServerPlayer player : tomb.level()
                .getEntitiesOfClass(ServerPlayer.class, new AABB(pos).inflate(range))) {
            narrate(player, key);
        }
    }

    /**
     * Speaks a line in a named voice: the character in their colour, the words in
     * plain white. {@code speakerKey} is a translation key, so the name localises
     * with the rest of the line.
     */
    private static void speaker(final ServerPlayer player, final String speakerKey,
                                final ChatFormatting colour, final String lineKey) {
        player.sendSystemMessage(Component.translatable(speakerKey)
                .withStyle(colour, ChatFormatting.BOLD)
                .append(Component.literal(": ").withStyle(colour))
                .append(Component.translatable(lineKey).withStyle(ChatFormatting.WHITE)));
    }

    /**
     * The mechanism a point falls under, if any: every mechanism within five
     * blocks sideways and six below is asked whether it covers the point.
     */
    @Nullable
    public static MechanismBlockEntity mechanismCovering(final Level level, final BlockPos pos) {
        // The probe box runs from six blocks below up to the point and five blocks out each way,
        // so only mechanisms at or under the point are asked.
        for (final BlockPos probe : BlockPos.betweenClosed(pos.offset(-5, -6, -5), pos.offset(5, 0, 5))) {
            if (level.getBlockEntity(probe) instanceof MechanismBlockEntity mech && mech.covers(pos)) {
                return mech;
            }
        }
        return null;
    }

    @Nullable
    private static MechanismBlockEntity mechanism(final Tomb tomb, final BlockPos local) {
        return tomb.level().getBlockEntity(tomb.world(local)) instanceof MechanismBlockEntity mech ? mech : null;
    }

    /** Opens a closed mechanism, with grinding stone sounds if {@code fanfare} is set. */
    private static void openDoor(@Nullable final MechanismBlockEntity mech, final boolean fanfare) {
        if (mech == null || !mech.isClosed()) {
            return;
        }
        mech.setClosed(false);
        if (fanfare && mech.getLevel() != null) {
            mech.getLevel().playSound(null, mech.getBlockPos(), SoundEvents.PISTON_EXTEND,
                    SoundSource.BLOCKS, 1.2F, 0.5F);
            mech.getLevel().playSound(null, mech.getBlockPos(), SoundEvents.GRINDSTONE_USE,
                    SoundSource.BLOCKS, 1.0F, 0.4F);
        }
    }

    /**
     * A player touches a mechanism. The slab door and the Lancelot door open by
     * hand; the others only tell the player they stay shut.
     */
    public static void touchMechanism(final ServerPlayer player, final MechanismBlockEntity mech) {
        switch (mech.kind()) {
            case SLAB_DOOR -> {
                if (mech.isClosed()) {
                    openDoor(mech, true);
                    narrate(player, "message.huntik.nefertiti.slab_pushed");
                }
            }
            case EIGHT_DOOR -> narrate(player, "message.huntik.nefertiti.eight_door_shut");
            case SECRET_WALL -> narrate(player, "message.huntik.nefertiti.secret_wall_shut");
            case CAGE -> narrate(player, "message.huntik.nefertiti.cage_bars");
            case EXIT_WALL -> narrate(player, "message.huntik.nefertiti.exit_shut");
            case LANCELOT_DOOR -> {
                if (mech.isClosed()) {
                    LooseStoneBlock.openDoor(player.serverLevel(), mech);
                }
            }
            default -> {
            }
        }
    }

    /** Turning the obelisk opens the secret wall, if it is still shut. */
    public static void touchObelisk(final ServerPlayer player, final BlockPos pos) {
        final Tomb tomb = find(player.level(), pos);
        if (tomb == null) {
            return;
        }
        final MechanismBlockEntity mech = mechanism(tomb, NefertitiLayout.SECRET_WALL);
        if (mech == null || !mech.isClosed()) {
            narrate(player, "message.huntik.nefertiti.obelisk_still");
            return;
        }
        openDoor(mech, true);
        tomb.level().playSound(null, pos, SoundEvents.ANVIL_PLACE, SoundSource.BLOCKS, 0.5F, 0.4F);
        tomb.level().sendParticles(
                new BlockParticleOption(ParticleTypes.BLOCK, NefertitiRegistry.OBELISK.get().defaultBlockState()),
                pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, 30, 1.0, 1.5, 1.0, 0.1);
        narrateNear(tomb, pos, 40.0, "message.huntik.nefertiti.obelisk_turns");
        HuntikCriteria.fire(player, "nefertiti_obelisk");
    }

    // --- the ankh drawer -------------------------------------------------

    /**
     * Opens a closed drawer, or searches one that is already open: it holds one
     * sketch per player, and the cylinder for a player who still needs it.
     */
    public static void useDrawer(final ServerPlayer player, final BlockPos pos, final BlockState state) {
        final Level level = player.level();
        if (state.getValue(AnkhDrawerBlock.DRAWER) == AnkhDrawerBlock.State.CLOSED) {
            level.setBlock(pos, state.setValue(AnkhDrawerBlock.DRAWER, AnkhDrawerBlock.State.OPEN), 3);
            level.playSound(null, pos, SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 1.0F, 0.7F);
            level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1.0F, 1.0F);
            narrate(player, "message.huntik.nefertiti.drawer_opens");
            HuntikCriteria.fire(player, "nefertiti_drawer");
            return;
        }
        // This test is never true, as a closed drawer has already returned above; from here on the
        // drawer is open.
        if (state.getValue(AnkhDrawerBlock.DRAWER) == AnkhDrawerBlock.State.CLOSED) {
            return;
        }
        final Tomb tomb = find(level, pos);
        if (tomb == null) {
            return;
        }
        // The cylinder need is read before anything is given, so a player who needs it gets it
        // even with a sketch already taken.
        final boolean wasMissing = AtlantisEvents.needsCylinder(player);
        // The sketch set is stored per tomb, so each player gets one sketch from each tomb.
        final boolean newSketch = tomb.state().sketches.add(player.getUUID());
        if (!wasMissing && !newSketch) {
            narrate(player, "message.huntik.nefertiti.sketch_have");
            return;
        }
        if (wasMissing) {
            AtlantisEvents.giveCylinderFromTomb(player);
            level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 1.0F, 1.2F);
            narrate(player, "message.huntik.nefertiti.cylinder_found");
            HuntikCriteria.fire(player, "nefertiti_cylinder_found");
        }
        if (newSketch) {
            tomb.dirty();
            final ItemStack sketch = new ItemStack(NefertitiRegistry.SKETCH.get());
            // A sketch that does not fit in the inventory is dropped at the player instead of
            // being lost.
            if (!player.getInventory().add(sketch)) {
                player.drop(sketch, false);
            }
            level.playSound(null, pos, SoundEvents.BOOK_PAGE_TURN, SoundSource.BLOCKS, 1.0F, 1.0F);
            narrate(player, "message.huntik.nefertiti.sketch_found");
            HuntikCriteria.fire(player, "nefertiti_sketch_found");
        }
    }

    /**
     * A wrong tile.
     * <p>
     * Single presses only click; the third wrong press in a row, each within
     * 600 ticks of the last, brings debris down on the player.
     */
    public static void pressWrongTile(final ServerPlayer player, final BlockPos pos) {
        final Level level = player.level();
        level.playSound(null, pos, SoundEvents.STONE_BUTTON_CLICK_ON, SoundSource.BLOCKS, 0.8F, 0.6F);
        final long now = level.getGameTime();
        // The array holds the run length at index 0 and the game time of the last wrong press at
        // index 1. A new entry starts at time 0, so the first press always begins a fresh run.
        final long[] state = WRONG.computeIfAbsent(player.getUUID(), key -> new long[] {0, 0});
        // More than 600 ticks since the last wrong press starts the run over, so the counter only
        // reaches three when every press falls within 600 ticks of the one before it.
        if (now - state[1] > 600) {
            state[0] = 0;
        }
        state[0]++;
        state[1] = now;
        if (state[0] < 3) {
            player.displayClientMessage(Component.translatable("message.huntik.nefertiti.tile_click")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // The counter goes back to zero once the debris falls, so a fourth wrong press is a single
        // click again rather than a second punishment.
        state[0] = 0;
        if (level instanceof ServerLevel server) {
            server.sendParticles(
                    new BlockParticleOption(ParticleTypes.FALLING_DUST, Blocks.SAND.defaultBlockState()),
                    player.getX(), player.getY() + 4.0, player.getZ(), 80, 1.5, 0.5, 1.5, 0.0);
            server.sendParticles(
                    new BlockParticleOption(ParticleTypes.BLOCK, NefertitiRegistry.LIMESTONE.get().defaultBlockState()),
                    player.getX(), player.getY() + 3.0, player.getZ(), 30, 1.0, 0.5, 1.0, 0.1);
        }
        level.playSound(null, pos, SoundEvents.GRAVEL_BREAK, SoundSource.BLOCKS, 1.2F, 0.6F);
        player.hurt(level.damageSources().fallingStalactite(player), 3.0F);
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 1));
        narrate(player, "message.huntik.nefertiti.wrong_tiles");
    }

    /** The balance is levelled: the eight door opens. */
    public static void balanceLevelled(final ServerPlayer player, final BlockPos pos) {
        final Tomb tomb = find(player.level(), pos);
        // Without a tomb at the balance the layout position cannot be worked out, so the door is
        // searched for nearby instead.
        MechanismBlockEntity door = tomb == null ? null : mechanism(tomb, NefertitiLayout.EIGHT_DOOR);
        if (door == null) {
            // No door at the layout position: fall back to the nearest eight door around the balance.
            for (final BlockPos probe : BlockPos.betweenClosed(pos.offset(-12, -4, -12), pos.offset(12, 4, 12))) {
                if (player.level().getBlockEntity(probe) instanceof MechanismBlockEntity mech
                        && mech.kind() == MechanismKind.EIGHT_DOOR) {
                    door = mech;
                    break;
                }
            }
        }
        player.level().playSound(null, pos, SoundEvents.BELL_RESONATE, SoundSource.BLOCKS, 1.0F, 1.2F);
        // The bell sounds on every levelling, but the door only opens, and the advancement only
        // fires, on the first.
        if (door == null || !door.isClosed()) {
            return;
        }
        openDoor(door, true);
        narrate(player, "message.huntik.nefertiti.eight_door_opens");
        HuntikCriteria.fire(player, "nefertiti_balance");
    }

    /** The trap panel struck by a projectile: lifts the cage if it is down. */
    public static void panelStruck(final ServerLevel level, final BlockPos pos) {
        final Tomb tomb = find(level, pos);
        if (tomb == null) {
            return;
        }
        level.playSound(null, pos, SoundEvents.STONE_BUTTON_CLICK_ON, SoundSource.BLOCKS, 1.0F, 0.5F);
        if (tomb.state().caged) {
            releaseCage(tomb, "message.huntik.nefertiti.cage_panel");
        }
    }

    // --- the cage --------------------------------------------------------

    private static void dropCage(final Tomb tomb, final ServerPlayer player) {
        final TombState.Tomb state = tomb.state();
        state.caged = true;
        state.cagedAt = tomb.level().getGameTime();
        tomb.dirty();
        for (final BlockPos cage : new BlockPos[] {NefertitiLayout.CAGE_SOUTH, NefertitiLayout.CAGE_NORTH}) {
            final MechanismBlockEntity mech = mechanism(tomb, cage);
            if (mech != null) {
                // Anything in the plane of the bars is pushed out before they close.
                clearPlane(tomb.level(), mech);
                mech.setClosed(true);
            }
        }
        final BlockPos cageGap = tomb.world(new BlockPos(100, 26, 137));
        tomb.level().playSound(null, cageGap, SoundEvents.CHAIN_BREAK, SoundSource.BLOCKS, 1.5F, 0.6F);
        tomb.level().playSound(null, cageGap, SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 1.5F, 0.5F);
        narrateNear(tomb, cageGap, 24.0, "message.huntik.nefertiti.cage_drops");
    }

    /**
     * Pushes anything inside a descending plane's footprint out to the side of
     * the plane it already stands on, so it ends up clear of the bars.
     */
    private static void clearPlane(final ServerLevel level, final MechanismBlockEntity mech) {
        final Direction side = mech.facing();
        final BlockPos first = mech.cell(0, 0);
        final BlockPos last = mech.cell(mech.kind().width - 1, mech.kind().height - 1);
        // The footprint is built from the smallest and largest corner cells, so it holds whichever
        // way the mechanism faces, and is one block deep across the plane.
        final AABB footprint = new AABB(
                Math.min(first.getX(), last.getX()), first.getY(), Math.min(first.getZ(), last.getZ()),
                Math.max(first.getX(), last.getX()) + 1, last.getY() + 1, Math.max(first.getZ(), last.getZ()) + 1);
        final double planeX = first.getX() + 0.5;
        final double planeZ = first.getZ() + 0.5;
        for (final Entity entity : level.getEntities((Entity) null, footprint,
                candidate -> candidate.isAlive() && !(candidate instanceof FallingBlockEntity))) {
            // Depth is the signed distance of the entity from the bar plane along the mechanism's
            // facing. Its sign says which side the entity already stands on.
            final double depth = (entity.getX() - planeX) * side.getStepX()
                    + (entity.getZ() - planeZ) * side.getStepZ();
            // The target sits half a block from the plane, plus half the entity's width, plus 0.05
            // of margin. For a player 0.6 wide that is 0.85 blocks to the side already occupied;
            // an entity exactly on the plane counts as on the positive side.
            final double target = (depth >= 0 ? 1 : -1) * (0.5 + entity.getBbWidth() / 2.0 + 0.05);
            // The push is what is left to cover: an entity 0.3 past the plane moves a further 0.55
            // along the facing, and one at -0.3 moves 0.55 the other way.
            final double push = target - depth;
            entity.teleportTo(entity.getX() + side.getStepX() * push, entity.getY(),
                    entity.getZ() + side.getStepZ() * push);
        }
    }

    private static void releaseCage(final Tomb tomb, final String key) {
        final TombState.Tomb state = tomb.state();
        if (!state.caged) {
            return;
        }
        state.caged = false;
        state.releasedAt = tomb.level().getGameTime();
        tomb.dirty();
        for (final BlockPos cage : new BlockPos[] {NefertitiLayout.CAGE_SOUTH, NefertitiLayout.CAGE_NORTH}) {
            final MechanismBlockEntity mech = mechanism(tomb, cage);
            if (mech != null) {
                mech.setClosed(false);
            }
        }
        final BlockPos cageGap = tomb.world(new BlockPos(100, 26, 137));
        tomb.level().playSound(null, cageGap, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 1.5F, 0.7F);
        narrateNear(tomb, cageGap, 24.0, key);
    }

    private static void cageTick(final Tomb tomb, final ServerPlayer player, final long now) {
        final TombState.Tomb state = tomb.state();
        final Vec3 feet = player.position();
        final Runtime runtime = runtime(tomb);

        // Re-arm once nobody has been in the cage and it has not been released for 400 ticks.
        if (!state.caged && !runtime.cagePrimed
                && now - state.lastInCage > 400 && now - state.releasedAt > 400) {
            runtime.cagePrimed = true;
        }
        // Any player standing in the cage keeps lastInCage current, which holds back re-arming for
        // all players in that tomb.
        if (inside(tomb, NefertitiLayout.CAGE_ZONE, feet)) {
            state.lastInCage = now;
            tomb.dirty();
        }

        if (state.caged) {
            // The bars give on their own after 1800 ticks.
            if (now - state.cagedAt > 1800) {
                releaseCage(tomb, "message.huntik.nefertiti.cage_gives");
                return;
            }
            // A living Titan at the trap panel lifts the bars.
            final BlockPos base = tomb.world(NefertitiLayout.TRAP_PANEL);
            // Only a living Titan within two blocks of the trap panel counts; a dead one being
            // removed does not lift the bars.
            if (!tomb.level().getEntitiesOfClass(TitanEntity.class,
                    new AABB(base).inflate(2.0), Entity::isAlive).isEmpty()) {
                releaseCage(tomb, "message.huntik.nefertiti.cage_titan");
            }
            return;
        }
        // Standing on the ground is required, so jumping over the trigger plate does not drop the
        // cage.
        if (runtime.cagePrimed
                && player.getBoundingBox().intersects(tomb.world(NefertitiLayout.CAGE_TRIGGER))
                && player.onGround()) {
            // The priming is cleared before the drop, so a second player on the trigger in the
            // same tick does not drop it again.
            runtime.cagePrimed = false;
            dropCage(tomb, player);
        }
    }

    // --- the pit ---------------------------------------------------------

    /** Opens the pit: the trap flagstones fall away and the sand starts. */
    private static void openPit(final Tomb tomb) {
        final TombState.Tomb state = tomb.state();
        if (state.pitOpen) {
            return;
        }
        state.pitOpen = true;
        state.sandLevel = 0;
        // The first layer of sand lands sixty ticks after the pit opens.
        state.nextSandAt = tomb.level().getGameTime() + 60;
        tomb.dirty();
        final ServerLevel level = tomb.level();
        // Local x 98 to 102 and z 126 to 130 is the five by five pit floor at local y 20, the same
        // cells resetPit fills and sandTick fills.
        for (int x = 98; x <= 102; x++) {
            for (int z = 126; z <= 130; z++) {
                final BlockPos cell = tomb.world(new BlockPos(x, 20, z));
                final BlockState cellState = level.getBlockState(cell);
                if (cellState.is(NefertitiRegistry.TRAP_FLAGSTONE.get())) {
                    final var falling = net.minecraft.world.entity.item.FallingBlockEntity.fall(level, cell, cellState);
                    // Both drop switches are cleared so a falling flagstone leaves no block and no
                    // item behind.
                    falling.disableDrop();
                    falling.dropItem = false;
                }
            }
        }
        final BlockPos throat = tomb.world(new BlockPos(100, 20, 128));
        level.playSound(null, throat, SoundEvents.STONE_BREAK, SoundSource.BLOCKS, 1.5F, 0.5F);
        level.playSound(null, throat, SoundEvents.GRINDSTONE_USE, SoundSource.BLOCKS, 1.2F, 0.3F);
        narrateNear(tomb, throat, 20.0, "message.huntik.nefertiti.pit_opens");
    }

    /**
     * The sand.
     * <p>
     * Every fourth tick sand dust trickles down from the hole, with a sound
     * every second. Every 50 ticks a layer of sand lands in the pit, one block
     * higher each time, until the layers run out.
     */
    private static void sandTick(final Tomb tomb, final long now) {
        final TombState.Tomb state = tomb.state();
        final ServerLevel level = tomb.level();

        final int layers = 13;
        final BlockPos hole = tomb.world(NefertitiLayout.SAND_HOLE);
        // The shelf is the local height the next layer lands at: layer 0 fills y 6, and each
        // landed layer raises it by one. With thirteen as the cap, sandLevel runs 0 to 13, which
        // is fourteen layers ending at local y 19, just under the flagstones at y 20.
        final int shelf = 6 + state.sandLevel;

        // It falls.
        if (state.sandLevel <= layers && now % 4 == 0) {
            // Dust is drawn every 0.6 blocks from just under the hole down to the current shelf,
            // so the stream shortens as the sand rises.
            for (double y = hole.getY() + 0.2; y > tomb.origin().getY() + shelf; y -= 0.6) {
                level.sendParticles(
                        new BlockParticleOption(ParticleTypes.FALLING_DUST, Blocks.SAND.defaultBlockState()),
                        hole.getX() + 0.5, y, hole.getZ() + 1.4, 1, 0.12, 0.05, 0.12, 0.0);
            }
            if (now % 20 == 0) {
                level.playSound(null, hole, SoundEvents.SAND_FALL, SoundSource.BLOCKS, 1.0F, 0.6F);
            }
        }

        // Once sandLevel passes the layer count, the dust and the landings both stop, but the pit
        // stays open until resetPit runs.
        if (state.sandLevel > layers || now < state.nextSandAt) {
            return;
        }
        state.nextSandAt = now + 50;

        // And it lands.
        final int fill = shelf;
        for (int x = 98; x <= 102; x++) {
            for (int z = 126; z <= 130; z++) {
                final BlockPos cell = tomb.world(new BlockPos(x, fill, z));
                final BlockState before = level.getBlockState(cell);
                // Only air, leftover trap flagstone or light blocks are filled; any other block at
                // that height is left standing, so sand never overwrites the tomb's own stone.
                if (!before.isAir() && !before.is(NefertitiRegistry.TRAP_FLAGSTONE.get())
                        && !before.is(Blocks.LIGHT)) {
                    continue;
                }
                // Anything standing in it goes up with it, or it suffocates inside the sand.
                for (final Entity caught : level.getEntities((Entity) null, new AABB(cell),
                        entity -> entity.isAlive() && !(entity instanceof FallingBlockEntity))) {
                    // Entities in the cell are lifted to the top of the new sand block before it
                    // is placed; placing it first would leave them inside a solid block.
                    caught.teleportTo(caught.getX(), cell.getY() + 1.0, caught.getZ());
                }
                // UPDATE_CLIENTS alone sends the change to clients without neighbour updates, so
                // the new sand does not start to fall as gravity sand would.
                level.setBlock(cell, Blocks.SAND.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        state.sandLevel++;
        tomb.dirty();
    }

    private static boolean pitOccupied(final Tomb tomb) {
        // Anything alive in the pit or up to two blocks above it.
        final AABB zone = tomb.world(NefertitiLayout.PIT).expandTowards(0, 2, 0);
        return !tomb.level().getEntitiesOfClass(LivingEntity.class, zone, Entity::isAlive).isEmpty();
    }

    // --- the golden hall -------------------------------------------------

    /**
     * A player stepped on a tomb block. A trap flagstone opens the pit; a glyph
     * tile over air crumbles, and its glyph neighbours over air shortly after.
     */
    static void steppedOn(final ServerLevel level, final BlockPos pos, final BlockState state,
                          final ServerPlayer player) {
        Tomb tomb = PLAYER_TOMB.get(player.getUUID());
        // A cached tomb in another level is discarded and looked up again at this position.
        if (tomb == null || tomb.level() != level) {
            tomb = find(level, pos);
            if (tomb == null) {
                return;
            }
            PLAYER_TOMB.put(player.getUUID(), tomb);
        }
        // Keep the tomb ticking so the scheduled crumbles run.
        ACTIVE.put(tomb.origin().asLong(), tomb);
        if (state.is(NefertitiRegistry.TRAP_FLAGSTONE.get())) {
            // openPit also returns at once if the pit is already open; the check here only saves
            // the call.
            if (!tomb.state().pitOpen) {
                openPit(tomb);
            }
            return;
        }
        // Only glyph tiles with air below them crumble; a tile laid over solid ground holds.
        if (!isGlyphFloor(state) || !level.getBlockState(pos.below()).isAir()) {
            return;
        }
        // A tile already on the schedule is not scheduled again, so walking back and forth does
        // not reset its timer.
        if (runtime(tomb).crumbling.containsKey(pos.asLong())) {
            return;
        }
        level.playSound(null, pos, SoundEvents.STONE_HIT, SoundSource.BLOCKS, 1.0F, 0.5F);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, 6, 0.3, 0.05, 0.3, 0.02);
        final long now = level.getGameTime();
        // The tile itself goes first, its neighbours three ticks later.
        scheduleCrumble(tomb, pos, now + 2);
        for (final Direction side : Direction.Plane.HORIZONTAL) {
            final BlockPos near = pos.relative(side);
            if (isGlyphFloor(level.getBlockState(near)) && level.getBlockState(near.below()).isAir()) {
                scheduleCrumble(tomb, near, now + 5);
            }
        }
    }

    /** Clears the sand out of the pit and lays the trap flagstones and lights again. */
    private static void resetPit(final Tomb tomb) {
        final TombState.Tomb state = tomb.state();
        final ServerLevel level = tomb.level();
        for (int x = 98; x <= 102; x++) {
            for (int z = 126; z <= 130; z++) {
                // Local y 6 up to, but not including, 20 is cleared: every layer of sand, with the
                // floor at y 20 laid again after.
                for (int y = 6; y < 20; y++) {
                    final BlockPos cell = tomb.world(new BlockPos(x, y, z));
                    if (!level.getBlockState(cell).isAir()) {
                        level.setBlock(cell, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                }
                final BlockPos floor = tomb.world(new BlockPos(x, 20, z));
                level.setBlock(floor,
                        NefertitiRegistry.TRAP_FLAGSTONE.get().defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        for (final BlockPos local : NefertitiLayout.PIT_LIGHTS) {
            level.setBlock(tomb.world(local), Blocks.LIGHT.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        state.pitOpen = false;
        state.sandLevel = 0;
        tomb.dirty();
    }

    private static boolean isGlyphFloor(final BlockState state) {
        return state.is(NefertitiRegistry.GLYPH_FLOOR_0.get())
                || state.is(NefertitiRegistry.GLYPH_FLOOR_1.get())
                || state.is(NefertitiRegistry.GLYPH_FLOOR_2.get())
                || state.is(NefertitiRegistry.GLYPH_FLOOR_3.get());
    }

    private static void scheduleCrumble(final Tomb tomb, final BlockPos pos, final long atTick) {
        runtime(tomb).crumbling.putIfAbsent(pos.asLong(), atTick);
    }

    /**
     * A tile gives way.
     * <p>
     * The block becomes a falling block entity, and what stood there is
     * remembered so the floor can be put back later.
     */
    private static void crumble(final Tomb tomb, final BlockPos pos) {
        final ServerLevel level = tomb.level();
        final BlockState state = level.getBlockState(pos);
        // Only glyph floor or eye tiles give way; a position that has already fallen or been
        // changed is left alone.
        if (!isGlyphFloor(state) && !state.is(NefertitiRegistry.EYE_TILE.get())) {
            return;
        }
        // The fallen position is recorded before the falling entity is made, as fall replaces the
        // block in the world.
        tomb.state().fallen.put(
                pos.asLong(),
                BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        tomb.dirty();
        final var falling = net.minecraft.world.entity.item.FallingBlockEntity.fall(level, pos, state);
        // No drops.
        falling.disableDrop();
        falling.dropItem = false;
        level.playSound(null, pos, SoundEvents.STONE_BREAK, SoundSource.BLOCKS, 0.8F,
                0.6F + level.random.nextFloat() * 0.2F);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, 12, 0.3, 0.1, 0.3, 0.05);
    }

    /**
     * Restores the hall floor: every fallen tile is put back where it was.
     */
    private static void resetTiles(final Tomb tomb) {
        final TombState.Tomb state = tomb.state();
        final ServerLevel level = tomb.level();
        // Clear whatever tiles are left in the chasm (landed ones included) before the fallen are put back.
        final AABB hall = tomb.world(NefertitiLayout.CHASM);
        // The chasm box is exclusive at its upper edge, so one is taken off each maximum to turn
        // it into the closed block range that betweenClosed walks.
        for (final BlockPos pos : BlockPos.betweenClosed(
                (int) hall.minX, (int) hall.minY, (int) hall.minZ,
                (int) hall.maxX - 1, (int) hall.maxY - 1, (int) hall.maxZ - 1)) {
            final BlockState here = level.getBlockState(pos);
            if (!isGlyphFloor(here) && !here.is(NefertitiRegistry.EYE_TILE.get())) {
                continue;
            }
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        // Each fallen entry holds the block's registry name, so a tile is put back as the exact
        // glyph variant that fell.
        for (final Map.Entry<Long, String> fallen : state.fallen.entrySet()) {
            final Block block = BuiltInRegistries.BLOCK
                    .get(ResourceLocation.tryParse(fallen.getValue()));
            // A name with no matching block looks up as air in the block registry; such entries
            // are skipped and not placed.
            if (block == Blocks.AIR) {
                continue;
            }
            level.setBlock(BlockPos.of(fallen.getKey()), block.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        state.fallen.clear();
        tomb.dirty();
    }

    private static void hallTick(final Tomb tomb, final ServerPlayer player, final long now) {
        final TombState.Tomb state = tomb.state();
        final Vec3 feet = player.position();

        final boolean inHall = inside(tomb, NefertitiLayout.GOLDEN_HALL, feet)
                || inside(tomb, NefertitiLayout.CHASM, feet);
        if (!inHall) {
            return;
        }

        // Reset the floor when the hall has been empty for 600 ticks and no collapse is running.
        if (!state.fallen.isEmpty() && now - state.lastInHall > 600
                && runtime(tomb).collapseStart < 0) {
            resetTiles(tomb);
        }
        state.lastInHall = now;
        tomb.dirty();

        // Set the sceptre on its altar; the narration plays only when it was placed.
        final BlockPos altar = tomb.world(NefertitiLayout.SCEPTRE);
        // The holder id is a name-based UUID built from the tomb origin, so it comes out the same
        // for the same tomb on every call and every restart.
        final UUID holder = UUID.nameUUIDFromBytes(
                ("huntik:tomb_of_nefertiti:" + tomb.origin().asLong()).getBytes(StandardCharsets.UTF_8));
        // placeSceptre is called on each hall tick, and the narration is tied to its result so it
        // plays only on a tick that actually placed the sceptre.
        if (TombOfNefertiti.placeSceptre(tomb.level(), altar, Direction.EAST, holder)) {
            narrate(player, "message.huntik.nefertiti.hall_enter");
        }
    }

    /**
     * Taking the sceptre.
     * <p>
     * This is where the reward ends and the escape begins. The hall floor comes
     * down row by row, and the exit wall opens.
     */
    public static void onSceptreTaken(final ServerLevel level, final BlockPos pos, final Player player) {
        final Tomb tomb = find(level, pos);
        // sceptreTaken is stored per tomb, so the collapse and the exit run only once for each
        // tomb.
        if (tomb == null || tomb.state().sceptreTaken) {
            return;
        }
        tomb.state().sceptreTaken = true;
        tomb.dirty();
        // The collapse starts twenty ticks after the sceptre is taken.
        runtime(tomb).collapseStart = level.getGameTime() + 20;
        // Adding the tomb to ACTIVE makes sure the level tick runs the collapse even if no player
        // tick has added it yet.
        ACTIVE.put(tomb.origin().asLong(), tomb);

        openDoor(mechanism(tomb, NefertitiLayout.EXIT_WALL), true);

        level.playSound(null, pos, SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.BLOCKS, 0.8F, 0.5F);
        narrateNear(tomb, pos, 48.0, "message.huntik.nefertiti.sceptre_taken");

        // Everyone in the hall shares in it, not just the hand that took it.
        final Set<ServerPlayer> hall = new HashSet<>();
        if (player instanceof ServerPlayer taker) {
            hall.add(taker);
        }
        for (final ServerPlayer candidate : level.players()) {
            if (inside(tomb, NefertitiLayout.GOLDEN_HALL, candidate.position())
                    || inside(tomb, NefertitiLayout.CHASM, candidate.position())) {
                hall.add(candidate);
            }
        }
        for (final ServerPlayer adventurer : hall) {
            startQuest(adventurer);
            HuntikCriteria.fire(adventurer, "tomb_of_nefertiti_complete");
        }
    }

    private static void startQuest(final ServerPlayer player) {
        final QuestDefinition quest = QuestRegistry.get("huntik:tomb_of_nefertiti");
        if (quest == null || !quest.enabled()) {
            return;
        }
        if (QuestService.data(player).entry(quest.key()) != null) {
            return;
        }
        QuestService.forceStart(player, quest);
        narrate(player, "message.huntik.nefertiti.quest_started");
    }

    /**
     * The collapse itself: every third tick the next row of glyph floor, from
     * local x 12 to 35, mostly gives way.
     */
    private static void collapseTick(final Tomb tomb, final Runtime runtime, final long now) {
        // A negative collapseStart means no collapse is running; a start in the future holds the
        // first row back, which is the twenty-tick delay set when the sceptre is taken.
        if (runtime.collapseStart < 0 || now < runtime.collapseStart) {
            return;
        }
        // The row advances by one every three ticks from collapseStart, starting at local x 12:
        // tick 0 gives row 12, tick 9 gives row 15, and tick 72 gives row 36, which ends the
        // collapse.
        final int row = 12 + (int) ((now - runtime.collapseStart) / 3);
        if (row > 35) {
            runtime.collapseStart = -1;
            return;
        }
        // Rows are only worked on exact multiples of three ticks after the start, so each row from
        // 12 to 35 is crumbled once and not again on the two ticks between.
        if ((now - runtime.collapseStart) % 3 != 0) {
            return;
        }
        for (int z = 32; z <= 46; z++) {
            final BlockPos cell = tomb.world(new BlockPos(row, 20, z));
            if (!isGlyphFloor(tomb.level().getBlockState(cell))) {
                continue;
            }
            if (tomb.level().random.nextFloat() < 0.85F) {
                crumble(tomb, cell);
            }
        }
        if (row % 4 == 0) {
            tomb.level().playSound(null, tomb.world(new BlockPos(row, 22, 39)),
                    SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 0.5F, 0.6F);
        }
    }

    // --- the raiders -----------------------------------------------------

    /**
     * Spawns an actor at a world position, tagged so it can be told apart,
     * persistent, and already after its target.
     */
    @Nullable
    private static Mob spawnActor(final ServerLevel level, final EntityType<? extends Mob> type,
                                  final BlockPos pos, final ServerPlayer target) {
        final Mob mob = type.create(level);
        if (mob == null) {
            return null;
        }
        mob.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        // finalizeSpawn is called with MobSpawnType.EVENT and no group data.
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), MobSpawnType.EVENT, null);
        mob.addTag(ACTOR_TAG);
        // Persistence keeps the actor from despawning at a distance; actors other than desert
        // seekers are still dropped by onJoin when the chunk loads from disk.
        mob.setPersistenceRequired();
        mob.setTarget(target);
        level.addFreshEntity(mob);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5,
                20, 0.5, 1.0, 0.5, 0.02);
        return mob;
    }

    private static void raidersTick(final Tomb tomb, final ServerPlayer player) {
        final TombState.Tomb state = tomb.state();
        if (state.metRaiders.contains(player.getUUID())) {
            return;
        }
        if (!inside(tomb, NefertitiLayout.LONG_CORRIDOR, player.position())) {
            return;
        }
        // Only in the part of the corridor at local z 100 or less.
        if (tomb.local(player.position()).z > 100) {
            return;
        }
        // A player is recorded as met before the raiders spawn, so a spawn that fails does not
        // trigger them again on the next tick.
        state.metRaiders.add(player.getUUID());
        tomb.dirty();
        final Runtime runtime = runtime(tomb);
        // The three raiders stand at offsets -1, 0 and 1 across the spawn point, and the two outer
        // ones sit one block further along z, making a shallow V.
        for (int i = -1; i <= 1; i++) {
            final Mob raider = spawnActor(tomb.level(), ModNpcEntities.DESERT_SEEKER.get(),
                    tomb.world(NefertitiLayout.RAIDERS.offset(i, 0, Math.abs(i))), player);
            if (raider != null) {
                runtime.actors.add(raider.getUUID());
            }
        }
        speaker(player, "message.huntik.nefertiti.raider_name", ChatFormatting.GOLD,
                "message.huntik.nefertiti.raiders_1");
        narrate(player, "message.huntik.nefertiti.raiders_2");
    }

    // --- the professor ---------------------------------------------------

    private static boolean carriesSceptre(final ServerPlayer player) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).is(ModItems.SCEPTRE_OF_NEFERTITI.get())) {
                return true;
            }
        }
        return false;
    }

    private static void professorTick(final Tomb tomb, final ServerPlayer player) {
        final TombState.Tomb state = tomb.state();
        final Runtime runtime = runtime(tomb);

        // While in play he keeps after his player; he leaves once below 40% health,
        // dead, or once that player is gone from around the grotto.
        if (runtime.professor != null) {
            final Entity professor = tomb.level().getEntity(runtime.professor);
            final ServerPlayer prey = runtime.ambushed == null ? null
                    : tomb.level().getServer().getPlayerList().getPlayer(runtime.ambushed);
            // The professor stays while his player is alive, in this level and within sixteen
            // blocks around the grotto; otherwise he leaves without a warning line.
            final boolean stayInChamber = prey == null || !prey.isAlive() || prey.level() != tomb.level()
                    || !inside(tomb, NefertitiLayout.GROTTO.inflate(16.0), prey.position());
            // A professor that has already gone from the level, or is no longer a living mob, is
            // cleaned up the same way as one that is beaten.
            if (!(professor instanceof Mob mob) || !mob.isAlive()
                    || mob.getHealth() < mob.getMaxHealth() * 0.4F || stayInChamber) {
                // The goodbye line is sent only when the player is still there to hear it, that
                // is, when he is leaving because of his health or his death.
                endProfessor(tomb, runtime, !stayInChamber);
            } else if (mob.getTarget() != prey) {
                mob.setTarget(prey);
            }
            return;
        }
        // Each player meets the professor only once per tomb, and only while carrying the sceptre
        // in the grotto.
        if (state.metProfessor.contains(player.getUUID())) {
            return;
        }
        if (!inside(tomb, NefertitiLayout.GROTTO, player.position())) {
            return;
        }
        if (!carriesSceptre(player)) {
            return;
        }
        state.metProfessor.add(player.getUUID());
        tomb.dirty();

        final Mob professor = spawnActor(tomb.level(), ModNpcEntities.KLAUS.get(),
                tomb.world(NefertitiLayout.PROFESSOR), player);
        if (professor == null) {
            return;
        }
        runtime.professor = professor.getUUID();
        runtime.ambushed = player.getUUID();
        // The tomb stays active while the professor is in play, because the idle check in the
        // level tick waits for runtime.professor to be null.
        ACTIVE.put(tomb.origin().asLong(), tomb);

        speaker(player, "message.huntik.nefertiti.professor_name", ChatFormatting.DARK_RED,
                "message.huntik.nefertiti.professor_1");
        speaker(player, "message.huntik.nefertiti.professor_name", ChatFormatting.DARK_RED,
                "message.huntik.nefertiti.professor_2");
    }

    private static void endProfessor(final Tomb tomb, final Runtime runtime, final boolean warn) {
        // The professor and his actors vanish in smoke; the desert seekers stay.
        final List<UUID> roster = new ArrayList<>(runtime.actors);
        if (runtime.professor != null) {
            roster.add(runtime.professor);
        }
        for (final UUID id : roster) {
            final Entity actor = tomb.level().getEntity(id);
            // Entities no longer loaded are passed over, as are the desert seekers on the actor
            // list; everything else in the roster is removed.
            if (actor == null || actor instanceof Mob held && runtime.actors.contains(id)
                    && held.getType() == ModNpcEntities.DESERT_SEEKER.get()) {
                continue;
            }
            tomb.level().sendParticles(ParticleTypes.LARGE_SMOKE, actor.getX(), actor.getY() + 1, actor.getZ(),
                    25, 0.5, 1.0, 0.5, 0.02);
            actor.discard();
        }
        // Only actors still loaded and alive stay on the list.
        runtime.actors.removeIf(id -> !(tomb.level().getEntity(id) instanceof Mob mob && mob.isAlive()));
        final ServerPlayer prey = runtime.ambushed == null ? null
                : tomb.level().getServer().getPlayerList().getPlayer(runtime.ambushed);
        if (prey != null && warn) {
            speaker(prey, "message.huntik.nefertiti.professor_name", ChatFormatting.DARK_RED,
                    "message.huntik.nefertiti.professor_3");
            narrate(prey, "message.huntik.nefertiti.professor_gone");
        }
        runtime.professor = null;
        runtime.ambushed = null;
    }

    // --- loops -----------------------------------------------------------

    @SubscribeEvent
    public static void onPlayerTick(final PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.isSpectator()) {
            return;
        }
        final long now = player.level().getGameTime();
        // Locating by structure is costly, so each player does it only every fourth tick.
        if ((now + player.getId()) % 4 == 0) {
            final Tomb located = find(player.level(), player.blockPosition());
            if (located == null) {
                PLAYER_TOMB.remove(player.getUUID());
            } else {
                PLAYER_TOMB.put(player.getUUID(), located);
            }
        }
        // The tomb found on an earlier step is reused on the three ticks between lookups.
        final Tomb tomb = PLAYER_TOMB.get(player.getUUID());
        if (tomb == null || tomb.level() != player.level()) {
            return;
        }
        // The cage check runs every tick, ahead of the four-tick gate, so a player cannot cross
        // the trigger plate between checks.
        cageTick(tomb, player, now);
        if ((now + player.getId()) % 4 != 0) {
            return;
        }
        // Putting the tomb back into ACTIVE every fourth tick keeps it ticking for as long as any
        // player is inside.
        ACTIVE.put(tomb.origin().asLong(), tomb);
        final TombState.Tomb state = tomb.state();

        // Entering the great hall marks the tomb entered and starts the quest.
        if (inside(tomb, NefertitiLayout.GREAT_HALL, player.position())) {
            if (!state.entered) {
                state.entered = true;
                tomb.dirty();
            }
            // startQuest returns early once the player has an entry for the quest, so it is safe
            // to call on every visit.
            startQuest(player);
        }

        // The pit resets once the trap corridor has been empty for 1200 ticks and nothing is in the pit.
        if (inside(tomb, NefertitiLayout.TRAP_CORRIDOR, player.position())) {
            // The pit is checked before lastInTrap is updated, so the 1200-tick gap is measured
            // from the last time anyone was in the corridor before this player came in.
            if (state.pitOpen && now - state.lastInTrap > 1200 && !pitOccupied(tomb)) {
                resetPit(tomb);
            }
            state.lastInTrap = now;
            tomb.dirty();
        }

        hallTick(tomb, player, now);
        raidersTick(tomb, player);
        professorTick(tomb, player);
    }

    @SubscribeEvent
    public static void onLevelTick(final LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || ACTIVE.isEmpty()) {
            return;
        }
        final long now = level.getGameTime();

        final var iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            final Tomb tomb = iterator.next().getValue();
            // ACTIVE spans every dimension, and each level tick only works the tombs that stand in
            // that level.
            if (tomb.level() != level) {
                continue;
            }
            final Runtime runtime = runtime(tomb);

            // Scheduled crumbles.
            final Iterator<Map.Entry<Long, Long>> due = runtime.crumbling.entrySet().iterator();
            while (due.hasNext()) {
                final Map.Entry<Long, Long> entry = due.next();
                // Each crumble runs on the first tick at or after its scheduled time and is then
                // dropped from the schedule, so a tile crumbles at most once per schedule.
                if (now >= entry.getValue()) {
                    crumble(tomb, BlockPos.of(entry.getKey()));
                    due.remove();
                }
            }

            collapseTick(tomb, runtime, now);
            final TombState.Tomb state = tomb.state();
            // Sand only runs while the hole's chunk is loaded, so no blocks are placed into an
            // unloaded chunk.
            if (state.pitOpen && level.isLoaded(tomb.world(NefertitiLayout.SAND_HOLE))) {
                sandTick(tomb, now);
            }

            // Stop ticking a tomb with nothing left to run, the pit shut, the cage up,
            // and nobody in the hall or trap corridor for 1200 ticks.
            final boolean idle = runtime.crumbling.isEmpty()
                    && runtime.collapseStart < 0
                    && runtime.professor == null
                    && !state.pitOpen
                    && !state.caged
                    && now - state.lastInHall > 1200
                    && now - state.lastInTrap > 1200;
            if (idle) {
                iterator.remove();
            }
        }
    }

    // --- the one-way things ----------------------------------------------

    /** True below ground inside this tomb's galleries. */
    private static boolean inTombBelowGround(final Level level, final BlockPos pos) {
        final Tomb tomb = find(level, pos);
        // Everything at or above forty blocks over the tomb origin, less one, counts as above
        // ground, so a player standing on the surface ruins can still pour water or pearl there.
        if (tomb == null || pos.getY() >= tomb.origin().getY() + 40 - 1) {
            return false;
        }
        return inRooms(tomb, pos);
    }

    /**
     * Inside one of the tomb's rooms, or facing a tomb block (registry path
     * starting with {@code nef_}) across at most six blocks of air.
     */
    private static boolean inRooms(final Tomb tomb, final BlockPos pos) {
        final Vec3 point = Vec3.atCenterOf(pos);
        for (final AABB room : new AABB[] {
                NefertitiLayout.PIT, NefertitiLayout.CHASM, NefertitiLayout.TILE_FLOOR,
                NefertitiLayout.GROTTO, NefertitiLayout.GOLDEN_HALL, NefertitiLayout.GREAT_HALL,
                NefertitiLayout.TRAP_CORRIDOR, NefertitiLayout.LONG_CORRIDOR,
                NefertitiLayout.PILLAR_CHAMBER, NefertitiLayout.SCALE_CHAMBER}) {
            if (inside(tomb, room, point)) {
                return true;
            }
        }
        // Each way is walked through air until it meets the first block.
        for (final Direction way : Direction.values()) {
            for (int out = 1; out <= 6; out++) {
                final BlockState probe = tomb.level().getBlockState(pos.relative(way, out));
                if (probe.isAir()) {
                    continue;
                }
                // A tomb block is any block whose registry path starts with "nef_", whatever its
                // namespace.
                if (BuiltInRegistries.BLOCK.getKey(probe.getBlock()).getPath().startsWith("nef_")) {
                    return true;
                }
                // Each direction stops at the first non-air block it meets within six blocks, so
                // tomb blocks further behind other blocks are not found.
                break;
            }
        }
        return false;
    }

    /** No building over the traps outside creative mode. */
    @SubscribeEvent
    public static void onPlace(final BlockEvent.EntityPlaceEvent event) {
        if (event.getEntity() instanceof Player player && !player.isCreative()
                && event.getLevel() instanceof Level level && inTrapZone(level, event.getPos())) {
            event.setCanceled(true);
            player.displayClientMessage(Component.translatable("message.huntik.nefertiti.no_bridging")
                    .withStyle(ChatFormatting.GOLD), true);
        }
    }

    /** Falls into the pit do half damage. */
    @SubscribeEvent
    public static void onFall(final LivingFallEvent event) {
        // Falls under four blocks are left alone, and are not looked up against the tomb.
        if (!(event.getEntity() instanceof Player player)
                || player.level().isClientSide || event.getDistance() < 4) {
            return;
        }
        final Tomb tomb = find(player.level(), player.blockPosition());
        if (tomb != null && inside(tomb, NefertitiLayout.PIT, player.position())) {
            event.setDamageMultiplier(event.getDamageMultiplier() * 0.5F);
        }
    }

    private static boolean inTrapZone(final Level level, final BlockPos pos) {
        final Tomb tomb = find(level, pos);
        if (tomb == null) {
            return false;
        }
        final Vec3 point = Vec3.atCenterOf(pos);
        final AABB box = NefertitiLayout.PIT
                .expandTowards(0, 3, 0)
                .inflate(1.0, 0.0, 1.0);
        // The collapsing floor and the cage take no building either.
        final AABB corridor = new AABB(12, 5, 32, 36, 25, 47);
        return inside(tomb, box, point)
                || inside(tomb, corridor, point)
                || inside(tomb, NefertitiLayout.CAGE_ZONE.inflate(1.0, 0.0, 1.0), point);
    }

    /** No buckets below ground in the tomb outside creative mode. */
    @SubscribeEvent
    public static void onBucket(final PlayerInteractEvent.RightClickItem event) {
        if (!event.getEntity().isCreative() && event.getItemStack().getItem() instanceof BucketItem
                && !event.getLevel().isClientSide
                && inTombBelowGround(event.getLevel(), event.getEntity().blockPosition())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            if (event.getEntity() instanceof ServerPlayer player) {
                // Resync the inventory so the client drops its predicted bucket use.
                player.inventoryMenu.sendAllDataToRemote();
            }
        }
    }

    /** No ender pearling into the tomb below ground outside creative mode. */
    @SubscribeEvent
    public static void onPearl(final EntityTeleportEvent.EnderPearl event) {
        // Creative players may teleport anywhere; for other entities the target block decides.
        if (event.getEntity() instanceof Player player && player.isCreative()) {
            return;
        }
        if (!event.getEntity().level().isClientSide && inTombBelowGround(event.getEntity().level(),
                BlockPos.containing(event.getTargetX(), event.getTargetY(), event.getTargetZ()))) {
            event.setCanceled(true);
        }
    }

    /** No chorus fruit teleports into the tomb below ground outside creative mode. */
    @SubscribeEvent
    public static void onChorus(final EntityTeleportEvent.ChorusFruit event) {
        if (event.getEntity() instanceof Player player && player.isCreative()) {
            return;
        }
        if (!event.getEntity().level().isClientSide && inTombBelowGround(event.getEntity().level(),
                BlockPos.containing(event.getTargetX(), event.getTargetY(), event.getTargetZ()))) {
            event.setCanceled(true);
        }
    }

    // --- restraint -------------------------------------------------------

    /** A projectile hitting the trap panel strikes it. */
    @SubscribeEvent
    public static void onProjectile(final ProjectileImpactEvent event) {
        if (event.getRayTraceResult() instanceof BlockHitResult hit
                && event.getProjectile().level() instanceof ServerLevel level
                && level.getBlockState(hit.getBlockPos()).is(NefertitiRegistry.TRAP_PANEL.get())) {
            panelStruck(level, hit.getBlockPos());
        }
    }

    /** Tomb actors other than the desert seekers drop nothing. */
    @SubscribeEvent
    public static void onDrops(final LivingDropsEvent event) {
        if (event.getEntity().getTags().contains(ACTOR_TAG)
                && event.getEntity().getType() != ModNpcEntities.DESERT_SEEKER.get()) {
            // Cancelling the drops event keeps the equipment and loot of the professor and any
            // other non-seeker actors in the world.
            event.setCanceled(true);
        }
    }

    /** ...and give no experience. */
    @SubscribeEvent
    public static void onExperience(final LivingExperienceDropEvent event) {
        if (event.getEntity().getTags().contains(ACTOR_TAG)
                && event.getEntity().getType() != ModNpcEntities.DESERT_SEEKER.get()) {
            event.setCanceled(true);
        }
    }

    /** ...and are not brought back when loaded from disk. */
    @SubscribeEvent
    public static void onJoin(final EntityJoinLevelEvent event) {
        // Only entities loaded from disk are stopped; freshly spawned actors join as usual.
        if (event.loadedFromDisk() && event.getEntity().getTags().contains(ACTOR_TAG)
                && event.getEntity().getType() != ModNpcEntities.DESERT_SEEKER.get()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLogout(final PlayerEvent.PlayerLoggedOutEvent event) {
        // Runtime and ACTIVE are keyed by tomb, not by player, so a logout clears only the
        // per-player maps.
        WRONG.remove(event.getEntity().getUUID());
        PLAYER_TOMB.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopped(final ServerStoppedEvent event) {
        // All four maps are static and outlive a single server run in the same process, so they
        // are emptied when the server stops.
        RUNTIME.clear();
        ACTIVE.clear();
        WRONG.clear();
        PLAYER_TOMB.clear();
    }
}
