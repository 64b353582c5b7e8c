// Stand-in for NeoForge's TriState: true, false or default (leave it to the game).
package net.neoforged.neoforge.common.util;

public enum TriState {
    TRUE,
    DEFAULT,
    FALSE
}
