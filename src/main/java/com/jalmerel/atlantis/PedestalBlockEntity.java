/*
 * Runs the pedestal puzzle on the server: insert claims the pedestal for one player and scatters
 * the three bands, the two turn methods move the selection and the glyphs until they equal
 * SOLUTION, and serverTick then hands out the amulet and later clears the pedestal. Owner, bands,
 * selection and solve time are shared by all of these and sent to clients after changes through
 * sync and the update tag. A solve opens the DialBlockEntity found at a fixed offset. An owner who
 * stays away for UNATTENDED ticks loses the pedestal.
 */
package com.jalmerel.atlantis;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A pedestal holding a cylinder with three turning bands.  Setting the bands to
 * {@link #SOLUTION} opens the dial and, a little later, hands the owner the amulet.
 */
public final class PedestalBlockEntity extends BlockEntity {
    /** The band values that solve the pedestal. */
    public static final int[] SOLUTION = {AtlantisGlyphs.TRIDENT, AtlantisGlyphs.WAVE, AtlantisGlyphs.EYE};

    // Sequence, in ticks, measured from the solve.
    public static final int AMULET_AT = 90;
    /**
     * Ticks after the solve at which serverTick hands the owner the amulet; if the owner is
     * offline or dead then, it retries on later ticks until DONE.
     */
    public static final int GIVE_AT = 150;

    /**
     * serverTick clears the pedestal once this many ticks have passed since the solve, and
     * solving() refuses new cylinders until then.
     */
    public static final int DONE = 230;

    /**
     * How many ticks the owner may be away (offline, in another dimension or more than 32 blocks
     * off) before the pedestal reclaims the cylinder.
     */
    private static final int UNATTENDED = 1200;

    /**
     * Player who inserted the cylinder; null means the pedestal is empty, and only this player can
     * turn the bands.
     */
    @Nullable
    private UUID owner;
    /**
     * Glyph index of each band, kept within 0 to AtlantisGlyphs.COUNT - 1 by the modulo in every
     * writer.
     */
    private final int[] bands = new int[3];
    /**
     * Band, 0 to 2, whose glyph the next plain turn advances.
     */
    private int selected;
    /**
     * Half of Long.MIN_VALUE makes solving() false for a fresh pedestal without overflow: now
     * minus it is about 2^62 plus now, far below Long.MAX_VALUE.
     */
    private long solvedAt = Long.MIN_VALUE / 2;
    /**
     * Ticks counted, in steps of 20, while the owner is not near; it is not saved, so it starts
     * from zero after a reload.
     */
    private int away;
    /** Whether this solve's amulet has already been handed out. */
    private boolean given;
    /** Whether the bands have been set to the solution. */
    private boolean solved;

    public PedestalBlockEntity(BlockPos pos, BlockState state) {
        super(AtlantisRegistry.PEDESTAL_BE.get(), pos, state);
    }

    /**
     * False for any uuid while the pedestal is empty, because equals on a non-null UUID with null
     * returns false.
     */
    public boolean ownedBy(UUID uuid) {
        return uuid.equals(owner);
    }

    public boolean hasCylinder() {
        return owner != null;
    }

    public int band(int index) {
        return bands[index];
    }

    public int selected() {
        return selected;
    }

    public long solvedAt() {
        return solvedAt;
    }

    /**
     * With solvedAt 1000, time 1229 gives 229 and is still solving; 1230 is not.
     */
    public boolean solving(long gameTime) {
        return gameTime - solvedAt < DONE;
    }

    // ==== play ====

    void insert(ServerPlayer player, ItemStack crystal) {
        Level level = player.level();
        long now = level.getGameTime();
        // Refused while occupied or while a solve is still playing out.
        if (owner != null || solving(now)) {
            player.displayClientMessage(
                    Component.translatable("message.huntik.atlantis.pedestal_busy").withStyle(ChatFormatting.GRAY), true);
            return;
        }
        if (!AtlantisEvents.mayUseCylinder(player)) {
            return;
        }
        // The crystal is used up only after both checks pass, so a refused insert leaves it in
        // hand.
        crystal.shrink(1);
        owner = player.getUUID();
        // A new random spread every time; if it happens to be the solution already, the
        // middle band is moved off it.
        for (int band = 0; band < 3; band++) {
            bands[band] = player.getRandom().nextInt(AtlantisGlyphs.COUNT);
        }
        if (matches()) {
            // Shifted three glyphs along, wrapping at AtlantisGlyphs.COUNT.
            bands[1] = (bands[1] + 3) % AtlantisGlyphs.COUNT;
        }
        // Reset the per-run state so an earlier solve, amulet or absence count does not carry
        // over.
        selected = 0;
        away = 0;
        given = false;
        solved = false;
        level.playSound(null, worldPosition, SoundEvents.END_PORTAL_FRAME_FILL, SoundSource.BLOCKS, 1.0F, 1.2F);
        player.displayClientMessage(
                Component.translatable("message.huntik.atlantis.pedestal_placed").withStyle(ChatFormatting.GOLD), false);
        status(player);
        sync();
    }

    /**
     * Selects the band from where it was hit (upper third is band 0, lower third band 2)
     * and turns it one step.
     */
    void turn(ServerPlayer player, double hitX) {
        // Example: a hit at 0.5 lies between one third and two thirds and picks band 1.
        int band = hitX >= 2.0 / 3.0 ? 0 : hitX >= 1.0 / 3.0 ? 1 : 2;
        // Only the owner of an unsolved pedestal changes the selection; everyone else falls
        // through to the plain turn, which sends the empty or busy message.
        if (owner != null && owner.equals(player.getUUID()) && !solved) {
            selected = band;
        }
        turn(player, false);
    }

    /**
     * rune true steps the selection 0, 1, 2 and back to 0; false advances the selected band's
     * glyph by one, wrapping at COUNT. Either way the new state is shown and then checked against
     * the solution.
     */
    void turn(ServerPlayer player, boolean rune) {
        if (owner == null) {
            player.displayClientMessage(
                    Component.translatable("message.huntik.atlantis.pedestal_empty").withStyle(ChatFormatting.GRAY), true);
            return;
        }
        if (!owner.equals(player.getUUID())) {
            player.displayClientMessage(
                    Component.translatable("message.huntik.atlantis.pedestal_busy").withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // Once solved, turns do nothing until serverTick clears the pedestal.
        if (solved) {
            return;
        }

        if (rune) {
            selected = (selected + 1) % 3;
            player.level().playSound(null, worldPosition, SoundEvents.STONE_BUTTON_CLICK_ON, SoundSource.BLOCKS, 0.6F, 1.6F);
        } else {
            bands[selected] = (bands[selected] + 1) % AtlantisGlyphs.COUNT;
            player.level().playSound(null, worldPosition, SoundEvents.GRINDSTONE_USE, SoundSource.BLOCKS, 0.5F, 1.5F);
        }
        status(player);

        if (matches()) {
            solved = true;
            // The solve time is stored before the dial opens so both share one start tick; the
            // dial is looked up five blocks up and twelve toward negative Z, and if no
            // DialBlockEntity is there the solve still counts.
            solvedAt = player.level().getGameTime();
            if (player.level().getBlockEntity(worldPosition.offset(0, 5, -12)) instanceof DialBlockEntity dial) {
                dial.open(solvedAt);
            }
            player.level().playSound(null, worldPosition, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 1.2F, 0.8F);
            AtlantisEvents.dialOpened(player);
        }
        // Sent whether or not the turn solved the pedestal, so clients see each band change.
        sync();
    }

    /**
     * True only when all three bands equal SOLUTION in order.
     */
    private boolean matches() {
        for (int band = 0; band < 3; band++) {
            if (bands[band] != SOLUTION[band]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows one action-bar line with each band's name and glyph, separated by bars, the selected
     * band in gold and the rest in gray.
     */
    private void status(ServerPlayer player) {
        MutableComponent line = Component.empty();
        for (int band = 0; band < 3; band++) {
            if (band > 0) {
                line.append(Component.literal("  |  ").withStyle(ChatFormatting.DARK_GRAY));
            }
            line.append(Component.translatable("message.huntik.atlantis.band_" + band)
                    .append(": ")
                    .append(Component.translatable("glyph.huntik." + AtlantisGlyphs.NAMES[bands[band]]))
                    .withStyle(band == selected ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        }
        player.displayClientMessage(line, true);
    }

    // ==== time ====

    public static void serverTick(Level level, BlockPos pos, BlockState state, PedestalBlockEntity be) {
        // Only server ticks with an owner do work; an empty pedestal has nothing to time.
        if (be.owner == null || !(level instanceof ServerLevel server)) {
            return;
        }
        long now = level.getGameTime();
        long since = now - be.solvedAt;

        if (be.solved) {
            if (since >= GIVE_AT && !be.given) {
                ServerPlayer player = server.getServer().getPlayerList().getPlayer(be.owner);
                if (player != null && player.isAlive()) {
                    be.given = true;
                    AtlantisEvents.giveAmulet(player, pos);
                }
            }
            // A negative gap, where the stored solve time lies ahead of the current game time,
            // also clears, so a solved pedestal is not left waiting.
            if (since >= DONE || since < 0) {
                be.clear();
            }
            return;
        }

        // Checked once a second: an owner who is gone for too long loses the cylinder.
        if (now % 20 != 0) {
            return;
        }
        ServerPlayer player = server.getServer().getPlayerList().getPlayer(be.owner);
        // Near means in the same level and within 32 blocks of the centre, since 1024 is 32
        // squared.
        boolean near = player != null && player.level() == level
                && player.distanceToSqr(pos.getCenter()) <= 1024.0;
        if (near) {
            be.away = 0;
        } else if ((be.away += 20) >= UNATTENDED) {
            be.clear();
        }
    }

    /**
     * Empties the pedestal but keeps bands, selection and solvedAt; the next insert rescatters the
     * bands, and the kept solvedAt goes on blocking inserts until DONE has passed.
     */
    private void clear() {
        owner = null;
        given = false;
        solved = false;
        away = 0;
        setChanged();
        sync();
    }

    /**
     * Marks the block entity for saving and, when it is in a level, sends a block update so
     * clients receive getUpdatePacket.
     */
    private void sync() {
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    // ==== nbt / sync ====

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Written only when set; loading reads its absence back as an empty pedestal.
        if (owner != null) {
            tag.putUUID("Owner", owner);
        }
        tag.putIntArray("Bands", bands);
        tag.putInt("Selected", selected);
        tag.putLong("SolvedAt", solvedAt);
        tag.putBoolean("Given", given);
        tag.putBoolean("Solved", solved);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        int[] loaded = tag.getIntArray("Bands");
        // Bounded by both lengths, so a short or missing array leaves the remaining bands as they
        // were.
        for (int band = 0; band < bands.length && band < loaded.length; band++) {
            // Glyphs repeat — a save should degrade into a valid rune, not an invalid table.
            bands[band] = Math.floorMod(loaded[band], AtlantisGlyphs.COUNT);
        }
        // floorMod keeps a bad value in range, e.g. -1 becomes band 2.
        selected = Math.floorMod(tag.getInt("Selected"), bands.length);
        // Without a saved time the field keeps its current value, which for a new entity leaves
        // solving() false.
        if (tag.contains("SolvedAt")) {
            solvedAt = tag.getLong("SolvedAt");
        }
        given = tag.getBoolean("Given");
        solved = tag.getBoolean("Solved");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The client receives the full saved state, including owner and bands, so its view matches
        // the server.
        return saveWithoutMetadata(registries);
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
