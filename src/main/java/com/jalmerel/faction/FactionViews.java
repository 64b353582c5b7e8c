/*
 * Serves the Holotome faction screen on the server. handle accepts client action packets only
 * while the player's open container is a HolotomeMenu and answers each with a FactionSyncPayload
 * snapshot made by build. SYNC requests are throttled per player by game time. Other actions must
 * pass FactionService.rateLimit, are decoded in dispatch, and then push fresh snapshots to the
 * open Holotomes of the actor's current faction. The static sequence counter numbers replies to
 * actions, while plain resyncs carry 0.
 */
package com.jalmerel.faction;

import com.jalmerel.menu.HolotomeMenu;
import com.jalmerel.network.FactionActionPayload;
import com.jalmerel.network.FactionSyncPayload;
import com.jalmerel.npc.SeekerNpcEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;

/** Holotome faction actions and snapshot builder. */
public final class FactionViews {
    private FactionViews() {}

    /** True while the player's Holotome is open, enabling faction operations. */
    public static boolean atHolotome(ServerPlayer player) {
        return player.containerMenu instanceof HolotomeMenu;
    }

    /** Handles a faction action sent from an open Holotome. */
    public static void handle(ServerPlayer player, FactionActionPayload payload) {
        // Packets from a player whose Holotome is closed are ignored without any reply.
        if (!atHolotome(player)) return;
        if (payload.action() == FactionActionPayload.SYNC) {
            // Example: a SYNC at tick 1000 is answered and recorded; one at tick 1005 is dropped
            // because 5 < 10, and one at tick 1010 is answered.
            long gameTime = player.server.overworld().getGameTime();
            Long last = LAST_SYNC.get(player.getUUID());
            if (last != null && gameTime - last < 10L) return; // ≤ 2 sync packets/sec
            LAST_SYNC.put(player.getUUID(), gameTime);
            // Sync replies carry an empty message and sequence 0, so they never count as the
            // answer to an action.
            send(player, "", true, false);
            return;
        }
        // Actions that fail the rate check are dropped with no reply to the client.
        if (!FactionService.rateLimit(player)) return;
        FactionService.Result result = dispatch(player, payload);
        send(player, result.message(), result.ok(), true);
        // Operations that change the roster (join, leave, kick, disband) must update
        // open Holotomes in the affected faction immediately — the acting player was
        // resynced above, everyone else here.
        FactionData data = FactionService.data(player.server).factionOfPlayer(player.getUUID());
        // The faction is looked up after dispatch, so the push goes to whatever faction the actor
        // is in once the action has run; if the actor has none, nothing is pushed.
        if (data != null) pushToMembers(player.server, data, player.getUUID());
    }

