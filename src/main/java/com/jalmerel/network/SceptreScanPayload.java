/*
 * Turns an item id string from the client into a registered Item on the server. It then starts an
 * ArtifactScan for the sending player using the HOLOTOME tome type.
 */
package com.jalmerel.network;

import com.jalmerel.artifact.ArtifactScan;
import com.jalmerel.artifact.ArtifactSpellContainer;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client->server: start a Holotome scan of one item by registry id. */
public record SceptreScanPayload(String item) implements CustomPacketPayload {
    public static final Type<SceptreScanPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("huntik", "sceptre_scan"));
    public static final StreamCodec<ByteBuf, SceptreScanPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.STRING_UTF8, SceptreScanPayload::item, SceptreScanPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(final SceptreScanPayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // tryParse returns null for a malformed id, and getOptional comes back empty for an id
            // not in the item registry. Either way item stays null and no scan starts.
            ResourceLocation id = ResourceLocation.tryParse(payload.item());
            Item item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
            // The scan always uses HOLOTOME and passes false as the third argument, whatever the
            // client sent.
            if (item != null) ArtifactScan.start(player, ArtifactSpellContainer.TomeType.HOLOTOME, false, item);
        });
    }
}
