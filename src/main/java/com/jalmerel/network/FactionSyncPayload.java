/*
 * Sends the client's whole faction screen state in one packet: whether the player is in a faction,
 * a header, member rows, aggregate stats, incoming and outgoing invitations, invitable candidates,
 * relations, the home and a feedback message. Nested records group each section, and the
 * hand-written encode and decode walk the sections in one fixed order, with each list preceded by
 * its VarInt size. On receipt, ClientFactionData.apply gets the decoded record on the main thread.
 */
package com.jalmerel.network;

import com.jalmerel.client.ClientFactionData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** S→C: the faction view — the player's faction (header, members, stats,
 *  relations, home) and invitations. {@code message} is a feedback line for
 *  the last action; {@code messageSeq} tells the client a new one arrived. */
public record FactionSyncPayload(boolean inFaction,
                                 Header header,
                                 List<Member> members,
                                 Stats stats,
                                 List<InviteIn> invites,
                                 List<InviteOut> outgoing,
                                 List<Candidate> invitable,
                                 List<Relation> relations,
                                 Home home,
                                 String message,
                                 boolean messageOk,
                                 int messageSeq) implements CustomPacketPayload {

    /**
     * Faction header whose twelve fields are written in declaration order, with color as a fixed
     * int, myRank and perms as VarInts and foundedDay as a VarLong.
     */
    public record Header(String id, String name, String tag, String emblem, int color,
                         String leaderName, int myRank, int perms,
                         boolean friendlyFire, boolean protectAllies, boolean showTags,
                         long foundedDay) {
        /**
         * Placeholder header with empty strings, a fixed emblem path and color, rank 2, zero
         * perms, friendly fire off, and ally protection and tags on.
         */
        public static final Header NONE = new Header("", "", "", "huntik:emblems/amulet", 5825930,
                "", 2, 0, false, true, true, 0L);
    }

    /**
     * One member row whose fourteen fields go over the wire in declaration order, with joinedDay
     * as a VarLong.
     */
    public record Member(String id,
                         String name, boolean npc, boolean seeker, int level, int rank,
                         String status, boolean online, String ownerName, boolean mine,
                         long joinedDay, int titans, int powerbonds, int spells) {}

    public record Stats(int members, int players, int npcs, int seekers, int nonSeekers,
                        int average, int highest, int titans, int powerbonds,
                        int allies, int enemies) {
        /**
         * Empty stats use -1 for average and highest, which the encoder shifts to 0 before
         * writing.
         */
        public static final Stats NONE = new Stats(0, 0, 0, 0, 0, -1, -1, 0, 0, 0, 0);
    }

    public record InviteIn(String factionId, String name, String tag, String emblem, int color,
                           String leaderName, int members, String inviter, int secondsLeft) {}

    public record InviteOut(String name, int secondsLeft) {}

    public record Candidate(String id, String name) {}

    /** a relation of my faction to another faction. */
    public record Relation(String id, String name, String tag, String emblem, int color,
                           int relation, int members, int pending) {}

    /** the faction home: whether it is set, its dimension id and position. */
    public record Home(boolean set, String dimension, int x, int y, int z) {
        /**
         * Unset home with an empty dimension; encode still writes all five fields for it.
         */
        public static final Home NONE = new Home(false, "", 0, 0, 0);
    }

    public static final Type<FactionSyncPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("huntik", "faction_sync"));

    /**
     * Delegates to encode and decode below, which must stay exact mirror images of each other.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FactionSyncPayload> STREAM_CODEC =
            StreamCodec.of(FactionSyncPayload::encode, FactionSyncPayload::decode);

    /**
     * Writes the sections in the order decode reads them; each list is preceded by its size so the
     * reader knows how many entries follow.
     */
    private static void encode(RegistryFriendlyByteBuf buf, FactionSyncPayload payload) {
        buf.writeBoolean(payload.inFaction());
        Header h = payload.header();
        buf.writeUtf(h.id());
        buf.writeUtf(h.name());
        buf.writeUtf(h.tag());
        buf.writeUtf(h.emblem());
        buf.writeInt(h.color());
        buf.writeUtf(h.leaderName());
        buf.writeVarInt(h.myRank());
        buf.writeVarInt(h.perms());
        buf.writeBoolean(h.friendlyFire());
        buf.writeBoolean(h.protectAllies());
        buf.writeBoolean(h.showTags());
        buf.writeVarLong(h.foundedDay());
        buf.writeVarInt(payload.members().size());
        for (Member m : payload.members()) {
            buf.writeUtf(m.id());
            buf.writeUtf(m.name());
            buf.writeBoolean(m.npc());
            buf.writeBoolean(m.seeker());
            buf.writeVarInt(m.level());
            buf.writeVarInt(m.rank());
            buf.writeUtf(m.status());
            buf.writeBoolean(m.online());
            buf.writeUtf(m.ownerName());
            buf.writeBoolean(m.mine());
            buf.writeVarLong(m.joinedDay());
            buf.writeVarInt(m.titans());
            buf.writeVarInt(m.powerbonds());
            buf.writeVarInt(m.spells());
        }
        // Example: an average of -1 goes out as 0 and a highest of 17 as 18; decode subtracts one
        // again, so these eleven values must keep the same order as the array read there.
        Stats s = payload.stats();
        // average/highest are shifted by one so -1 fits a VarInt
        for (int v : new int[]{ s.members(), s.players(), s.npcs(), s.seekers(),
                s.nonSeekers(), s.average() + 1, s.highest() + 1, s.titans(),
                s.powerbonds(), s.allies(), s.enemies() }) buf.writeVarInt(v);
        // Incoming invites carry nine fields each, with color as a fixed int and members and
        // secondsLeft as VarInts.
        buf.writeVarInt(payload.invites().size());
        for (InviteIn iv : payload.invites()) {
            buf.writeUtf(iv.factionId());
            buf.writeUtf(iv.name());
            buf.writeUtf(iv.tag());
            buf.writeUtf(iv.emblem());
            buf.writeInt(iv.color());
            buf.writeUtf(iv.leaderName());
            buf.writeVarInt(iv.members());
            buf.writeUtf(iv.inviter());
            buf.writeVarInt(iv.secondsLeft());
        }
        // Outgoing invites are a name plus seconds left; the invitable candidates below are an id
        // plus a name.
        buf.writeVarInt(payload.outgoing().size());
        for (InviteOut o : payload.outgoing()) {
            buf.writeUtf(o.name());
            buf.writeVarInt(o.secondsLeft());
        }
        buf.writeVarInt(payload.invitable().size());
        for (Candidate c : payload.invitable()) {
            buf.writeUtf(c.id());
            buf.writeUtf(c.name());
        }
        buf.writeVarInt(payload.relations().size());
        for (Relation r : payload.relations()) {
            buf.writeUtf(r.id());
            buf.writeUtf(r.name());
            buf.writeUtf(r.tag());
            buf.writeUtf(r.emblem());
            buf.writeInt(r.color());
            buf.writeVarInt(r.relation());
            buf.writeVarInt(r.members());
            buf.writeVarInt(r.pending());
        }
        // The dimension and coordinates are written even when set is false, so decode can always
        // read a fixed layout.
        Home home = payload.home();
        buf.writeBoolean(home.set());
        buf.writeUtf(home.dimension());
        buf.writeInt(home.x());
        buf.writeInt(home.y());
        buf.writeInt(home.z());
        // The feedback message and its two flags come last, matching the final three constructor
        // arguments in decode.
        buf.writeUtf(payload.message());
        buf.writeBoolean(payload.messageOk());
        buf.writeVarInt(payload.messageSeq());
    }

    /**
     * Reads in the exact order encode wrote; strings use readUtf's default limit, which matches
     * writeUtf's default, so any string the encoder writes is accepted here.
     */
    private static FactionSyncPayload decode(RegistryFriendlyByteBuf buf) {
        boolean inFaction = buf.readBoolean();
        // Java evaluates constructor arguments left to right, so the reads happen in the listed
        // order; moving an argument here changes which bytes each field receives.
        Header header = new Header(buf.readUtf(), buf.readUtf(), buf.readUtf(), buf.readUtf(),
                buf.readInt(), buf.readUtf(), buf.readVarInt(), buf.readVarInt(),
                buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readVarLong());
        // Each list size precedes its entries; the list is sized from it up front and then filled
        // by exactly that many reads.
        int memberCount = buf.readVarInt();
        List<Member> members = new ArrayList<>(memberCount);
        for (int i = 0; i < memberCount; i++) {
            members.add(new Member(buf.readUtf(), buf.readUtf(), buf.readBoolean(),
                    buf.readBoolean(), buf.readVarInt(), buf.readVarInt(),
                    buf.readUtf(), buf.readBoolean(), buf.readUtf(), buf.readBoolean(),
                    buf.readVarLong(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));
        }
        // Eleven VarInts in the encoder's array order; indices 5 and 6 are average and highest,
        // shifted back down by one.
        int[] s = new int[11];
        for (int i = 0; i < s.length; i++) s[i] = buf.readVarInt();
        Stats stats = new Stats(s[0], s[1], s[2], s[3], s[4], s[5] - 1, s[6] - 1,
                s[7], s[8], s[9], s[10]);
        int inviteCount = buf.readVarInt();
        List<InviteIn> invites = new ArrayList<>(inviteCount);
        for (int i = 0; i < inviteCount; i++) {
            invites.add(new InviteIn(buf.readUtf(), buf.readUtf(), buf.readUtf(), buf.readUtf(),
                    buf.readInt(), buf.readUtf(), buf.readVarInt(), buf.readUtf(),
                    buf.readVarInt()));
        }
        int outgoingCount = buf.readVarInt();
        List<InviteOut> outgoing = new ArrayList<>(outgoingCount);
        for (int i = 0; i < outgoingCount; i++) {
            outgoing.add(new InviteOut(buf.readUtf(), buf.readVarInt()));
        }
        int candidateCount = buf.readVarInt();
        List<Candidate> invitable = new ArrayList<>(candidateCount);
        for (int i = 0; i < candidateCount; i++) invitable.add(new Candidate(buf.readUtf(), buf.readUtf()));
        int relationCount = buf.readVarInt();
        List<Relation> relations = new ArrayList<>(relationCount);
        for (int i = 0; i < relationCount; i++) {
            relations.add(new Relation(buf.readUtf(), buf.readUtf(), buf.readUtf(),
                    buf.readUtf(), buf.readInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));
        }
        // Reads all five home fields whether or not set is true, mirroring encode.
        Home home = new Home(buf.readBoolean(), buf.readUtf(), buf.readInt(), buf.readInt(), buf.readInt());
        // message, messageOk and messageSeq are read last, in argument order.
        return new FactionSyncPayload(inFaction, header, members, stats, invites, outgoing,
                invitable, relations, home, buf.readUtf(), buf.readBoolean(), buf.readVarInt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Applies the decoded view on the client main thread instead of the network thread.
     */
    public static void handle(final FactionSyncPayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> {
            // CLIENT ONLY (see ClientFactionData)
            ClientFactionData.apply(payload);
        });
    }
}
