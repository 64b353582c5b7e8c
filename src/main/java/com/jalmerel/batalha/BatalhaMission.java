/*
 * Records the Batalha quest's discoveries from three sources: right-clicking a lectern that holds
 * a chronicle, a once-a-second check of each active player's position, and a direct call when the
 * ward is broken. The tick check finds the monastery's template origin through the structure
 * registry and the structure's piece list. It turns the player's position into template
 * coordinates and tests them against the crypt bounds in BatalhaLayout. It also checks whether the
 * mosaic block still stands at its template position. QuestService.tick runs only when a discover
 * call returns true, so quest state is not re-evaluated every second.
 */
package com.jalmerel.batalha;

import com.jalmerel.quest.PlayerQuestData;
import com.jalmerel.quest.QuestService;
import com.jalmerel.quest.QuestState;
import com.jalmerel.story.DiscoveryService;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Quest facts for the Batalha mission, and the tracking that marks them.
 */
@EventBusSubscriber(modid = "huntik")
public final class BatalhaMission {
    private BatalhaMission() {}

    public static final String QUEST = "huntik:the_baker_of_aljubarrota";

    public static final String CHRONICLE_READ = "huntik:artifact/aljubarrota_chronicle/read";
    public static final String CRYPT = "huntik:batalha/crypt_entered";
    public static final String WARD = "huntik:batalha/ward_broken";

    private static final ResourceLocation STRUCTURE =
            ResourceLocation.fromNamespaceAndPath("huntik", "batalha_monastery");

    @SubscribeEvent
    public static void onLectern(PlayerInteractEvent.RightClickBlock event) {
        // Client-side events are ignored, so discoveries are recorded only on the server.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(player.level().getBlockEntity(event.getPos()) instanceof LecternBlockEntity lectern)) return;
        // Only a lectern whose book is a ChronicleItem counts; a lectern holding any other book
        // does nothing.
        if (!(lectern.getBook().getItem() instanceof ChronicleItem)) return;
        DiscoveryService.discover(player, CHRONICLE_READ);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The remainder check makes this run once every 20 ticks, at ticks 11, 31, 51 and so on,
        // instead of on every tick.
        if (player.tickCount % 20 != 11 || player.isSpectator()) return;

        PlayerQuestData.Entry quest = QuestService.data(player).entry(QUEST);
        if (quest == null || quest.state != QuestState.ACTIVE) return;

        // After WARD is held, this returns before the structure lookup, so a finished player costs
        // no further lookups.
        if (DiscoveryService.has(player, WARD)) return; // one-way

        ServerLevel level = player.serverLevel();
        BlockPos origin = origin(level, player.blockPosition());
        if (origin == null) return;

        // Only inside the crypt
        BlockPos relative = player.blockPosition().subtract(origin);
        // Crypt Y bounds are measured from the ground layer. For example, with origin y 50 and
        // player y 57, relative y is 7 and ry is 7 - 12 = -5, which lies inside -7..-2.
        int ry = relative.getY() - BatalhaLayout.GROUND_LAYER;
        // All six bounds are inclusive, so a player standing exactly on a bound counts as inside.
        if (relative.getX() < BatalhaLayout.CRYPT_X0
                || relative.getX() > BatalhaLayout.CRYPT_X1
                || relative.getZ() < BatalhaLayout.CRYPT_Z0
                || relative.getZ() > BatalhaLayout.CRYPT_Z1
                || ry < BatalhaLayout.CRYPT_Y0
                || ry > BatalhaLayout.CRYPT_Y1) return;

        // The boolean results are OR-ed together so that one QuestService.tick covers both
        // discoveries.
        boolean changed = DiscoveryService.discover(player, CRYPT);

        BlockPos mosaic = origin.offset(BatalhaLayout.MOSAIC_CENTRE);
        // If any other block now stands at the mosaic's template position, the ward counts as
        // broken, as long as the player is in the crypt.
        if (!level.getBlockState(mosaic).is(BatalhaRegistry.MOSAIC.get())) {
            changed |= DiscoveryService.discover(player, WARD);
        }

        if (changed) {
            QuestService.tick(player);
        }
    }

    /** Marks the ward broken for every player near the given position. */
    public static void wardBroken(ServerLevel level, BlockPos pos) {
        // AABB(pos) is one block; inflating it by 24 gives a 49-block cube centred on the ward.
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
                new AABB(pos).inflate(24.0))) {
            // Breaking the ward implies having entered the crypt.
            DiscoveryService.discover(player, CRYPT);
            // Only the WARD result decides whether to tick; the CRYPT result just above is not
            // checked.
            if (DiscoveryService.discover(player, WARD)) {
                QuestService.tick(player);
            }
        }
    }

    /** The monastery's template origin, from the structure its piece belongs to. */
    @Nullable
    public static BlockPos origin(ServerLevel level, BlockPos at) {
        Structure structure = level.registryAccess()
                .registryOrThrow(Registries.STRUCTURE)
                .get(STRUCTURE);
        // Returns null when this level's registry has no entry for the monastery structure.
        if (structure == null) return null;
        StructureStart start = level.structureManager().getStructureWithPieceAt(at, structure);
        // The start is invalid when no monastery start has a piece covering the position.
        if (!start.isValid()) return null;
        // The terrain blend piece is skipped, and the first BatalhaMonasteryPiece found supplies
        // the origin.
        for (StructurePiece piece : start.getPieces()) {
            if (piece instanceof BatalhaMonasteryPiece mine) return mine.origin();
        }
        return null;
    }
}
