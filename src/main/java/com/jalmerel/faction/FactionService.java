/*
 * Runs every server-side change to faction state held in FactionSavedData: player commands for
 * founding, invites, joining, leaving, kicks, ranks, home, settings, style, renaming and
 * relations, plus companion hooks and administrator overrides. A player command resolves the
 * caller's faction, checks a FactionPermission, changes the saved data and marks it dirty, then
 * notifies members and refreshes names and tags; a failed check returns early with Result.fail.
 * Membership is kept in two directions: each faction's players and npcs maps, and the server-wide
 * playerIndex and npcIndex, which the paths here write and clear together. Companions follow their
 * owner: adding or removing a player pulls that owner's companions in or out, and refreshCompanion
 * re-files a companion whose index entry disagrees with its owner's faction. Deadlines and
 * cooldowns are overworld game ticks, converted from seconds at 20 ticks each.
 */
package com.jalmerel.faction;

import com.jalmerel.companion.CompanionData;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.registry.ModAttachments;
import com.jalmerel.seeker.SeekerData;
import com.jalmerel.seeker.SeekerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/**
 * Server-side faction operations: membership, invites, homes, settings, style,
 * renaming and relations between factions.
 *
 * <p>Companion membership follows ownership: a recruited companion is placed in
 * its owner's faction and leaves it together with its owner.</p>
 */
public final class FactionService {
    /** One resolved operation, echoed back to the requester as a status message. */
    public record Result(boolean ok, String message) {
        static Result ok(String message) {
            return new Result(true, message);
        }

        static Result fail(String message) {
            return new Result(false, message);
        }
    }

    /** Tick of each player's last faction request and last invitation, for flood damping. */
    private static final Map<UUID, Long> LAST_ACTION = new HashMap<>();
    /**
     * Keyed by the inviting player's UUID; invite() refuses another invitation until 40 ticks (2
     * seconds) after the last one it created. Both maps are static, so they are shared by the
     * whole server and start empty whenever the class is loaded.
     */
    private static final Map<UUID, Long> LAST_INVITE = new HashMap<>();

    /**
     * Only static members are used, so the private constructor keeps the class from being
     * instantiated.
     */
    private FactionService() {
    }

    /**
     * Each operation fetches the saved faction data through this call instead of holding a
     * reference in a field.
     */
    public static FactionSavedData data(MinecraftServer server) {
        return FactionSavedData.get(server);
    }

    /** Deadlines are stored as absolute ticks of the overworld's clock. */
    private static long now(MinecraftServer server) {
        // Always the overworld clock, whichever dimension the player stands in, so stored
        // deadlines in invites and requests compare against one consistent time base.
        return server.overworld().getGameTime();
    }

    // --------------------------------------------------------- lookups ---

    public static boolean rateLimit(ServerPlayer player) {
        // Allows at most one request per player every 4 ticks (0.2 seconds). With last = 100, a
        // call at tick 103 returns false and keeps the stored 100, while tick 104 passes and
        // stores 104. A refused call does not refresh the timestamp, so repeated attempts don't
        // stretch the wait.
        long now = now(player.server);
        Long last = LAST_ACTION.get(player.getUUID());
        if (last != null && now - last < 4) {
            return false;
        }
        LAST_ACTION.put(player.getUUID(), now);
        return true;
    }

    /** A player's faction, if any. */
    @Nullable
    public static FactionData factionOf(ServerPlayer player) {
        // Looks the player up by UUID only; no rank or permission is involved.
        return data(player.server).factionOfPlayer(player.getUUID());
    }

    /** A player or a tracked companion NPC's faction, if any. */
    @Nullable
    public static FactionData factionOfEntity(Entity entity) {
        // Off the server there is no saved data to consult, so the result is null; on the server
        // the faction id comes from FactionRelationService.effectiveFaction, which is given any
        // entity, companion NPCs included.
        if (entity.level() instanceof ServerLevel level) {
            return data(level.getServer()).faction(FactionRelationService.effectiveFaction(entity));
        }
        return null;
    }

    /** The home of the entity's faction, or {@code null} when it has none. */
    @Nullable
    public static GlobalPos factionHome(Entity entity) {
        FactionData faction = factionOfEntity(entity);
        // Null both when the entity has no faction and when its faction has no home, so callers
        // can't tell those two cases apart from this result.
        return faction == null ? null : faction.home;
    }

    // -------------------------------------------------------- validation --

    /**
     * Names are trimmed and whitespace-collapsed before they are checked, so the
     * stored form is canonical.
     *
     * @return an error message, or {@code null} when valid
     */
    public static String validateName(FactionSavedData data, String name, @Nullable FactionData except) {
        // A null name fails before trimming; a name made only of spaces trims to empty and fails
        // with the same message further down.
        if (name == null) {
            return "Enter a faction name.";
        }
        // Collapsing whitespace runs to one space makes "Iron   Wolves" and "Iron Wolves"
        // identical; create and rename repeat this cleanup, so what is stored is exactly what was
        // checked here.
        String clean = name.trim().replaceAll("\\s+", " ");
        int min = FactionConfig.get(FactionConfig.NAME_MIN, 3);
        int max = FactionConfig.get(FactionConfig.NAME_MAX, 24);
        if (clean.isEmpty()) {
            return "Enter a faction name.";
        }
        // Length is counted after cleanup: with the defaults 3 and 24 passed above, "  Ab  "
        // becomes "Ab", two characters, and fails.
        if (clean.length() < min || clean.length() > max) {
            return "Faction names must be " + min + "-" + max + " characters.";
        }
        for (int i = 0; i < clean.length(); i++) {
            char c = clean.charAt(i);
            // Character.isLetterOrDigit accepts non-Latin letters and digits too; the only other
            // characters allowed are a plain space and the listed punctuation, and tabs were
            // already turned into spaces.
            if (!Character.isLetterOrDigit(c) && c != ' ' && c != '-' && c != '_' && c != '\'' && c != '.' && c != '!' && c != '&') {
                return "Names may use letters, numbers, spaces and - _ ' . ! & only.";
            }
        }
        // Passing except lets a faction keep its own current name when renaming; a name held by
        // any other faction blocks it.
        FactionData existing = data.factionByName(clean);
        if (existing != null && existing != except) {
            return "A faction named \"" + clean + "\" already exists.";
        }
        return null;
    }

    /**
     * Tags are the short form shown beside member names.
     *
     * @return an error message, or {@code null} when valid
     */
    public static String validateTag(FactionSavedData data, String tag, @Nullable FactionData except) {
        // Unlike names, inner whitespace is not collapsed here; any space left after trimming
        // fails the letters-and-digits loop below.
        if (tag == null || tag.isBlank()) {
            return "Enter a tag.";
        }
        String clean = tag.trim();
        int min = FactionConfig.get(FactionConfig.TAG_MIN, 2);
        int max = FactionConfig.get(FactionConfig.TAG_MAX, 5);
        // Bounds come from config with 2 and 5 passed as defaults: "AB" fits, "ABCDEF" is one too
        // long.
        if (clean.length() < min || clean.length() > max) {
            return "Tags must be " + min + "-" + max + " characters.";
        }
        for (int i = 0; i < clean.length(); i++) {
            if (!Character.isLetterOrDigit(clean.charAt(i))) {
                return "Tags may use letters and numbers only.";
            }
        }
        // With UNIQUE_TAGS off, several factions may share a tag and only the format is checked.
        if (FactionConfig.get(FactionConfig.UNIQUE_TAGS, true)) {
            FactionData existing = data.factionByTag(clean);
            if (existing != null && existing != except) {
                // The tag is shown upper-cased here, matching how create and rename store it.
                return "Tag [" + clean.toUpperCase(Locale.ROOT) + "] is already used by " + existing.name + ".";
            }
        }
        return null;
    }

