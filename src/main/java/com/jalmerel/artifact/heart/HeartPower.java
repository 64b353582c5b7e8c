/*
 * Keeps each player's Heart of Vlad activation in a static in-memory map keyed by player UUID.
 * Each entry is bound to one Heart stack through a UUID stored in that stack's custom data.
 * activate creates the entry. onSpellCast and onDamaged feed instability through addInstability,
 * which calls overload once the value reaches 100. The server tick loop visits every entry each
 * tick: it drops offline players, ends the activation on death, on a lost Heart or on expiry,
 * decays instability, plays the escalating effects and syncs the client every 5 ticks. end and
 * overload remove the entry and record a cooldown against the Heart's id.
 */
package com.jalmerel.artifact.heart;

import com.jalmerel.block.entity.RelicDisplayBlockEntity;
import com.jalmerel.item.HeartOfVladItem;
import com.jalmerel.network.HeartStatePayload;
import com.jalmerel.registry.ModItems;
import com.jalmerel.seeker.SeekerManager;
import com.jalmerel.spell.SpellDefinition;
import com.jalmerel.titan.TitanService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Server-owned Heart of Vlad activation state and instability engine.
 *
 * <p>Active status lives only in memory (a relog is a reset), is bound to a
 * single Heart instance by its stable "HeartId" custom-data UUID, requires
 * that the player still *hold* that exact Heart, ends on death (with
 * cooldown) and starts every activation at 10/100.
 * Instability rises on spell casts and Fire damage and decays by 1/sec
 * whenever ~1 second passes without another cast; reaching 100 overloads the
 * user (cooldown + Power drain + weakness and slowdown).</p>
 */
@EventBusSubscriber(modid = "huntik")
public final class HeartPower {

    /**
     * Only static members exist, so no instance is ever created.
     */
    private HeartPower() {
    }

    // Tuning constants kept in one place.
    /** Instability at the start of each activation. */
    public static final int START_INSTABILITY = 10;
    /** Channel duration in ticks. */
    public static final int CHANNEL_TICKS = 36;
    /** Active window after channelling. */
    public static final int DURATION = 600;
    /** Cooldown after a controlled end. */
    public static final int SAFE_COOLDOWN = 1800;
    /** Cooldown after an overload. */
    public static final int OVERLOAD_COOLDOWN = 3600;
    /** Power drain after an overload. */
    public static final int DRAIN_TICKS = 600;
    /** +35% spell damage while active. */
    public static final float SPELL_DAMAGE = 1.35F;
    /** Active spells cost 75% energy. */
    public static final double ENERGY_COST = 0.75D;

    // Distinct glow colours: hot magenta pulse, blood-red danger trace,
    // pale hot-pink high instability.
    static final DustParticleOptions MAGENTA =
            new DustParticleOptions(new Vector3f(0.95F, 0.12F, 0.62F), 1.0F);
    static final DustParticleOptions BLOOD =
            new DustParticleOptions(new Vector3f(0.62F, 0.02F, 0.08F), 0.9F);
    /**
     * HOT_PINK is the largest dust (scale 1.6) and is used for the overload burst, the 90+
     * instability glow, the arc points, a channel burned by magic Fire and powerscan markers.
     */
    static final DustParticleOptions HOT_PINK =
            new DustParticleOptions(new Vector3f(1.0F, 0.55F, 0.85F), 1.6F);

    /** In-memory active state (reset on relog by design). */
    public static final class State {
        /**
         * Id of the exact Heart stack this activation belongs to; holds() looks for it in the
         * inventory and cooldowns are recorded against it.
         */
        final UUID heart;
        /**
         * Game time when the activation began; the heartbeat in effects() is phased from this
         * tick.
         */
        final long start;
        /**
         * Kept within 0..100: addInstability caps it at 100 and decay floors it at 0.
         */
        double instability = START_INSTABILITY;
        long activeUntil;
        /**
         * Halved MIN_VALUE so that now - lastCast cannot overflow, yet stays huge and positive, so
         * "at least 20 ticks since" checks pass right away; describe also reads a negative value
         * as "never".
         */
        long lastCast = Long.MIN_VALUE / 2;
        /**
         * Starts at activation, so the first decay comes at least 20 ticks after start.
         */
        long lastDecay;
        long lastFire = Long.MIN_VALUE / 2;
        long lastLava = Long.MIN_VALUE / 2;
        long lastMagicFire = Long.MIN_VALUE / 2;
        /**
         * A negative value means the Heart was found at the last 5-tick check; otherwise it is the
         * tick when it was first found missing.
         */
        long missingSince = -1L;
        /**
         * Rounded amount of the most recent gain, kept only for describe.
         */
        int lastGain;
        String lastSpell = "-";
        /**
         * Makes the 75+ warning appear once per activation; nothing resets it when instability
         * later falls.
         */
        boolean warned;

