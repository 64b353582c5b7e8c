// Stand-in for Minecraft's BlockPosArgument: reads "x y z" block coordinates, each absolute or relative with ~.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;

public class BlockPosArgument implements ArgumentType<Coordinates> {
    public static BlockPosArgument blockPos() {
        return new BlockPosArgument();
    }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).getBlockPos(context.getSource());
    }

    /**
     * Only loading is checked here; Minecraft also rejects a position outside the world's height
     * bounds.
     */
    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        BlockPos pos = getBlockPos(context, name);
        if (!context.getSource().getLevel().isLoaded(pos)) throw new CommandSyntaxException("That position is not loaded");
        return pos;
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        boolean[] relative = new boolean[3];
        double[] values = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            if (axis > 0) {
                if (!reader.canRead() || reader.peek() != ' ') throw reader.error("Incomplete (expected 3 coordinates)");
                reader.skip();
            }
            if (!reader.canRead()) throw reader.error("Incomplete (expected 3 coordinates)");
            // Only absolute and ~ axes parse here; a ^ local coordinate, which Minecraft accepts,
            // fails at readInt.
            relative[axis] = reader.peek() == '~';
            if (relative[axis]) {
                reader.skip();
                values[axis] = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0;
            } else {
                values[axis] = reader.readInt();
            }
        }
        return new Coordinates(relative, values);
    }
}