    /** A first-letter initialism of the name, made unique by trimming and numbering. */
    static String suggestTag(FactionSavedData data, String name) {
        // Takes the first character of each word split on whitespace, underscores and hyphens,
        // when that character is a letter or digit: "Iron Wolf Guard" gives "IWG".
        StringBuilder initials = new StringBuilder();
        for (String word : name.split("[\\s_-]+")) {
            if (!word.isEmpty() && Character.isLetterOrDigit(word.charAt(0))) {
                initials.append(Character.toUpperCase(word.charAt(0)));
            }
        }
        // Two or more initials are cut to four; otherwise the whole name is stripped to ASCII
        // letters and digits and upper-cased, so "Eclipse" becomes "ECLIPSE" and is cut to "ECLI"
        // below.
        String base = initials.length() >= 2
                ? initials.substring(0, Math.min(4, initials.length()))
                : name.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
        // A name yielding fewer than two usable characters gets the fixed base FX.
        if (base.length() < 2) {
            base = "FX";
        }
        if (base.length() > 4) {
            base = base.substring(0, 4);
        }
        String candidate = base;
        int n = 2;
        // On a clash the base is cut to three characters and numbered from 2: with "IWG" taken the
        // candidates run "IWG2", "IWG3" and so on. The loop stops once n reaches 100 and returns
        // its last candidate whether or not it is still taken.
        while (data.factionByTag(candidate) != null && n < 100) {
            candidate = base.substring(0, Math.min(base.length(), 3)) + n++;
        }
        return candidate;
    }

    // ------------------------------------------------------------ create ---

    public static Result create(ServerPlayer player, String name, String tag, String emblem, int color) {
        // Founding requires that the playerIndex holds no entry for the caller.
        FactionSavedData data = data(player.server);
        if (data.playerIndex.containsKey(player.getUUID())) {
            return Result.fail("Leave your current faction before creating a new one.");
        }
        // The name is checked before the tag, so only the first error is reported.
        String error = validateName(data, name, null);
        if (error == null) {
            error = validateTag(data, tag, null);
        }
        if (error != null) {
            return Result.fail(error);
        }
        // An unknown emblem or colour is replaced with the amulet emblem and the first palette
        // colour instead of being rejected; setStyle, by contrast, fails on them.
        if (!FactionStyle.validEmblem(emblem)) {
            emblem = FactionStyle.emblemId("amulet");
        }
        if (!FactionStyle.validColor(color)) {
            color = FactionStyle.COLORS[0];
        }

        long now = now(player.server);
        // Name and tag get the same cleanup that validation applied; the tag is upper-cased only
        // here, so validateTag saw the caller's original case.
        FactionData faction = new FactionData(UUID.randomUUID(),
                name.trim().replaceAll("\\s+", " "), tag.trim().toUpperCase(Locale.ROOT),
                emblem, color, player.getUUID(), now);
        // The founder goes into the faction's player map and the playerIndex together;
        // removePlayer and disbandInternal clear both sides, keeping them paired.
        faction.players.put(player.getUUID(),
                new FactionData.PlayerMember(player.getUUID(), FactionRank.LEADER, now));
        data.factions.put(faction.id, faction);
        data.playerIndex.put(player.getUUID(), faction.id);

        // Any invitation the founder still holds elsewhere is now stale.
        data.invites.removeIf(invite -> invite.player().equals(player.getUUID()));

        // The founder's summary is updated before companions are pulled in; addOwnedCompanions
        // then finds companions through saved summaries whose owner is this player, so unloaded
        // companions join as well as loaded ones.
        refreshPlayer(player);
        addOwnedCompanions(player.server, data, faction, player.getUUID());
        // setDirty follows all changes, and afterMembershipChange runs last so name refreshes and
        // the tag broadcast see the finished membership.
        data.setDirty();
        afterMembershipChange(player.server, faction);
        return Result.ok("Founded " + faction.name + " [" + faction.tag + "].");
    }

    // ----------------------------------------------------------- invites ---

    public static Result invite(ServerPlayer player, UUID target) {
        MinecraftServer server = player.server;
        FactionSavedData data = data(server);
        FactionData faction = data.factionOfPlayer(player.getUUID());
        if (faction == null) {
            return Result.fail("You are not in a faction.");
        }
        if (!faction.can(player.getUUID(), FactionPermission.INVITE)) {
            return Result.fail("Only the Leader and Officers can invite.");
        }
        // Only online players can be invited, since the invitation is announced to them in chat.
        ServerPlayer invitee = server.getPlayerList().getPlayer(target);
        if (invitee == null) {
            return Result.fail("That player is not online.");
        }
        if (invitee == player) {
            return Result.fail("You cannot invite yourself.");
        }
        if (data.playerIndex.containsKey(target)) {
            return Result.fail(invitee.getGameProfile().getName() + " is already in a faction.");
        }
        // The cap counts players only, with 50 passed as the default; companions never take player
        // slots.
        if (faction.players.size() >= FactionConfig.get(FactionConfig.MAX_PLAYERS, 50)) {
            return Result.fail(faction.name + " is full.");
        }

        long now = now(server);
        Long last = LAST_INVITE.get(player.getUUID());
        // The 40-tick cooldown is checked after the other validations, and the stamp is written
        // only once an invite is actually created, so a failed attempt does not start it.
        if (last != null && now - last < 40) {
            return Result.fail("Wait a moment before sending another invitation.");
        }
        // An expired invite for the same pair does not block a new one; it remains in the list
        // until expire() drops it.
        for (FactionSavedData.Invite existing : data.invites) {
            if (existing.faction().equals(faction.id) && existing.player().equals(target)
                    && existing.expiresAt() > now) {
                return Result.fail(invitee.getGameProfile().getName() + " already has your invitation.");
            }
        }
        LAST_INVITE.put(player.getUUID(), now);
        // Expiry is configured in seconds and stored as an absolute tick: with the 600 default, an
        // invite made at tick 1000 expires at 1000 + 600 × 20 = 13000.
        long expiry = now + FactionConfig.get(FactionConfig.INVITE_EXPIRY_SECONDS, 600) * 20L;
        data.invites.add(new FactionSavedData.Invite(faction.id, target, player.getUUID(), now, expiry));
        data.setDirty();
        // Only the invitee is told; the faction's other members get no message.
        invitee.sendSystemMessage(tagged(faction).append(
                Component.literal(" " + faction.name + " invited you to join. Open a Holotome to answer.")
                        .withStyle(ChatFormatting.AQUA)));
        return Result.ok("Invited " + invitee.getGameProfile().getName() + ".");
    }