        /**
         * The active window ends DURATION (600) ticks after start; for example, start 1000 gives
         * activeUntil 1600.
         */
        State(UUID heart, long start) {
            this.heart = heart;
            this.start = start;
            this.activeUntil = start + DURATION;
            this.lastDecay = start;
        }

        public double instability() {
            return this.instability;
        }
    }

    /**
     * Entries are added only by activate. They are removed by end, overload, clear, onLogin,
     * onStopping and by the tick loop for players who are no longer online.
     */
    private static final Map<UUID, State> ACTIVE = new HashMap<>();

    // --- Public API (server side) ------------------------------------------

    @Nullable
    public static State state(Player player) {
        // Returns null when the player has no active Heart.
        return ACTIVE.get(player.getUUID());
    }

    /**
     * Presence in the map is the only test of "active".
     */
    public static boolean active(LivingEntity entity) {
        return ACTIVE.containsKey(entity.getUUID());
    }

    /**
     * Returns 1.35 while active and 1.0 otherwise.
     */
    public static float spellDamageMultiplier(LivingEntity entity) {
        return active(entity) ? SPELL_DAMAGE : 1.0F;
    }

    /**
     * Non-positive costs and inactive users pass through unchanged. An energy of 10 while active
     * becomes round(7.5) = 8.
     */
    public static int energyCost(LivingEntity entity, int energy) {
        if (energy <= 0 || !active(entity)) {
            return energy;
        }
        // At least 1 so a positive cost can never round down to free.
        return Math.max(1, (int) Math.round(energy * ENERGY_COST));
    }

    // --- Hooks called from the spell pipeline -----------------------------

    /**
     * A spell completed successfully: small surge pulse and an instability
     * gain of 60% of the energy cost (at least 4).
     */
    public static void onSpellCast(ServerPlayer player, SpellDefinition spell) {
        State state = ACTIVE.get(player.getUUID());
        if (state == null) {
            return;
        }
        // Examples: a cost of 20 gives ceil(12.0) = 12, while a cost of 5 gives ceil(3.0) = 3,
        // which is raised to the floor of 4.
        int gain = Math.max(4, (int) Math.ceil(spell.energyCost() * 0.60D));
        // Recording the cast tick pauses instability decay in the tick loop for the next 20 ticks.
        state.lastCast = player.level().getGameTime();
        state.lastSpell = spell.id();
        player.serverLevel().sendParticles(MAGENTA, player.getX(),
                player.getY() + 1.2D, player.getZ(), 6, 0.35D, 0.25D, 0.35D, 0.0D);
        // This may reach 100 and overload, which removes the state entry just updated.
        addInstability(player, gain);
    }

    // --- Heart instance identity ------------------------------------------

    public static UUID heartId(ItemStack heart) {
        // Reads a copy of the custom data. When no HeartId is stored, a fresh random UUID is
        // written into the stack itself, so the first call on a stack changes it and later calls
        // return the same id.
        CompoundTag tag = heart.getOrDefault(DataComponents.CUSTOM_DATA,
                CustomData.EMPTY).copyTag();
        if (tag.hasUUID("HeartId")) {
            return tag.getUUID("HeartId");
        }
        UUID id = UUID.randomUUID();
        CustomData.update(DataComponents.CUSTOM_DATA, heart,
                nbt -> nbt.putUUID("HeartId", id));
        return id;
    }

    /** Remaining Heart cooldown in ticks (0 = ready). */
    public static long cooldownRemaining(MinecraftServer server, ItemStack heart) {
        // Uses overworld game time as the clock, the same clock setCooldown uses to store expiry
        // ticks.
        return HeartCooldowns.get(server).remaining(heartId(heart),
                server.overworld().getGameTime());
    }

    // --- Activation --------------------------------------------------------

