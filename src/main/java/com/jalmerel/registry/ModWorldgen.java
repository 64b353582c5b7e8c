/*
 * Registers the mod's structure types and structure piece types under the huntik namespace, using
 * two deferred registers that register() attaches to the mod event bus. Each structure type only
 * exposes its structure class's codec, which the game uses to read structure definitions from
 * data. Each piece type is the loader the game calls with a serialization context and a saved tag
 * to rebuild a generated piece when its chunk is read back; template-backed pieces also get the
 * structure template manager from that context. The registered name strings, not the field names,
 * are the ids that saved and data-driven content refer to.
 */
package com.jalmerel.registry;

import com.jalmerel.world.city.CityMarkerPiece;
import com.jalmerel.world.city.CityOfSecretsStructure;
import com.jalmerel.world.structure.AmazonVillagePiece;
import com.jalmerel.world.structure.AmazonVillageStructure;
import com.jalmerel.world.structure.AvalonPiece;
import com.jalmerel.world.structure.AvalonStructure;
import com.jalmerel.world.structure.CapeOfStormsPiece;
import com.jalmerel.world.structure.CapeOfStormsStructure;
import com.jalmerel.world.structure.DanteHousePiece;
import com.jalmerel.world.structure.DanteHouseStructure;
import com.jalmerel.world.structure.HuntikVillagePiece;
import com.jalmerel.world.structure.HuntikVillageStructure;
import com.jalmerel.world.structure.KlausLibraryPiece;
import com.jalmerel.world.structure.KlausLibraryStructure;
import com.jalmerel.world.structure.LokHousePiece;
import com.jalmerel.world.structure.LokHouseStructure;
import com.jalmerel.world.structure.LokHouseTemplatePiece;
import com.jalmerel.world.structure.MetagolemGraveyardPiece;
import com.jalmerel.world.structure.MetagolemGraveyardStructure;
import com.jalmerel.world.structure.MetagolemVillageGraveyardStructure;
import com.jalmerel.world.structure.PortugueseArchivePiece;
import com.jalmerel.world.structure.PortugueseArchiveStructure;
import com.jalmerel.world.structure.ProfessorCastlePiece;
import com.jalmerel.world.structure.ProfessorCastleStructure;
import com.jalmerel.world.structure.SileneExcavationSitePiece;
import com.jalmerel.world.structure.SileneExcavationSiteStructure;
import com.jalmerel.world.structure.SolomonsMinesPiece;
import com.jalmerel.world.structure.SolomonsMinesStructure;
import com.jalmerel.world.structure.StructureBurialPiece;
import com.jalmerel.world.structure.TaoMinesPiece;
import com.jalmerel.world.structure.TaoMinesStructure;
import com.jalmerel.world.structure.TempleOfThorPiece;
import com.jalmerel.world.structure.TempleOfThorStructure;
import com.jalmerel.world.structure.TerrainBlendPiece;
import com.jalmerel.world.structure.VladDraculCastlePiece;
import com.jalmerel.world.structure.VladDraculCastleStructure;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModWorldgen {
    /**
     * Built-in structure type registry; entries become huntik:<name>. This register shares no
     * names with the piece register below, so a name like village can appear in both.
     */
    private static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
            DeferredRegister.create(BuiltInRegistries.STRUCTURE_TYPE, "huntik");
    /**
     * Built-in structure piece registry; its names are written into saved chunk data with each
     * generated piece, so a renamed entry no longer matches pieces saved under the old name.
     */
    private static final DeferredRegister<StructurePieceType> PIECE_TYPES =
            DeferredRegister.create(BuiltInRegistries.STRUCTURE_PIECE, "huntik");

    /**
     * The outer lambda is the deferred supplier run at registration. It returns a StructureType
     * lambda whose codec() reads MetagolemGraveyardStructure.CODEC each time it is called. The
     * holder's second type argument lets get() return StructureType<MetagolemGraveyardStructure>
     * without a cast.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<MetagolemGraveyardStructure>> METAGOLEM_GRAVEYARD_STRUCTURE =
            STRUCTURE_TYPES.register("metagolem_graveyard", () -> () -> MetagolemGraveyardStructure.CODEC);
    /**
     * Its id is metagolem_graveyard_village, in a different word order from the field name, and
     * data that names this type must use that id string.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<MetagolemVillageGraveyardStructure>> METAGOLEM_VILLAGE_GRAVEYARD_STRUCTURE =
            STRUCTURE_TYPES.register("metagolem_graveyard_village", () -> () -> MetagolemVillageGraveyardStructure.CODEC);
    public static final DeferredHolder<StructureType<?>, StructureType<DanteHouseStructure>> DANTE_HOUSE_STRUCTURE =
            STRUCTURE_TYPES.register("dante_house", () -> () -> DanteHouseStructure.CODEC);
    /**
     * The id is professors_castle, with an s, both for this type and for its piece further down.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<ProfessorCastleStructure>> PROFESSOR_CASTLE_STRUCTURE =
            STRUCTURE_TYPES.register("professors_castle", () -> () -> ProfessorCastleStructure.CODEC);
    public static final DeferredHolder<StructureType<?>, StructureType<AvalonStructure>> AVALON_STRUCTURE =
            STRUCTURE_TYPES.register("avalon", () -> () -> AvalonStructure.CODEC);
    public static final DeferredHolder<StructureType<?>, StructureType<KlausLibraryStructure>> KLAUS_LIBRARY_STRUCTURE =
            STRUCTURE_TYPES.register("klaus_library", () -> () -> KlausLibraryStructure.CODEC);
    public static final DeferredHolder<StructureType<?>, StructureType<SileneExcavationSiteStructure>> SILENE_EXCAVATION_SITE_STRUCTURE =
            STRUCTURE_TYPES.register("silene_excavation_site", () -> () -> SileneExcavationSiteStructure.CODEC);
    /**
     * Registered as plain village in the huntik namespace, so its full id is huntik:village.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<HuntikVillageStructure>> HUNTIK_VILLAGE_STRUCTURE =
            STRUCTURE_TYPES.register("village", () -> () -> HuntikVillageStructure.CODEC);

    /**
     * Template-backed loaders take the structure template manager from the serialization context
     * and pass it with the saved tag to the piece's constructor, so the piece can look its
     * template up again when reloaded.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> HUNTIK_VILLAGE_PIECE =
            PIECE_TYPES.register("village", () -> (context, tag) -> new HuntikVillagePiece(context.structureTemplateManager(), tag));
    /**
     * city_of_secrets is the only pair here whose classes come from the city package rather than
     * the structure package.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<CityOfSecretsStructure>> CITY_OF_SECRETS_STRUCTURE =
            STRUCTURE_TYPES.register("city_of_secrets", () -> () -> CityOfSecretsStructure.CODEC);
    /**
     * A constructor reference works because StructurePieceType's single method takes the context
     * and the tag, so CityMarkerPiece must have a constructor with exactly those two parameters.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> CITY_OF_SECRETS_PIECE =
            PIECE_TYPES.register("city_of_secrets", () -> CityMarkerPiece::new);
    public static final DeferredHolder<StructureType<?>, StructureType<VladDraculCastleStructure>> VLAD_DRACUL_CASTLE_STRUCTURE =
            STRUCTURE_TYPES.register("vlad_dracul_castle", () -> () -> VladDraculCastleStructure.CODEC);
    public static final DeferredHolder<StructurePieceType, StructurePieceType> VLAD_DRACUL_CASTLE_PIECE =
            PIECE_TYPES.register("vlad_dracul_castle", () -> (context, tag) -> new VladDraculCastlePiece(context.structureTemplateManager(), tag));
    public static final DeferredHolder<StructurePieceType, StructurePieceType> METAGOLEM_GRAVEYARD_PIECE =
            PIECE_TYPES.register("metagolem_graveyard", () -> (context, tag) -> new MetagolemGraveyardPiece(context.structureTemplateManager(), tag));
    public static final DeferredHolder<StructurePieceType, StructurePieceType> PROFESSOR_CASTLE_PIECE =
            PIECE_TYPES.register("professors_castle", () -> (context, tag) -> new ProfessorCastlePiece(context.structureTemplateManager(), tag));
    public static final DeferredHolder<StructurePieceType, StructurePieceType> DANTE_HOUSE_PIECE =
            PIECE_TYPES.register("dante_house", () -> (context, tag) -> new DanteHousePiece(context.structureTemplateManager(), tag));
    /**
     * This is the same constructor-reference form, so the piece receives the whole context rather
     * than only the template manager.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> AVALON_PIECE =
            PIECE_TYPES.register("avalon", () -> AvalonPiece::new);
    public static final DeferredHolder<StructurePieceType, StructurePieceType> KLAUS_LIBRARY_PIECE =
            PIECE_TYPES.register("klaus_library", () -> KlausLibraryPiece::new);
    /**
     * terrain_blend and structure_burial have no structure type of their own in this class; they
     * are registered as piece types only.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> TERRAIN_BLEND_PIECE =
            PIECE_TYPES.register("terrain_blend", () -> TerrainBlendPiece::new);
    public static final DeferredHolder<StructurePieceType, StructurePieceType> STRUCTURE_BURIAL_PIECE =
            PIECE_TYPES.register("structure_burial", () -> StructureBurialPiece::new);
    public static final DeferredHolder<StructurePieceType, StructurePieceType> SILENE_EXCAVATION_SITE_PIECE =
            PIECE_TYPES.register("silene_excavation_site", () -> (context, tag) -> new SileneExcavationSitePiece(context.structureTemplateManager(), tag));
    public static final DeferredHolder<StructureType<?>, StructureType<TempleOfThorStructure>> TEMPLE_OF_THOR_STRUCTURE =
            STRUCTURE_TYPES.register("temple_of_thor", () -> () -> TempleOfThorStructure.CODEC);
    public static final DeferredHolder<StructurePieceType, StructurePieceType> TEMPLE_OF_THOR_PIECE =
            PIECE_TYPES.register("temple_of_thor", () -> TempleOfThorPiece::new);
    public static final DeferredHolder<StructureType<?>, StructureType<LokHouseStructure>> LOK_HOUSE_STRUCTURE =
            STRUCTURE_TYPES.register("lok_house", () -> () -> LokHouseStructure.CODEC);
    public static final DeferredHolder<StructurePieceType, StructurePieceType> LOK_HOUSE_PIECE =
            PIECE_TYPES.register("lok_house", () -> LokHousePiece::new);
    /**
     * lok_house_v2 sits beside lok_house but uses a different piece class. Saved lok_house pieces
     * still load through LokHousePiece, while lok_house_v2 pieces are rebuilt from a template.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> LOK_HOUSE_V2_PIECE =
            PIECE_TYPES.register("lok_house_v2", () -> (context, tag) -> new LokHouseTemplatePiece(context.structureTemplateManager(), tag));
    public static final DeferredHolder<StructureType<?>, StructureType<AmazonVillageStructure>> AMAZON_VILLAGE_STRUCTURE =
            STRUCTURE_TYPES.register("amazon_village", () -> () -> AmazonVillageStructure.CODEC);
    public static final DeferredHolder<StructurePieceType, StructurePieceType> AMAZON_VILLAGE_PIECE =
            PIECE_TYPES.register("amazon_village", () -> AmazonVillagePiece::new);
    public static final DeferredHolder<StructureType<?>, StructureType<TaoMinesStructure>> TAO_MINES_STRUCTURE =
            STRUCTURE_TYPES.register("tao_mines", () -> () -> TaoMinesStructure.CODEC);
    public static final DeferredHolder<StructurePieceType, StructurePieceType> TAO_MINES_PIECE =
            PIECE_TYPES.register("tao_mines", () -> TaoMinesPiece::new);
    public static final DeferredHolder<StructureType<?>, StructureType<PortugueseArchiveStructure>> PORTUGUESE_ARCHIVE_STRUCTURE =
            STRUCTURE_TYPES.register("portuguese_archive", () -> () -> PortugueseArchiveStructure.CODEC);
    public static final DeferredHolder<StructurePieceType, StructurePieceType> PORTUGUESE_ARCHIVE_PIECE =
            PIECE_TYPES.register("portuguese_archive", () -> PortugueseArchivePiece::new);
    public static final DeferredHolder<StructureType<?>, StructureType<CapeOfStormsStructure>> CAPE_OF_STORMS_STRUCTURE =
            STRUCTURE_TYPES.register("cape_of_storms", () -> () -> CapeOfStormsStructure.CODEC);
    public static final DeferredHolder<StructurePieceType, StructurePieceType> CAPE_OF_STORMS_PIECE =
            PIECE_TYPES.register("cape_of_storms", () -> CapeOfStormsPiece::new);
    public static final DeferredHolder<StructureType<?>, StructureType<SolomonsMinesStructure>> SOLOMONS_MINES_STRUCTURE =
            STRUCTURE_TYPES.register("solomons_mines", () -> () -> SolomonsMinesStructure.CODEC);
    /**
     * Declaration order only sets the order in which entries are queued. Ids come from the name
     * strings, so reordering these fields changes no saved id.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> SOLOMONS_MINES_PIECE =
            PIECE_TYPES.register("solomons_mines", () -> (context, tag) -> new SolomonsMinesPiece(context.structureTemplateManager(), tag));

    private ModWorldgen() {
    }

    /**
     * Both registers must be attached before the mod bus fires registration. The call loads the
     * class first, so every holder above is queued by then, and a name repeated within one
     * register makes that class load fail.
     */
    public static void register(IEventBus modBus) {
        STRUCTURE_TYPES.register(modBus);
        PIECE_TYPES.register(modBus);
    }
}