    /** The joining player is always the caller. */
    public static Result acceptInvite(ServerPlayer player, UUID faction) {
        MinecraftServer server = player.server;
        FactionSavedData data = data(server);
        long now = now(server);
        FactionSavedData.Invite match = null;
        // Looks for an unexpired invite from this faction to the caller; if several match, the
        // loop ends holding the last one.
        for (FactionSavedData.Invite invite : data.invites) {
            if (invite.faction().equals(faction) && invite.player().equals(player.getUUID())
                    && invite.expiresAt() > now) {
                match = invite;
            }
        }
        if (match == null) {
            return Result.fail("That invitation is no longer valid.");
        }
        // Checked after the invite lookup, so a player already in a faction sees this message only
        // while holding a live invitation.
        if (data.playerIndex.containsKey(player.getUUID())) {
            return Result.fail("Leave your current faction before joining another.");
        }
        FactionData target = data.faction(faction);
        // An invitation to a faction that no longer exists is removed from the list here.
        if (target == null) {
            data.invites.remove(match);
            return Result.fail("That faction no longer exists.");
        }
        // The cap is checked again at acceptance because others may have joined since the invite
        // was sent; a full faction leaves the invite in place, so it can still be accepted if a
        // slot opens before it expires.
        if (target.players.size() >= FactionConfig.get(FactionConfig.MAX_PLAYERS, 50)) {
            return Result.fail(target.name + " is full.");
        }

        // Joining clears every invitation the player holds from any faction, since a player can
        // belong to only one.
        data.invites.removeIf(invite -> invite.player().equals(player.getUUID()));
        target.players.put(player.getUUID(),
                new FactionData.PlayerMember(player.getUUID(), FactionRank.MEMBER, now));
        data.playerIndex.put(player.getUUID(), target.id);
        refreshPlayer(player);
        addOwnedCompanions(server, data, target, player.getUUID());
        data.setDirty();

        // Existing members are told, excluding the joiner, who gets the Result message instead.
        notifyMembers(server, target, player.getUUID(),
                player.getGameProfile().getName() + " joined " + target.name + ".");
        afterMembershipChange(server, target);
        return Result.ok("You joined " + target.name + ".");
    }

    public static Result declineInvite(ServerPlayer player, UUID faction) {
        FactionSavedData data = data(player.server);
        // Removes every invitation from that faction to the caller, expired ones included; it
        // fails only when there is none at all.
        if (!data.invites.removeIf(invite -> invite.faction().equals(faction)
                && invite.player().equals(player.getUUID()))) {
            return Result.fail("No invitation to decline.");
        }
        data.setDirty();
        return Result.ok("Invitation declined.");
    }

    // ---------------------------------------------------------- leaving ---

    public static Result leave(ServerPlayer player) {
        MinecraftServer server = player.server;
        FactionSavedData data = data(server);
        FactionData faction = data.factionOfPlayer(player.getUUID());
        if (faction == null) {
            return Result.fail("You are not in a faction.");
        }
        // The leader can't leave through this path: with other members they must transfer
        // leadership first, and alone they must disband, so a faction is never left without its
        // leader here.
        if (faction.leader.equals(player.getUUID())) {
            return faction.players.size() > 1
                    ? Result.fail("Transfer leadership before leaving, or disband the faction.")
                    : Result.fail("You are the last member: disband the faction instead.");
        }
        // removePlayer also takes out the leaver's companions; the notice is sent afterwards, when
        // the leaver is no longer in the member list and so doesn't receive it.
        removePlayer(server, data, faction, player.getUUID());
        notifyMembers(server, faction, null, player.getGameProfile().getName() + " left " + faction.name + ".");
        return Result.ok("You left " + faction.name + ".");
    }

    /** Removing a player also removes their companions from the faction. */
    public static Result kick(ServerPlayer player, UUID target) {
        MinecraftServer server = player.server;
        FactionSavedData data = data(server);
        FactionData faction = data.factionOfPlayer(player.getUUID());
        if (faction == null) {
            return Result.fail("You are not in a faction.");
        }
        if (faction.npcs.containsKey(target)) {
            // NPCs follow their owner: only the owner's membership can be changed.
            return Result.fail("Faction membership follows owner: "
                    + data.playerName(faction.npcs.get(target).owner) + ".");
        }
        FactionData.PlayerMember member = faction.players.get(target);
        if (member == null) {
            return Result.fail("That player is not in your faction.");
        }
        // Unlike the other commands, permission here depends on two ranks, the kicker's and the
        // target's, compared by FactionPermission.canKick.
        if (!FactionPermission.canKick(faction.rankOf(player.getUUID()), member.rank)) {
            return Result.fail("You cannot remove a " + member.rank.label + ".");
        }
        // The name is captured before removePlayer runs and reused for all three messages.
        String name = data.playerName(target);
        removePlayer(server, data, faction, target);
        // The removed player is told directly if online; remaining members are told below, except
        // the kicker, who gets the Result.
        ServerPlayer online = server.getPlayerList().getPlayer(target);
        if (online != null) {
            online.sendSystemMessage(Component.literal("You were removed from " + faction.name + ".")
                    .withStyle(ChatFormatting.RED));
        }
        notifyMembers(server, faction, player.getUUID(), name + " was removed from " + faction.name + ".");
        return Result.ok(name + " was removed.");
    }

    public static Result setRank(ServerPlayer player, UUID target, FactionRank rank) {
        MinecraftServer server = player.server;
        FactionSavedData data = data(server);
        FactionData faction = data.factionOfPlayer(player.getUUID());
        if (faction == null) {
            return Result.fail("You are not in a faction.");
        }
        if (!faction.can(player.getUUID(), FactionPermission.PROMOTE)) {
            return Result.fail("Only the Leader can change ranks.");
        }
        // LEADER can only be handed over through transferLeadership, which demotes the old leader
        // in the same step; assigning it here would leave two players ranked LEADER.
        if (rank == FactionRank.LEADER) {
            return Result.fail("Use Transfer Leadership to hand over the faction.");
        }

        // Companion ranks are set directly, without the leader and unchanged-rank checks used for
        // players and without notifying members.
        FactionData.NpcMember npc = faction.npcs.get(target);
        if (npc != null) {
            npc.rank = rank;
            data.setDirty();
            return Result.ok(companionName(data, target) + " is now " + rank.label + ".");
        }
        FactionData.PlayerMember member = faction.players.get(target);
        if (member == null) {
            return Result.fail("That member is not in your faction.");
        }
        // This also stops the leader changing their own rank, since the leader's record carries
        // LEADER.
        if (member.rank == FactionRank.LEADER) {
            return Result.fail("The Leader's rank cannot be changed.");
        }
        if (member.rank == rank) {
            return Result.fail(data.playerName(target) + " is already " + rank.label + ".");
        }
        member.rank = rank;
        data.setDirty();
        // Setting OFFICER is announced as a promotion and any other rank as a demotion; an
        // unchanged rank was already refused above.
        notifyMembers(server, faction, null,
                data.playerName(target) + " was " + (rank == FactionRank.OFFICER ? "promoted" : "demoted")
                        + " to " + rank.label + ".");
        return Result.ok(data.playerName(target) + " is now " + rank.label + ".");
    }

    public static Result transferLeadership(ServerPlayer player, UUID target) {
        MinecraftServer server = player.server;
        FactionSavedData data = data(server);
        FactionData faction = data.factionOfPlayer(player.getUUID());
        if (faction == null) {
            return Result.fail("You are not in a faction.");
        }
        if (!faction.can(player.getUUID(), FactionPermission.TRANSFER)) {
            return Result.fail("Only the Leader can transfer leadership.");
        }
        FactionData.PlayerMember member = faction.players.get(target);
        // The target must be a player member other than the caller; companions can't be given
        // leadership.
        if (member == null || target.equals(player.getUUID())) {
            return Result.fail("Choose another player member.");
        }
        // The old leader becomes an Officer, the target becomes Leader, and faction.leader is
        // updated in the same step, so after this the leader field and the LEADER rank name the
        // same player.
        faction.players.get(player.getUUID()).rank = FactionRank.OFFICER;
        member.rank = FactionRank.LEADER;
        faction.leader = target;
        data.setDirty();
        notifyMembers(server, faction, null, data.playerName(target) + " now leads " + faction.name + ".");
        return Result.ok("Leadership transferred to " + data.playerName(target) + ".");
    }

