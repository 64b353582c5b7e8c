/*
 * Draws dust-particle visuals for a spell projectile on the server, choosing between a loose puff
 * and a sword shape by the projectile's energy style. Nothing is drawn on the client side.
 */
package com.jalmerel.titan.power;

import com.jalmerel.entity.SpellProjectileEntity;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;

import org.joml.Vector3f;

public final class PendragonEnergyVisuals {
	private static final DustParticleOptions GREEN =
			new DustParticleOptions(new Vector3f(0.20F, 1.0F, 0.35F), 0.65F);

	private PendragonEnergyVisuals() {}

	public static void render(SpellProjectileEntity projectile) {
		if (!(projectile.level() instanceof ServerLevel level)) return;
		// Style 1 draws only a scattered cloud of 8 particles and stops there.
		if (projectile.energyStyle() == 1) {
			level.sendParticles(GREEN, projectile.getX(), projectile.getY(), projectile.getZ(), 8,
					0.20D, 0.20D, 0.20D, 0.0D);
			return;
		}

		// A green sword drawn from dust particles: a vertical blade and a crossguard.
		for (int i = 0; i <= 10; i++) {
			// Eleven points from the projectile's Y up to Y + 1.4 form the blade.
			double y = projectile.getY() + i * 0.14D;
			level.sendParticles(GREEN, projectile.getX(), y, projectile.getZ(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
		}
		// Seven points spanning ±0.36 on X at Y + 1.05 form the crossguard, which always lies
		// along the world X axis.
		for (int i = -3; i <= 3; i++) {
			level.sendParticles(GREEN, projectile.getX() + i * 0.12D, projectile.getY() + 1.05D,
					projectile.getZ(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
		}
	}
}