    /**
     * Maps the action code to one FactionService call, decoding packed fields from a, b and n. Any
     * IllegalArgumentException thrown while dispatching, such as from UUID.fromString on a
     * malformed id, becomes an Invalid request. result instead of leaving handle.
     */
    private static FactionService.Result dispatch(ServerPlayer player, FactionActionPayload payload) {
        try {
            return switch (payload.action()) {
                // n holds the emblem index above bit 24 and the RGB color in the low 24 bits.
                // Example: n = 0x03FF5A5A gives index 3 (blade) and color 0xFF5A5A. A negative n
                // such as 0xFF000000 shifts to -1, and floorMod turns that into 11 (star).
                case FactionActionPayload.CREATE -> FactionService.create(player,
                    payload.a(), payload.b(), FactionStyle.emblemId(
                        FactionStyle.EMBLEMS.get(Math.floorMod(payload.n() >> 24, FactionStyle.EMBLEMS.size()))),
                    payload.n() & 0xFFFFFF);
                case FactionActionPayload.INVITE -> FactionService.invite(player, UUID.fromString(payload.a()));
                case FactionActionPayload.ACCEPT_INVITE -> FactionService.acceptInvite(player, UUID.fromString(payload.a()));
                case FactionActionPayload.DECLINE_INVITE -> FactionService.declineInvite(player, UUID.fromString(payload.a()));
                case FactionActionPayload.LEAVE -> FactionService.leave(player);
                case FactionActionPayload.KICK -> FactionService.kick(player, UUID.fromString(payload.a()));
                // floorMod keeps the rank index between 0 and 2 for any n, including negative
                // values.
                case FactionActionPayload.SET_RANK -> FactionService.setRank(player, UUID.fromString(payload.a()),
                    FactionRank.values()[Math.floorMod(payload.n(), 3)]);
                case FactionActionPayload.TRANSFER -> FactionService.transferLeadership(player, UUID.fromString(payload.a()));
                case FactionActionPayload.DISBAND -> FactionService.disband(player);
                case FactionActionPayload.SET_HOME -> FactionService.setHome(player, false);
                case FactionActionPayload.CLEAR_HOME -> FactionService.setHome(player, true);
                // Bit 0 of n is the on/off value, and the bits above pick the setting, wrapped to
                // index 0 to 2. Example: n = 5 selects index 2 and switches it on.
                case FactionActionPayload.SETTING -> FactionService.setSetting(player,
                    FactionService.Setting.values()[Math.floorMod(payload.n() >> 1, 3)], (payload.n() & 1) == 1);
                // An empty a is passed to setStyle as null.
                case FactionActionPayload.STYLE -> FactionService.setStyle(player,
                    payload.a().isEmpty() ? null : payload.a(), payload.n());
                case FactionActionPayload.RENAME -> FactionService.rename(player, payload.a(), payload.b());
                // n wraps across all RelationAction constants, so no code can index past the
                // array.
                case FactionActionPayload.RELATION -> FactionService.relation(player, UUID.fromString(payload.a()),
                    FactionService.RelationAction.values()[
                        Math.floorMod(payload.n(), FactionService.RelationAction.values().length)]);
                case FactionActionPayload.NPC_FACTION_HOME -> FactionService.sendCompanionToFactionHome(
                    player, UUID.fromString(payload.a()));
                // Unknown action codes get a failure reply rather than an exception.
                default -> new FactionService.Result(false, "Unknown request.");
            };
        } catch (IllegalArgumentException e) {
            return new FactionService.Result(false, "Invalid request.");
        }
    }

    /** Resyncs every online member's open menu so roster changes appear live. */
    static void pushToMembers(MinecraftServer server, FactionData data, UUID actor) {
        // Only player members are visited. The actor is skipped because handle has already
        // answered them, and offline players or those without an open Holotome get nothing.
        for (UUID member : data.players.keySet()) {
            if (member.equals(actor)) continue;
            ServerPlayer online = server.getPlayerList().getPlayer(member);
            if (online != null && atHolotome(online)) send(online, "", true, false);
        }
    }

    public static void send(ServerPlayer player, String message, boolean ok, boolean sync) {
        // The counter is incremented before use, so the first action reply carries 1 and 0 stays
        // free for plain resyncs. All players share this one counter.
        PacketDistributor.sendToPlayer(player, build(player, message, ok, sync ? ++sequence : 0));
    }

    private static int sequence;
    /**
     * Game time of the last answered SYNC for each player UUID, read and written only by the
     * throttle in handle.
     */
    private static final Map<UUID, Long> LAST_SYNC = new HashMap<>();

