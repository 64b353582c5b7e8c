/*
 * Checks journal entry loading. The bundled sir_lancelot entry must parse with no problems.
 * applyParsed must validate a set of hand-built JSON files, keep the valid entries sorted by
 * order, and list one message per rejected file. Because applyParsed replaces the registry's
 * entries, the second test reapplies the bundled file in finally so later tests see the shipped
 * entry again.
 */
package com.jalmerel.journal;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;
import standin.Host;

class JournalRegistryTest {
    /**
     * Builds entry ids in the huntik namespace; registry lookups later use only the path part.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("huntik", path);
    }

    @Test
    void shippedEntryLoads() {
        Host.start();
        JournalEntryDefinition entry = JournalRegistry.get("eathon/sir_lancelot");
        assertNotNull(entry);
        assertEquals("CLUE", entry.type());
        assertEquals("journal.huntik.eathon.sir_lancelot", entry.langBase());
        // The supplier builds the problem list text only if the assertion fails.
        assertTrue(JournalRegistry.problems().isEmpty(), JournalRegistry.problems()::toString);
    }

    @Test
    void applyValidatesSortsAndReportsProblems() throws Exception {
        Host.start();
        Map<ResourceLocation, JsonElement> files = new LinkedHashMap<>();
        // Surrounding spaces and lower case are accepted: " damaged " is read as DAMAGED.
        files.put(id("t/late"), JsonParser.parseString("{\"order\": 5, \"physical_state_default\": \" damaged \"}"));
        // spreads 6 is the top of the allowed 1-6 range, so this entry is kept.
        files.put(id("t/early"), JsonParser.parseString("{\"order\": 1, \"spreads\": 6, \"visible_when\": [\"huntik:x\"]}"));
        files.put(id("t/bad_state"), JsonParser.parseString("{\"physical_state_default\": \"torn\"}"));
        files.put(id("t/restored"), JsonParser.parseString("{\"physical_state_default\": \"RESTORED\"}"));
        files.put(id("t/spreads"), JsonParser.parseString("{\"spreads\": 7}"));
        files.put(id("t/no_spreads"), JsonParser.parseString("{\"spreads\": 0}"));
        files.put(id("t/visible"), JsonParser.parseString("{\"visible_when\": [{}]}"));
        files.put(id("t/array"), JsonParser.parseString("[]"));
        try {
            // Replaces the whole registry. The bundled entry is not in this map, so afterwards
            // only t/early and t/late are loaded.
            new JournalRegistry().applyParsed(files, null);
            // Sorted by order, 1 before 5, even though t/late went into the LinkedHashMap first.
            assertEquals(List.of("t/early", "t/late"), JournalRegistry.all().stream().map(JournalEntryDefinition::path).toList());
            JournalEntryDefinition late = JournalRegistry.get("t/late");
            assertEquals(PhysicalState.DAMAGED, late.defaultState());
            // A DAMAGED default makes late repairable; early, which sets no default state, is not.
            assertTrue(late.repairable());
            assertFalse(JournalRegistry.get("t/early").repairable());
            assertEquals(List.of("huntik:x"), JournalRegistry.get("t/early").visibleWhen());
            List<String> problems = JournalRegistry.problems();
            // Eight files minus the two kept leaves six rejections. That is the four checked below
            // plus t/visible, with an empty object in visible_when, and t/array, a top-level
            // array; their messages are not pinned.
            assertEquals(6, problems.size(), problems::toString);
            assertTrue(problems.contains("journal entry huntik:t/bad_state: unknown physical_state_default"));
            assertTrue(problems.contains("journal entry huntik:t/restored: an entry cannot start RESTORED"));
            assertTrue(problems.contains("journal entry huntik:t/spreads: spreads must be 1-6"));
            assertTrue(problems.contains("journal entry huntik:t/no_spreads: spreads must be 1-6"));
            // A null path gives null rather than throwing.
            assertNull(JournalRegistry.get(null));
            // The Lancelot mission's unlock now names an entry that is gone.
            String validate = Host.start().run("huntik mission validate");
            // The Lancelot mission's unlock is now reported among 7 validation problems.
            assertTrue(validate.contains("7 problem(s)"), validate);
            assertTrue(validate.contains("huntik:the_knight_of_lancelot: unlock names unknown journal entry eathon/sir_lancelot"));
        } finally {
            // Back to the shipped data.
            String file = "data/huntik/journal/eathon/sir_lancelot.json";
            // Reads the bundled JSON from the test classpath as UTF-8; try-with-resources closes
            // the reader.
            try (var reader = new InputStreamReader(getClass().getClassLoader().getResourceAsStream(file), StandardCharsets.UTF_8)) {
                // Applying this one file brings the shipped entry back for later tests.
                new JournalRegistry().applyParsed(Map.of(id("eathon/sir_lancelot"), JsonParser.parseReader(reader)), null);
            }
        }
    }
}
