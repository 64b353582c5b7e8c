package com.jalmerel.artifact.mjolnir;

import com.jalmerel.advancement.HuntikCriteria;
import com.jalmerel.prophecy.ProphecyService;
import com.jalmerel.story.DiscoveryService;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The hammer's weight: anyone may pick it up, nobody moves fast with it.
 *
 * Any player holding Mjolnir cannot sprint and gets a movement and jump cut,
 * except while a shared charge is running or while spectating.
 */
@EventBusSubscriber(modid = "huntik")
public final class MjolnirWeight {

    private static final ResourceLocation SPEED_ID =
            ResourceLocation.fromNamespaceAndPath("huntik", "mjolnir_weight");
    private static final ResourceLocation JUMP_ID =
            ResourceLocation.fromNamespaceAndPath("huntik", "mjolnir_weight_jump");

    /** Persisted on the player: whether Mjolnir was held on the last tick. */
    private static final String HELD_TAG = "huntik:mjolnir_held";

    private MjolnirWeight() {}

    /** Prophecy mark set whenever Mjolnir is lifted. */
    public static final String MJOLNIR_IDENTIFIED = "mjolnir_identified";
    public static final String QUEST = "huntik:the_hammer_of_thor";

    /** Whether the player holds Mjolnir in either hand. */
    public static boolean holds(Player player) {
        return MjolnirArtifact.heldHand(player) != null;
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        boolean held = holds(player);
        if (held) {
            // Runs on client and server alike, so neither side lets a sprint begin.
            player.setSprinting(false); // cheap, and enforces "cannot sprint"
        }
        if (!(player instanceof ServerPlayer sp)) {
            return;
        }
        // Lift the generic heft while a co-op or full charge is up, so the
        // charge's own handling is not stacked with this penalty.
        MjolnirCharge.Session session = MjolnirCharge.sessionOf(sp);
        // Only the co-op and full states lift the penalty; the prepare and solo stages keep the
        // weight.
        boolean charging = session != null && (session.state == MjolnirCharge.State.COOP_CHARGE
                || session.state == MjolnirCharge.State.FULL);
        // Off for spectators too, since they can still hold an item and must move freely.
        apply(sp, held && !charging && !sp.isSpectator());
        // Each new lift plays the lift sounds; the message and advancement fire only the first time.
        boolean wasHeld = sp.getPersistentData().getBoolean(HELD_TAG);
        // Only a change of held state counts, so keeping the hammer in hand never replays the
        // lift.
        if (held != wasHeld) {
            sp.getPersistentData().putBoolean(HELD_TAG, held);
            // Putting the hammer away only clears the flag; lift runs just on the rising edge.
            if (held) {
                lift(sp);
            }
        }
    }

    private static final String FELT_TAG = "huntik:mjolnir_felt";

    /** Mjolnir rising into a hand: sounds for everyone nearby, and discovery marks for the holder. */
    private static void lift(ServerPlayer player) {
        player.serverLevel().playSound(null, player.blockPosition(),
                SoundEvents.NETHERITE_BLOCK_PLACE, SoundSource.PLAYERS, 1f, 0.5f);
        player.serverLevel().playSound(null, player.blockPosition(),
                SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.PLAYERS, 0.8f, 0.6f);
        // The felt flag is never cleared here, so the message and advancement fire once per
        // player.
        if (!player.getPersistentData().getBoolean(FELT_TAG)) {
            player.getPersistentData().putBoolean(FELT_TAG, true);
            player.displayClientMessage(Component.translatable("message.huntik.mjolnir.heavy")
                    .withStyle(ChatFormatting.GOLD), false);
            HuntikCriteria.fire(player, "mjolnir_lifted");
        }
        // Prophecy and discovery marks are set on every lift, so these calls must tolerate
        // repeats.
        ProphecyService.mark(player, MJOLNIR_IDENTIFIED);
        DiscoveryService.discover(player, DiscoveryService.artifactIdentified("mjolnir"));
    }

    public static void apply(Player player, boolean on) {
        set(player.getAttribute(Attributes.MOVEMENT_SPEED), SPEED_ID, -0.40, on);
        set(player.getAttribute(Attributes.JUMP_STRENGTH), JUMP_ID, -0.15, on);
    }

    /**
     * Adds or removes the modifier only when its state differs, so calling this every tick adds
     * nothing twice.
     */
    private static void set(AttributeInstance attr, ResourceLocation id, double amount, boolean on) {
        if (attr == null) {
            return;
        }
        if (on && !attr.hasModifier(id)) {
            // ADD_MULTIPLIED_TOTAL scales the final value: −0.40 leaves 60% of movement speed and
            // −0.15 leaves 85% of jump strength.
            attr.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        } else if (!on && attr.hasModifier(id)) {
            attr.removeModifier(id);
        }
    }

    // Transient modifiers don't persist; clear them on exit events for cleanliness.
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removing the held flag makes the next hold count as a new lift, so the lift sounds play
        // again.
        apply(event.getEntity(), false);
        event.getEntity().getPersistentData().remove(HELD_TAG);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        apply(event.getEntity(), false);
        // After a respawn the new player starts without the modifiers; the next tick re-applies
        // them if Mjolnir is held.
        event.getEntity().getPersistentData().remove(HELD_TAG);
    }
}
