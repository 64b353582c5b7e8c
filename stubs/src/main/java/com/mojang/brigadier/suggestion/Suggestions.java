// Stand-in for Brigadier's Suggestions: the completions offered for an argument (not kept).
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    public Suggestions(List<String> list) {
    }
}
