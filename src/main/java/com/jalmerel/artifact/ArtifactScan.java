/*
 * Runs timed artifact scans for each player on the server. start checks for a scannable artifact
 * in the hands or inventory, and for a Holotome when one is required. It then records a session
 * keyed by the player's UUID that holds the artifact's item type. On each server tick, onTick
 * advances every session, looks up that item type again and plays the sweep effects. After
 * DURATION ticks it hands the stack to complete, which prints the readout and passes any extracted
 * spell to grant. A session is dropped without completing if the player is offline or dead, or if
 * no matching stack can be found.
 */
package com.jalmerel.artifact;

import com.jalmerel.item.HolotomeBlockItem;
import com.jalmerel.item.HolotomeItem;
import com.jalmerel.item.SceptreOfNefertitiItem;
import com.jalmerel.registry.ModItems;
import com.jalmerel.seeker.SeekerManager;
import com.jalmerel.spell.SpellCasting;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.spell.catalog.SpellFx;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "huntik")
public final class ArtifactScan {

    /**
     * Number of ticks a session must reach before complete runs; the tick that brings the count to
     * 50 finishes the scan.
     */
    public static final int DURATION = 50; // 2.5 s

    /** {@code item} = the exact artifact being scanned; survives it changing position. */
    private record Session(ArtifactSpellContainer.TomeType tome, int ticks, Item item) {}
    /**
     * Holds at most one session per player UUID, because start refuses a second one; onTick
     * removes entries only through its iterator.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private ArtifactScan() {
    }

    /**
     * {@code expected} (optional): restrict to that exact item, so a running session keeps
     * resolving its bound artifact rather than "whatever is in hand".
     */
    public static ItemStack findArtifact(ServerPlayer p, @Nullable Item expected) {
        // Main hand is checked before off hand, and both before the inventory, so a held artifact
        // wins over a carried one. With expected set, any stack of that item type matches, not one
        // particular stack.
        ItemStack main = p.getMainHandItem(), off = p.getOffhandItem();
        for (ItemStack s : new ItemStack[] { main, off }) {
            if (s.getItem() instanceof ArtifactScanProfile
                    && (expected == null || s.is(expected))) return s;
        }
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.getItem() instanceof ArtifactScanProfile
                    && (expected == null || s.is(expected))) return s;
        }
        // Callers test isEmpty rather than null when nothing matches.
        return ItemStack.EMPTY;
    }

    public static ItemStack findArtifact(ServerPlayer p) {
        return findArtifact(p, null);
    }

    /**
     * Either the Holotome item or its block item anywhere in the inventory counts.
     */
    public static boolean hasHolotome(ServerPlayer p) {
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.getItem() instanceof HolotomeItem || s.getItem() instanceof HolotomeBlockItem) return true;
        }
        return false;
    }

    /** @param skipTomeCheck skip the Holotome-in-inventory requirement for Holotome scans. */
    public static boolean start(ServerPlayer p, ArtifactSpellContainer.TomeType tome, boolean skipTomeCheck) {
        // A null withItem lets findArtifact accept the first scannable artifact of any type.
        return start(p, tome, skipTomeCheck, null);
    }

    /** Start scanning the first artifact found, or the specific {@code withItem}. */
    public static boolean start(ServerPlayer p, ArtifactSpellContainer.TomeType tome, boolean skipTomeCheck,
                                 @Nullable Item withItem) {
        // The tome check only applies to items that also implement ArtifactSpellContainer; an item
        // that is only an ArtifactScanProfile passes for every tome type.
        ItemStack art = findArtifact(p, withItem);
        if (art.isEmpty() || (art.getItem() instanceof ArtifactSpellContainer h && !h.canBeScannedBy(tome))) {
            p.displayClientMessage(Component.translatable("message.huntik.sceptre.scan_no_artifact"), true);
            return false;
        }
        if (!skipTomeCheck && tome == ArtifactSpellContainer.TomeType.HOLOTOME && !hasHolotome(p)) {
            p.displayClientMessage(Component.translatable("message.huntik.sceptre.scan_no_tome"), true);
            return false;
        }
        // A scan already running makes start return false with no message and leaves the existing
        // session untouched.
        if (SESSIONS.containsKey(p.getUUID())) return false;
        // Only the item type is bound, not the stack, so the scan follows that artifact when it
        // moves between slots.
        SESSIONS.put(p.getUUID(), new Session(tome, 0, art.getItem()));
        p.serverLevel().playSound(null, p.blockPosition(), SoundEvents.BEACON_ACTIVATE,
                SoundSource.PLAYERS, 0.7F, 1.6F);
        p.displayClientMessage(Component.translatable("message.huntik.sceptre.scan_start")
                .withStyle(ChatFormatting.AQUA), true);
        return true;
    }

    public static boolean scanning(ServerPlayer p) {
        return SESSIONS.containsKey(p.getUUID());
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post event) {
        if (SESSIONS.isEmpty()) return;
        Iterator<Map.Entry<UUID, Session>> it = SESSIONS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Session> e = it.next();
            // getPlayer gives null for a player who is no longer online, so that session is
            // discarded without a message.
            ServerPlayer p = event.getServer().getPlayerList().getPlayer(e.getKey());
            if (p == null || !p.isAlive()) {
                it.remove();
                continue;
            }
            ItemStack art = findArtifact(p, e.getValue().item());
            if (art.isEmpty()) { // got removed mid-scan
                p.displayClientMessage(Component.translatable("message.huntik.sceptre.scan_interrupted"), true);
                it.remove();
                continue;
            }
            int t = e.getValue().ticks() + 1;
            // Session is an immutable record, so the entry's value is replaced; setValue is
            // allowed while iterating. The first tick after start moves ticks from 0 to 1.
            e.setValue(new Session(e.getValue().tome(), t, e.getValue().item()));
            scanVisual(p.serverLevel(), p, t);

            // The entry is removed before complete, so scanning already reports false while the
            // results are issued. The stack found on this tick is the one scanned.
            if (t >= DURATION) {
                it.remove();
                complete(p, art, e.getValue().tome());
            }
        }
    }

    /**
     * Every 5 ticks a ring follows a triangle wave over 20 ticks: at t = 5, 10, 15 and 20 the
     * phase is .25, .5, .75 and 0, giving lift .5, 1, .5 and 0. Lift 1 places the ring at body
     * height plus .3 above the feet. Enchant particles appear every 2 ticks. The chime every 10
     * ticks rises in pitch from 1.3 at t = 10 to 1.7 at t = 50.
     */
    private static void scanVisual(ServerLevel level, LivingEntity caster, int t) {
        Vec3 feet = caster.position();
        // Scan bands sweeping up and down the body.
        if (t % 5 == 0) {
            double phase = (t % 20) / 20.0;
            double lift = phase < .5 ? phase * 2 : (1 - phase) * 2;
            Vec3 band = feet.add(0, 0.1 + lift * (caster.getBbHeight() + .2), 0);
            SpellFx.at(level, SpellFx.RING, SpellDefinition.NEVERLOST, band, new Vec3(0, 1, 0), .9f, 8);
        }
        Vec3 head = SceptreOfNefertitiItem.headPosition(caster);
        if (t % 2 == 0) {
            level.sendParticles(ParticleTypes.ENCHANT, head.x, head.y, head.z,
                    4, .3, .3, .3, .4);
        }
        if (t % 10 == 0) {
            level.playSound(null, caster.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.PLAYERS, .6F, 1.2F + (t / 100f));
        }
    }

    private static void complete(ServerPlayer p, ItemStack art, ArtifactSpellContainer.TomeType tome) {
        // The cast holds because findArtifact only returns stacks whose item implements
        // ArtifactScanProfile.
        ArtifactScanProfile h = (ArtifactScanProfile) art.getItem();
        ServerLevel level = p.serverLevel();

        SpellDefinition spell = h.spellExtractedBy(tome, art);
        // With no extracted spell, the flash falls back to NEVERLOST and the deactivate sound
        // plays instead of the select sound.
        SpellFx.at(level, SpellFx.FLASH, spell != null ? spell : SpellDefinition.NEVERLOST,
                SceptreOfNefertitiItem.headPosition(p), Vec3.ZERO, 1.2f, 10);
        level.playSound(null, p.blockPosition(), spell != null
                ? SoundEvents.BEACON_POWER_SELECT : SoundEvents.BEACON_DEACTIVATE,
                SoundSource.PLAYERS, 0.9F, 1.5F);
        // These messages use false, so they go to chat rather than the action bar: the header
        // first, then each readout line in order.
        p.displayClientMessage(Component.translatable("message.huntik.scan.header", art.getHoverName())
                .withStyle(ChatFormatting.AQUA), false);
        for (Component line : h.scanResult(tome, art)) {
            p.displayClientMessage(line, false);
        }
        // The extracted spell is learned and handed out as a spell item.
        if (spell != null) grant(p, spell);
    }

    /** Issue (or re-issue, when the item was lost) a spell item. */
    public static void grant(ServerPlayer p, SpellDefinition spell) {
        if (SeekerManager.knowsSpell(p, spell)) {
            if (!SpellCasting.hasSpellItem(p, spell)) {
                ItemStack scroll = new ItemStack(ModItems.spell(spell));
                if (!p.getInventory().add(scroll)) p.drop(scroll, false);
                p.displayClientMessage(Component.translatable("message.huntik.spell.recovered",
                        spell.displayName()), false);
            } else {
                p.displayClientMessage(Component.translatable("message.huntik.sceptre.already_known",
                        spell.displayName()).withStyle(ChatFormatting.GRAY), false);
            }
            return;
        }
        if (!SeekerManager.tryLearnSpell(p, spell)) return;
        ItemStack scroll = new ItemStack(ModItems.spell(spell));
        if (!p.getInventory().add(scroll)) p.drop(scroll, false);
        p.displayClientMessage(Component.translatable("message.huntik.spell.learned",
                spell.displayName()), false);
    }


    /**
     * Gives text such as "HOLOTOME scan 12/50" from the enum's name, or null when the player has
     * no session.
     */
    public static @Nullable String describe(ServerPlayer p) {
        Session s = SESSIONS.get(p.getUUID());
        return s == null ? null : s.tome() + " scan " + s.ticks() + "/" + DURATION;
    }
}