    /** Disbanding removes the faction and releases its companions from it. */
    public static Result disband(ServerPlayer player) {
        MinecraftServer server = player.server;
        FactionSavedData data = data(server);
        FactionData faction = data.factionOfPlayer(player.getUUID());
        if (faction == null) {
            return Result.fail("You are not in a faction.");
        }
        if (!faction.can(player.getUUID(), FactionPermission.DISBAND)) {
            return Result.fail("Only the Leader can disband the faction.");
        }
        // Members are notified before disbandInternal runs, while the faction and its player list
        // still exist; the disbanding leader is skipped and gets the Result instead.
        notifyMembers(server, faction, player.getUUID(), faction.name + " was disbanded.");
        disbandInternal(server, data, faction);
        return Result.ok(faction.name + " was disbanded.");
    }

    // ------------------------------------------------------------- home ----

    /** Leader or Officer only. */
    public static Result setHome(ServerPlayer player, boolean clear) {
        FactionSavedData data = data(player.server);
        FactionData faction = data.factionOfPlayer(player.getUUID());
        if (faction == null) {
            return Result.fail("You are not in a faction.");
        }
        if (!faction.can(player.getUUID(), FactionPermission.SET_HOME)) {
            return Result.fail("Only the Leader and Officers can set the Faction Home.");
        }
        // Clearing needs the same permission as setting, but members are not notified.
        if (clear) {
            faction.home = null;
            data.setDirty();
            return Result.ok("Faction Home cleared.");
        }
        // The home must be inside the world border and not set by a spectator.
        if (!player.serverLevel().getWorldBorder().isWithinBounds(player.blockPosition()) || player.isSpectator()) {
            return Result.fail("You cannot set a home here.");
        }
        // The home stores the dimension along with the block position, so companionStatus can
        // require the same dimension before counting a companion as arrived.
        faction.home = GlobalPos.of(player.level().dimension(), player.blockPosition());
        data.setDirty();
        notifyMembers(player.server, faction, player.getUUID(),
                player.getGameProfile().getName() + " set a new Faction Home.");
        return Result.ok("Faction Home set here.");
    }

    // --------------------------------------------------------- settings ----

    public enum Setting {
        /**
         * Each constant maps to one boolean field on FactionData in setSetting; only SHOW_TAGS
         * needs displayed tags refreshed when it changes.
         */
        FRIENDLY_FIRE,
        PROTECT_ALLIES,
        SHOW_TAGS
    }

    public static Result setSetting(ServerPlayer player, Setting setting, boolean value) {
        FactionSavedData data = data(player.server);
        FactionData faction = data.factionOfPlayer(player.getUUID());
        if (faction == null) {
            return Result.fail("You are not in a faction.");
        }
        if (!faction.can(player.getUUID(), FactionPermission.SETTINGS)) {
            return Result.fail("Only the Leader can change settings.");
        }
        // FRIENDLY_FIRE and PROTECT_ALLIES only update the stored flag here; SHOW_TAGS also pushes
        // the change to companion tags and player names through refreshTags.
        switch (setting) {
            case FRIENDLY_FIRE -> faction.friendlyFire = value;
            case PROTECT_ALLIES -> faction.protectAllies = value;
            case SHOW_TAGS -> {
                faction.showTags = value;
                refreshTags(player.server, faction);
            }
        }
        data.setDirty();
        return Result.ok("Setting saved.");
    }

    /** An empty emblem or a negative colour leaves that part unchanged. */
    public static Result setStyle(ServerPlayer player, @Nullable String emblem, int color) {
        FactionSavedData data = data(player.server);
        FactionData faction = data.factionOfPlayer(player.getUUID());
        if (faction == null) {
            return Result.fail("You are not in a faction.");
        }
        if (!faction.can(player.getUUID(), FactionPermission.SETTINGS)) {
            return Result.fail("Only the Leader can change the emblem or colour.");
        }
        // A null or empty emblem skips the emblem and a negative colour skips the colour, so a
        // caller can change either part alone.
        if (emblem != null && !emblem.isEmpty()) {
            if (!FactionStyle.validEmblem(emblem)) {
                return Result.fail("Unknown emblem.");
            }
            faction.emblem = emblem;
        }
        if (color >= 0) {
            if (!FactionStyle.validColor(color)) {
                return Result.fail("Unknown colour.");
            }
            faction.color = color;
            // Only a colour change refreshes tags, because the emblem is not part of what tagged()
            // or setFactionTag display.
            refreshTags(player.server, faction);
        }
        data.setDirty();
        return Result.ok("Faction style updated.");
    }

    /** Leader only; a cooldown limits how often the name can change. */
    public static Result rename(ServerPlayer player, String name, String tag) {
        MinecraftServer server = player.server;
        FactionSavedData data = data(server);
        FactionData faction = data.factionOfPlayer(player.getUUID());
        if (faction == null) {
            return Result.fail("You are not in a faction.");
        }
        if (!faction.can(player.getUUID(), FactionPermission.SETTINGS)) {
            return Result.fail("Only the Leader can rename the faction.");
        }
        long now = now(server);
        // The cooldown is configured in minutes at 1200 ticks each, so the default 60 gives 72000
        // ticks. A lastRename of 0 means never renamed, so the first rename is unlimited; after a
        // rename at tick 5000, the next is allowed from tick 77000.
        long cooldown = FactionConfig.get(FactionConfig.RENAME_COOLDOWN_MINUTES, 60) * 1200L;
        if (faction.lastRename > 0 && now - faction.lastRename < cooldown) {
            return Result.fail("The faction was renamed recently. Try again later.");
        }
        // A faction may keep its own name and tag.
        String error = validateName(data, name, faction);
        if (error == null) {
            error = validateTag(data, tag, faction);
        }
        if (error != null) {
            return Result.fail(error);
        }
        // The same cleanup as validation and create, so the comparison below sees stored forms:
        // renaming "Wolves" [WLV] to "Wolves " with tag "wlv" gives "Wolves" and "WLV", and is
        // refused as unchanged.
        String cleanName = name.trim().replaceAll("\\s+", " ");
        String cleanTag = tag.trim().toUpperCase(Locale.ROOT);
        // Refused before lastRename is stamped, so a rename that changes nothing does not start
        // the cooldown.
        if (cleanName.equals(faction.name) && cleanTag.equals(faction.tag)) {
            return Result.fail("Nothing changed.");
        }
        faction.name = cleanName;
        faction.tag = cleanTag;
        faction.lastRename = now;
        data.setDirty();
        refreshTags(server, faction);
        notifyMembers(server, faction, null, "The faction is now " + faction.name + " [" + faction.tag + "].");
        return Result.ok("Renamed.");
    }

    // -------------------------------------------------------- relations ----

    public enum RelationAction {
        /**
         * Each action has one branch in relation(); REQUEST_ALLIANCE and PROPOSE_PEACE forward to
         * their ACCEPT counterpart when the other side has already asked.
         */
        REQUEST_ALLIANCE,
        ACCEPT_ALLIANCE,
        DECLINE_REQUEST,
        BREAK_ALLIANCE,
        DECLARE_ENEMY,
        PROPOSE_PEACE,
        ACCEPT_PEACE,
        CANCEL_REQUEST
    }

