/*
 * Builds a Huntik structure start on demand at a chosen block position and writes it into the
 * world, without the generator's own placement search. place turns a structure name into pieces
 * laid out around the origin and the given ground height. It stores the resulting start in the
 * origin's chunk, then calls write, which adds a structure reference and places the pieces in
 * every chunk the start's bounding box overlaps that its predicate accepts. repair finds an
 * already generated start near a position and reuses write to fill only chunks beyond eight chunks
 * from the start chunk. groundAt is the height probe the cape of storms case uses to choose its
 * facing.
 */
package com.jalmerel.world.structure;

import com.jalmerel.amazon.AmazonLayout;
import com.jalmerel.batalha.BatalhaMonasteryStructure;
import com.jalmerel.joanina.BibliotecaJoaninaStructure;
import com.jalmerel.klaus.KlausBookshopPiece;
import com.jalmerel.lancelot.SirLancelotTombStructure;
import com.jalmerel.nefertiti.TombOfNefertitiStructure;
import com.jalmerel.newgrange.NewgrangeStructure;
import com.jalmerel.nostradamus.NostradamusTowerStructure;
import com.jalmerel.poseidon.BaselairdsLairPiece;
import com.jalmerel.poseidon.TempleOfPoseidonStructure;
import com.jalmerel.world.city.CityPlacer;
import com.mojang.datafixers.util.Either;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Places Huntik structures at a given position instead of where the normal
 * structure placement rules would put them, and rewrites existing starts into
 * their chunks.
 */
public final class ForcedStructurePlacer {
    /** @formatter:off */
	public static final List<String> NAMES = List.of(
        "avalon",
        "dante_house",
        "klaus_library",
        "metagolem_graveyard",
        "professors_castle",
        "silene_excavation_site",
        "village",
        "city_of_secrets",
        "vlad_dracul_castle",
        "temple_of_thor",
        "lok_house",
        "solomons_mines",
        "biblioteca_joanina",
        "cape_of_storms",
        "amazon_village",
        "baselairds_lair",
        "temple_of_poseidon",
        "tomb_of_nefertiti",
        "sir_lancelot_tomb",
        "batalha_monastery",
        "nostradamus_tower",
        "newgrange_passage_tomb"
        );
	/** @formatter:on */

	private ForcedStructurePlacer() {
	}

