/*
 * Tests the mission admin commands list, state, unlock and validate against the loaded quest data.
 * list prints one line per registered quest with its category and state. state shows the unlock
 * source and its prerequisites as checkboxes. unlock stores a mission override discovery that
 * reveals a hidden mission. validate reports problems and notes for the whole registry. The
 * broken-data test swaps the registry contents for a small set of faulty missions and then reloads
 * the quest files from the classpath, so later tests see the real data again.
 */
package com.jalmerel.story;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.jalmerel.quest.QuestRegistry;
import com.jalmerel.quest.QuestService;
import com.jalmerel.quest.QuestState;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import standin.Host;

class MissionCommandTest {
    private final Host host = Host.start();
    private final ServerPlayer dev = host.player();

    @Test
    void listShowsEveryMissionWithItsState() {
        String reply = host.run("huntik mission list Dev");
        // There is exactly one output line per registered quest.
        assertEquals(QuestRegistry.all().size(), reply.lines().count());
        // A hidden mission still appears in the list, marked LOCKED (hidden).
        assertTrue(reply.contains("huntik:the_baker_of_aljubarrota  [CANON]  LOCKED (hidden)"), reply);
        assertTrue(reply.contains("huntik:solomons_mines  [EXPLORATION]  AVAILABLE"), reply);
    }

    @Test
    void stateShowsUnlockIdsAndPrerequisites() {
        String reply = host.run("huntik mission state Dev the_baker_of_aljubarrota");
        assertTrue(reply.contains("state LOCKED"), reply);
        // This mission is unlocked by an artifact discovery, listed unchecked until the player has
        // it.
        assertTrue(reply.contains("unlock source artifact  discovery satisfied false"), reply);
        assertTrue(reply.contains("[ ] huntik:artifact/aljubarrota_chronicle/read"), reply);
        assertTrue(host.run("huntik mission state Dev nope").contains("Unknown mission."));
    }

    @Test
    void unlockRevealsAHiddenMission() {
        var baker = QuestRegistry.get("huntik:the_baker_of_aljubarrota");
        try {
            assertTrue(host.run("huntik mission unlock Dev the_baker_of_aljubarrota")
                    .contains("huntik:the_baker_of_aljubarrota unlocked for Dev (now AVAILABLE"));
            assertTrue(MissionUnlockService.revealed(dev, baker));
            assertEquals(QuestState.AVAILABLE, QuestService.state(dev, baker));
        } finally {
            // The reveal is a stored discovery, so forgetting it relocks the mission, as the check
            // after the block confirms.
            DiscoveryService.forget(dev, DiscoveryService.missionOverride(baker.key()));
        }
        assertEquals(QuestState.LOCKED, QuestService.state(dev, baker));
    }

    @Test
    void validatePassesOnShippedData() {
        // The shipped data must validate with no problems; the mission count comes from the
        // registry, and one journal entry is expected.
        assertTrue(host.run("huntik mission validate").startsWith("Mission / Journal validation: 0 problem(s), "
                + QuestRegistry.all().size() + " missions, 1 journal entries."));
    }

    @Test
    void validateFindsBrokenMissionData() throws IOException {
        Map<ResourceLocation, JsonElement> files = new LinkedHashMap<>();
        String objectives = "\"objectives\": [{\"type\": \"flag\"}]";
        // a and b require each other, forming a cycle.
        files.put(id("a"), JsonParser.parseString("{\"requires_quest\": \"b\", " + objectives + "}"));
        files.put(id("b"), JsonParser.parseString("{\"requires_quest\": \"a\", " + objectives + "}"));
        // c requires a mission that does not exist and is disabled, which yields the
        // content-pending note.
        files.put(id("c"), JsonParser.parseString("{\"requires_quest\": \"ghost\", \"enabled\": false, " + objectives + "}"));
        // d mixes a known entry with an unknown kind, an unknown entry, an unknown discovery kind
        // and a valid structure discovery that e shares.
        files.put(id("d"), JsonParser.parseString("{\"unlock\": [\"huntik:journal/eathon/sir_lancelot/glanced\", "
                + "\"huntik:journal/nowhere/read\", \"huntik:rumour/x\", \"huntik:structure/avalon/discovered\"], " + objectives + "}"));
        files.put(id("e"), JsonParser.parseString("{\"unlock\": \"huntik:structure/avalon/discovered\", " + objectives + "}"));
        try {
            new QuestRegistry().applyParsed(files, null);
            String reply = host.run("huntik mission validate");
            // Six problems: two cycle errors, the unknown requirement and d's three bad unlocks;
            // the two notes are listed but not counted.
            assertTrue(reply.startsWith("Mission / Journal validation: 6 problem(s), 5 missions"), reply);
            for (String problem : new String[] {"huntik:a: circular prerequisite", "huntik:b: circular prerequisite",
                    "huntik:c: requires unknown mission huntik:ghost", "huntik:d: unknown journal discovery kind glanced",
                    "huntik:d: unlock names unknown journal entry nowhere", "huntik:d: unknown discovery kind huntik:rumour/x",
                    "note: huntik:c: content pending",
                    "note: discovery huntik:structure/avalon/discovered unlocks several missions: huntik:d, huntik:e"}) {
                assertTrue(reply.contains(problem), problem);
            }
        } finally {
            // The reload runs even on failure, because otherwise the registry would keep only
            // these five missions.
            reloadShippedQuests();
        }
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("huntik", path);
    }

    /**
     * Rebuilds the registry from the quest JSON files on the test classpath, using each file name
     * without .json as the path of a huntik id.
     */
    private void reloadShippedQuests() throws IOException {
        Map<ResourceLocation, JsonElement> files = new LinkedHashMap<>();
        Path dir;
        try {
            dir = Path.of(getClass().getClassLoader().getResource("data/huntik/quests").toURI());
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
        try (Stream<Path> paths = Files.list(dir)) {
            for (Path p : paths.toList()) {
                files.put(id(p.getFileName().toString().replace(".json", "")), JsonParser.parseString(Files.readString(p)));
            }
        }
        new QuestRegistry().applyParsed(files, null);
    }
}
