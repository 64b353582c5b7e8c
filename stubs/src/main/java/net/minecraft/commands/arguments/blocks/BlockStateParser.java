// Stand-in for Minecraft's BlockStateParser: reads "namespace:block[property=value,...]" into a block state.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockStateParser {
    public record BlockResult(BlockState blockState) {
    }

    /**
     * Even with allowNbt true, a {...} tag is never read and fails as trailing data, and
     * BlockResult holds only the state; Minecraft's parser reads the tag and also returns the
     * properties and tag in its result.
     */
    public static BlockResult parseForBlock(HolderLookup<Block> blocks, String text, boolean allowNbt) throws CommandSyntaxException {
        StringReader reader = new StringReader(text);
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != '[' && reader.peek() != '{' && reader.peek() != ' ') reader.skip();
        String name = text.substring(start, reader.getCursor());
        ResourceLocation id = ResourceLocation.tryParse(name);
        if (id == null) throw reader.error("Invalid block id '" + name + "'");
        Block block = blocks.get(ResourceKey.create(Registries.BLOCK, id))
                .orElseThrow(() -> reader.error("Unknown block type '" + id + "'")).value();
        BlockState state = block.defaultBlockState();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            while (reader.canRead() && reader.peek() != ']') {
                String key = readUntil(reader, '=');
                Property<?> property = block.getStateDefinition().getProperty(key);
                if (property == null) throw reader.error("Block " + id + " does not accept '" + key + "' property");
                if (reader.peek() != '=') throw reader.error("Expected value for property '" + key + "' on block " + id);
                reader.skip();
                String value = readUntil(reader, ',', ']');
                // A property given twice keeps its last value here, while Minecraft's parser
                // rejects a repeated property.
                state = withValue(state, property, value, reader, id);
                if (reader.canRead() && reader.peek() == ',') reader.skip();
            }
            if (!reader.canRead()) throw reader.error("Expected closing ] for block state properties");
            reader.skip();
        }
        if (reader.canRead() && reader.peek() == '{' && !allowNbt) throw reader.error("NBT is not allowed here");
        if (reader.canRead()) throw reader.error("Unexpected trailing data");
        return new BlockResult(state);
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value,
                                                                  StringReader reader, ResourceLocation id) throws CommandSyntaxException {
        T parsed = property.getValue(value).orElse(null);
        if (parsed == null) {
            throw reader.error("Block " + id + " does not accept '" + value + "' for " + property.getName() + " property");
        }
        return state.setValue(property, parsed);
    }

    private static String readUntil(StringReader reader, char... ends) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && new String(ends).indexOf(reader.peek()) < 0 && reader.peek() != ']') reader.skip();
        if (!reader.canRead()) throw reader.error("Expected closing ] for block state properties");
        return reader.getString().substring(start, reader.getCursor());
    }
}