    /**
     * Alliances and peace need both factions to agree; declaring an enemy needs
     * only one.
     */
    public static Result relation(ServerPlayer player, UUID other, RelationAction action) {
        MinecraftServer server = player.server;
        FactionSavedData data = data(server);
        FactionData faction = data.factionOfPlayer(player.getUUID());
        if (faction == null) {
            return Result.fail("You are not in a faction.");
        }
        if (!faction.can(player.getUUID(), FactionPermission.RELATIONS)) {
            return Result.fail("Only the Leader and Officers manage relations.");
        }
        // A faction naming itself is reported as not existing.
        FactionData target = data.faction(other);
        if (target == null || target == faction) {
            return Result.fail("That faction does not exist.");
        }
        long now = now(server);
        // Requests use their own lifetime: with the 1800-second default, a request at tick 0
        // expires at 1800 × 20 = 36000.
        long expiry = now + FactionConfig.get(FactionConfig.REQUEST_EXPIRY_SECONDS, 1800) * 20L;
        // Read once before the switch; when a branch forwards to an ACCEPT action, the recursive
        // call reads it again along with the permission and existence checks.
        FactionRelation current = data.relation(faction.id, target.id);

        switch (action) {
            case REQUEST_ALLIANCE -> {
                if (current == FactionRelation.ALLIED) {
                    return Result.fail("You are already allied.");
                }
                if (current == FactionRelation.ENEMY) {
                    return Result.fail("Make peace before proposing an alliance.");
                }
                // Their request to us is looked for before our own, so two factions proposing to
                // each other end up allied instead of each holding a pending request.
                if (pending(data, FactionSavedData.RequestKind.ALLIANCE, target.id, faction.id, now) != null) {
                    // They asked first: treat this as accepting their request.
                    return relation(player, other, RelationAction.ACCEPT_ALLIANCE);
                }
                // One live alliance request per direction; an expired one does not count and waits
                // for expire() to remove it.
                if (pending(data, FactionSavedData.RequestKind.ALLIANCE, faction.id, target.id, now) != null) {
                    return Result.fail("Your alliance request is already pending.");
                }
                data.requests.add(new FactionSavedData.RelationRequest(
                        FactionSavedData.RequestKind.ALLIANCE, faction.id, target.id, now, expiry));
                data.setDirty();
                // Only the target's members whose rank holds RELATIONS are told, since only they
                // can answer.
                notifyManagers(server, target, faction.name + " proposes an alliance. Answer at a Holotome.");
                return Result.ok("Alliance proposed to " + target.name + ".");
            }
            case ACCEPT_ALLIANCE -> {
                // Only a live request from the target to the caller can be accepted; the caller's
                // own outgoing request does not count.
                FactionSavedData.RelationRequest request = pending(data, FactionSavedData.RequestKind.ALLIANCE,
                        target.id, faction.id, now);
                if (request == null) {
                    return Result.fail("There is no alliance request from " + target.name + ".");
                }
                // The matched request goes first, then any other request in either direction
                // between the pair, peace offers included.
                data.requests.remove(request);
                // Anything else pending between the pair is now moot.
                data.requests.removeIf(r -> pairMatches(r, faction.id, target.id));
                data.setRelation(faction.id, target.id, FactionRelation.ALLIED);
                notifyMembers(server, target, null, faction.name + " accepted your alliance.");
                notifyMembers(server, faction, null, faction.name + " and " + target.name + " are now allies.");
                // Allies stop targeting each other at once.
                clearFriendlyTargets(server);
                return Result.ok("Allied with " + target.name + ".");
            }
            case DECLINE_REQUEST -> {
                // Declines every request from the target to the caller, of any kind, expired or
                // not.
                if (!data.requests.removeIf(r -> r.source().equals(target.id) && r.target().equals(faction.id))) {
                    return Result.fail("No request to decline.");
                }
                data.setDirty();
                notifyManagers(server, target, faction.name + " declined your request.");
                return Result.ok("Request declined.");
            }
            case BREAK_ALLIANCE -> {
                if (current != FactionRelation.ALLIED) {
                    return Result.fail("You are not allied with " + target.name + ".");
                }
                // Ending an alliance needs no consent from the other side and returns the pair to
                // NEUTRAL, not ENEMY.
                data.setRelation(faction.id, target.id, FactionRelation.NEUTRAL);
                notifyMembers(server, target, null, faction.name + " ended the alliance. You are now neutral.");
                notifyMembers(server, faction, null, "The alliance with " + target.name + " has ended.");
                return Result.ok("Alliance ended.");
            }
            case DECLARE_ENEMY -> {
                // Any other relation, including an alliance, switches straight to ENEMY without a
                // request.
                if (current == FactionRelation.ENEMY) {
                    return Result.fail(target.name + " is already an enemy.");
                }
                // Declaring war supersedes any proposal between the pair.
                data.requests.removeIf(r -> pairMatches(r, faction.id, target.id));
                data.setRelation(faction.id, target.id, FactionRelation.ENEMY);
                notifyMembers(server, target, null, faction.name + " declared " + target.name + " an enemy.");
                notifyMembers(server, faction, null, faction.name + " declared " + target.name + " an enemy.");
                return Result.ok(target.name + " is now an enemy.");
            }
            case PROPOSE_PEACE -> {
                // Peace can only be offered from ENEMY; the flow mirrors the alliance request,
                // including the forward to ACCEPT_PEACE when the other side offered first.
                if (current != FactionRelation.ENEMY) {
                    return Result.fail("You are not at war with " + target.name + ".");
                }
                if (pending(data, FactionSavedData.RequestKind.PEACE, target.id, faction.id, now) != null) {
                    return relation(player, other, RelationAction.ACCEPT_PEACE);
                }
                if (pending(data, FactionSavedData.RequestKind.PEACE, faction.id, target.id, now) != null) {
                    return Result.fail("Your peace offer is already pending.");
                }
                data.requests.add(new FactionSavedData.RelationRequest(
                        FactionSavedData.RequestKind.PEACE, faction.id, target.id, now, expiry));
                data.setDirty();
                notifyManagers(server, target, faction.name + " offers peace. Answer at a Holotome.");
                return Result.ok("Peace offered to " + target.name + ".");
            }
            case ACCEPT_PEACE -> {
                // Unlike ACCEPT_ALLIANCE, the matching offer is not removed on its own; every
                // request between the pair is cleared at once below.
                if (pending(data, FactionSavedData.RequestKind.PEACE, target.id, faction.id, now) == null) {
                    return Result.fail("There is no peace offer from " + target.name + ".");
                }
                data.requests.removeIf(r -> pairMatches(r, faction.id, target.id));
                data.setRelation(faction.id, target.id, FactionRelation.NEUTRAL);
                notifyMembers(server, target, null, faction.name + " accepted peace. You are now neutral.");
                notifyMembers(server, faction, null, "Peace with " + target.name + ". You are now neutral.");
                return Result.ok("Peace made with " + target.name + ".");
            }
            case CANCEL_REQUEST -> {
                // Withdraws every request the caller's faction sent to the target, of any kind.
                if (!data.requests.removeIf(r -> r.source().equals(faction.id) && r.target().equals(target.id))) {
                    return Result.fail("No request to cancel.");
                }
                data.setDirty();
                return Result.ok("Request withdrawn.");
            }
        }
        // Every constant currently has a branch that returns, so this line is reached only by a
        // constant without one.
        return Result.fail("Unknown action.");
    }

    /**
     * True for a request in either direction between a and b, whatever its kind or expiry.
     */
    private static boolean pairMatches(FactionSavedData.RelationRequest request, UUID a, UUID b) {
        return (request.source().equals(a) && request.target().equals(b))
                || (request.source().equals(b) && request.target().equals(a));
    }

    @Nullable
    static FactionSavedData.RelationRequest pending(FactionSavedData data,
                                                    FactionSavedData.RequestKind kind, UUID source, UUID target,
                                                    long now) {
        // Returns the first unexpired request of the given kind from source to target; an
        // expiresAt equal to now already counts as expired, the same boundary expire() uses.
        for (FactionSavedData.RelationRequest request : data.requests) {
            if (request.kind() == kind && request.source().equals(source) && request.target().equals(target)
                    && request.expiresAt() > now) {
                return request;
            }
        }
        return null;
    }

    // ----------------------------------------------------------- orders ----

