package com.jalmerel.spell.neverlost;

import com.jalmerel.block.entity.RelicDisplayBlockEntity;
import com.jalmerel.block.entity.WillbladeDisplayBlockEntity;
import com.jalmerel.item.TitanAmuletItem;
import com.jalmerel.item.WillbladeItem;
import com.jalmerel.network.NeverlostSignalsPayload;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.spell.catalog.SpellFx;
import com.jalmerel.titan.AmuletBond;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Neverlost — detection by clue, never xray. The caster receives BLURRY ghost
 * signals, not coordinates: no real position is ever sent. Only genuine
 * hidden-amulet anchors can pulse at all, and distance-fuzzed jitter adds noise.
 */
public final class Neverlost {

    public static final double RANGE = 48.0;
    public static final int MAX_SIGNALS = 8;
    public static final int SIGNAL_TICKS = 140;
    public static final int COLOR = 0x4FA3FF; // the Neverlost pulse

    /** Structure chest loot tables that seal an amulet: decorative chests with other tables
     *  are ignored. */
    private static final Set<ResourceLocation> SEALED_AMULET_TABLES = Set.of(
            ResourceLocation.fromNamespaceAndPath("huntik", "chests/metagolem_graveyard_reward"),
            ResourceLocation.fromNamespaceAndPath("huntik", "chests/castle/dungeon_organization"),
            ResourceLocation.fromNamespaceAndPath("huntik", "chests/castle/forge_blood_spiral"),
            ResourceLocation.fromNamespaceAndPath("huntik", "chests/castle/antedeluvian_hoard"));

    /** Kinds of anchors a signal can point at (their labels appear in the debug output). */
    public enum Kind {
        STRUCTURE("structure amulet"),
        DISPLAY("amulet display"),
        LOOSE("lost amulet");

        public final String label;

        Kind(String label) {
            this.label = label;
        }
    }

    /** One ghost signal: where it is drawn (shown) and, server-side only, where the truth is. */
    public record Signal(Kind kind, Vec3 exact, Vec3 shown, double distance, int tier, int entityId, String reason) {
    }

    public record Ignored(Vec3 at, String reason) {
    }

    public record Result(List<Signal> signals, List<Ignored> ignored) {
    }

    private Neverlost() {
    }