    public static FactionSyncPayload build(ServerPlayer player, String message, boolean ok, int sequenceId) {
        MinecraftServer server = player.server;
        FactionSavedData data = FactionService.data(server);
        long gameTime = server.overworld().getGameTime();
        // Refreshes the viewer's own summary before anything is read, so their row reflects
        // current state.
        FactionService.refreshPlayer(player);

        FactionData own = data.factionOfPlayer(player.getUUID());
        // Incoming invites are shown even without a faction.
        List<FactionSyncPayload.InviteIn> invites = new ArrayList<>();
        for (FactionSavedData.Invite invite : data.invites) {
            FactionData source = data.faction(invite.faction());
            // Keeps invites addressed to this viewer whose faction still exists and that are not
            // expired. Remaining time is ticks divided by 20, so 1200 ticks left shows as 60.
            if (source == null || !invite.player().equals(player.getUUID()) || invite.expiresAt() <= gameTime) continue;
            invites.add(new FactionSyncPayload.InviteIn(source.id.toString(), source.name, source.tag, source.emblem,
                source.color, data.playerName(source.leader), source.players.size() + source.npcs.size(),
                data.playerName(invite.inviter()), (int) ((invite.expiresAt() - gameTime) / 20L)));
        }
        // Without a faction, the snapshot carries only incoming invites, and every other section
        // is empty or NONE.
        if (own == null) {
            return new FactionSyncPayload(false, FactionSyncPayload.Header.NONE, List.of(), FactionSyncPayload.Stats.NONE,
                invites, List.of(), List.of(), List.of(), FactionSyncPayload.Home.NONE, message, ok, sequenceId);
        }

        FactionRank rank = own.rankOf(player.getUUID());
        int flags = 0;
        for (FactionPermission permission : FactionPermission.values()) {
            // Sets one bit for each permission the rank holds, at that permission's ordinal.
            // Holding ordinals 0 and 2 gives flags 0b101 = 5.
            if (FactionPermission.has(rank, permission)) flags |= 1 << permission.ordinal();
        }

        // createdAt and joinedAt are divided by 24000, the ticks in one in-game day.
        FactionSyncPayload.Header header = new FactionSyncPayload.Header(own.id.toString(), own.name, own.tag, own.emblem,
            own.color, data.playerName(own.leader), rank.ordinal(), flags, own.friendlyFire, own.protectAllies,
            own.showTags, own.createdAt / 24000L);

        List<FactionSyncPayload.Member> members = new ArrayList<>();
        int activeSeekers = 0;
        int activeAssets = 0;
        int totalLevels = 0;
        // topLevel starts at -1, so it stays -1 when no member is a seeker. Members whose summary
        // is not a seeker count as assets instead.
        int topLevel = -1;
        int titans = 0;
        int powerbonds = 0;
        for (FactionData.PlayerMember member : own.players.values()) {
            ServerPlayer online = server.getPlayerList().getPlayer(member.id);
            // Online members are refreshed before their summary is read. Offline members use the
            // stored summary, which playerSummary creates empty if it is missing.
            if (online != null) FactionService.refreshPlayer(online);
            MemberSummaries.PlayerSummary summary = data.playerSummary(member.id);
            members.add(new FactionSyncPayload.Member(member.id.toString(), data.playerName(member.id), false,
                summary.seeker, summary.level, member.rank.ordinal(), online != null ? "Online" : "Offline",
                online != null, "", member.id.equals(player.getUUID()), member.joinedAt / 24000L,
                summary.titans, summary.powerbonds, 0));
            if (summary.seeker) {
                activeSeekers++;
                totalLevels += summary.level;
                topLevel = Math.max(topLevel, summary.level);
            } else activeAssets++;
            titans += summary.titans;
            powerbonds += summary.powerbonds;
        }
        // Loaded companion entities refresh their summaries first; unloaded ones
        // keep the last saved summary.
        for (FactionData.NpcMember member : new ArrayList<>(own.npcs.values())) {
            if (FactionService.findEntity(server, member.id) instanceof SeekerNpcEntity loaded) {
                FactionService.refreshCompanion(loaded);
            }
        }
        for (FactionData.NpcMember member : new ArrayList<>(own.npcs.values())) {
            Entity entity = FactionService.findEntity(server, member.id);
            MemberSummaries.CompanionSummary summary = data.companions.get(member.id);
            // Companions without a stored summary are left out of the list and out of every total.
            if (summary == null) continue;
            // An unloaded companion last seen more than 600 ticks (30 seconds) ago shows Away;
            // otherwise the stored status is shown.
            String status = entity == null && gameTime - summary.lastSeen > 600L ? "Away" : summary.status;
            // An empty name falls back to Companion, and an empty owner name falls back to
            // playerName of the owner UUID. The flag after the owner name is true when the viewer
            // owns the companion.
            members.add(new FactionSyncPayload.Member(member.id.toString(),
                summary.name.isEmpty() ? "Companion" : summary.name, true, summary.seeker, summary.level,
                member.rank.ordinal(), status, entity != null, summary.ownerName.isEmpty()
                ? data.playerName(member.owner) : summary.ownerName, member.owner.equals(player.getUUID()),
                member.joinedAt / 24000L, summary.titans, summary.powerbonds, summary.spells));
            if (summary.seeker) {
                activeSeekers++;
                totalLevels += summary.level;
                topLevel = Math.max(topLevel, summary.level);
            } else activeAssets++;
            titans += summary.titans;
            powerbonds += summary.powerbonds;
        }

        int allies = 0;
        int enemies = 0;
        List<FactionSyncPayload.Relation> relations = new ArrayList<>();
        // Allies and enemies are counted across every other faction before the list is capped, so
        // the totals include factions cut from the list.
        for (FactionData other : data.factions.values()) {
            if (other == own) continue;
            FactionRelation relation = data.relation(own.id, other.id);
            if (relation == FactionRelation.ALLIED) allies++;
            if (relation == FactionRelation.ENEMY) enemies++;
            // Codes 1 and 3 are alliance and peace requests found with the other faction passed
            // first; codes 2 and 4 are the same with own passed first; 0 means none. The checks
            // run in this order, and the first hit wins.
            int pending = FactionService.pending(data, FactionSavedData.RequestKind.ALLIANCE, other.id, own.id, gameTime) != null ? 1
                : FactionService.pending(data, FactionSavedData.RequestKind.ALLIANCE, own.id, other.id, gameTime) != null ? 2
                : FactionService.pending(data, FactionSavedData.RequestKind.PEACE, other.id, own.id, gameTime) != null ? 3
                : FactionService.pending(data, FactionSavedData.RequestKind.PEACE, own.id, other.id, gameTime) != null ? 4 : 0;
            relations.add(new FactionSyncPayload.Relation(other.id.toString(), other.name, other.tag, other.emblem,
                other.color, relation.ordinal(), other.players.size() + other.npcs.size(), pending));
        }
        // Rows are grouped as codes 1 or 3 first, then allied, then enemy, then the remaining
        // pending codes, then the rest, and sorted by name ignoring case within each group.
        // Example: an allied faction with code 1 lands in the first group.
        relations.sort(Comparator
            .comparingInt((FactionSyncPayload.Relation relation) -> relation.pending() == 1 || relation.pending() == 3 ? 0
                : relation.relation() == FactionRelation.ALLIED.ordinal() ? 1
                : relation.relation() == FactionRelation.ENEMY.ordinal() ? 2
                : relation.pending() != 0 ? 3 : 4)
            .thenComparing(FactionSyncPayload.Relation::name, String.CASE_INSENSITIVE_ORDER));
        // The cap applies after sorting, so only the lowest groups lose entries.
        if (relations.size() > 120) {
            relations = new ArrayList<>(relations.subList(0, 120));
        }

        List<FactionSyncPayload.InviteOut> invitesOut = new ArrayList<>();
        List<FactionSyncPayload.Candidate> candidates = new ArrayList<>();
        // Outgoing invites and candidates are filled only for ranks with INVITE permission; other
        // ranks get empty lists.
        if (FactionPermission.has(rank, FactionPermission.INVITE)) {
            for (FactionSavedData.Invite invite : data.invites) {
                if (!invite.faction().equals(own.id) || invite.expiresAt() <= gameTime) continue;
                invitesOut.add(new FactionSyncPayload.InviteOut(data.playerName(invite.player()),
                    (int) ((invite.expiresAt() - gameTime) / 20L)));
            }
            for (ServerPlayer eligible : server.getPlayerList().getPlayers()) {
                // Candidates are online players other than the viewer who have no entry in
                // playerIndex.
                if (eligible == player || data.playerIndex.containsKey(eligible.getUUID())) continue;
                candidates.add(new FactionSyncPayload.Candidate(eligible.getUUID().toString(),
                    eligible.getGameProfile().getName()));
            }
            candidates.sort(Comparator.comparing(FactionSyncPayload.Candidate::name, String.CASE_INSENSITIVE_ORDER));
            if (candidates.size() > 60) {
                candidates = new ArrayList<>(candidates.subList(0, 60));
            }
        }

        // The member total counts only listed rows, so it excludes companions without a summary.
        // The average rounds half up, so levels 10 and 13 give 23 / 2 = 11.5, shown as 12; it is
        // -1 when there are no seekers.
        FactionSyncPayload.Stats stats = new FactionSyncPayload.Stats(members.size(), own.players.size(),
            members.size() - own.players.size(), activeSeekers, activeAssets,
            activeSeekers == 0 ? -1 : Math.round((float) totalLevels / activeSeekers), topLevel,
            titans, powerbonds, allies, enemies);
        // The home is sent as the dimension id string plus block coordinates, or as NONE when
        // unset.
        FactionSyncPayload.Home home = own.home == null ? FactionSyncPayload.Home.NONE
            : new FactionSyncPayload.Home(true, own.home.dimension().location().toString(),
                own.home.pos().getX(), own.home.pos().getY(), own.home.pos().getZ());
        return new FactionSyncPayload(true, header, members, stats, invites, invitesOut, candidates, relations,
            home, message, ok, sequenceId);
    }
}