    /**
     * Order a loaded companion to walk to the faction home. Only the companion's
     * owner may give the order.
     */
    public static Result sendCompanionToFactionHome(ServerPlayer player, UUID companion) {
        // The caller's faction must have a home; beyond that, only ownership of the companion is
        // checked, not which faction it is filed under.
        FactionData faction = data(player.server).factionOfPlayer(player.getUUID());
        if (faction == null || faction.home == null) {
            return Result.fail("Your faction has no Faction Home.");
        }
        // findEntity searches only loaded levels, so an unloaded companion fails here with the
        // same message as a non-owner.
        if (!(findEntity(player.server, companion) instanceof SeekerNpcEntity npc)
                || npc.companion() == null || !npc.companion().isOwner(player.getUUID())) {
            return Result.fail("Only the owner can order this companion, and it must be loaded.");
        }
        CompanionData data = npc.companion();
        // Order HOME together with useFactionHome makes companionStatus take the destination from
        // the faction home instead of the companion's own home.
        data.order = CompanionData.Order.HOME;
        data.useFactionHome = true;
        // Clearing the attack target lets the new order take over at once; refreshCompanion then
        // rewrites the roster status to the travelling text.
        npc.setTarget(null);
        npc.onCompanionStateChanged();
        refreshCompanion(npc);
        return Result.ok(npc.getName().getString() + " is heading to the Faction Home.");
    }

    // ------------------------------------------------- recruitment hooks ----

    /**
     * A companion was recruited. Membership tracks the current owner, so any
     * existing index entry for it is removed first and it joins the owner's faction.
     */
    public static void onCompanionRecruited(SeekerNpcEntity npc) {
        // Runs only on the server and only for an entity that has companion data.
        if (!(npc.level() instanceof ServerLevel level) || npc.companion() == null) {
            return;
        }
        MinecraftServer server = level.getServer();
        FactionSavedData data = data(server);
        // Removing first means a companion recruited away from a previous owner loses its old
        // faction entry before it can gain a new one.
        removeNpcEverywhere(server, data, npc.getUUID());

        // refreshCompanion may already file the companion under its owner's faction; the addNpc
        // call below then returns early, as the companion is already on that roster.
        refreshCompanion(npc);

        UUID owner = npc.companion().owner;
        FactionData faction = owner == null ? null : data.factionOfPlayer(owner);
        if (faction != null) {
            addNpc(server, data, faction, npc.getUUID(), owner);
        }
    }

    /** A companion was dismissed: it leaves every roster and its summary is dropped. */
    public static void onCompanionDismissed(SeekerNpcEntity npc) {
        if (!(npc.level() instanceof ServerLevel level)) {
            return;
        }
        FactionSavedData data = data(level.getServer());
        removeNpcEverywhere(level.getServer(), data, npc.getUUID());
        // Dropping the summary keeps addOwnedCompanions from pulling this companion back in the
        // next time its former owner founds or joins a faction.
        if (data.companions.remove(npc.getUUID()) != null) {
            data.setDirty();
        }
        // An empty tag with colour 0 is the cleared state used throughout this class.
        npc.setFactionTag("", 0);
    }

    /** A companion died: handled like a dismissal. */
    public static void onCompanionDied(SeekerNpcEntity npc) {
        // The companion's roster entry, summary and tag are all dropped, exactly as for a
        // dismissal.
        onCompanionDismissed(npc);
    }

    /**
     * Full maintenance pass for one companion: refresh the summary, correct a stale
     * faction against its owner's current faction, and apply the display tag.
     */
    public static void refreshCompanion(SeekerNpcEntity npc) {
        if (!(npc.level() instanceof ServerLevel level)) {
            return;
        }
        CompanionData data = npc.companion();
        MinecraftServer server = level.getServer();
        FactionSavedData save = data(server);
        if (data == null || !data.isRecruited()) {
            // No longer a companion: drop it from every roster and clear its tag.
            boolean known = save.companions.remove(npc.getUUID()) != null
                    || save.npcIndex.containsKey(npc.getUUID());
            if (known) {
                removeNpcEverywhere(server, save, npc.getUUID());
                save.setDirty();
            }
            npc.setFactionTag("", 0);
            return;
        }

        // The summary is created on first sight, so every recruited companion passing through here
        // lands in the saved map that addOwnedCompanions scans.
        MemberSummaries.CompanionSummary summary = save.companions.computeIfAbsent(npc.getUUID(),
                id -> new MemberSummaries.CompanionSummary());
        SeekerData seeker = npc.getData(ModAttachments.SEEKER_DATA);
        // Only an owner, seeker-flag or level change marks the data dirty; name, status, counts
        // and lastSeen are updated below without setting it on their own.
        boolean changed = !data.owner.equals(summary.owner) || summary.seeker != data.seeker
                || summary.level != seeker.level();
        summary.owner = data.owner;
        summary.ownerName = data.ownerName;
        summary.name = npc.getName().getString();
        summary.seeker = data.seeker;
        summary.level = seeker.level();
        summary.status = companionStatus(npc, save);
        summary.titans = seeker.bondedTitans().size();
        summary.powerbonds = seeker.powerbondedKeys().size();
        summary.spells = seeker.learnedSpells().size();
        summary.lastSeen = now(server);
        if (changed) {
            save.setDirty();
        }

        // Owner change / recruitment moves the companion between rosters.
        FactionData ownerFaction = save.factionOfPlayer(data.owner);
        UUID indexed = save.npcIndex.get(npc.getUUID());
        // Acts only when the index disagrees with the owner's faction: the owner has none but the
        // companion is indexed, or the owner's faction id differs from the indexed one. Example:
        // owner in faction A and no index entry gives a mismatch, and the companion is added to A.
        if (ownerFaction == null ? indexed != null : !ownerFaction.id.equals(indexed)) {
            if (indexed != null) {
                removeNpcEverywhere(server, save, npc.getUUID());
            }
            // At the MAX_NPCS cap (100 passed as default) the companion stays out of every
            // faction, without the owner message that addNpc would send.
            if (ownerFaction != null
                    && ownerFaction.npcs.size() < FactionConfig.get(FactionConfig.MAX_NPCS, 100)) {
                addNpc(server, save, ownerFaction, npc.getUUID(), data.owner);
            }
        }

        // Derive the display tag from the membership record, never from the entity.
        FactionData current = save.faction(save.npcIndex.get(npc.getUUID()));
        // A faction with showTags off gives its companions no tag, the same as having no faction.
        if (current == null || !current.showTags) {
            npc.setFactionTag("", 0);
        } else {
            npc.setFactionTag(current.tag, current.color);
        }

        // A companion whose faction has no home stops heading for it.
        if (data.useFactionHome && (current == null || current.home == null)) {
            data.useFactionHome = false;
        }
    }

    static String companionStatus(SeekerNpcEntity npc, FactionSavedData data) {
        CompanionData companion = npc.companion();
        // Uses the companion's own level clock, not the overworld time used elsewhere in this
        // class.
        long now = npc.level().getGameTime();
        // Downed takes priority over recovering, and both take priority over the standing order.
        if (companion.isDowned(now)) {
            return "Downed";
        }
        if (companion.isIncapacitated(now)) {
            return "Recovering";
        }
        return switch (companion.order) {
            // Falls back to the saved player name when the companion's stored owner name is empty.
            case FOLLOW -> "Following " + (companion.ownerName.isEmpty()
                    ? data.playerName(companion.owner) : companion.ownerName);
            case STAY -> "Staying";
            case GUARD -> "Guarding";
            case PATROL -> "Patrolling";
            case HOME -> {
                // Arrival needs the same dimension and a squared distance under 100, which is
                // within 10 blocks: 6 blocks east and 8 north gives 36 + 64 = 100, which is not
                // under 100, so the status is still travelling.
                GlobalPos home = companion.useFactionHome ? factionHome(npc) : companion.home;
                boolean arrived = home != null && home.dimension().equals(npc.level().dimension())
                        && npc.blockPosition().distSqr(home.pos()) < 100.0;
                yield companion.useFactionHome
                        ? (arrived ? "At Faction Home" : "Travelling to Faction Home")
                        : (arrived ? "At Home" : "Travelling home");
            }
        };
    }

