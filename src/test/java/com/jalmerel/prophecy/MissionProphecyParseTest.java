/*
 * Checks prophecy definitions in two ways. Once the host is started, the loaded registry must hold
 * the Avalon prophecy and point it at a quest the quest registry also knows. The static parser,
 * fed JSON through the helper with a fixed id, must fill defaults, clamp note counts and reject
 * bad line counts or malformed ids. The parsing test needs no running host, since it calls the
 * parser directly.
 */
package com.jalmerel.prophecy;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import com.jalmerel.quest.QuestRegistry;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;
import standin.Host;

class MissionProphecyParseTest {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("huntik", "parse_test");

    private static ProphecyDefinition parse(String json) {
        return ProphecyRegistry.parse(ID, JsonParser.parseString(json).getAsJsonObject());
    }

    @Test
    void shippedProphecyNamesALoadedQuest() {
        Host.start();
        ProphecyDefinition avalon = ProphecyRegistry.get(ProphecyRegistry.NOSTRADAMUS_AVALON);
        assertNotNull(avalon);
        assertNotNull(QuestRegistry.get(avalon.associatedQuest()));
        assertEquals("prophecy.huntik.nostradamus_avalon", ProphecyDefinition.langBase(avalon.key()));
    }

    @Test
    void parsesDefaultsClampsAndRejects() {
        // An empty object yields every default: the scrying glass as artifact, the quatrain stone
        // as source, no moonlight, four lines, zero notes and no associated quest.
        ProphecyDefinition plain = parse("{}");
        assertEquals(ResourceLocation.parse("huntik:nostradamus_scrying_glass"), plain.requiredArtifact());
        assertEquals(ResourceLocation.parse("huntik:quatrain_stone"), plain.source());
        assertFalse(plain.requiresMoonlight());
        assertEquals(4, plain.lines());
        assertEquals(0, plain.notes());
        assertEquals("", plain.associatedQuest());

        ProphecyDefinition full = parse("{\"conditions\": {\"moonlight\": true}, \"lines\": 8, \"notes\": 12,"
                + " \"lore_unlocks\": [\"a\", \"b\"], \"next_clue\": \"c\"}");
        assertTrue(full.requiresMoonlight());
        assertEquals(8, full.lines());
        // Notes are capped at the line count: 12 requested against 8 lines gives 8, and the
        // negative count below rises to 0.
        assertEquals(8, full.notes());
        assertEquals(List.of("a", "b"), full.loreUnlocks());
        assertEquals(0, parse("{\"notes\": -3, \"conditions\": {}}").notes());

        // Unlike notes, a line count of 0 or 9 is refused outright rather than clamped.
        assertThrows(IllegalArgumentException.class, () -> parse("{\"lines\": 0}"));
        assertThrows(IllegalArgumentException.class, () -> parse("{\"lines\": 9}"));
        // A lore entry that is not a string, and a source id with a space and a capital, both fail
        // during parsing.
        assertThrows(RuntimeException.class, () -> parse("{\"lore_unlocks\": [{}]}"));
        assertThrows(RuntimeException.class, () -> parse("{\"source\": \"Bad Id\"}"));
        assertNull(ProphecyRegistry.get(null));
    }
}
