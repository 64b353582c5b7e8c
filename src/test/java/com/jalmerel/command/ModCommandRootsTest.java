/*
 * Runs commands through Host and checks their replies by substring. It covers the root help, the
 * Titan id list, and subcommand trees joined under /huntik and other roots. It also covers
 * refusals. With host.run, a refused command comes back as text containing "error:". A source at
 * permission level 0 executed on the dispatcher directly surfaces refusals as a thrown
 * CommandSyntaxException instead.
 */
package com.jalmerel.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import org.junit.jupiter.api.Test;
import standin.Host;

/** The command roots: the help, the test lists, the trees joined from other packages, and refusals. */
class ModCommandRootsTest {
    private final Host host = Host.start();

    @Test
    void helpAndTitanListAnswer() {
        String help = host.run("huntik");
        // The reply is passed as the assertion message, so a failure prints what the help actually
        // said.
        assertTrue(help.startsWith("Huntik commands:") && help.contains("/huntik test"), help);
        String titans = host.run("huntik test titans list");
        assertTrue(titans.contains("ymir") && titans.contains("sentry_triclops") && !titans.contains("error"), titans);
    }

    @Test
    void joinedTreesAnswer() {
        // Each pair holds a command and a fragment its reply must contain; most expect a "nothing
        // here" style answer, which still proves the tree was joined and parsed.
        String[][] expected = {
            {"huntik journal status @s", "Eathon Lambert's Journal"},
            {"huntik artifact mjolnir status @s", "Mjolnir"},
            {"huntik artifact tutankhamun_necklace status @s", "Necklace of Tutankhamun"},
            {"huntik artifact sceptre status", "Sceptre of Nefertiti"},
            {"huntik artifact scrying_glass status @s", "Scrying Glass"},
            {"huntik artifact heart status @s", "Dev - Heart:"},
            {"huntik titan ymir sethp 100", "No Ymir within 64 blocks."},
            {"huntik titan sentry nostradamus nowhere", "No observatory 'nowhere'"},
            {"trial status", "King Solomon's Mines"},
            {"piedpipe status", "Pied Pipe sessions playing"},
            {"vladspear lock", "No Spear Lock within 32 blocks."},
            {"adamastor info", "Adamastor within 96 blocks"},
            {"behemoth info", "Behemoth within 96 blocks"},
            {"gremlow info", "Gremlow within 24 blocks"},
        };
        for (String[] c : expected) {
            String reply = host.run(c[0]);
            // Requiring no "error:" as well catches a command that echoes the fragment inside a
            // parse error.
            assertTrue(reply.contains(c[1]) && !reply.contains("error:"), c[0] + " -> " + reply);
        }
    }

    @Test
    void dispatcherRefusesUnknownIncompleteAndUnpermitted() {
        // These cover an unknown literal, a root stopping before its required arguments, and an
        // unknown top-level root, all refused with the same dispatcher message.
        for (String bad : new String[] {"huntik bogus", "huntik titan", "huntik test titans spawn", "nosuchroot"}) {
            assertTrue(host.run(bad).contains("error: Unknown or incomplete command"), bad);
        }
        // The same command with 100 is accepted in joinedTreesAnswer, so 226 is refused by the
        // argument itself.
        assertTrue(host.run("huntik titan ymir sethp 226").contains("error:"));
        // A permission level of 0 makes this source a guest, without the operator rights the
        // Host's own commands run with.
        CommandSourceStack guest = new CommandSourceStack(host.player(), host.player().position(), host.overworld(),
                host.server(), 0);
        for (String op : new String[] {"huntik titan ymir sethp 100", "vladspear give", "huntik titan sentry tesla"}) {
            // Executing on the dispatcher directly makes the refusal throw instead of being turned
            // into reply text.
            assertThrows(CommandSyntaxException.class, () -> host.dispatcher().execute(op, guest), op);
        }
        // The refused vladspear give must also leave no Spear of Vlad in the inventory.
        assertFalse(host.player().getInventory().contains(new net.minecraft.world.item.ItemStack(
                com.jalmerel.registry.ModItems.SPEAR_OF_VLAD.get())));
    }
}