	/**
	 * @return empty on success, or an error message.
	 */
	public static Optional<String> place(ServerLevel level, String name, BlockPos origin, int groundY) {
		// The city has its own placer.
		if ("city_of_secrets".equals(name)) {
			// The city is handed to its own placer and reported as success before the registry
			// lookup below, so none of the piece building or chunk writing in this method runs for
			// it.
			CityPlacer.placeManually(level, origin);
			return Optional.empty();
		}

		// A name with no huntik structure in the registry fails here, before any piece is built; a
		// registered name with no case in the switch falls through to the default branch instead.
		final Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
		final Structure structure = registry.get(ResourceLocation.fromNamespaceAndPath("huntik", name));
		if (structure == null) {
			return Optional.of("Unknown Huntik structure '" + name + "'.");
		}
		final StructureTemplateManager templates = level.getStructureManager();

		StructurePiecesBuilder builder = new StructurePiecesBuilder();
		// Each case subtracts a fixed offset from the origin to get the corner its pieces are
		// built from, so the pieces always sit at the same offset from origin for a given name.
		final int cx = origin.getX();
		final int cz = origin.getZ();
		switch (name) {
		case "avalon": {
			// Avalon ignores groundY: it is anchored at sea level, and its origin is derived from
			// the corner 128 blocks west and north of origin.
			BlockPos avalonOrigin = AvalonStructure.originFor(cx - 128, level.getSeaLevel(), cz - 128);
			builder.addPiece(new AvalonPiece(avalonOrigin));
			break;
		}
		case "dante_house": {
			int minX = cx - 24 / 2;
			int minZ = cz - 24 / 2;
			// Same footprint and blend radius as DanteHouseStructure, but at the caller's groundY
			// instead of a searched one; origin x 100 gives minX 88 and a blend box from x 88 to
			// 112.
			builder.addPiece(new TerrainBlendPiece(minX, minZ, minX + 24, minZ + 24, groundY, 8));
			builder.addPiece(new DanteHousePiece(templates, new BlockPos(minX, groundY, minZ)));
			break;
		}
		case "newgrange_passage_tomb": {
			NewgrangeStructure.addPieces(builder, templates, cx - 26, cz - 26, groundY);
			break;
		}
		case "nostradamus_tower": {
			NostradamusTowerStructure.addPieces(builder, templates, cx - 27, cz - 36, groundY);
			break;
		}
		case "klaus_library": {
			int minX = cx - 13;
			int minZ = cz - 37;
			// The blend box is narrower than the template, starting 4 blocks in on x and 14 on z;
			// with cx 100, minX is 87 and the box spans x 91 to 110.
			builder.addPiece(new TerrainBlendPiece(minX + 4, minZ + 14, minX + 23, minZ + 61, groundY, 6));
			builder.addPiece(new KlausBookshopPiece(templates, KlausBookshopPiece.origin(minX, groundY, minZ)));
			break;
		}
		case "metagolem_graveyard": {
			int footX = 62;
			int footZ = 40;
			int minX = cx - footX / 2;
			int minZ = cz - footZ / 2;
			builder.addPiece(new TerrainBlendPiece(minX, minZ, minX + footX, minZ + footZ, groundY, 10));
			// Blending uses groundY, but the template's Y comes from templateOriginY, so the
			// template may sit at a different height than the blended ground.
			builder.addPiece(new MetagolemGraveyardPiece(templates, new BlockPos(minX, MetagolemGraveyardStructure.templateOriginY(groundY), minZ)));
			break;
		}
		case "professors_castle": {
			int minX = cx - 57;
			int minZ = cz - 63;
			// Subtracting 1 from SIZE makes the blend box end on the template's last block, so the
			// box's far corner is inclusive.
			builder.addPiece(new TerrainBlendPiece(minX, minZ, minX + ProfessorCastlePiece.SIZE_X - 1, minZ + ProfessorCastlePiece.SIZE_Z - 1, groundY, 14));
			builder.addPiece(new ProfessorCastlePiece(templates, new BlockPos(minX, ProfessorCastleStructure.templateOriginY(groundY), minZ)));
			break;
		}
		case "silene_excavation_site": {
			int minX = cx - 30;
			int minZ = cz - 19;
			builder.addPiece(new TerrainBlendPiece(minX, minZ, minX + 59, minZ + 38, groundY, 10));
			builder.addPiece(new SileneExcavationSitePiece(templates, new BlockPos(minX, SileneExcavationSiteStructure.templateOriginY(groundY), minZ)));
			break;
		}
		case "village": {
			int minX = cx - 58;
			int minZ = cz - 41;
			builder.addPiece(new TerrainBlendPiece(minX, minZ, minX + HuntikVillageStructure.SIZE_X - 1, minZ + HuntikVillageStructure.SIZE_Z - 1, groundY, 10));
			builder.addPiece(new HuntikVillagePiece(templates, new BlockPos(minX, HuntikVillageStructure.templateOriginY(groundY), minZ)));
			break;
		}
		case "vlad_dracul_castle": {
			int minX = cx - 44;
			int minZ = cz - 34;
			builder.addPiece(new TerrainBlendPiece(minX, minZ, minX + VladDraculCastleStructure.SIZE_X - 1, minZ + VladDraculCastleStructure.SIZE_Z - 1, groundY, 12));
			builder.addPiece(new VladDraculCastlePiece(templates, new BlockPos(minX, VladDraculCastleStructure.templateOriginY(groundY), minZ)));
			break;
		}
		case "temple_of_thor": {
			TempleOfThorStructure.addPieces(builder, templates, cx - 75, cz - 80, groundY);
			break;
		}
		case "lok_house": {
			LokHouseStructure.addPieces(builder, templates, cx - 23, cz - 13, groundY);
			break;
		}
		case "solomons_mines": {
			int footX = 44;
			int footZ = 44;
			int minX = cx - footX / 2;
			int minZ = cz - footZ / 2;
			BlockPos solomonOrigin = new BlockPos(minX, SolomonsMinesPiece.originY(groundY), minZ);
			// The blend piece is added first, then the burial piece, then the template; a start
			// places its pieces in the order they were added.
			builder.addPiece(new TerrainBlendPiece(minX, minZ, minX + footX - 1, minZ + footZ - 1, groundY, 8));
			builder.addPiece(new StructureBurialPiece(SolomonsMinesPiece.TEMPLATE.toString(), solomonOrigin, groundY,
					SolomonsMinesPiece.TEMPLATE_SIZE_X, SolomonsMinesPiece.TEMPLATE_SIZE_Z, SolomonsMinesPiece.GROUND_LAYER));
			builder.addPiece(new SolomonsMinesPiece(templates, solomonOrigin));
			break;
		}
		// Forced placement always uses the first layout.
		case "temple_of_poseidon": {
			TempleOfPoseidonStructure.addPieces(builder, templates, cx - 28, cz - 26, groundY, TempleOfPoseidonStructure.layouts()[0], groundY);
			break;
		}
		case "baselairds_lair": {
			int footX = 48;
			int footZ = 48;
			int minX = cx - footX / 2;
			int minZ = cz - footZ / 2;
			builder.addPiece(new TerrainBlendPiece(minX, minZ, minX + footX - 1, minZ + footZ - 1, groundY, 6));
			builder.addPiece(new BaselairdsLairPiece(templates, new BlockPos(minX, BaselairdsLairPiece.originY(groundY), minZ)));
			break;
		}
		case "sir_lancelot_tomb": {
			SirLancelotTombStructure.addPieces(builder, templates, cx - 20, cz - 150, groundY);
			break;
		}
		case "batalha_monastery": {
			BatalhaMonasteryStructure.addPieces(builder, templates, cx - 42, cz - 6, groundY);
			break;
		}
		case "tomb_of_nefertiti": {
			TombOfNefertitiStructure.addPieces(builder, templates, cx - 100, cz - 214, groundY);
			break;
		}
		case "amazon_village": {
			// The offset is the ARENA position from AmazonLayout, so origin corresponds to that
			// layout-local point.
			AmazonVillageStructure.addPieces(builder, templates, cx - AmazonLayout.ARENA.getX(), cz - AmazonLayout.ARENA.getZ(), groundY);
			break;
		}
		case "biblioteca_joanina": {
			BibliotecaJoaninaStructure.addPieces(builder, templates, cx - 22, cz - 6, groundY);
			break;
		}
		case "cape_of_storms": {
			// Face the horizontal direction where the ground drops furthest below sea level.
			int seaY = level.getSeaLevel();
			// NORTH is only the fallback: any direction with a larger total drop replaces it, and
			// a tie keeps the direction that came earlier in Direction.Plane.HORIZONTAL order.
			Direction seaward = Direction.NORTH;
			int best = Integer.MIN_VALUE;
			for (Direction candidate : Direction.Plane.HORIZONTAL) {
				int drop = 0;
				// Samples are taken at 24, 34, 44, 54 and 64 blocks out; with sea level 63 and the
				// floor at 40 on each sample, drop is 5 × 23 = 115.
				for (int d = 24; d <= 64; d += 10) {
					drop += seaY - groundAt(level, cx + candidate.getStepX() * d, cz + candidate.getStepZ() * d);
				}
				if (drop > best) {
					best = drop;
					seaward = candidate;
				}
			}
			// The cape is built at sea level rather than at groundY, facing the chosen direction.
			builder.addPiece(new CapeOfStormsPiece(new BlockPos(cx, seaY, cz), seaward, seaY));
			break;
		}
		default:
			// A name that resolves in the registry but has no case here is rejected, and the
			// message lists NAMES as the options.
			return Optional.of("Unknown Huntik structure '" + name + "'. Options: " + String.join(", ", NAMES));
		}

		final ChunkPos chunk = new ChunkPos(origin);
		// References start at 0; write then adds one in every chunk the box overlaps, the origin
		// chunk included.
		final StructureStart start = new StructureStart(structure, chunk, 0, builder.build());
		final ChunkAccess originChunk = level.getChunk(chunk.x, chunk.z);
		// The start is stored in the origin chunk, and that chunk is marked unsaved so the start
		// is written out with it.
		originChunk.setStartForStructure(structure, start);
		originChunk.setUnsaved(true);
		// The always-true predicate makes write fetch and fill every chunk the bounding box
		// overlaps.
		write(level, structure, start, c -> true);
		return Optional.empty();
	}

