/*
 * Tests the quest JSON parser and the loaded quest registry. Parsing goes through a helper that
 * hands a fixed id and the parsed object to QuestRegistry.parse. The error helper returns the
 * message of whatever RuntimeException the parser throws, so tests can match its wording. The
 * cases cover normalisation of ids and text, clamped counts and amounts, defaults, the checks that
 * reject bad data, and legacy progress layouts. The parser records those layouts under the quest
 * id, and QuestService.remap later applies them to stored progress.
 */
package com.jalmerel.quest;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;
import standin.Host;

class QuestParseTest {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("huntik", "parse_test");

    private static QuestDefinition parse(String json) {
        return QuestRegistry.parse(ID, JsonParser.parseString(json).getAsJsonObject());
    }

    private static String error(String json) {
        return assertThrows(RuntimeException.class, () -> parse(json)).getMessage();
    }

    @Test
    void loadedDataServesTheCodesLookups() {
        Host.start();
        // Every quest the code looks up by name must be present once the host has loaded the data.
        for (String key : List.of("the_cape_of_storms", "cape_of_storms_voyage", "the_knight_of_lancelot",
                "the_lost_titan_of_ireland", "the_legendary_titan_of_spirit", "tomb_of_nefertiti",
                "secret_of_the_amulet_of_will", "gateway_to_atlantis", "temple_of_poseidon", "the_hammer_of_thor",
                "solomons_mines", "find_avalon")) {
            assertNotNull(QuestRegistry.get("huntik:" + key), key);
        }
        // The distinct-key count equals the total only when no two loaded quests share a key.
        assertEquals(QuestRegistry.all().size(), QuestRegistry.all().stream().map(QuestDefinition::key).distinct().count());
    }

    @Test
    void parsesFieldsWithDefaultsAndQualifiedIds() {
        QuestDefinition q = parse("""
                {"giver": "NPC:Dante", "requires_quest": "intro", "locator": ["tomb", "other:site"],
                 "category": "canon", "unlock": " huntik:journal/a/read ",
                 "objectives": [{"type": " Flag ", "target": " x ", "count": 0}],
                 "rewards": [{"type": "seeker_xp", "amount": -5}]}""");
        // The giver is lower-cased, and the NPC role is the part after npc:.
        assertEquals("npc:dante", q.giver());
        assertEquals("dante", q.npcRole());
        // Bare ids such as intro and tomb gain the huntik namespace, while other:site keeps its
        // own.
        assertEquals("huntik:intro", q.requiresQuest());
        assertEquals(List.of("huntik:tomb", "other:site"), q.locator());
        assertEquals(MissionCategory.CANON, q.category());
        // An unlock given as one padded string is trimmed and wrapped in a list, and having any
        // unlock makes the quest gated.
        assertEquals(List.of("huntik:journal/a/read"), q.unlock());
        assertTrue(q.gated());
        // The objective type and target are trimmed and the type is matched regardless of case; a
        // count of 0 is raised to 1, and the reward amount of -5 is likewise raised to 1.
        assertEquals(new QuestObjective(ObjectiveType.FLAG, "x", 1, ""), q.objectives().getFirst());
        assertEquals(1, q.rewards().getFirst().amount());
        // When absent, order defaults to 1000, enabled to true and ordered to false.
        assertEquals(1000, q.order());
        assertTrue(q.enabled());
        assertFalse(q.ordered());

        QuestDefinition plain = parse("{\"objectives\": [{\"type\": \"discovery\"}], \"locator\": \" \"}");
        // With no giver the quest comes from the Holotome, and a blank locator string counts as no
        // locator at all.
        assertTrue(plain.fromHolotome());
        assertFalse(plain.hasLocator());
        assertFalse(plain.gated());
        assertEquals("", plain.requiresQuest());
    }

    @Test
    void rejectsBadGiverTypesAndEmptyObjectives() {
        // Each rejected value gets its own message naming the offending field or type.
        assertTrue(error("{\"giver\": \"villager\", \"objectives\": [{\"type\": \"flag\"}]}").contains("giver must be"));
        assertTrue(error("{\"objectives\": [{\"type\": \"dance\"}]}").contains("unknown objective type dance"));
        assertTrue(error("{\"objectives\": [{\"type\": \"flag\"}], \"rewards\": [{\"type\": \"gold\"}]}")
                .contains("unknown reward type gold"));
        assertTrue(error("{\"objectives\": []}").contains("at least one objective"));
        // A story giver with no objectives also fails to parse.
        assertThrows(RuntimeException.class, () -> parse("{\"giver\": \"story\"}"));
    }

    @Test
    void legacyLayoutsRemapStoredProgress() {
        // Besides returning the definition, parsing records the version 2 layout under this
        // quest's id, which the next lookups read.
        parse("{\"legacy_layouts\": {\"2\": [1, -1]}, \"objectives\": [{\"type\": \"flag\", \"count\": 5}, {\"type\": \"flag\"}]}");
        int[] layout = QuestRegistry.legacyLayout(ID.toString(), 2);
        assertArrayEquals(new int[] {1, -1}, layout);
        assertNull(QuestRegistry.legacyLayout(ID.toString(), 3));
        // Layout {1, -1} sends old slot 0 to new slot 1 and drops old slot 1, so {4, 1} becomes
        // {0, 4}.
        assertArrayEquals(new int[] {0, 4}, QuestService.remap(new int[] {4, 1}, new int[] {5, 5}, layout, false));
        // Without a layout, slots copy by position and new slots start at 0. With the final flag
        // set, every slot is filled to its count instead, giving {3, 5}.
        assertArrayEquals(new int[] {2, 0}, QuestService.remap(new int[] {2}, new int[] {3, 5}, null, false));
        assertArrayEquals(new int[] {3, 5}, QuestService.remap(new int[] {2}, new int[] {3, 5}, null, true));
        // A layout key that is not a number fails with NumberFormatException when it is read as a
        // version.
        assertThrows(NumberFormatException.class,
                () -> parse("{\"legacy_layouts\": {\"two\": [0]}, \"objectives\": [{\"type\": \"flag\"}]}"));
    }
}
