// Stand-in for Minecraft's ComponentSerialization: a stream codec that writes components with their contents, style and children.
package net.minecraft.network.chat;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

/**
 * Components are written in this stub's own tagged byte layout of a kind byte, contents, style,
 * sibling count and then the siblings, not as Minecraft's stream codec does it through the
 * component codec as NBT, so the bytes only decode with this same stub on both ends.
 */
public final class ComponentSerialization {
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = StreamCodec.of(ComponentSerialization::write, ComponentSerialization::read);

    private ComponentSerialization() {
    }

    private static void write(RegistryFriendlyByteBuf buf, Component c) {
        if (c.getContents() instanceof TranslatableContents t) {
            buf.writeByte(1);
            buf.writeUtf(t.getKey());
            buf.writeBoolean(t.getFallback() != null);
            if (t.getFallback() != null) buf.writeUtf(t.getFallback());
            buf.writeVarInt(t.getArgs().length);
            for (Object a : t.getArgs()) writeArg(buf, a);
        } else if (c.getContents() instanceof KeybindContents k) {
            buf.writeByte(2);
            buf.writeUtf(k.name());
        } else {
            buf.writeByte(0);
            buf.writeUtf(c.getContents().getText());
        }
        writeStyle(buf, c.getStyle());
        buf.writeVarInt(c.getSiblings().size());
        for (Component s : c.getSiblings()) write(buf, s);
    }

    private static Component read(RegistryFriendlyByteBuf buf) {
        byte kind = buf.readByte();
        MutableComponent c;
        if (kind == 1) {
            String key = buf.readUtf();
            String fallback = buf.readBoolean() ? buf.readUtf() : null;
            Object[] args = new Object[buf.readVarInt()];
            for (int i = 0; i < args.length; i++) args[i] = readArg(buf);
            c = Component.translatableWithFallback(key, fallback, args);
        } else if (kind == 2) {
            c = Component.keybind(buf.readUtf());
        } else {
            c = Component.literal(buf.readUtf());
        }
        c.setStyle(readStyle(buf));
        int n = buf.readVarInt();
        for (int i = 0; i < n; i++) c.append(read(buf));
        return c;
    }

    private static void writeArg(RegistryFriendlyByteBuf buf, Object a) {
        if (a instanceof Component c) {
            buf.writeByte(0);
            write(buf, c);
        } else if (a instanceof Integer i) {
            buf.writeByte(2);
            buf.writeInt(i);
        } else if (a instanceof Long l) {
            buf.writeByte(3);
            buf.writeLong(l);
        } else if (a instanceof Float f) {
            buf.writeByte(4);
            buf.writeFloat(f);
        } else if (a instanceof Double d) {
            buf.writeByte(5);
            buf.writeDouble(d);
        } else if (a instanceof Boolean b) {
            buf.writeByte(6);
            buf.writeBoolean(b);
        } else {
            buf.writeByte(1);
            buf.writeUtf(String.valueOf(a));
        }
    }

    private static Object readArg(RegistryFriendlyByteBuf buf) {
        return switch (buf.readByte()) {
            case 0 -> read(buf);
            case 2 -> buf.readInt();
            case 3 -> buf.readLong();
            case 4 -> buf.readFloat();
            case 5 -> buf.readDouble();
            case 6 -> buf.readBoolean();
            default -> buf.readUtf();
        };
    }

    private static void writeFlag(RegistryFriendlyByteBuf buf, Boolean b) {
        buf.writeByte(b == null ? 0 : b ? 1 : 2);
    }

    private static Boolean readFlag(RegistryFriendlyByteBuf buf) {
        byte b = buf.readByte();
        return b == 0 ? null : b == 1;
    }

    /**
     * Click event, hover event and insertion are not written, so a decoded component loses them,
     * unlike Minecraft, which carries them over.
     */
    private static void writeStyle(RegistryFriendlyByteBuf buf, Style s) {
        buf.writeBoolean(s.getColor() != null);
        if (s.getColor() != null) buf.writeUtf(s.getColor().serialize());
        for (Boolean flag : s.flags()) writeFlag(buf, flag);
        buf.writeBoolean(s.getFont() != null);
        if (s.getFont() != null) buf.writeResourceLocation(s.getFont());
    }

    private static Style readStyle(RegistryFriendlyByteBuf buf) {
        Style s = Style.EMPTY;
        if (buf.readBoolean()) s = s.withColor(TextColor.parseColor(buf.readUtf()));
        s = s.withBold(readFlag(buf)).withItalic(readFlag(buf)).withUnderlined(readFlag(buf)).withStrikethrough(readFlag(buf)).withObfuscated(readFlag(buf));
        if (buf.readBoolean()) s = s.withFont(ResourceLocation.parse(buf.readUtf()));
        return s;
    }
}