    /**
     * Scans every saved companion summary for this owner, reaching companions whose entities are
     * not loaded; addNpc applies the duplicate check and the cap.
     */
    private static void addOwnedCompanions(MinecraftServer server, FactionSavedData data, FactionData faction, UUID owner) {
        for (Map.Entry<UUID, MemberSummaries.CompanionSummary> entry : data.companions.entrySet()) {
            if (owner.equals(entry.getValue().owner)) {
                addNpc(server, data, faction, entry.getKey(), owner);
            }
        }
    }

    private static void addNpc(MinecraftServer server, FactionSavedData data, FactionData faction, UUID npc, UUID owner) {
        // A companion already on this roster is left as it is, so repeated calls from the
        // recruitment and refresh paths don't add it twice.
        if (faction.npcs.containsKey(npc)) {
            return;
        }
        // The cap is per faction: with the default 100, a 101st companion is turned away and its
        // owner is told if online.
        if (faction.npcs.size() >= FactionConfig.get(FactionConfig.MAX_NPCS, 100)) {
            // The companion is not added; its owner is told why.
            ServerPlayer keeper = server.getPlayerList().getPlayer(owner);
            if (keeper != null) {
                keeper.displayClientMessage(Component.literal(faction.name + " has reached its NPC member limit.")
                        .withStyle(ChatFormatting.GOLD), false);
            }
            return;
        }
        // Roster and npcIndex are written together, mirroring how players are added.
        faction.npcs.put(npc, new FactionData.NpcMember(npc, owner, FactionRank.MEMBER, now(server)));
        data.npcIndex.put(npc, faction.id);
        data.setDirty();
        // The tag is applied now only if the entity is loaded and the faction shows tags;
        // otherwise refreshCompanion applies it on a later pass.
        if (findEntity(server, npc) instanceof SeekerNpcEntity entity && faction.showTags) {
            entity.setFactionTag(faction.tag, faction.color);
        }
    }

    private static void removeNpcEverywhere(MinecraftServer server, FactionSavedData data, UUID npc) {
        // The index entry is removed first and the faction it named is the only roster the
        // companion is taken off.
        FactionData previous = data.faction(data.npcIndex.remove(npc));
        if (previous != null && previous.npcs.remove(npc) != null) {
            data.setDirty();
        }
        // A loaded entity's tag is cleared whether or not it was filed under a faction.
        if (findEntity(server, npc) instanceof SeekerNpcEntity entity) {
            entity.setFactionTag("", 0);
        }
    }

    static void removePlayer(MinecraftServer server, FactionSavedData data, FactionData faction, UUID player) {
        // Roster entry and index entry go together; membership and leadership checks are the
        // caller's job, since none are made here.
        faction.players.remove(player);
        data.playerIndex.remove(player);

        // Their companions leave with them.
        List<UUID> companions = new ArrayList<>();
        // Ids are collected first because removeNpcEverywhere removes from faction.npcs, which
        // can't be changed while this loop walks it.
        for (FactionData.NpcMember npc : faction.npcs.values()) {
            if (npc.owner.equals(player)) {
                companions.add(npc.id);
            }
        }
        for (UUID companion : companions) {
            removeNpcEverywhere(server, data, companion);
        }

        data.setDirty();
        // The last player leaving disbands the faction; companions alone never keep it alive.
        if (faction.players.isEmpty()) {
            disbandInternal(server, data, faction);
            return;
        }
        ServerPlayer online = server.getPlayerList().getPlayer(player);
        if (online != null) {
            // The removed player's display name is refreshed now that they have no faction; the
            // members who remain are refreshed by afterMembershipChange.
            online.refreshDisplayName();
        }
        afterMembershipChange(server, faction);
    }

    static void disbandInternal(MinecraftServer server, FactionSavedData data, FactionData faction) {
        // The faction record is removed first; index entries for its players are cleared, but
        // faction.players is kept because the final loop still needs it to refresh those players'
        // names.
        data.factions.remove(faction.id);
        for (UUID player : faction.players.keySet()) {
            data.playerIndex.remove(player);
        }
        // Companion index entries and loaded tags are cleared while their summaries stay, so they
        // rejoin if their owner later founds or joins a faction.
        for (UUID npc : new ArrayList<>(faction.npcs.keySet())) {
            data.npcIndex.remove(npc);
            if (findEntity(server, npc) instanceof SeekerNpcEntity entity) {
                entity.setFactionTag("", 0);
            }
        }
        // Drops invites from this faction, requests in either direction, and every relation whose
        // key contains this faction's id string.
        data.invites.removeIf(invite -> invite.faction().equals(faction.id));
        data.requests.removeIf(request -> request.source().equals(faction.id) || request.target().equals(faction.id));
        data.relations.keySet().removeIf(key -> key.contains(faction.id.toString()));
        data.setDirty();

        for (UUID player : faction.players.keySet()) {
            ServerPlayer online = server.getPlayerList().getPlayer(player);
            if (online != null) {
                online.refreshDisplayName();
            }
        }
        FactionEvents.broadcastTags(server);
    }

    /** After a membership change: friends stop targeting each other and names and tags update. */
    static void afterMembershipChange(MinecraftServer server, FactionData faction) {
        // Targets are cleared first because the new membership can make an attacker and its target
        // friendly.
        clearFriendlyTargets(server);
        for (UUID player : faction.players.keySet()) {
            ServerPlayer online = server.getPlayerList().getPlayer(player);
            if (online != null) {
                online.refreshDisplayName();
            }
        }
        FactionEvents.broadcastTags(server);
    }

    static void refreshTags(MinecraftServer server, FactionData faction) {
        // A colour is passed even when the tag is hidden; the empty tag string is what hides it.
        for (UUID npc : faction.npcs.keySet()) {
            if (findEntity(server, npc) instanceof SeekerNpcEntity entity) {
                entity.setFactionTag(faction.showTags ? faction.tag : "", faction.color);
            }
        }
        for (UUID player : faction.players.keySet()) {
            ServerPlayer online = server.getPlayerList().getPlayer(player);
            if (online != null) {
                online.refreshDisplayName();
            }
        }
        FactionEvents.broadcastTags(server);
    }

