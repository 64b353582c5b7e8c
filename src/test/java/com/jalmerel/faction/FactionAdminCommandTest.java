/*
 * Exercises the faction admin commands and the Holotome's create action against the server's
 * FactionSavedData. Tests can log in a second player, Alex, to cover two factions, ranks and
 * relations. They also check that a recruited companion joins its owner's faction. tidy dismisses
 * recruited companions and disbands every faction by name. It then discards humans and Alex and
 * removes Alex from the player list, so each test starts with no factions.
 */
package com.jalmerel.faction;

import static org.junit.jupiter.api.Assertions.*;

import com.jalmerel.companion.HumanEntity;
import com.jalmerel.network.FactionActionPayload;
import com.jalmerel.registry.ModBlocks;
import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;

class FactionAdminCommandTest {
    private final Host host = Host.start();
    private final ServerPlayer dev = host.player();
    /**
     * Stays null unless a test calls alex(); tidy checks it before removing the player.
     */
    private ServerPlayer alex;

    /** A second player logged in beside Dev. */
    private ServerPlayer alex() {
        // nameUUIDFromBytes gives the same UUID for "Alex" on every call, so Alex's id is stable
        // across tests.
        alex = new ServerPlayer(host.server(), host.overworld(),
                new GameProfile(UUID.nameUUIDFromBytes("Alex".getBytes(StandardCharsets.UTF_8)), "Alex"));
        // Adding Alex to the player list lets player-name arguments such as Alex resolve.
        host.server().getPlayerList().addPlayer(alex);
        host.overworld().addFreshEntity(alex);
        return alex;
    }

    @AfterEach
    void tidy() {
        FactionSavedData d = FactionService.data(host.server());
        host.overworld().getAllEntities().forEach(e -> {
            // Companions are dismissed before the factions are disbanded.
            if (e instanceof HumanEntity h && h.companion().isRecruited()) host.run("huntik companion dismiss " + h.getUUID());
        });
        // The names are copied into a list first, since each disband removes an entry from the map
        // being streamed. Each name is quoted so names with spaces, like Red Hand, parse as one
        // argument.
        for (String name : d.factions.values().stream().map(f -> f.name).toList()) host.run("huntik faction disband \"" + name + "\"");
        // alex is compared by reference, so only the player made by this instance is discarded.
        host.overworld().getAllEntities().forEach(e -> { if (e instanceof HumanEntity || e == alex) e.discard(); });
        if (alex != null) host.server().getPlayerList().removePlayer(alex);
        host.tick(1);
    }

    @Test
    void bareFactionCommandPointsToTheHolotome() {
        assertEquals("Manage factions through your Holotome (Factions tab).", host.run("huntik faction"));
    }

    @Test
    void createListInfoAndDisband() {
        // The tag RH comes from the name's initials; createadmin makes the named player leader.
        assertEquals("Founded Red Hand [RH].", host.run("huntik faction createadmin \"Red Hand\" Dev"));
        FactionData f = FactionService.data(host.server()).factionByName("Red Hand");
        assertEquals(dev.getUUID(), f.leader);
        // A fresh faction has its leader as its only player and no NPCs.
        assertEquals("[RH] Red Hand - leader Dev, 1 players, 0 NPCs", host.run("huntik faction list"));
        String info = host.run("huntik faction info \"Red Hand\"");
        assertTrue(info.contains("Players: Dev (Leader)") && info.contains("Relations: none"), info);
        // A player already in a faction cannot found another.
        assertEquals("Dev is already in a faction.", host.run("huntik faction createadmin Other Dev"));
        assertTrue(host.run("huntik faction disband \"Red Hand\"").endsWith("Disbanded Red Hand."));
        // Disbanding also clears Dev's membership.
        assertNull(FactionService.data(host.server()).factionOfPlayer(dev.getUUID()));
    }