    /**
     * Runs a full scan without side effects on players, except that sealed chests seen in a loaded
     * chunk are registered and dead anchors are pruned. Signals come back sorted nearest first and
     * capped at MAX_SIGNALS; ignored entries are not capped.
     */
    public static Result search(ServerLevel level, LivingEntity caster) {
        Vec3 eye = caster.getEyePosition();
        List<Signal> signals = new ArrayList<>();
        List<Ignored> ignored = new ArrayList<>();
        final UUID casterId = caster.getUUID();

        // 1. On-ground amulet items within range. Another Seeker's bonded amulet
        //    answers nothing (the privacy invariant); free and your own still signal.
        AABB area = new AABB(eye, eye).inflate(RANGE);
        // The query box is a cube of half-side RANGE, so its corners reach beyond RANGE; the
        // distance check below trims it to a sphere around the eye.
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, area,
                i -> i.getItem().getItem() instanceof TitanAmuletItem)) {
            // The point is lifted a quarter block so the glow sits on the item rather than in the
            // ground.
            Vec3 pos = item.position().add(0, 0.25, 0);
            double d = pos.distanceTo(eye);
            if (d > RANGE) continue;
            Optional<AmuletBond.Owner> owner =
                    AmuletBond.owner(item.getItem());
            // An unbonded amulet has no owner and falls through to a signal; only an owner other
            // than the caster hides it.
            if (owner.isPresent() && !owner.get().uuid().equals(casterId)) {
                ignored.add(new Ignored(pos, "bonded to another Seeker (privacy)"));
                continue;
            }
            signals.add(signal(Kind.LOOSE, pos, d, item.getId(),
                    owner.isPresent() ? "your own dropped amulet" : "unbonded amulet on the ground"));
        }

        // 2. Display anchors: known list plus any loaded container/display seen just now.
        BlockPos center = BlockPos.containing(eye);
        // Copied into a mutable set so anchors re-seen in the chunk walk below can be removed,
        // leaving only those to verify in step 2b.
        Set<BlockPos> knownExtra = new HashSet<>(NeverlostTargets.near(level, center, RANGE));
        // With RANGE 48 this gives 3, so a 7 by 7 chunk square around the caster's chunk is
        // walked, covering at least 48 blocks each way.
        int cr = (int) Math.ceil(RANGE / 16.0);
        int ccx = center.getX() >> 4, ccz = center.getZ() >> 4;
        for (int cx = ccx - cr; cx <= ccx + cr; cx++) {
            for (int cz = ccz - cr; cz <= ccz + cr; cz++) {
                // getChunkNow returns only chunks already loaded, so the scan never loads or
                // generates chunks; unloaded chunks are skipped.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue;
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    BlockPos bp = be.getBlockPos();
                    double d = Vec3.atCenterOf(bp).distanceTo(eye);
                    if (d > RANGE) continue;
                    // A non-null loot table means the chest has not yet rolled its loot, so its
                    // contents cannot be read and the table alone identifies it.
                    if (be instanceof RandomizableContainer ranc && ranc.getLootTable() != null) {
                        // Unopened structure chests. Only those with a SEALED loot table carry
                        // an amulet anchor; chests with any other loot table are skipped.
                        ResourceKey<?> table = ranc.getLootTable();
                        if (SEALED_AMULET_TABLES.contains(table.location())) {
                            NeverlostTargets.register(level, bp); // auto-discover
                            // Removed so step 2b does not signal the same chest a second time.
                            knownExtra.remove(bp);
                            signals.add(signal(Kind.STRUCTURE, Vec3.atCenterOf(bp), d, -1,
                                    "sealed structure chest that holds an amulet"));
                        }
                    } else if (be instanceof WillbladeDisplayBlockEntity wd && wd.hasWillblade()) {
                        ItemStack amulet = WillbladeItem
                                .getSlottedAmulet(wd.displayedWillblade(), level.registryAccess());
                        // The display only signals when a Titan is slotted; an amulet with no
                        // Titan gives nothing here.
                        if (WillbladeItem.getSlottedTitan(wd.displayedWillblade()) != null) {
                            // Privacy: another Seeker's displayed amulet stays dark.
                            if (!amulet.isEmpty() && AmuletBond.owner(amulet)
                                    .filter(o -> !o.uuid().equals(casterId)).isPresent()) {
                                ignored.add(new Ignored(Vec3.atCenterOf(bp),
                                        "display amulet bonded to another Seeker (privacy)"));
                                continue;
                            }
                            signals.add(signal(Kind.DISPLAY, Vec3.atCenterOf(bp).add(0, 0.6, 0), d, -1,
                                    "Titan amulet set in a displayed Willblade"));
                        }
                    } else if (be instanceof RelicDisplayBlockEntity rd && rd.hasRelic()
                            && rd.relic().getItem() instanceof TitanAmuletItem) {
                        // Privacy: another Seeker's amulet on a pedestal stays dark, as on Willblade displays.
                        if (AmuletBond.owner(rd.relic())
                                .filter(o -> !o.uuid().equals(casterId)).isPresent()) {
                            ignored.add(new Ignored(Vec3.atCenterOf(bp),
                                    "pedestal amulet bonded to another Seeker (privacy)"));
                            continue;
                        }
                        signals.add(signal(Kind.DISPLAY, Vec3.atCenterOf(bp).add(0, 0.6, 0), d, -1,
                                "Titan amulet on a pedestal"));
                    }
                }
            }
        }
        // 2b. Structure anchors discovered earlier but not re-seen this scan: verify they're
        // still real (chunk loaded + still holding an amulet), so dead anchors self-prune.
        for (BlockPos bp : knownExtra) {
            // Anchors in unloaded chunks are kept as they are; they can only be checked or pruned
            // once loaded.
            if (!level.isLoaded(bp)) continue;
            BlockEntity be = level.getBlockEntity(bp);
            if (be == null) {
                NeverlostTargets.unregister(level, bp);
                continue;
            }
            // Still an unopened loot chest: skip it.
            if (be instanceof RandomizableContainer ranc && ranc.getLootTable() != null) {
                continue;
            }
            if (be instanceof Container c && holdsHiddenAmulet(c, casterId)) {
                double d = Vec3.atCenterOf(bp).distanceTo(eye);
                if (d <= RANGE) {
                    signals.add(signal(Kind.STRUCTURE, Vec3.atCenterOf(bp), d, -1,
                            "structure chest still holding an amulet"));
                }
            } else if (be instanceof Container) {
                // A container holding no amulet the caster may see is dropped, including one that
                // holds only another Seeker's bonded amulet.
                NeverlostTargets.unregister(level, bp); // anchor now empty: stop tracking
            }
        }

        // Sorting before the cut keeps the nearest MAX_SIGNALS; a fresh list is made so the result
        // does not hold a view of the larger one.
        signals.sort(Comparator.comparingDouble(Signal::distance));
        if (signals.size() > MAX_SIGNALS) {
            signals = new ArrayList<>(signals.subList(0, MAX_SIGNALS));
        }
        return new Result(signals, ignored);
    }

    /**
     * True on the first amulet that is unbonded or bonded to the caster; an empty container gives
     * false.
     */
    private static boolean holdsHiddenAmulet(Container c, UUID casterId) {
        // Privacy: only YOUR OWN undiscovered amulets pulse for you (unbonded counts as yours) —
        // another Seeker's sealed find stays dark even once it's been claimed.
        for (int i = 0; i < c.getContainerSize(); i++) {
            ItemStack stack = c.getItem(i);
            if (stack.getItem() instanceof TitanAmuletItem
                    && AmuletBond.owner(stack)
                            .map(o -> o.uuid().equals(casterId)).orElse(true)) {
                return true;
            }
        }
        return false;
    }

    /** Distance → tier and a fuzz offset; the offset is deterministic in the true position so
     *  repeated identical scans don't shimmer, and always bounded by the tier's fuzz radius. */
    private static Signal signal(Kind kind, Vec3 exact, double dist, int entityId, String reason) {
        // Under 8 blocks is tier 2 with no fuzz; under 24 is tier 1 with up to 2.5 blocks of
        // offset; farther is tier 0 with up to 6. For example, 30 blocks gives tier 0.
        int tier = dist < 8 ? 2 : dist < 24 ? 1 : 0;
        double fuzz = tier == 2 ? 0.0 : tier == 1 ? 2.5 : 6.0;
        // The hash depends only on the floored true position, so the same anchor always gets the
        // same offset and the glow does not jump between casts.
        long h = pack(Math.floor(exact.x), Math.floor(exact.y), Math.floor(exact.z));
        h = h ^ (h >>> 29);
        // The low 16 bits pick a horizontal angle from 0 to 2π, and the next 16 pick a vertical
        // factor from -1 to 1. Vertical offset is half the fuzz, so a tier 0 signal moves at most
        // 3 blocks up or down and 6 sideways.
        double angle = ((h & 0xFFFF) / 65535.0) * Math.PI * 2.0;
        double vertical = (((h >>> 16) & 0xFFFF) / 65535.0) * 2.0 - 1.0;
        Vec3 shown = exact.add(Math.cos(angle) * fuzz, vertical * fuzz * 0.5, Math.sin(angle) * fuzz);
        // An entity id is only passed on at tier 2; a farther signal carries -1, so no entity can
        // be singled out from afar.
        return new Signal(kind, exact, shown, dist, tier, tier == 2 ? entityId : -1, reason);
    }

    private static long pack(double a, double b, double c) {
        // Multiplication may overflow silently; that is fine here, since only the bit mix is used.
        return Double.doubleToLongBits(a) * 31 + Double.doubleToLongBits(b) * 17 + Double.doubleToLongBits(c);
    }

    /** Casts: plays the aura and audio cue, sends the caster the fuzzed signals and a
     *  summary message. */
    public static boolean cast(ServerLevel level, LivingEntity caster) {
        Result r = search(level, caster);
        // Aura around the caster. Nothing here ever sends the true block position to the client.
        SpellFx.at(level, SpellFx.RING, SpellDefinition.NEVERLOST, caster.position().add(0, 0.2, 0), new Vec3(0, 1, 0), 10, 24);
        SpellFx.at(level, SpellFx.RING, SpellDefinition.NEVERLOST, caster.position().add(0, 1.2, 0), new Vec3(0, 1, 0), 7, 18);
        level.playSound(null, caster.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 0.8f, 0.6f);
        level.playSound(null, caster.blockPosition(), SoundEvents.BEACON_AMBIENT,
                SoundSource.PLAYERS, 0.9f, 1.4f);
        if (caster instanceof ServerPlayer sp) {
            // Glows are personal: only this caster receives the fuzzed ghost signals. The true
            // block position stays server-side — only the fuzzed `shown` coordinates are sent.
            java.util.List<NeverlostSignalsPayload.Entry> entries = new java.util.ArrayList<>();
            for (Signal s : r.signals()) {
                entries.add(new NeverlostSignalsPayload.Entry(
                        (float) s.shown().x, (float) s.shown().y, (float) s.shown().z,
                        s.tier(), s.entityId(), Math.max(1, ((int) (s.distance() * 0.6)))));
            }
            PacketDistributor.sendToPlayer(sp,
                    new NeverlostSignalsPayload(SIGNAL_TICKS, entries));
            sp.displayClientMessage(Neverlost.feedback(caster, r.signals()), true);
        }
        // Always reports success, even when nothing is found.
        return true;
    }

    private static Component feedback(LivingEntity caster, List<Signal> signals) {
        if (signals.isEmpty()) {
            return Component.translatable("message.huntik.neverlost.none").withStyle(ChatFormatting.AQUA);
        }
        Signal first = signals.get(0);
        String tier = first.tier() == 2 ? "message.huntik.neverlost.very_strong"
                : first.tier() == 1 ? "message.huntik.neverlost.strong"
                : "message.huntik.neverlost.faint";
        // The direction uses the fuzzed position, so the words match the glow the player sees
        // rather than the true spot.
        Component dir = direction(caster, first.shown());
        return Component.translatable("message.huntik.neverlost.found",
                signals.size(), Component.translatable(tier), dir).withStyle(ChatFormatting.AQUA);
    }

    /** Compass-free terse relative direction (accessible: words, not arrows). */
    private static Component direction(LivingEntity caster, Vec3 target) {
        Vec3 eye = caster.getEyePosition();
        double dx = target.x - eye.x, dz = target.z - eye.z, dy = target.y - eye.y;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        // Above or below is only reported when the vertical gap is over 4 blocks and larger than
        // the horizontal one; otherwise a horizontal word is used.
        if (dy < -4 && -dy > horiz) return Component.translatable("message.huntik.neverlost.dir.below");
        if (dy > 4 && dy > horiz) return Component.translatable("message.huntik.neverlost.dir.above");
        double yaw = Math.toRadians(caster.getYRot());
        // Forward vector for Minecraft yaw, where yaw 0 faces +Z. Dividing by the horizontal
        // distance gives unit components; the 0.0001 floor avoids dividing by zero when the target
        // is straight above or below.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double forward = (dx * fx + dz * fz) / Math.max(0.0001, horiz);
        double right = (dx * -fz + dz * fx) / Math.max(0.0001, horiz);
        // Forward beyond ±0.7, about 45 degrees, counts as ahead or behind; anything wider is
        // right or left by the sign of the side component.
        String key = forward > 0.7 ? "ahead" : forward < -0.7 ? "behind"
                : (right > 0 ? "right" : "left");
        return Component.translatable("message.huntik.neverlost.dir." + key);
    }

    // ---------- Admin diagnostic ----------

    public static List<String> describe(ServerLevel level, LivingEntity caster) {
        Result r = search(level, caster);
        List<String> lines = new ArrayList<>();
        lines.add("Caster: " + caster.getName().getString() + "   Range: " + (int) RANGE
                + " blocks   Energy: " + SpellDefinition.NEVERLOST.energyCost()
                + "   Cooldown: " + (SpellDefinition.NEVERLOST.cooldownTicks() / 20) + "s"
                + "   Registered anchors (dimension): " + NeverlostTargets.count(level));
        lines.add("Valid targets: " + r.signals().size() + " (cap " + MAX_SIGNALS + ")");
        for (Signal s : r.signals()) {
            // Ownership is read back from the reason text, so only reasons containing "your own"
            // show as owned by the caster.
            lines.add(String.format("  %s  %.1f blocks  tier %d  hidden=yes owned=%s  at %d %d %d  (%s)",
                    s.kind().label, s.distance(), s.tier(), s.reason().contains("your own") ? "you" : "no",
                    (int) Math.floor(s.exact().x), (int) Math.floor(s.exact().y), (int) Math.floor(s.exact().z),
                    s.reason()));
        }
        for (Ignored i : r.ignored()) {
            lines.add(String.format("  ignored at %d %d %d: %s",
                    (int) Math.floor(i.at().x), (int) Math.floor(i.at().y), (int) Math.floor(i.at().z), i.reason()));
        }
        return lines;
    }
}
