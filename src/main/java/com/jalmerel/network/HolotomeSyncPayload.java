/*
 * Gathers one player's quest list, tracked quest, locator readout and titan codex on the server
 * and carries them to the client in a single packet. build reads the player's quest data to form
 * the tracked quest's locator, walks every titan definition to collect the discovered ones, then
 * appends the guardians the player owns. encode and decode must write and read fields in exactly
 * the same order, because the buffer carries no field names, so a change to one must be mirrored
 * in the other. On arrival, handle passes the payload to the client handler on the main thread.
 */
package com.jalmerel.network;

import com.jalmerel.client.ClientPayloadHandler;
import com.jalmerel.quest.PlayerQuestData;
import com.jalmerel.quest.QuestDefinition;
import com.jalmerel.quest.QuestRegistry;
import com.jalmerel.quest.QuestService;
import com.jalmerel.quest.QuestView;
import com.jalmerel.titan.PlayerTitanKnowledge;
import com.jalmerel.titan.TitanDefinition;
import com.jalmerel.titan.guardian.GuardianIndex;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server to client: everything the holotome screen needs, i.e. the quest
 * views, the tracked quest, its locator readout and the titan codex entries.
 * Every quest is sent whole.
 */
public record HolotomeSyncPayload(List<QuestView> quests, String tracked, Locator locator,
                                  List<TitanEntry> titans) implements CustomPacketPayload {

    /** The locator readout for the tracked quest, if any. */
    public record Locator(boolean present, boolean located, Component target, int x, int z, String dimension) {
        /**
         * The empty readout used when nothing is tracked or the tracked quest has no locator;
         * present is false so the client can skip it, and the empty component and string give
         * encode non-null values to write.
         */
        public static final Locator NONE = new Locator(false, false, Component.empty(), 0, 0, "");
    }

    /** Codex view of one titan: its id and a status value. */
    public record TitanEntry(String id, int status) {
    }

    /**
     * The channel id that both sides register this payload under; sender and receiver match
     * packets by it.
     */
    public static final CustomPacketPayload.Type<HolotomeSyncPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("huntik", "holotome_sync"));

    /**
     * Pairs the hand-written encode and decode below; the codec is typed on
     * RegistryFriendlyByteBuf because the component codec they use works on that buffer type.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HolotomeSyncPayload> STREAM_CODEC =
            StreamCodec.of(HolotomeSyncPayload::encode, HolotomeSyncPayload::decode);

    public static HolotomeSyncPayload build(ServerPlayer player) {
        PlayerQuestData data = QuestService.data(player);
        Locator locator = Locator.NONE;
        // A null result, meaning nothing is tracked or the key is not registered, leaves the
        // locator at NONE and sends an empty tracked string.
        QuestDefinition trackedQuest = QuestRegistry.get(data.tracked());
        if (trackedQuest != null && trackedQuest.hasLocator()) {
            PlayerQuestData.Locate locate = data.locate(trackedQuest.key());
            // With no stored location the readout is present but not located, names the first
            // structure in the quest's locator list and carries zero coordinates; otherwise it
            // carries the stored structure, x, z and dimension.
            locator = locate == null
                    ? new Locator(true, false, QuestService.structureName(trackedQuest.locator().get(0)), 0, 0, "")
                    : new Locator(true, true, QuestService.structureName(locate.structure()),
                    locate.x(), locate.z(), locate.dimension());
        }
        List<TitanEntry> titans = new ArrayList<>();
        for (TitanDefinition definition : TitanDefinition.values()) {
            PlayerTitanKnowledge.Status status = PlayerTitanKnowledge.status(player, definition);
            // Undiscovered titans are left out; for the rest the enum ordinal is sent, so
            // reordering the Status constants changes what the client reads.
            if (status != PlayerTitanKnowledge.Status.UNDISCOVERED) {
                titans.add(new TitanEntry(definition.id(), status.ordinal()));
            }
        }
        // Guardians owned by the player ride along as `<titan>#at:<x> <y> <z> <dimension>`.
        for (GuardianIndex.Entry entry : GuardianIndex.get(player.getServer()).forOwner(player.getUUID())) {
            // Example: a powerbonded guardian at fortification 2 gets status 1 + 1 + 4 = 6, an
            // unbonded one at fortification 0 gets 1; only the path of the dimension id is sent,
            // without its namespace.
            titans.add(new TitanEntry(entry.titanId() + "#at:" + entry.pos().getX() + " "
                    + entry.pos().getY() + " " + entry.pos().getZ() + " "
                    + entry.dimension().location().getPath(),
                    // Base 1, plus 1 when powerbonded, plus 2 per fortification level.
                    1 + (entry.powerbonded() ? 1 : 0) + 2 * entry.fortification()));
        }
        // The tracked field is the quest key, or an empty string when the registry lookup found
        // nothing.
        return new HolotomeSyncPayload(QuestService.views(player),
                trackedQuest == null ? "" : trackedQuest.key(), locator, titans);
    }

    /**
     * Writes the quest count and each quest's fields, then the tracked key, the locator and the
     * titan list; every list is prefixed by its size as a VarInt so decode knows how many items to
     * read.
     */
    private static void encode(RegistryFriendlyByteBuf buffer, HolotomeSyncPayload payload) {
        buffer.writeVarInt(payload.quests.size());
        for (QuestView quest : payload.quests) {
            buffer.writeUtf(quest.id());
            ComponentSerialization.STREAM_CODEC.encode(buffer, quest.title());
            ComponentSerialization.STREAM_CODEC.encode(buffer, quest.description());
            buffer.writeVarInt(quest.state());
            buffer.writeUtf(quest.giver());
            buffer.writeVarInt(quest.objectives().size());
            for (QuestView.ObjectiveView objective : quest.objectives()) {
                ComponentSerialization.STREAM_CODEC.encode(buffer, objective.text());
                buffer.writeVarInt(objective.progress());
                buffer.writeVarInt(objective.needed());
            }
            ComponentSerialization.STREAM_CODEC.encode(buffer, quest.requirement());
            ComponentSerialization.STREAM_CODEC.encode(buffer, quest.rewards());
            buffer.writeBoolean(quest.hasLocator());
            buffer.writeBoolean(quest.located());
            buffer.writeVarInt(quest.category());
            ComponentSerialization.STREAM_CODEC.encode(buffer, quest.source());
            ComponentSerialization.STREAM_CODEC.encode(buffer, quest.clue());
            // isNew is the last field of each quest, and decode reads it last as the final
            // constructor argument.
            buffer.writeBoolean(quest.isNew());
        }
        buffer.writeUtf(payload.tracked);
        buffer.writeBoolean(payload.locator.present());
        buffer.writeBoolean(payload.locator.located());
        ComponentSerialization.STREAM_CODEC.encode(buffer, payload.locator.target());
        // x and z are fixed four-byte ints rather than VarInts, so negative coordinates cost no
        // more space than positive ones.
        buffer.writeInt(payload.locator.x());
        buffer.writeInt(payload.locator.z());
        buffer.writeUtf(payload.locator.dimension());
        buffer.writeVarInt(payload.titans.size());
        for (TitanEntry entry : payload.titans) {
            buffer.writeUtf(entry.id());
            buffer.writeVarInt(entry.status());
        }
    }

    /**
     * Mirrors encode field by field, rebuilding each QuestView and ObjectiveView from the values
     * in the order they were written.
     */
    private static HolotomeSyncPayload decode(RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        List<QuestView> quests = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String id = buffer.readUtf();
            Component title = ComponentSerialization.STREAM_CODEC.decode(buffer);
            Component description = ComponentSerialization.STREAM_CODEC.decode(buffer);
            int state = buffer.readVarInt();
            String giver = buffer.readUtf();
            int objectives = buffer.readVarInt();
            List<QuestView.ObjectiveView> views = new ArrayList<>();
            for (int j = 0; j < objectives; j++) {
                // Java evaluates constructor arguments left to right, so text, progress and needed
                // are read in the order encode wrote them.
                views.add(new QuestView.ObjectiveView(ComponentSerialization.STREAM_CODEC.decode(buffer),
                        buffer.readVarInt(), buffer.readVarInt()));
            }
            Component requirement = ComponentSerialization.STREAM_CODEC.decode(buffer);
            Component rewards = ComponentSerialization.STREAM_CODEC.decode(buffer);
            boolean hasLocator = buffer.readBoolean();
            boolean located = buffer.readBoolean();
            int category = buffer.readVarInt();
            Component source = ComponentSerialization.STREAM_CODEC.decode(buffer);
            Component clue = ComponentSerialization.STREAM_CODEC.decode(buffer);
            // The trailing readBoolean reads isNew after clue, matching its last place in encode.
            quests.add(new QuestView(id, title, description, state, giver, views, requirement, rewards,
                    hasLocator, located, category, source, clue, buffer.readBoolean()));
        }
        String tracked = buffer.readUtf();
        // Arguments are read in write order: present, located, target, x, z, dimension.
        Locator locator = new Locator(buffer.readBoolean(), buffer.readBoolean(),
                ComponentSerialization.STREAM_CODEC.decode(buffer),
                buffer.readInt(), buffer.readInt(), buffer.readUtf());
        int titanCount = buffer.readVarInt();
        List<TitanEntry> titans = new ArrayList<>();
        for (int i = 0; i < titanCount; i++) {
            titans.add(new TitanEntry(buffer.readUtf(), buffer.readVarInt()));
        }
        return new HolotomeSyncPayload(quests, tracked, locator, titans);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(HolotomeSyncPayload payload, IPayloadContext context) {
        // enqueueWork runs the handler on the client main thread instead of the network thread
        // that decoded the packet.
        context.enqueueWork(() -> ClientPayloadHandler.handleHolotomeSync(payload));
    }
}