	/**
	 * Places {@code start} into every chunk its bounding box overlaps that passes
	 * {@code loaded}, adding a reference to the start in each of them.
	 *
	 * @return how many chunks received the start
	 */
	public static int write(ServerLevel level, Structure structure, StructureStart start, Predicate<ChunkPos> loaded) {
		BoundingBox bb = start.getBoundingBox();
		// blockToSectionCoord rounds toward negative infinity, so a box from x -5 to 20 spans
		// chunk x -1 to 1.
		ChunkPos min = new ChunkPos(SectionPos.blockToSectionCoord(bb.minX()), SectionPos.blockToSectionCoord(bb.minZ()));
		ChunkPos max = new ChunkPos(SectionPos.blockToSectionCoord(bb.maxX()), SectionPos.blockToSectionCoord(bb.maxZ()));
		// Each chunk's reference points back at the start chunk through the start chunk's packed
		// long key.
		long originKey = start.getChunkPos().toLong();
		// A one-element array lets the lambda increment the count.
		int[] count = {
			0
		};
		ChunkPos.rangeClosed(min, max).forEach(pos -> {
			if (!loaded.test(pos)) {
				return;
			}
			ChunkAccess chunk = level.getChunk(pos.x, pos.z);
			chunk.addReferenceForStructure(structure, originKey);
			chunk.setUnsaved(true);
			// The clip box is this chunk's whole column, from the minimum build height to one
			// below the maximum, so each call places only this chunk's share of the pieces.
			start.placeInChunk(level, level.structureManager(), level.getChunkSource().getGenerator(), level.getRandom(), new BoundingBox(pos.getMinBlockX(), level.getMinBuildHeight(), pos.getMinBlockZ(), pos.getMaxBlockX(), level.getMaxBuildHeight() - 1, pos.getMaxBlockZ()), pos);
			count[0]++;
		});
		return count[0];
	}

