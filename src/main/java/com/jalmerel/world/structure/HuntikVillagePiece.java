/*
 * Places the huntik:village template without rotation or mirroring, then stocks its library
 * bookshelves. Each postProcess call lays down the part of the template inside the given area,
 * runs TiledTemplate.place with the same template, position and settings, and fills only the
 * chiseled bookshelves whose world position lies in that area. The tag constructor rebuilds the
 * piece from saved data with the same placement settings, so a reloaded piece places the same way.
 */
package com.jalmerel.world.structure;

import com.jalmerel.registry.ModItems;
import com.jalmerel.registry.ModWorldgen;
import com.jalmerel.spell.SpellDefinition;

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
 * Places the Huntik village and fills its library chiseled bookshelves.
 */
public final class HuntikVillagePiece extends TemplateStructurePiece implements TiledTemplate.Tiled {
	private static final ResourceLocation TEMPLATE = ResourceLocation.fromNamespaceAndPath("huntik", "village");

	public HuntikVillagePiece(StructureTemplateManager templates, BlockPos origin) {
		super(ModWorldgen.HUNTIK_VILLAGE_PIECE.get(), 0, templates, TEMPLATE, TEMPLATE.toString(), placementSettings(), origin);
	}

	public HuntikVillagePiece(StructureTemplateManager templates, CompoundTag tag) {
		// Settings are not stored in the tag, so the loader rebuilds them from placementSettings
		// for any template location.
		super(ModWorldgen.HUNTIK_VILLAGE_PIECE.get(), tag, templates, location -> placementSettings());
	}

	/** No mirror or rotation; template entities are placed and finalized. */
	private static StructurePlaceSettings placementSettings() {
		return new StructurePlaceSettings().setMirror(Mirror.NONE).setRotation(Rotation.NONE)
				.setIgnoreEntities(false).setFinalizeEntities(true);
	}

	/** The chiseled bookshelves (template coordinates). */
	private static final int[][] CHISELED_SHELVES = {
			{61, 7, 69}, {64, 8, 69},
			{15, 31, 30}, {13, 31, 31}, {13, 31, 33}, {13, 31, 35}, {14, 32, 30}, {13, 32, 31},
			{13, 32, 35}, {15, 33, 30}};

	/** Chance that a shelf gets one Huntik spell book. */
	private static final float SPELL_BOOK_CHANCE = 0.3f;

	@Override
	public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random, BoundingBox area, ChunkPos chunk, BlockPos origin) {
		// super places the template first, so the shelves checked below already exist inside this
		// area.
		super.postProcess(level, structures, generator, random, area, chunk, origin);
		TiledTemplate.place(level, this.templateName, this.template, this.templatePosition, this.placeSettings, area, random);
		for (int[] rel : CHISELED_SHELVES) {
			BlockPos shelf = this.templatePosition.offset(rel[0], rel[1], rel[2]);
			// area is the region being processed in this call, so a shelf is filled only during
			// the pass whose area contains it.
			if (area.isInside(shelf)) {
				fillShelf(level, shelf, random);
			}
		}
	}

	/** Fills one chiseled bookshelf mostly with books, sometimes a Huntik spell book. */
	private static void fillShelf(WorldGenLevel level, BlockPos shelf, RandomSource random) {
		BlockState state = level.getBlockState(shelf);
		// Any other block at a shelf position is left as it is, so nothing happens if the template
		// has no chiseled bookshelf there.
		if (!(state.getBlock() instanceof ChiseledBookShelfBlock)) {
			return;
		}
		NonNullList<ItemStack> books = NonNullList.withSize(6, ItemStack.EMPTY);
		for (int slot = 0; slot < 6; slot++) {
			// Each slot rolls on its own: below 0.5 gives a book, from 0.5 to 0.58 a writable
			// book, and the remaining 42% leaves the slot empty; for example, a roll of 0.55 gives
			// a writable book.
			float roll = random.nextFloat();
			// Books on half the slots, the occasional blank writable book.
			if (roll < 0.5f) {
				books.set(slot, new ItemStack(Items.BOOK));
			} else if (roll < 0.58f) {
				books.set(slot, new ItemStack(Items.WRITABLE_BOOK));
			}
		}
		// The spell book replaces whatever the chosen slot held, whether it was filled or empty.
		if (random.nextFloat() < SPELL_BOOK_CHANCE) {
			SpellDefinition[] pool = SpellDefinition.withSpellBooks();
			books.set(random.nextInt(6), new ItemStack(ModItems.spellBook(pool[random.nextInt(pool.length)])));
		}
		for (int slot = 0; slot < 6; slot++) {
			// The occupied flags follow the stacks, so the shelf's look matches its contents.
			state = state.setValue(ChiseledBookShelfBlock.SLOT_OCCUPIED_PROPERTIES.get(slot), !books.get(slot).isEmpty());
		}
		level.setBlock(shelf, state, Block.UPDATE_CLIENTS);
		if (level.getBlockEntity(shelf) instanceof ChiseledBookShelfBlockEntity shelfBlock) {
			// The stacks are written to a tag and loaded into the block entity, then setChanged
			// marks the block entity so it is saved.
			CompoundTag inventory = new CompoundTag();
			ContainerHelper.saveAllItems(inventory, books, level.registryAccess());
			shelfBlock.loadWithComponents(inventory, level.registryAccess());
			shelfBlock.setChanged();
		}
	}

	@Override
	protected void handleDataMarker(String name, BlockPos pos, ServerLevelAccessor level, RandomSource random, BoundingBox bounds) {
		// Data markers are ignored.
	}

	@Override
	public String tiledTemplateName() {
		// Reports this piece's template name to TiledTemplate.Tiled.
		return this.templateName;
	}
}
