package com.jalmerel.klaus;

import com.jalmerel.block.RelicDisplayBlock;
import com.jalmerel.block.entity.RelicDisplayBlockEntity;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.registry.ModBlocks;
import com.jalmerel.registry.ModItems;
import com.jalmerel.registry.ModNpcEntities;
import com.jalmerel.world.structure.TiledTemplate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Klaus's bookshop structure piece: places the template, the Spear of Vlad display case in the
 * older template versions, Klaus himself, and this house's file on the catalog wall.
 */
public final class KlausBookshopPiece extends TemplateStructurePiece implements TiledTemplate.Tiled {
    public static final ResourceLocation TEMPLATE =
            ResourceLocation.fromNamespaceAndPath("huntik", "klaus_bookshop_v4");
    // Older template versions, recognised by the saved template name.
    public static final ResourceLocation TEMPLATE_V3 =
            ResourceLocation.fromNamespaceAndPath("huntik", "klaus_bookshop_v3");
    public static final ResourceLocation TEMPLATE_V1 =
            ResourceLocation.fromNamespaceAndPath("huntik", "klaus_bookshop");
    public static final ResourceLocation TEMPLATE_V2 =
            ResourceLocation.fromNamespaceAndPath("huntik", "klaus_bookshop_v2");

    /**
     * The template's full size in blocks; OX, OY and OZ give the house's offset within it.
     */
    public static final int SIZE_X = 96;
    public static final int SIZE_Y = 62;
    public static final int SIZE_Z = 62;
    public static final int OX = 4;
    public static final int OY = 31;
    public static final int OZ = 14;
    /** The house shell's footprint inside the template. */
    public static final int HOUSE_X0 = 4;
    public static final int HOUSE_X1 = 4 + 19;
    public static final int HOUSE_Z0 = 14;
    public static final int HOUSE_Z1 = 14 + 47;

    /** Spear display-case spot, local. */
    public static final BlockPos SPEAR = new BlockPos(8, 32, 20);
    /** Klaus's spawn spot inside the vault, local. */
    public static final BlockPos KLAUS = new BlockPos(67, 2, 18);
    /** The catalog wall, local. */
    public static final int CATALOG_X = 3;
    public static final int CATALOG_Z0 = 15;
    public static final int CATALOG_Y0 = 11;
    public static final int CATALOG_ROWS = 5;

    /** The v3 template's own spots. */
    private static final BlockPos SPEAR_V3 = new BlockPos(8, 24, 20);
    private static final BlockPos KLAUS_V3 = new BlockPos(13, 24, 33);
    /** Klaus's v4 spot when he isn't in the vault. */
    private static final BlockPos KLAUS_V4_SHOP = new BlockPos(13, 32, 33);

    /** The v4 vault's interior corners, local. */
    public static final BlockPos VAULT_MIN = new BlockPos(64, 2, 2);
    public static final BlockPos VAULT_MAX = new BlockPos(94, 13, 24);

    /** The v3 catalog wall's base height. */
    private static final int CATALOG_Y0_V3 = 3;

    private static final BlockPos SPEAR_V1 = new BlockPos(4, 1, 6);
    private static final BlockPos KLAUS_V1 = new BlockPos(9, 1, 19);
    private static final BlockPos SPEAR_V2 = new BlockPos(8, 1, 20);
    private static final BlockPos KLAUS_V2 = new BlockPos(13, 1, 33);
    /** The v2 catalog wall's base height. */
    private static final int CATALOG_Y0_V2 = 11;

    /** Whether Klaus spawns in the hidden vault (v4 only). */
    private final boolean klausInVault;

    /** Template origin for a world floor height. */
    public static BlockPos origin(int x, int floorY, int z) {
        // Places the template so that local y OY lands on the given floor height. For example,
        // floorY 64 gives an origin y of 33.
        return new BlockPos(x, floorY - OY, z);
    }

    public KlausBookshopPiece(StructureTemplateManager manager, BlockPos origin) {
        // Rotation and mirror are fixed to NONE, so the local offsets below map onto world
        // positions by plain addition.
        super(KlausRegistry.PIECE.get(), 0, manager, TEMPLATE, TEMPLATE.toString(), settings(), origin);
        // New pieces place Klaus in the vault.
        this.klausInVault = true;
    }

    public KlausBookshopPiece(StructureTemplateManager manager, CompoundTag tag) {
        super(KlausRegistry.PIECE.get(), tag, manager, ignored -> settings());
        // A saved piece without the flag reads false, so Klaus spawns in the shop spot rather than
        // the vault.
        this.klausInVault = tag.getBoolean("KlausInVault");
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        super.addAdditionalSaveData(context, tag);
        tag.putBoolean("KlausInVault", klausInVault);
    }

    private static StructurePlaceSettings settings() {
        return new StructurePlaceSettings().setMirror(Mirror.NONE).setRotation(Rotation.NONE)
                .setIgnoreEntities(true);
    }

    /** Whether this piece uses the v1 template. */
    private boolean v1() {
        // Version is detected from the saved template name, so pieces saved under older templates
        // keep their own layouts.
        return TEMPLATE_V1.toString().equals(templateName);
    }