    static void clearFriendlyTargets(MinecraftServer server) {
        // Walks every entity in every loaded level and drops a mob's target when
        // FactionRelationService.areFriendly says the two are friendly; the pass is not limited to
        // the factions that changed.
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof Mob mob && mob.getTarget() != null
                        && FactionRelationService.areFriendly(mob, mob.getTarget())) {
                    mob.setTarget(null);
                }
            }
        }
    }

    @Nullable
    static Entity findEntity(MinecraftServer server, UUID uuid) {
        // Searches the loaded levels in turn and returns the first match, or null when no loaded
        // level has the entity.
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(uuid);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }

    static String companionName(FactionSavedData data, UUID companion) {
        MemberSummaries.CompanionSummary summary = data.companions.get(companion);
        // Falls back to the word Companion when there is no summary or its name is empty.
        return summary == null || summary.name.isEmpty() ? "Companion" : summary.name;
    }

    // -------------------------------------------------------- summaries ----

    /** Keep a player's roster summary current. */
    public static void refreshPlayer(ServerPlayer player) {
        FactionSavedData data = data(player.server);
        MemberSummaries.PlayerSummary summary = data.playerSummary(player.getUUID());
        SeekerData seeker = player.getData(ModAttachments.SEEKER_DATA);
        boolean isSeeker = SeekerManager.isSeeker(player);
        String name = player.getGameProfile().getName();
        // Only a name, seeker-status or level change marks the data dirty; counts and lastSeen are
        // updated without it.
        boolean changed = !name.equals(summary.name) || summary.seeker != isSeeker || summary.level != seeker.level();
        summary.name = name;
        summary.seeker = isSeeker;
        summary.level = seeker.level();
        summary.titans = seeker.bondedTitans().size();
        summary.powerbonds = seeker.powerbondedKeys().size();
        summary.lastSeen = now(player.server);
        if (changed) {
            data.setDirty();
        }
    }

    /** Drops expired invites and relation requests. */
    static void expire(MinecraftServer server) {
        FactionSavedData data = data(server);
        long now = now(server);
        // An entry whose expiresAt equals now is dropped, the same boundary that pending() and the
        // invite checks treat as expired; the |= below makes both removeIf calls run whatever the
        // first returns.
        boolean changed = data.invites.removeIf(invite -> invite.expiresAt() <= now);
        changed |= data.requests.removeIf(request -> request.expiresAt() <= now);
        if (changed) {
            data.setDirty();
        }
    }

    static MutableComponent tagged(FactionData faction) {
        // A bold [TAG] in the faction colour, used as the prefix for every faction chat notice
        // sent from this class.
        return Component.literal("[" + faction.tag + "]").withStyle(style -> style
                .withColor(TextColor.fromRgb(faction.color)).withBold(true));
    }

    static void notifyMembers(MinecraftServer server, FactionData faction, @Nullable UUID except, String text) {
        for (UUID uuid : faction.players.keySet()) {
            // A null except matches no UUID, so every online member is told.
            if (uuid.equals(except)) {
                continue;
            }
            ServerPlayer online = server.getPlayerList().getPlayer(uuid);
            if (online != null) {
                online.sendSystemMessage(tagged(faction).append(Component.literal(" " + text)
                        .withStyle(ChatFormatting.AQUA)));
            }
        }
    }

    private static void notifyManagers(MinecraftServer server, FactionData faction, String text) {
        for (FactionData.PlayerMember member : faction.players.values()) {
            // Managers are the members whose rank holds RELATIONS, so only they receive alliance
            // and peace proposals.
            if (!FactionPermission.has(member.rank, FactionPermission.RELATIONS)) {
                continue;
            }
            ServerPlayer online = server.getPlayerList().getPlayer(member.id);
            if (online != null) {
                online.sendSystemMessage(tagged(faction).append(Component.literal(" " + text)
                        .withStyle(ChatFormatting.AQUA)));
            }
        }
    }

    // ----------------------------------------------------------- admin ----

    public static Result adminCreate(MinecraftServer server, String name, ServerPlayer founder) {
        FactionSavedData data = data(server);
        // The name is checked here so a bad name fails before a tag is suggested; create validates
        // the name and the generated tag again.
        if (data.playerIndex.containsKey(founder.getUUID())) {
            return Result.fail(founder.getGameProfile().getName() + " is already in a faction.");
        }
        String error = validateName(data, name, null);
        if (error != null) {
            return Result.fail(error);
        }
        // The generated tag still has to pass validateTag inside create, so this call can fail on
        // the tag alone.
        return create(founder, name, suggestTag(data, name), FactionStyle.emblemId("amulet"),
                FactionStyle.COLORS[0]);
    }

    public static Result adminAddPlayer(MinecraftServer server, FactionData faction, ServerPlayer player) {
        FactionSavedData data = data(server);
        // Skips the invite, player-cap and permission checks that acceptInvite applies; the player
        // joins as a MEMBER with roster and index written together.
        if (data.playerIndex.containsKey(player.getUUID())) {
            return Result.fail(player.getGameProfile().getName() + " is already in a faction.");
        }
        faction.players.put(player.getUUID(),
                new FactionData.PlayerMember(player.getUUID(), FactionRank.MEMBER, now(server)));
        data.playerIndex.put(player.getUUID(), faction.id);
        refreshPlayer(player);
        addOwnedCompanions(server, data, faction, player.getUUID());
        data.setDirty();
        afterMembershipChange(server, faction);
        return Result.ok("Added " + player.getGameProfile().getName() + " to " + faction.name + ".");
    }

    public static Result adminRemovePlayer(MinecraftServer server, UUID player) {
        FactionSavedData data = data(server);
        FactionData faction = data.factionOfPlayer(player);
        if (faction == null) {
            return Result.fail("That player is not in a faction.");
        }
        // Removing the Leader must not leave a headless faction behind.
        if (faction.leader.equals(player) && faction.players.size() > 1) {
            FactionData.PlayerMember successor = null;
            // A candidate replaces the current pick when its rank outranks the pick's, or ties it
            // with an earlier joinedAt; the outgoing leader's record is not touched because
            // removePlayer deletes it next.
            for (FactionData.PlayerMember candidate : faction.players.values()) {
                if (candidate.id.equals(player)) {
                    continue;
                }
                // Prefer the highest rank, then the earliest to join.
                if (successor == null
                        || candidate.rank.outranks(successor.rank)
                        || (candidate.rank == successor.rank && candidate.joinedAt < successor.joinedAt)) {
                    successor = candidate;
                }
            }
            if (successor != null) {
                successor.rank = FactionRank.LEADER;
                faction.leader = successor.id;
            }
        }
        // A sole leader is simply removed, which leaves no players and disbands the faction inside
        // removePlayer.
        removePlayer(server, data, faction, player);
        return Result.ok("Removed " + data.playerName(player) + " from " + faction.name + ".");
    }

    public static Result adminSetRank(MinecraftServer server, UUID player, FactionRank rank) {
        FactionSavedData data = data(server);
        FactionData faction = data.factionOfPlayer(player);
        if (faction == null) {
            return Result.fail("That player is not in a faction.");
        }
        // The member record comes from the faction that the playerIndex names for this player.
        FactionData.PlayerMember member = faction.players.get(player);
        if (rank == FactionRank.LEADER) {
            // Exactly one leader must exist: the current one becomes an Officer.
            FactionData.PlayerMember outgoing = faction.players.get(faction.leader);
            // The check skips the case where the target already leads, so setting LEADER on the
            // current leader keeps them Leader.
            if (outgoing != null && outgoing != member) {
                outgoing.rank = FactionRank.OFFICER;
            }
            faction.leader = player;
        } else if (faction.leader.equals(player)) {
            return Result.fail("Give another player LEADER first.");
        }
        member.rank = rank;
        data.setDirty();
        return Result.ok(data.playerName(player) + " is now " + rank.label + " of " + faction.name + ".");
    }

    public static Result adminRelation(MinecraftServer server, FactionData first, FactionData second, FactionRelation relation) {
        // The comparison is by object identity: the same FactionData passed twice is refused.
        if (first == second) {
            return Result.fail("Pick two different factions.");
        }
        FactionSavedData data = data(server);
        // An admin verdict settles whatever was proposed between the pair.
        data.requests.removeIf(request -> pairMatches(request, first.id, second.id));
        data.setRelation(first.id, second.id, relation);
        // Applied at once with no message to either faction; mob targets are rechecked for
        // whatever relation was set.
        clearFriendlyTargets(server);
        return Result.ok(first.name + " and " + second.name + " are now "
                + relation.name().toLowerCase(Locale.ROOT) + ".");
    }

    public static Result adminDisband(MinecraftServer server, FactionData faction) {
        FactionSavedData data = data(server);
        // Unlike disband, every member is notified, since the command did not come from one of
        // them.
        notifyMembers(server, faction, null, faction.name + " was disbanded by an administrator.");
        disbandInternal(server, data, faction);
        return Result.ok("Disbanded " + faction.name + ".");
    }
}
