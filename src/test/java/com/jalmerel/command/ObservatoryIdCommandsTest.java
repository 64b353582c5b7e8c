/*
 * Feeds a Nostradamus tower's observatory id, double-quoted, to three commands that take an
 * observatory id. Each must read the whole id. Replies show it without quotes, and a plain
 * one-word id still parses.
 */
package com.jalmerel.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import standin.Host;

/** A Nostradamus tower's observatory id, quoted, reaches the commands that take an observatory id. */
class ObservatoryIdCommandsTest {
    private final Host host = Host.start();

    @Test
    void quotedTowerIdsAndPlainWordIdsAreRead() {
        // The id holds @ and commas, which Brigadier's unquoted strings cannot carry, so only the
        // quoted form arrives as one argument.
        String tower = "\"nostradamus_tower@1,64,2\"";
        assertTrue(host.run("huntik titan sentry nostradamus " + tower).startsWith("No observatory 'nostradamus_tower@1,64,2'"));
        assertEquals("No such observatory.", host.run("huntik artifact scrying_glass observatory reset_ward " + tower));
        assertEquals("Not bound: no such observatory", host.run("huntik artifact scrying_glass observatory bind_guardian " + tower + " Dev"));
        assertTrue(host.run("huntik titan sentry nostradamus nowhere").startsWith("No observatory 'nowhere'"));
    }
}