	/**
	 * Finds the start of {@code structure} at or next to the chunk of
	 * {@code origin} and writes it into the chunks more than 8 chunks away from
	 * its start chunk. Returns the chunks written, or an error message.
	 */
	public static Either<Integer, String> repair(ServerLevel level, Structure structure, BlockPos origin) {
		ChunkPos centre = new ChunkPos(origin);
		StructureStart start = startAt(level, structure, centre);
		if (start == null) {
			// Look for the start in the eight neighbouring chunks.
			for (int dx = -1; dx <= 1 && start == null; dx++) {
				for (int dz = -1; dz <= 1 && start == null; dz++) {
					if (dx == 0 && dz == 0) {
						continue;
					}
					start = startAt(level, structure, new ChunkPos(centre.x + dx, centre.z + dz));
				}
			}
		}
		if (start == null) {
			return Either.right("Found no structure start near " + origin.getX() + ", " + origin.getZ() + ".");
		}
		final ChunkPos originChunk = start.getChunkPos();
		// Only chunks beyond 8 chunks from the start chunk are written.
		return Either.left(Integer.valueOf(write(level, structure, start, c -> Math.abs(c.x - originChunk.x) > 8 || Math.abs(c.z - originChunk.z) > 8)));
	}

	private static StructureStart startAt(ServerLevel level, Structure structure, ChunkPos pos) {
		// A start that is present but not valid counts as missing, just like no start at all.
		StructureStart start = level.getChunk(pos.x, pos.z).getStartForStructure(structure);
		return start != null && start.isValid() ? start : null;
	}

	/**
	 * Height of the topmost ocean-floor block, loading its chunk first.
	 */
	public static int groundAt(ServerLevel level, int x, int z) {
		// The chunk is fetched first so the heightmap query reads a loaded chunk; OCEAN_FLOOR
		// gives the Y just above the highest counted block, so subtracting 1 returns that block's
		// Y.
		level.getChunk(x >> 4, z >> 4);
		return level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z) - 1;
	}
}