    @Test
    void membersRanksAndRelations() {
        alex();
        host.run("huntik faction createadmin \"Red Hand\" Dev");
        host.run("huntik faction createadmin Blue Alex");
        // A relation is set between two factions by name and shows in each faction's info.
        assertEquals("Red Hand and Blue are now enemy.", host.run("huntik faction relation \"Red Hand\" Blue enemy"));
        assertTrue(host.run("huntik faction info Blue").endsWith("Relations: Red Hand=ENEMY"));
        // Alex is still in Blue, so adding Alex to Red Hand is refused until Alex is removed.
        assertEquals("Alex is already in a faction.", host.run("huntik faction addplayer \"Red Hand\" Alex"));
        // Alex was Blue's only member: leaving ends Blue.
        assertEquals("Removed Alex from Blue.", host.run("huntik faction removeplayer Alex"));
        assertNull(FactionService.data(host.server()).factionByName("Blue"));
        assertEquals("Added Alex to Red Hand.", host.run("huntik faction addplayer \"Red Hand\" Alex"));
        // Promoting Alex to leader moves Dev to Officer, as the info line below shows, so the
        // faction keeps one leader.
        assertEquals("Alex is now Leader of Red Hand.", host.run("huntik faction setrank Alex leader"));
        assertTrue(host.run("huntik faction info \"Red Hand\"").contains("Players: Dev (Officer), Alex (Leader)"));
        // Removing the leader hands the lead to the remaining member.
        host.run("huntik faction removeplayer Alex");
        FactionData f = FactionService.data(host.server()).factionByName("Red Hand");
        assertEquals(dev.getUUID(), f.leader);
        assertEquals(FactionRank.LEADER, f.players.get(dev.getUUID()).rank);
    }

    @Test
    void recruitedCompanionJoinsItsOwnersFaction() {
        host.run("huntik faction createadmin \"Red Hand\" Dev");
        host.run("huntik companion spawn seeker");
        HumanEntity npc = null;
        for (var e : host.overworld().getAllEntities()) if (e instanceof HumanEntity h) npc = h;
        host.run("huntik companion recruit " + npc.getUUID() + " Dev");
        // 100 ticks pass before the faction is read, so the companion's membership has updated by
        // the check.
        host.tick(100);
        // The companion is listed by name with its owner in angle brackets.
        assertTrue(host.run("huntik faction info \"Red Hand\"").contains(npc.getName().getString() + " <Dev>"));
        String debug = host.run("huntik faction debugentity " + npc.getUUID());
        assertTrue(debug.contains("Player faction (effective): Red Hand [RH]"), debug);
        assertTrue(debug.contains("Relationship to you: SAME_OWNER   can damage you: false   can assist you: true"), debug);
    }

    @Test
    void refusalsAndUnknownNames() {
        host.run("huntik faction createadmin Solo Dev");
        assertEquals("Unknown faction.", host.run("huntik faction info Nope"));
        assertEquals("Unknown faction.", host.run("huntik faction relation Solo Nope allied"));
        // A relation needs two different factions; naming Solo twice is refused.
        assertEquals("Pick two different factions.", host.run("huntik faction relation Solo Solo allied"));
        assertEquals("Rank must be leader, officer or member.", host.run("huntik faction setrank Dev king"));
        assertEquals("Unknown player.", host.run("huntik faction setrank Ghost member"));
        // Dev is Solo's leader, so demoting Dev is refused until another player holds LEADER.
        assertEquals("Give another player LEADER first.", host.run("huntik faction setrank Dev officer"));
        assertEquals("Unknown player.", host.run("huntik faction removeplayer Ghost"));
        // A random UUID reaches the membership check and is answered as not in a faction, while
        // the unknown name Ghost is refused as an unknown player.
        assertEquals("That player is not in a faction.", host.run("huntik faction removeplayer " + UUID.randomUUID()));
        // Nobody is not online, so the player argument fails in the parser with an error reply.
        assertTrue(host.run("huntik faction createadmin Other Nobody").startsWith("error: No player was found"));
    }

    @Test
    void holotomeCreateStoresThePickedEmblem() {
        BlockPos at = new BlockPos(9100, 1, 9100);
        host.overworld().setBlock(at, ModBlocks.HOLOTOME.get().defaultBlockState(), 3);
        try {
            // The Holotome block is used first, so Dev has its menu open when the payload arrives.
            host.overworld().getBlockState(at).useWithoutItem(host.overworld(), dev,
                    new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false));
            // The Factions tab's create: emblem 2 ("shield") and color 0x58E58A packed in n.
            PacketDistributor.sendToServer(new FactionActionPayload(1, "Red Hand", "RH", 0x0258E58A));
            FactionData f = FactionService.data(host.server()).factionByName("Red Hand");
            // Traced from n = 0x0258E58A: the top byte 0x02 picks emblem 2, stored as the resource
            // id huntik:emblems/shield, and the low 24 bits 0x58E58A become the color.
            assertEquals("huntik:emblems/shield", f.emblem);
            assertEquals(0x58E58A, f.color);
        } finally {
            dev.closeContainer();
            host.overworld().setBlock(at, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
