package com.jalmerel.artifact.mjolnir;

import com.jalmerel.block.entity.RelicDisplayBlockEntity;
import com.jalmerel.item.MjolnirItem;
import com.jalmerel.registry.ModBlocks;
import com.jalmerel.registry.ModItems;
import com.jalmerel.titan.ymir.YmirRitual;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Records every generated Temple of Thor.
 *
 * The first temple recorded is the legitimate one and holds Mjolnir. Every
 * other temple is marked claimed and loses any Mjolnir on its display; a
 * claimed temple with a hall and an arena site starts Ymir's ritual once when a
 * player stands inside its hall.
 */
@EventBusSubscriber(modid = "huntik")
public final class TempleOfThor extends SavedData {

    private static final String NAME = "huntik_temple_of_thor";

    /** Marker name for the spot Mjolnir sits in within the temple. */
    public static final String ANCHOR_MARKER = "thor_mjolnir_anchor";

    /** Stored on Mjolnir's display block entity, naming the temple it belongs to. */
    public static final String TEMPLE_KEY = "huntik.thor_temple";

    /** One recorded temple. Ymir only rises where both a hall and a site are known. */
    private static final class Temple {
        /** Claimed temples summon Ymir once when entered. */
        boolean claimed;
        /** Dimension the temple stands in. */
        String dimension = "";
        /** The four walls + floor & roof of the temple proper. */
        net.minecraft.world.level.levelgen.structure.BoundingBox hall;
        /** Where Ymir's ritual is started. */
        Vec3 site;
        /** Ymir has been released into this temple once. */
        boolean ymirCalled;
    }

    /** Keyed by the temple's own UUID. */
    private final Map<UUID, Temple> temples = new HashMap<>();
    @Nullable
    private UUID mjolnirTemple;

    public static TempleOfThor get(ServerLevel level) {
        // Always stored in the overworld, so every dimension shares one temple record.
        return level.getServer().overworld().getDataStorage()
                .computeIfAbsent(new Factory<>(TempleOfThor::new, TempleOfThor::load, null), NAME);
    }

    // ── persistence ──────────────────────────────────────────────────────────

    private static TempleOfThor load(CompoundTag tag, HolderLookup.Provider regs) {
        TempleOfThor data = new TempleOfThor();
        CompoundTag list = tag.getCompound("Temples");
        for (String key : list.getAllKeys()) {
            Temple temple = new Temple();
            // Entries are either full compounds or plain booleans; a plain boolean restores only
            // the claimed state.
            if (list.get(key) instanceof CompoundTag t) {
                temple.claimed = t.getBoolean("Claimed");
                temple.dimension = t.getString("Dim");
                int[] hall = t.getIntArray("Hall");
                // Any length other than six leaves the hall unset, and such a temple can never
                // summon Ymir.
                if (hall.length == 6) {
                    temple.hall = new net.minecraft.world.level.levelgen.structure.BoundingBox(
                            hall[0], hall[1], hall[2], hall[3], hall[4], hall[5]);
                }
                // The site counts as present only if SiteX exists; SiteY and SiteZ are read as 0
                // when missing.
                if (t.contains("SiteX")) {
                    temple.site = new Vec3(t.getDouble("SiteX"), t.getDouble("SiteY"), t.getDouble("SiteZ"));
                }
                temple.ymirCalled = t.getBoolean("Ymir");
            } else {
                temple.claimed = list.getBoolean(key); // plain boolean entry
            }
            // A key that is not a UUID throws here and fails the whole load.
            data.temples.put(UUID.fromString(key), temple);
        }
        if (tag.hasUUID("MjolnirTemple")) {
            data.mjolnirTemple = tag.getUUID("MjolnirTemple");
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider regs) {
        CompoundTag list = new CompoundTag();
        temples.forEach((id, temple) -> {
            CompoundTag t = new CompoundTag();
            t.putBoolean("Claimed", temple.claimed);
            t.putString("Dim", temple.dimension);
            if (temple.hall != null) {
                t.putIntArray("Hall", new int[] {temple.hall.minX(), temple.hall.minY(), temple.hall.minZ(),
                        temple.hall.maxX(), temple.hall.maxY(), temple.hall.maxZ()});
            }
            if (temple.site != null) {
                t.putDouble("SiteX", temple.site.x);
                t.putDouble("SiteY", temple.site.y);
                t.putDouble("SiteZ", temple.site.z);
            }
            t.putBoolean("Ymir", temple.ymirCalled);
            list.put(id.toString(), t);
        });
        tag.put("Temples", list);
        if (mjolnirTemple != null) {
            tag.putUUID("MjolnirTemple", mjolnirTemple);
        }
        return tag;
    }

    // ── recording ────────────────────────────────────────────────────────────

    /**
     * Record a generated temple along with where it stands. The first temple to
     * be known becomes the legitimate one. Any other temple seen for the first
     * time has Mjolnir removed from the display at the given position, and every
     * other temple is marked claimed.
     */
    public static void registerTemple(ServerLevel level, UUID id,
                                      @Nullable BoundingBox hall, @Nullable Vec3 arenaSite,
                                      BlockPos parkHere) {
        TempleOfThor data = get(level);
        boolean firstSighting = !data.temples.containsKey(id);
        // Whichever temple arrives first while none is legitimate becomes the Mjolnir temple, for
        // good.
        if (data.mjolnirTemple == null) {
            data.mjolnirTemple = id;
        }
        // Only on the first sighting of a non-legitimate temple, and only when the display at
        // parkHere really holds Mjolnir.
        if (firstSighting && !id.equals(data.mjolnirTemple)
                && level.getBlockEntity(parkHere) instanceof RelicDisplayBlockEntity disc
                && disc.hasRelic() && disc.relic().getItem() instanceof MjolnirItem) {
            disc.take(); // Mjolnir will not pose as an ordinary ruin's prize
        }
        Temple temple = data.temples.computeIfAbsent(id, t -> new Temple());
        // Every temple other than the legitimate one is marked claimed, even one recorded earlier
        // as unclaimed.
        if (!id.equals(data.mjolnirTemple)) {
            temple.claimed = true;
        }
        temple.dimension = level.dimension().location().toString();
        // Hall and site are overwritten on every call, and a null argument erases a value stored
        // before.
        temple.hall = hall;
        temple.site = arenaSite;
        data.setDirty();
    }

    /**
     * Place a relic display holding a fresh Mjolnir for a temple not yet
     * recorded. Returns false if the temple is already known or no display
     * block entity was created.
     */
    public static boolean placeMjolnir(ServerLevel level, BlockPos discPos, Direction facing, UUID id) {
        TempleOfThor data = get(level);
        // This check keeps an already-recorded temple from getting a second hammer.
        if (data.temples.containsKey(id)) {
            return false; // this temple is already recorded
        }
        level.setBlock(discPos, ModBlocks.RELIC_DISPLAY.get().defaultBlockState()
                .setValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING, facing), Block.UPDATE_ALL);
        if (!(level.getBlockEntity(discPos) instanceof RelicDisplayBlockEntity disc)) {
            // The block was still placed even when this returns false, but the temple is not
            // recorded.
            return false;
        }
        ItemStack hammer = new ItemStack(ModItems.MJOLNIR.get());
        MjolnirArtifact.ensureId(hammer); // stamps the instance id
        disc.setRelic(hammer);
        disc.getPersistentData().putUUID(TEMPLE_KEY, id);
        // The temple is recorded only after the display holds the hammer.
        data.temples.put(id, new Temple()); // unclaimed, so it never summons Ymir on its own
        // Placing a hammer makes this temple the legitimate one when none is set yet. An existing
        // legitimate temple stays, so this temple is stored unclaimed and not legitimate.
        if (data.mjolnirTemple == null) {
            data.mjolnirTemple = id;
        }
        data.setDirty();
        return true;
    }

