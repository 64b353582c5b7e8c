package com.jalmerel.client;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Client-side configuration.
 */
public final class HuntikClientConfig {

	public static final ModConfigSpec SPEC;

	/** Toggled in-game by the keybind; the change is saved to the config. */
	public static final ModConfigSpec.BooleanValue SHOW_SEEKER_BARS;

	static {
		ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

		// This puts the key under a "hud" section, so its full path is hud.showSeekerBars.
		builder.push("hud");
		SHOW_SEEKER_BARS = builder
				.comment("Show the Seeker level and Energy bar above the hotbar."
						+ " Toggled in-game with the Huntik keybind.")
				.define("showSeekerBars", true);
		builder.pop();

		SPEC = builder.build();
	}

	private HuntikClientConfig() {}

	/**
	 * Whether the Seeker bars should render right now. Safe to call before the
	 * config has finished loading (returns true then).
	 */
	public static boolean showSeekerBars() {
		// Until the config has loaded, the bars count as shown, matching the default of true.
		return !SPEC.isLoaded() || SHOW_SEEKER_BARS.get();
	}

	/** Flips the toggle and returns the new state; returns true if the config is not loaded. */
	public static boolean toggleSeekerBars() {
		// Before the config loads, nothing is flipped or saved, and the bars are reported as
		// shown.
		if (!SPEC.isLoaded()) {
			return true;
		}
		boolean shown = !SHOW_SEEKER_BARS.get();
		SHOW_SEEKER_BARS.set(shown);
		// Saving writes the new value to the config file, so the choice is still there after a
		// restart.
		SHOW_SEEKER_BARS.save();
		return shown;
	}
}
