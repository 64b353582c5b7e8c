/*
 * Holds static lore data for Holotome artifact pages. Line pairs a text with a colour, and Entry
 * groups lines under a name and category. ENTRIES lists the datapass pages, MJOLNIR_HISTORY and
 * SCRYING_GLASS_UNIDENTIFIED are extra pages kept outside that list, and SCANNABLE maps a display
 * name to the item id that reveals it. Every collection here is built with List.of or Map.of, so
 * each is immutable, and Map.of would fail class initialisation on a duplicate key. The colours
 * are plain RGB values with no alpha byte set. Entries carry no id, so the name string is the only
 * link between pages, constants and SCANNABLE keys.
 */
package com.jalmerel.client.screen;

import java.util.List;
import java.util.Map;

/**
 * Named-artifact pages for the Holotome. Two flavours:
 * <ul>
 *   <li>{@link #ENTRIES} — <b>datapass</b> entries.</li>
 *   <li>{@link #SCANNABLE} — <b>scan</b> entries: artifact display names mapped to the id of the
 *       item that reveals them.</li>
 * </ul>
 */
public final class HolotomeArtifacts {

    /** One line of body text with its colour. */
    public record Line(String text, int color) {}

    /** A lore page entry (used both for datapass content and for a scan's reveal). */
    public record Entry(String name, String category, List<Line> lines) {}

    // Line colours
    private static final int LABEL = 0xAAAAAA, TEXT = 0xDDDDDD, GOLD = 0xFFAA00,
        RED = 0xFF7766, BLUE = 0x4FA3FF;

    /**
     * Each of these constants equals the name field of one ENTRIES item, so callers can find that
     * entry by comparing names; renaming an entry without its constant breaks the match. SCEPTRE
     * and NECKLACE also equal the SCANNABLE keys, which are written as separate literals and must
     * be kept identical.
     */
    public static final String SCEPTRE = "Sceptre of Nefertiti";
    public static final String NECKLACE = "Necklace of Tutankhamun";
    public static final String SCRYING_GLASS = "Nostradamus' Scrying Glass";
    /**
     * Matches both the ENTRIES Mjolnir page and MJOLNIR_HISTORY, since both are named Mjolnir, so
     * a lookup by name alone cannot tell those two apart. SCRYING_GLASS, by contrast, does not
     * match SCRYING_GLASS_UNIDENTIFIED, whose name is Unidentified Artifact.
     */
    public static final String MJOLNIR = "Mjolnir";

    // ---------------------------------------------------------------- datapass entries