    /** Mark a temple claimed, recording it first if it is unknown. */
    public static void markClaimed(ServerLevel level, UUID id) {
        TempleOfThor data = get(level);
        // A temple unknown until now is recorded with no hall or site, so it cannot summon Ymir
        // until registerTemple fills them in.
        Temple temple = data.temples.computeIfAbsent(id, t -> new Temple());
        if (!temple.claimed) {
            temple.claimed = true;
            data.setDirty();
        }
    }

    public static boolean known(ServerLevel level, UUID id) {
        return get(level).temples.containsKey(id);
    }

    public static boolean isLegitimate(ServerLevel level, UUID id) {
        return id.equals(get(level).mjolnirTemple);
    }

    @Nullable
    public static UUID legitimateTemple(ServerLevel level) {
        return get(level).mjolnirTemple;
    }

    public static boolean claimed(ServerLevel level, UUID id) {
        Temple temple = get(level).temples.get(id);
        return temple != null && temple.claimed;
    }

    // ── entering one ─────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Checked only once every 20 ticks per player to keep the cost of scanning temples low.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 20 != 0
                || player.isSpectator()) {
            return;
        }
        ServerLevel level = player.serverLevel();
        TempleOfThor data = get(level);
        if (data.temples.isEmpty()) {
            return;
        }
        // Dimensions are compared as id strings, matching how they are stored.
        String dim = level.dimension().location().toString();
        for (Temple temple : data.temples.values()) {
            // Only claimed temples, not yet used, with a known hall and site, and the player inside.
            if (!temple.claimed || temple.ymirCalled || temple.hall == null || temple.site == null
                    || !dim.equals(temple.dimension) || !temple.hall.isInside(player.blockPosition())) {
                continue;
            }
            // Mark Ymir as called only if the ritual actually began.
            if (YmirRitual.begin(level, temple.site, null, List.of())) {
                temple.ymirCalled = true;
                data.setDirty();
                player.displayClientMessage(Component.translatable(
                        "message.huntik.temple_of_thor.ymir").withStyle(ChatFormatting.AQUA), false);
            }
        }
    }

    /** Diagnostic summary of the recorded temples. */
    public static String describe(ServerLevel level) {
        TempleOfThor data = get(level);
        long claimed = data.temples.values().stream().filter(t -> t.claimed).count();
        long summoned = data.temples.values().stream().filter(t -> t.ymirCalled).count();
        return "Temples of Thor known: " + data.temples.size() + " (Mjolnir claimed: " + claimed
                + ", Ymir risen: " + summoned + "). Legitimate Mjolnir temple: "
                + (data.mjolnirTemple == null ? "none generated yet" : data.mjolnirTemple);
    }
}