    /** Whether this piece uses the v2 template. */
    private boolean v2() {
        return TEMPLATE_V2.toString().equals(templateName);
    }

    /** Whether this piece uses the v3 template. */
    private boolean v3() {
        return TEMPLATE_V3.toString().equals(templateName);
    }

    @Override
    public String tiledTemplateName() {
        return templateName;
    }

    /**
     * Derives deterministically from the house origin which of the catalog wall's ten labels
     * gets this house's file ({@code [0]}, 0-9) and which file it shows ({@code [1]}, 0-5).
     */
    public static int[] fileSpot(BlockPos house) {
        // Multiplying by a 64-bit odd constant and xor-folding the high bits mixes nearby origins
        // into different spots. The index uses the low bits and the slot uses bits shifted 17
        // higher, so the two vary independently.
        long seed = house.asLong() * 0x9E3779B97F4A7C15L;
        seed ^= (seed >>> 29);
        int index = Math.floorMod(seed, 10);
        int slot = Math.floorMod(seed >>> 17, 6);
        return new int[]{index, slot};
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator chunkGenerator,
                            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos heightPos) {
        super.postProcess(level, structureManager, chunkGenerator, random, chunkBox, chunkPos, heightPos);
        boolean v1 = v1();
        boolean v2 = v2();
        boolean v3 = v3();

        // Every template but v1 is also placed tile by tile.
        if (!v1) {
            // Runs after the normal placement; the v1 template relies on that placement alone.
            TiledTemplate.place(level, templateName, template, templatePosition, placeSettings, chunkBox, random);
        }

        BlockPos local = v1 ? SPEAR_V1 : v2 ? SPEAR_V2 : v3 ? SPEAR_V3 : SPEAR;
        BlockPos spear = templatePosition.offset(local);
        // The spear case is placed only for v1 to v3; in v4 SPEAR is computed but never used. Like
        // every block write here, it is limited to the chunk being generated, so each position is
        // written once.
        if ((v1 || v2 || v3) && chunkBox.isInside(spear)) {
            level.setBlock(spear, ModBlocks.RELIC_DISPLAY.get().defaultBlockState()
                    .setValue(RelicDisplayBlock.FACING, Direction.EAST), 2);
            if (level.getBlockEntity(spear) instanceof RelicDisplayBlockEntity display) {
                display.setRelic(new ItemStack(ModItems.SPEAR_OF_VLAD.get()));
            }
        }

        // Klaus: each template version has its own spot; in v4 he starts in the hidden vault.
        boolean hiddenVault = !v1 && !v2 && !v3 && klausInVault;
        BlockPos klausLocal = v1 ? KLAUS_V1 : v2 ? KLAUS_V2 : v3 ? KLAUS_V3
                : hiddenVault ? KLAUS : KLAUS_V4_SHOP;
        BlockPos floor = templatePosition.offset(klausLocal);
        // Klaus spawns only when his floor block is in the chunk being processed, so he is created
        // once and not once per chunk.
        if (chunkBox.isInside(floor)) {
            SeekerNpcEntity klaus = ModNpcEntities.KLAUS.get().create(level.getLevel());
            if (klaus != null) {
                // Centred on the block; he faces 180 degrees in the vault and 0 elsewhere.
                klaus.moveTo(floor.getX() + 0.5, floor.getY(), floor.getZ() + 0.5,
                        hiddenVault ? 180f : 0f, 0f);
                klaus.setPersistenceRequired();
                klaus.addTag("huntik.klaus_library");
                if (hiddenVault) {
                    // Confined to the vault box, homed at his spawn spot.
                    KlausRoom.confine(klaus, templatePosition.offset(VAULT_MIN),
                            templatePosition.offset(VAULT_MAX));
                    KlausRoom.home(klaus, floor);
                }
                level.addFreshEntityWithPassengers(klaus);
            }
        }

        // Stamp this house's catalog file onto one of the wall's ten labels.
        if (!v1) {
            int[] spot = fileSpot(templatePosition);
            int catY = v2 ? CATALOG_Y0_V2 : v3 ? CATALOG_Y0_V3 : CATALOG_Y0;
            // Labels fill columns of CATALOG_ROWS: index 7 gives row 7 % 5 = 2 and column 15 + 7 /
            // 5 = 16.
            BlockPos label = templatePosition.offset(CATALOG_X, catY + spot[0] % CATALOG_ROWS,
                    CATALOG_Z0 + spot[0] / CATALOG_ROWS);
            if (chunkBox.isInside(label)) {
                BlockState state = level.getBlockState(label);
                // Written only if the label block really is a catalog block, so a template without
                // one there is left unchanged.
                if (state.getBlock() instanceof KlausCatalogBlock) {
                    // FILE is stored as the slot plus one, so slots 0-5 become values 1-6.
                    level.setBlock(label, state.setValue(KlausCatalogBlock.FILE, spot[1] + 1), 2);
                }
            }
        }
    }

    @Override
    protected void handleDataMarker(String name, BlockPos pos, ServerLevelAccessor level,
                                    RandomSource random, BoundingBox chunkBox) {
    }
}