    /** Datapass entries. */
    public static final List<Entry> ENTRIES = List.of(
        new Entry("Spear of Vlad the Impaler", "Artifact / Weapon / Key", List.of(
            new Line("Associated Figure: Vlad Dracul", GOLD),
            new Line("Associated Titan: Antedeluvian", RED),
            new Line("Function: Unlocks the Castle of Vlad Dracul.", TEXT),
            new Line("Set into the wound of the statue at the castle", LABEL),
            new Line("gate, it raises the sealed portcullis.", LABEL),
            new Line("History: Antedeluvian's Amulet was once", LABEL),
            new Line("housed within Vlad's Spear.", LABEL),
            new Line("Last kept in Klaus' underground collection.", LABEL))),
        new Entry("Heart of Vlad Dracul", "Artifact", List.of(
            new Line("Origin: Castle of Vlad Dracul", GOLD),
            new Line("Known Users: Vlad Dracul, Tantras", RED),
            new Line("Immense dark power that can amplify a Seeker,", TEXT),
            new Line("but too much of it turns against its user.", TEXT),
            new Line("Dracul's Power: amplifies Seeker magic.", LABEL),
            new Line("Ritual Power: can fuel the greatest rituals.", LABEL),
            new Line("Instability: overuse overloads the Heart.", LABEL),
            new Line("Fire Weakness: fire destabilizes it fast.", RED))),
        new Entry("Pied Pipe", "Artifact", List.of(
            new Line("An enchanted pipe associated with the Pied", TEXT),
            new Line("Piper. Its music can charm Titans that hear it.", TEXT),
            new Line("Gremlow: the melody can compel a Gremlow", GOLD),
            new Line("swarm to return to its Amulet.", LABEL),
            new Line("Conquistador: the melody can suppress the", GOLD),
            new Line("guardian's hostility while it plays.", LABEL),
            new Line("Sold by the Relic Merchant, City of Secrets.", LABEL))),
        new Entry("Sceptre of Nefertiti", "Artifact / Sceptre", List.of(
            new Line("Origin: Tomb of Nefertiti", GOLD),
            new Line("Associated Seeker: Nefertiti", GOLD),
            new Line("Known Later User: Klaus", RED),
            new Line("Contained Spell: Neverlost", BLUE),
            new Line("An ancient sceptre containing the sensory spell", TEXT),
            new Line("Neverlost: Seekers sense the magical energy of", TEXT),
            new Line("hidden Titan amulets.", TEXT),
            new Line("Sealed in the Tomb; Klaus later used his", LABEL),
            new Line("Teknonomicon to extract Neverlost from it.", LABEL))),
        new Entry("Necklace of Tutankhamun", "Unknown Artifact", List.of(
            new Line("Artifact: UNKNOWN", LABEL),
            new Line("Origin: UNKNOWN / insufficient data", LABEL),
            new Line("Analysis: NO DATA AVAILABLE", RED))),
        new Entry("Nostradamus' Scrying Glass", "Ancient Artifact / Scrying Glass", List.of(
            new Line("Original User: Nostradamus", GOLD),
            new Line("Associated Family: Casterwill", BLUE),
            new Line("Source: Nostradamus' Tower / Salon Museum", LABEL),
            new Line("Abilities: Prophecy Revelation", GOLD),
            new Line("An ancient scrying glass associated with", TEXT),
            new Line("Nostradamus' prophetic visions. It can reveal", TEXT),
            new Line("hidden quatrains and important clues when", TEXT),
            new Line("used under the proper conditions.", TEXT))),
        new Entry("Mjolnir", "Ancient Artifact / Magical Hammer", List.of(
            new Line("Original User: Thor   Source: Temple of Thor", GOLD),
            new Line("Known Users: Dante Vale, Montehue, Momax", LABEL),
            new Line("Ability: Thunder Release", BLUE),
            new Line("Incredibly heavy. Spun, it builds tremendous", TEXT),
            new Line("electrical energy; released, it can defeat", TEXT),
            new Line("even extraordinarily powerful Titans.", TEXT),
            new Line("Weight: Extreme   Full power: two Seekers", RED),
            new Line("Theory (Tersly): Lord Casterwill may have", LABEL),
            new Line("wielded it in the war against the Nullifiers.", LABEL)))
    );

    // ---------------------------------------------------------------- historical / unresolved records

    /** Mjolnir's historical record, a shorter page than the full {@link #ENTRIES} Mjolnir entry. */
    public static final Entry MJOLNIR_HISTORY = new Entry("Mjolnir", "Ancient Artifact / Magical Hammer (historical record)", List.of(
        new Line("Original User: Thor, an ancient Seeker", GOLD),
        new Line("Source: Temple of Thor, Iceland", LABEL),
        new Line("Thor's power with Mjolnir inspired legends", TEXT),
        new Line("that portrayed him as a god.", TEXT),
        new Line("Recover the artifact to learn more.", LABEL)));

    /** Record for the scrying glass before it has been identified. */
    public static final Entry SCRYING_GLASS_UNIDENTIFIED = new Entry("Unidentified Artifact", "Ancient Artifact", List.of(
        new Line("A lens of glass and gold, of great age.", TEXT),
        new Line("Origin: UNKNOWN", LABEL),
        new Line("Recover the artifact to identify it.", LABEL)));

    // ---------------------------------------------------------------- scan entries

    /** Artifact display name -> id of the item that reveals it. */
    public static final Map<String, String> SCANNABLE = Map.of(
        "Sceptre of Nefertiti", "huntik:sceptre_of_nefertiti",
        "Necklace of Tutankhamun", "huntik:necklace_of_tutankhamun");

    /**
     * The class holds only static data, so the private constructor means it is never instantiated.
     */
    private HolotomeArtifacts() {}
}
