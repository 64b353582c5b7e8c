package com.jalmerel.joanina;

import com.jalmerel.registry.ModItems;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.world.structure.TiledTemplate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChiseledBookShelfBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.ChiseledBookShelfBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Single-piece Biblioteca Joanina, placed from one 45×40×95 template.
 *
 * <p>Position: the template's ground layer sits {@link JoaninaLayout#GROUND_LAYER} blocks above its
 * base, so the piece is placed that far below the ground level.
 */
public final class BibliotecaJoaninaPiece extends TemplateStructurePiece implements TiledTemplate.Tiled
{
    /** The {@code huntik:biblioteca_joanina} structure template. */
    public static final ResourceLocation TEMPLATE =
            ResourceLocation.fromNamespaceAndPath("huntik", "biblioteca_joanina");

    /** Creates the piece with the template's corner at the given position. */
    public BibliotecaJoaninaPiece(StructureTemplateManager manager, BlockPos position)
    {
        super(
                JoaninaRegistry.PIECE.get(), 0, manager, TEMPLATE, TEMPLATE.toString(),
                settings(), position);
    }

    /** Restores the piece from its saved tag. */
    public BibliotecaJoaninaPiece(StructureTemplateManager manager, CompoundTag tag)
    {
        // The saved tag does not hold the settings, so they are rebuilt from the same method when
        // the piece is loaded.
        super(JoaninaRegistry.PIECE.get(), tag, manager, location -> settings());
    }

    /** Shared by both constructors — they must agree on the settings or the tag round trip lies. */
    private static StructurePlaceSettings settings()
    {
        return new StructurePlaceSettings()
                .setMirror(Mirror.NONE)
                .setRotation(Rotation.NONE)
                .setIgnoreEntities(true);
    }

    /**
     * Where the NBT's corner goes for a given outdoor ground level, so the template's ground
     * layer lands on the ground instead of {@link JoaninaLayout#GROUND_LAYER} blocks above it.
     */
    public static int originY(int groundY)
    {
        // Example: ground at y 64 puts the template base at y 54.
        return groundY - JoaninaLayout.GROUND_LAYER;
    }

    @Override
    public void postProcess(
            WorldGenLevel world,
            StructureManager structureManager,
            ChunkGenerator chunkGenerator,
            RandomSource random,
            BoundingBox chunkBox,
            ChunkPos chunkPos,
            BlockPos pivot)
    {
        super.postProcess(world, structureManager, chunkGenerator, random, chunkBox, chunkPos, pivot);

        // This runs after the normal template placement, so any blocks it writes take the place of
        // the first pass.
        TiledTemplate.place(world, templateName, template, templatePosition, placeSettings, chunkBox, random);

        // Stock every chiseled bookshelf of the library inside this chunk's box; the spell shelf
        // always gets a spell book.
        BlockPos origin = templatePosition;
        // The scan is clipped to the part of the template inside this chunk's box, so each shelf
        // is stocked once, by the chunk that holds it.
        int minX = Math.max(chunkBox.minX(), origin.getX());
        int maxX = Math.min(chunkBox.maxX(), origin.getX() + JoaninaLayout.SIZE_X - 1);
        int minZ = Math.max(chunkBox.minZ(), origin.getZ());
        int maxZ = Math.min(chunkBox.maxZ(), origin.getZ() + JoaninaLayout.SIZE_Z - 1);
        // Only layers 1 to 10 above the base are scanned, so shelves outside that band stay empty.
        int floorY = origin.getY() + 1;
        int shelvesTop = origin.getY() + 10;

        BlockPos spellShelf = origin.offset(JoaninaLayout.SPELL_SHELF);
        for (BlockPos pos : BlockPos.betweenClosed(minX, floorY, minZ, maxX, shelvesTop, maxZ))
        {
            if (world.getBlockState(pos).getBlock() instanceof ChiseledBookShelfBlock)
            {
                // The position is made immutable because betweenClosed reuses one mutable position
                // for every step of the loop.
                stock(world, pos.immutable(), random, pos.equals(spellShelf));
            }
        }
    }

    /**
     * Fills a shelf with random books and writable books, and with a spell book when
     * {@code placeSpellBook} is set or the {@link JoaninaLayout#SPELL_BOOK_CHANCE} roll succeeds.
     */
    private static void stock(
            WorldGenLevel world, BlockPos pos, RandomSource random, boolean placeSpellBook)
    {
        BlockState state = world.getBlockState(pos);
        NonNullList<ItemStack> slots = NonNullList.withSize(6, ItemStack.EMPTY);

        for (int slot = 0; slot < slots.size(); slot++)
        {
            float roll = random.nextFloat();
            // Each slot gets a book with chance 0.6, a writable book with chance 0.1, and stays
            // empty otherwise.
            if (roll < 0.6F)
            {
                slots.set(slot, new ItemStack(Items.BOOK));
            }
            else if (roll < 0.7F)
            {
                slots.set(slot, new ItemStack(Items.WRITABLE_BOOK));
            }
        }

        if (placeSpellBook || random.nextFloat() < JoaninaLayout.SPELL_BOOK_CHANCE)
        {
            SpellDefinition[] spells = SpellDefinition.withSpellBooks();
            // The spell book may land on a slot that already holds a book and replace it, so a
            // shelf gets at most one spell book.
            int spellSlot = random.nextInt(slots.size());
            // This throws if no spell has a spell book.
            SpellDefinition spell = spells[random.nextInt(spells.length)];
            slots.set(spellSlot, new ItemStack(ModItems.spellBook(spell)));
        }

        // Occupancy is baked into the blockstate: the renderer only draws a book where the
        // property says one is, so syncing the properties AND the contents is what keeps the shelf
        // from floating books (or hiding them) after item state and blockstate part ways.
        for (int slot = 0; slot < slots.size(); slot++)
        {
            state = state.setValue(
                    ChiseledBookShelfBlock.SLOT_OCCUPIED_PROPERTIES.get(slot), !slots.get(slot).isEmpty());
        }
        // Clients only; no neighbour updates.
        world.setBlock(pos, state, Block.UPDATE_CLIENTS);

        if (world.getBlockEntity(pos) instanceof ChiseledBookShelfBlockEntity shelf)
        {
            CompoundTag tag = new CompoundTag();
            // The contents go through a saved tag because that is how the shelf's block entity
            // loads its items here.
            ContainerHelper.saveAllItems(tag, slots, world.registryAccess());
            shelf.loadWithComponents(tag, world.registryAccess());
            shelf.setChanged();
        }
    }

    /** The library has no data markers. */
    @Override
    protected void handleDataMarker(
            String marker, BlockPos pos, ServerLevelAccessor level, RandomSource random, BoundingBox chunkBox)
    {
    }

    public BlockPos origin()
    {
        return templatePosition;
    }

    @Override
    public String tiledTemplateName()
    {
        return templateName;
    }
}