    /** Instant activation. Returns false when refused. */
    public static boolean activate(ServerPlayer player, ItemStack heart) {
        // Refused when this player already has an activation or when PowerDrain refuses the
        // player.
        if (ACTIVE.containsKey(player.getUUID())) {
            return false;
        }
        if (PowerDrain.refuse(player)) {
            return false;
        }
        long now = player.level().getGameTime();
        // The State is tied to this stack's id; heartId may assign one to the stack here.
        State state = new State(heartId(heart), now);
        ACTIVE.put(player.getUUID(), state);

        ServerLevel level = player.serverLevel();
        level.playSound(null, player.blockPosition(), SoundEvents.WARDEN_HEARTBEAT,
                SoundSource.PLAYERS, 1.2F, 0.6F);
        level.playSound(null, player.blockPosition(), SoundEvents.RESPAWN_ANCHOR_CHARGE,
                SoundSource.PLAYERS, 0.9F, 0.55F);
        level.sendParticles(MAGENTA, player.getX(), player.getY() + 1.0D, player.getZ(),
                40, 0.6D, 0.7D, 0.6D, 0.0D);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, player.getX(), player.getY() + 1.1D,
                player.getZ(), 16, 0.5D, 0.5D, 0.5D, 0.2D);
        player.displayClientMessage(
                Component.translatable("message.huntik.heart.activated"), true);
        NeoForge.EVENT_BUS.post(new HeartEvent.Activated(player));
        // The client receives the new state at once, rather than waiting for the next 5-tick sync.
        sync(player, state);
        return true;
    }

    /** Quiet deactivation (no backlash) with the safe cooldown. */
    public static void end(ServerPlayer player, String reason) {
        // Removing first makes a second call, or a call for an inactive player, do nothing.
        State state = ACTIVE.remove(player.getUUID());
        if (state == null) {
            return;
        }
        // Safe end: apply the safe cooldown.
        setCooldown(player, state.heart, SAFE_COOLDOWN);
        // On the death path the player is dead, so the cooldown still applies but the sound and
        // message are skipped.
        if (player.isAlive()) {
            player.serverLevel().playSound(null, player.blockPosition(),
                    SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.7F, 0.6F);
            player.displayClientMessage(
                    Component.translatable("message.huntik.heart.faded"), true);
        }
        // A null state sends HeartStatePayload.INACTIVE.
        sync(player, null);
    }

    /**
     * Records two cooldowns. One is an absolute expiry tick per Heart id in HeartCooldowns:
     * overworld time 1000 plus SAFE_COOLDOWN gives 2800. The other is the player's item cooldown
     * on the Heart item type.
     */
    private static void setCooldown(ServerPlayer player, UUID heartId, int ticks) {
        MinecraftServer server = player.getServer();
        HeartCooldowns.get(server).set(heartId, server.overworld().getGameTime() + ticks);
        player.getCooldowns().addCooldown(ModItems.HEART_OF_VLAD.get(), ticks);
    }

    // --- Instability -------------------------------------------------------

    public static void addInstability(ServerPlayer player, double amount) {
        // Has no effect when the player is not active.
        State state = ACTIVE.get(player.getUUID());
        if (state == null) {
            return;
        }
        state.instability = Math.min(100.0D,
                state.instability + amount);
        // For example, an amount of 12.4 is stored as 12.
        state.lastGain = (int) Math.round(amount);
        if (state.instability >= 75.0D && !state.warned) {
            state.warned = true;
            player.displayClientMessage(
                    Component.translatable("message.huntik.heart.unstable"), false);
        }
        // At 100 the overload path removes the state and sends the inactive sync itself, so the
        // normal sync only runs below 100.
        if (state.instability >= 100.0D) {
            overload(player, DRAIN_TICKS, false);
        } else {
            sync(player, state);
        }
    }

    /** Resets instability and re-applies the given value (clamped to 0..100). */
    public static void setInstability(ServerPlayer player, double value) {
        // Zeroing first and then adding sends the value through the same warning and overload
        // checks. A request of 150 is clamped to 100 and overloads at once.
        State state = ACTIVE.get(player.getUUID());
        if (state == null) {
            return;
        }
        state.instability = 0.0D;
        addInstability(player, Mth.clamp(value, 0.0D, 100.0D));
    }

    /**
     * Overload: an explosion-style identity with no block damage, a small
     * self-hurt tick (as magic, survivable), the full drain bundle and the
     * overload cooldown.
     */
    public static void overload(ServerPlayer player, int drainTicks, boolean ritual) {
        // Also works when nothing is active: the backlash still happens, but with no Heart id no
        // cooldown is recorded.
        State state = ACTIVE.remove(player.getUUID());
        UUID heartId = state != null ? state.heart : null;
        // The backlash runs before the cooldown is set and before the overload message and event.
        backlash(player, drainTicks);
        if (heartId != null) {
            setCooldown(player, heartId, OVERLOAD_COOLDOWN);
        }
        player.displayClientMessage(Component.translatable(ritual
                ? "message.huntik.heart.ritual_overload"
                : "message.huntik.heart.overload"), false);
        NeoForge.EVENT_BUS.post(new HeartEvent.Overloaded(player, ritual));
        sync(player, null);
    }

    /** Overload visuals + effects without changing active/cooldown state. */
    public static void backlash(ServerPlayer player, int drainTicks) {
        ServerLevel level = player.serverLevel();
        // Effects are centred one block above the player's feet.
        Vec3 centre = player.position().add(0.0D, 1.0D, 0.0D);
        // Explosion-style identity.
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, centre.x, centre.y, centre.z,
                80, 1.6D, 1.2D, 1.6D, 0.6D);
        level.sendParticles(ParticleTypes.FLASH, centre.x, centre.y, centre.z, 1, 0, 0, 0, 0);
        level.sendParticles(HOT_PINK, centre.x, centre.y, centre.z,
                70, 1.4D, 0.9D, 1.4D, 0.0D);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, centre.x, centre.y, centre.z,
                50, 1.2D, 1.0D, 1.2D, 0.6D);
        level.sendParticles(ParticleTypes.SONIC_BOOM, centre.x, centre.y, centre.z,
                1, 0, 0, 0, 0);
        level.playSound(null, player.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.PLAYERS, 0.9F, 0.7F);
        level.playSound(null, player.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 0.7F, 0.6F);

        // Light, non-damaging backlash shove (knockback only).
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(4.0D),
                candidate -> candidate != player && candidate.isAlive())) {
            // Every other living entity within a 4-block-inflated box is pushed horizontally away
            // from the player, with Y zeroed. An entity almost directly above or on the player
            // (squared length under 1.0E-4) is pushed along +Z instead. Each gets 0.9 horizontal
            // and 0.35 upward.
            Vec3 away = entity.position().subtract(player.position())
                    .multiply(1.0D, 0.0D, 1.0D);
            if (away.lengthSqr() < 1.0E-4D) {
                away = new Vec3(0.0D, 0.0D, 1.0D);
            }
            Vec3 push = away.normalize().scale(0.9D);
            entity.push(push.x, 0.35D, push.z);
            // Marking the entity as hurt makes the server send the changed velocity to clients.
            entity.hurtMarked = true;
        }

        // Seeker energy is emptied, and the client is synced so its display matches.
        SeekerManager.data(player).setEnergyDirect(0.0D);
        SeekerManager.sync(player);

        // Weakness uses amplifier 1 (level II) and slowness amplifier 0, both lasting drainTicks;
        // darkness lasts a fixed 50 ticks.
        PowerDrain.apply(player, drainTicks);
        player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, drainTicks, 1));
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, drainTicks, 0));
        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 50, 0));
        // Owned Titans are recalled.
        TitanService.autoRecallOwnedTitans(player);

        // Self-hurt survivable as magic: take 20 points but keep >= 1 health.
        float health = player.getHealth();
        // Skipped in creative or at 1 health or less. The 0.01 magic hit plays the hurt feedback,
        // and then health is set directly. For example, 20 health drops to 1, 8 drops to 1 and 30
        // drops to 10.
        if (health > 1.0F && !player.isCreative()) {
            player.hurt(level.damageSources().magic(), 0.01F);
            player.setHealth(Math.max(1.0F, health - 20.0F));
        }
    }

    /** Silent removal (no sounds, no backlash, no cooldown) that also clears the Power drain. */
    public static void clear(ServerPlayer player) {
        // Unlike end, this records no cooldown, so a cleared Heart can be used again at once.
        ACTIVE.remove(player.getUUID());
        PowerDrain.clear(player);
        sync(player, null);
    }

    // --- Tick loop ---------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Skips the iterator setup on the common tick where nobody is active.
        if (ACTIVE.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        Iterator<Map.Entry<UUID, State>> iterator = ACTIVE.entrySet().iterator();
        // end removes entries from ACTIVE, and removing them during this HashMap iteration would
        // break the iterator. Those calls are collected here and run after the loop. Only
        // iterator.remove is used inside the loop.
        List<Runnable> deferred = new ArrayList<>();
        while (iterator.hasNext()) {
            Map.Entry<UUID, State> entry = iterator.next();
            // A player who is no longer online has the entry dropped silently, with no cooldown
            // and no sync.
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            State state = entry.getValue();
            if (player == null) {
                iterator.remove();
                continue;
            }
            long now = player.level().getGameTime();
            // A dead player is ended on the death path, with the safe cooldown; continue skips
            // decay and effects.
            if (!player.isAlive()) {
                deferred.add(() -> end(player, "death"));
                continue;
            }
            // Loss grace: a Heart missing for 20+ ticks ends the activation
            // safely; recovering it earlier resets the grace.
            if ((now % 5L) == 0L) {
                // Checked only on ticks divisible by 5. If the Heart is first missed at tick 100,
                // the checks at 105, 110 and 115 keep the grace, and at 120 the gap of 20 ends the
                // activation. That is up to 25 ticks after the actual loss.
                if (holds(player, state.heart)) {
                    state.missingSince = -1L;
                } else if (state.missingSince < 0L) {
                    state.missingSince = now;
                } else if (now - state.missingSince >= 20L) {
                    deferred.add(() -> end(player, "lost"));
                    continue;
                }
            }
            // Reaching activeUntil (start + 600) ends the activation on the safe path.
            if (now >= state.activeUntil) {
                deferred.add(() -> end(player, "expired"));
                continue;
            }
            // Decay 1/sec only while the player has not cast for >= 1s.
            if (now - state.lastCast >= 20L && now - state.lastDecay >= 20L) {
                // Trace for a cast at tick 200. Ticks 200 to 219 fall into the else branch and
                // keep moving lastDecay, leaving it at 219. At tick 220 the cast gap is 20 but the
                // decay gap is only 1, so nothing changes. The first decay comes at tick 239, and
                // then every 20 ticks.
                state.instability = Math.max(0.0D, state.instability - 1.0D);
                state.lastDecay = now;
            } else if (now - state.lastCast < 20L) {
                // While a cast is recent, lastDecay is pushed forward, so decay restarts only a
                // full 20 ticks after the pause ends.
                state.lastDecay = now;
            }
            effects(player, state, now);
            // The periodic sync runs only on ticks divisible by 5; changes through addInstability
            // or end sync themselves.
            if ((now % 5L) == 0L) {
                sync(player, state);
            }
        }
        // Runs the collected ends now that iteration is finished.
        deferred.forEach(Runnable::run);
    }

    /**
     * Searches the main inventory, then the offhand, then the stack carried on the cursor in an
     * open menu; armor slots are not searched.
     */
    private static boolean holds(ServerPlayer player, UUID heartId) {
        for (ItemStack stack : player.getInventory().items) {
            if (isHeart(stack, heartId)) {
                return true;
            }
        }
        for (ItemStack stack : player.getInventory().offhand) {
            if (isHeart(stack, heartId)) {
                return true;
            }
        }
        return isHeart(player.containerMenu.getCarried(), heartId);
    }

    /**
     * The item type is checked first, so heartId, which can write an id, only runs on Heart items.
     */
    private static boolean isHeart(ItemStack stack, UUID heartId) {
        return stack.getItem() instanceof HeartOfVladItem
                && heartId.equals(heartId(stack));
    }

    // --- Escalating instability effects ------------------------------------

    private static void effects(ServerPlayer player, State state, long now) {
        ServerLevel level = player.serverLevel();
        double instability = state.instability;
        double x = player.getX();
        double y = player.getY();
        double z = player.getZ();
        // The ambient pulse runs every 4 ticks at any instability: two magenta specks slightly
        // ahead of the player along the horizontal look direction, and one blood speck.
        if ((now % 4L) == 0L) {
            Vec3 look = player.getLookAngle().multiply(1.0D, 0.0D, 1.0D).normalize();
            level.sendParticles(MAGENTA, x + look.x * 0.35D, y + 1.05D, z + look.z * 0.35D,
                    2, 0.28D, 0.2D, 0.28D, 0.0D);
            level.sendParticles(BLOOD, x, y + 1.2D, z, 1, 0.25D, 0.3D, 0.25D, 0.0D);
        }
        // Spark count is instability / 25 truncated: 25 gives 1, 60 gives 2 and 99 gives 3.
        if (instability >= 25.0D && (now % 10L) == 0L) {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, y + 1.1D, z,
                    (int) (instability / 25.0D), 0.45D, 0.5D, 0.45D, 0.15D);
        }
        if (instability >= 50.0D && (now % 25L) == 0L) {
            arc(level, player);
        }
        // Stacks with the 50+ arc, so on a tick divisible by both 25 and 12, such as 300, two arcs
        // are drawn.
        if (instability >= 75.0D && (now % 12L) == 0L) {
            arc(level, player);
            level.playSound(null, player.blockPosition(), SoundEvents.LIGHTNING_BOLT_IMPACT,
                    SoundSource.PLAYERS, 0.12F, 1.9F);
        }
        if (instability >= 90.0D && (now % 8L) == 0L) {
            level.sendParticles(HOT_PINK, x, y + 1.1D, z, 6, 0.5D, 0.6D, 0.5D, 0.0D);
        }
        // Heartbeat accelerates with instability.
        int period = instability < 50.0D ? 30 : instability < 75.0D ? 20
                : instability < 90.0D ? 13 : 8;
        if (((now - state.start) % period) == 0L) {
            level.playSound(null, player.blockPosition(), SoundEvents.WARDEN_HEARTBEAT,
                    SoundSource.PLAYERS, instability < 50.0D ? 0.35F
                            : instability < 90.0D ? 0.5F : 0.7F,
                    instability < 75.0D ? 0.7F : 0.9F);
        }
    }

    /** A short jagged arc of particles around the user. */
    private static void arc(ServerLevel level, ServerPlayer player) {
        // Picks a random endpoint offset of [-1.2, 1.2) on X and Z and [-0.48, 1.12) on Y from a
        // point 1.1 above the feet.
        RandomSource random = player.getRandom();
        Vec3 origin = player.position().add(0.0D, 1.1D, 0.0D);
        Vec3 end = origin.add(
                (random.nextDouble() - 0.5D) * 2.4D,
                (random.nextDouble() - 0.3D) * 1.6D,
                (random.nextDouble() - 0.5D) * 2.4D);
        // Nine evenly spaced points, i from 0 to 8, each jittered by up to 0.075 per axis. Points
        // 0, 3 and 6 are hot pink and the other six are sparks.
        for (int i = 0; i <= 8; i++) {
            Vec3 point = origin.add(end.subtract(origin).scale(i / 8.0D))
                    .add((random.nextDouble() - 0.5D) * 0.15D,
                            (random.nextDouble() - 0.5D) * 0.15D,
                            (random.nextDouble() - 0.5D) * 0.15D);
            level.sendParticles(i % 3 == 0 ? HOT_PINK : ParticleTypes.ELECTRIC_SPARK,
                    point.x, point.y, point.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    // --- Interruption + rupture --------------------------------------------

    /**
     * Damage of 3+ or magic Fire breaks an ongoing Heart channel (magic Fire
     * also puts the Heart on cooldown); while active, lava, magic Fire and
     * Fire damage add instability at limited rates.
     */
    @SubscribeEvent
    public static void onDamaged(LivingDamageEvent.Post event) {
        // Only server players count, and only damage still above zero after reductions, since this
        // is the Post event.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || event.getNewDamage() <= 0.0F) {
            return;
        }
        DamageSource source = event.getSource();
        long now = player.level().getGameTime();
        // The channel check applies only while the player is using a Heart item. Damage of 3 or
        // more, or Fire magic of any amount, stops it.
        if (player.isUsingItem()
                && player.getUseItem().getItem() instanceof HeartOfVladItem) {
            boolean magicFire = HuntikFire.isFireMagic(source);
            if (event.getNewDamage() >= 3.0F || magicFire) {
                // Captured before stopUsingItem, which empties the use item. The main hand is the
                // fallback if the captured stack is empty.
                ItemStack channelled = player.getUseItem();
                player.stopUsingItem();
                if (magicFire) {
                    player.serverLevel().sendParticles(HOT_PINK, player.getX(),
                            player.getY() + 1.1D, player.getZ(), 25, 0.5D, 0.5D, 0.5D, 0.0D);
                    player.serverLevel().playSound(null, player.blockPosition(),
                            SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 1.0F, 0.6F);
                    // A burned channel puts that Heart on a 400-tick cooldown.
                    setCooldown(player, heartId(channelled.isEmpty()
                            ? player.getMainHandItem() : channelled), 400);
                    player.displayClientMessage(Component.translatable(
                            "message.huntik.heart.channel_burned"), true);
                } else {
                    player.displayClientMessage(Component.translatable(
                            "message.huntik.heart.channel_broken"), true);
                }
            }
        }
        // Instability gains below apply only when the Heart is active, whether or not a channel
        // was broken above.
        State state = ACTIVE.get(player.getUUID());
        if (state == null) {
            return;
        }
        // Lava is tested first and returns, so it is never also counted as Fire. It adds 20 at
        // most once per 20 ticks.
        if (source.is(DamageTypes.LAVA)) {
            if (now - state.lastLava >= 20L) {
                state.lastLava = now;
                addInstability(player, 20.0D);
            }
            return;
        }
        // Fire magic is checked before ordinary Fire, so a source matching both gets this rate: 28
        // at most once per 10 ticks. One second of constant Fire magic adds at most 56.
        if (HuntikFire.isFireMagic(source)) {
            if (now - state.lastMagicFire >= 10L) {
                state.lastMagicFire = now;
                addInstability(player, 28.0D);
            }
            return;
        }
        // Ordinary Fire adds 15 at most once per 20 ticks.
        if (HuntikFire.isFire(source) && now - state.lastFire >= 20L) {
            state.lastFire = now;
            addInstability(player, 15.0D);
        }
    }

    // --- Sync + lifecycle + diagnostics ------------------------------------

    static void sync(ServerPlayer player, @Nullable HeartPower.State state) {
        // The payload carries rounded instability (42.6 becomes 43), remaining ticks floored at 0
        // and the fixed DURATION, so the client can show a fraction.
        long now = player.level().getGameTime();
        PacketDistributor.sendToPlayer(player, state == null
                        ? HeartStatePayload.INACTIVE
                        : new HeartStatePayload(true,
                                (int) Math.round(state.instability),
                                (int) Math.max(0, state.activeUntil - now),
                                DURATION),
                new CustomPacketPayload[0]);
    }

    /**
     * Because state lives only in memory, a login discards any leftover entry without a cooldown
     * and tells the client it is inactive.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ACTIVE.remove(player.getUUID());
            sync(player, null);
        }
    }

    /**
     * Only HeartCooldowns outlives the server; all activations are dropped here.
     */
    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        ACTIVE.clear();
    }

    /**
     * 40-block scan: Heart display blocks in loaded chunks and active players
     * are marked with particles and a chat line; nearby Heart rituals are
     * scanned as well.
     */
    public static void powerscan(ServerPlayer player) {
        // Uses squared distances against 40 × 40 = 1600.
        ServerLevel level = player.serverLevel();
        BlockPos playerPos = player.blockPosition();
        int found = 0;
        double range = 40.0D;
        // 40 blocks = 2.5 chunks; scan only already-loaded chunks and only
        // inspect stored block-entity data (no chunk loading, no block scan).
        for (int cx = (playerPos.getX() >> 4) - 3; cx <= (playerPos.getX() >> 4) + 3; cx++) {
            for (int cz = (playerPos.getZ() >> 4) - 3; cz <= (playerPos.getZ() >> 4) + 3; cz++) {
                // getChunkNow returns null for chunks that are not loaded, and those are skipped
                // without loading them.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) {
                    continue;
                }
                for (BlockEntity entity : chunk.getBlockEntities().values()) {
                    // Only relic displays currently holding a Heart of Vlad are marked.
                    if (!(entity instanceof RelicDisplayBlockEntity display)
                            || !(display.relic().getItem() instanceof HeartOfVladItem)) {
                        continue;
                    }
                    if (entity.getBlockPos().distSqr(playerPos) > range * range) {
                        continue;
                    }
                    BlockPos pos = entity.getBlockPos();
                    // Burst at the display plus a guide column rising from it.
                    level.sendParticles(HOT_PINK, pos.getX() + 0.5D, pos.getY() + 1.0D,
                            pos.getZ() + 0.5D, 40, 0.35D, 0.35D, 0.35D, 0.0D);
                    for (int i = 0; i < 6; i++) {
                        level.sendParticles(MAGENTA, pos.getX() + 0.5D,
                                pos.getY() + 1.0D + i * 0.6D, pos.getZ() + 0.5D,
                                6, 0.15D, 0.1D, 0.15D, 0.0D);
                    }
                    level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                            pos.getX() + 0.5D, pos.getY() + 1.2D, pos.getZ() + 0.5D,
                            40, 0.6D, 1.2D, 0.6D, 0.05D);
                    level.playSound(null, pos, SoundEvents.WARDEN_HEARTBEAT,
                            SoundSource.BLOCKS, 1.4F, 0.5F);
                    found++;
                    // One chat line per display, using the "below" wording when the display sits
                    // more than one block below the player's Y.
                    player.displayClientMessage(Component.translatable(
                            pos.getY() < player.getY() - 1.0D
                                    ? "message.huntik.heart.scan_hidden_below"
                                    : "message.huntik.heart.scan_hidden"), false);
                }
            }
        }
        // Also marks other active players within 40 blocks; the scanning player is never included.
        for (ServerPlayer other : level.players()) {
            if (other == player || !active(other)
                    || other.distanceToSqr(player) > range * range) {
                continue;
            }
            level.sendParticles(HOT_PINK, other.getX(), other.getY() + 1.2D, other.getZ(),
                    30, 0.5D, 0.7D, 0.5D, 0.0D);
            found++;
            player.displayClientMessage(
                    Component.translatable("message.huntik.heart.scan_active"), false);
        }
        // Heart rituals within 64 blocks also count.
        if (HeartRitual.scan(player, 64.0D)) {
            // A ritual hit adds at most one to the count, however many rituals are nearby.
            found++;
        }
        // The confirmation sound plays only when at least one target was found.
        if (found > 0) {
            level.playSound(null, player.blockPosition(),
                    SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.8F, 0.5F);
        }
    }

    /** Diagnostic status line for the player's Heart. */
    public static String describe(ServerPlayer player) {
        // Reports the active state's Heart id when active; otherwise it reports the id of a Heart
        // in the main hand, which may assign one. Ids are cut to their first 8 characters.
        State state = ACTIVE.get(player.getUUID());
        long now = player.level().getGameTime();
        ItemStack main = player.getMainHandItem();
        ItemStack held = main.getItem() instanceof HeartOfVladItem
                ? main : ItemStack.EMPTY;
        // The cooldown needs a Heart in the main hand; ticks become whole seconds by integer
        // division, so 590 ticks shows as 29s.
        String cooldown = held.isEmpty() ? "(hold a Heart)"
                : cooldownRemaining(player.getServer(), held) / 20L + "s";
        // The last fire tick shows "-" while lava, Fire and Fire magic all keep their negative
        // initial values; otherwise it shows the latest of the three.
        return "Heart: " + (state == null
                ? (held.isEmpty() ? "-" : heartId(held).toString().substring(0, 8))
                : state.heart.toString().substring(0, 8))
                + " | active: " + (state != null)
                + (state == null ? "" : " | remaining: " + ((state.activeUntil - now) / 20L) + "s"
                + " | instability: " + Math.round(state.instability) + "/100"
                + " | last spell: " + state.lastSpell + " (+" + state.lastGain + ")"
                + " | last fire tick: " + (state.lastFire < 0 && state.lastMagicFire < 0
                        && state.lastLava < 0 ? "-"
                        : Math.max(state.lastFire, Math.max(state.lastLava, state.lastMagicFire))))
                + " | cooldown: " + cooldown
                + " | spell dmg x" + spellDamageMultiplier(player)
                + " | energy x" + (state == null ? 1.0D : ENERGY_COST)
                + " | power drained: " + (PowerDrain.drained(player)
                        ? (PowerDrain.remaining(player) / 20L) + "s" : "no")
                + " | ritual: " + HeartRitual.channeling(player);
    }
}
