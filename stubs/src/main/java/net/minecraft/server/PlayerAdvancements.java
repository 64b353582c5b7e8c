// Stand-in for Minecraft's PlayerAdvancements: the criteria a player has been awarded, per advancement.
package net.minecraft.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.advancements.AdvancementHolder;

public class PlayerAdvancements {
    private final Map<AdvancementHolder, Set<String>> progress = new HashMap<>();

    public boolean award(AdvancementHolder advancement, String criterion) {
        // Records only; Minecraft also grants rewards.
        return progress.computeIfAbsent(advancement, k -> new HashSet<>()).add(criterion);
    }
}
