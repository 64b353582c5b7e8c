/*
 * Runs the quest logic of the Atlantis dimension on the server. The golden doors queue a trip in
 * TRAVEL, which the player-tick handler carries out. Talking to the spirit reports progress, and
 * touching the throne, table, arena and truth zone drives four trials whose results are stored as
 * bits in AtlantisProgress. Per-player state lives in static maps keyed by player UUID, which
 * cleanup clears on death, logout, leaving the dimension, /atlantis return and reset. Riddle
 * clicks come back through /atlantis answer and are matched to the pending Question by its nonce,
 * while passed trials are pooled per faction in AtlantisFactionTrials. Event handlers also limit
 * breaking, placing, explosions and item use in the dimension, and cancel drops and disk loading
 * for entities tagged ACTOR_TAG.
 */
package com.jalmerel.atlantis;

import com.jalmerel.world.PlacedBlocks;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Game logic for Atlantis: the golden doors, the Atlantean Spirit, the four
 * trials (will, strength, knowledge, truth), the seal, the pedestal and the
 * Amulet of Will.
 *
 * <p>Inside the dimension only blocks placed by players can be broken, and
 * the actors spawned here drop nothing and are not loaded back from disk.</p>
 */
@EventBusSubscriber(modid = "huntik")
public final class AtlantisEvents {

    /** Tag marking anything this module put into the dimension. */
    public static final String ACTOR_TAG = "huntik_atlantis_actor";

    /**
     * Dust particle colours as RGB components from 0 to 1: PURPLE tints the Will storm swirl, and
     * GREEN marks guardian spawns, mirror calls and seal crossings.
     */
    private static final org.joml.Vector3f PURPLE = new org.joml.Vector3f(0.62f, 0.22f, 0.9f);
    private static final org.joml.Vector3f GREEN = new org.joml.Vector3f(0.3f, 1.0f, 0.6f);

    /**
     * Pending door trips keyed by player UUID; while an entry exists, further door use is ignored
     * until onPlayerTick consumes it. Like the other maps here it lives only in memory, so a
     * server restart empties it.
     */
    private static final java.util.Map<UUID, Travel> TRAVEL = new java.util.HashMap<>();
    /**
     * Running Trials of Strength by player UUID, from the moment the player steps into ARENA_START
     * until endStrength removes the entry; while any entry exists the arena barrier is kept up.
     */
    private static final java.util.Map<UUID, StrengthTrial> STRENGTH = new java.util.HashMap<>();
    /**
     * At most one open riddle or truth question per player. ask replaces it; a correct last
     * riddle, any truth answer, failKnowledge or cleanup removes it.
     */
    private static final java.util.Map<UUID, Question> QUESTIONS = new java.util.HashMap<>();
    /**
     * Game time before which a player may not restart the Trial of Knowledge, set by a failed or
     * abandoned riddle run; logout does not clear it, so logging out does not shorten the wait.
     */
    private static final java.util.Map<UUID, Long> KNOWLEDGE_COOLDOWN = new java.util.HashMap<>();

    /** A pending door trip, due at the given game time. */
    private record Travel(boolean toAtlantis, long at) {}

    /** State of one player's running Trial of Strength. */
    private static final class StrengthTrial {
        /**
         * Number of waves spawned so far, 0 before the first; strengthTick compares it with
         * WAVES.length to decide whether the trial is won.
         */
        int wave;
        /**
         * Game time at which the next wave spawns, or -1 once the current wave has spawned;
         * strengthTick reads a negative value together with an empty guardian list as a cleared
         * wave.
         */
        long nextWaveAt;
        /**
         * Set on the first spell cast during the trial; from then on spawnWave adds a reminder to
         * every wave.
         */
        boolean powers;
        /**
         * UUIDs of this trial's guardians; dead or vanished ones are pruned on each check, and
         * only an empty list lets the next wave come.
         */
        final java.util.List<UUID> guardians = new java.util.ArrayList<>();
        /** original Titan id to the id of its mirror */
        final java.util.Map<UUID, UUID> mirrors = new java.util.HashMap<>();
        /**
         * Maps a Titan definition name to the game time until which no new mirror of that species
         * is made; because the key is the species, another Titan of the same kind also has to
         * wait.
         */
        final java.util.Map<String, Long> mirrorCooldown = new java.util.HashMap<>();
    }

    /** A pending riddle or truth question; the nonce ties a clicked answer to it. */
    private record Question(boolean truth, int[] riddles, int step, int[] order, long deadline, int nonce) {}

    private AtlantisEvents() {
    }

    /**
     * True only for a non-null entity carrying ACTOR_TAG; the drop, experience and disk-load
     * handlers use it to single out entities this module spawned.
     */
    public static boolean isActor(@javax.annotation.Nullable Entity entity) {
        return entity != null && entity.getTags().contains(ACTOR_TAG);
    }

    /**
     * Compares dimension keys by identity against AtlantisRegistry.LEVEL; nearly every handler
     * here returns early when this is false.
     */
    public static boolean inAtlantis(Level level) {
        return level.dimension() == AtlantisRegistry.LEVEL;
    }

    // --- spirit messages -------------------------------------------------

    private static net.minecraft.network.chat.MutableComponent spiritLine(String key, Object... args) {
        // Builds "Name: text", with the spirit's translated name in bold aqua, the separator in
        // aqua and the translated message with its arguments in white.
        return net.minecraft.network.chat.Component
                .translatable("entity.huntik.atlantean_spirit")
                .withStyle(net.minecraft.ChatFormatting.AQUA, net.minecraft.ChatFormatting.BOLD)
                .append(net.minecraft.network.chat.Component.literal(": ")
                        .withStyle(net.minecraft.ChatFormatting.AQUA))
                .append(net.minecraft.network.chat.Component.translatable(key, args)
                        .withStyle(net.minecraft.ChatFormatting.WHITE));
    }

    /** Speaks as the Atlantean Spirit and animates the nearest spirit. */
    private static void spirit(net.minecraft.server.level.ServerPlayer player, String key, Object... args) {
        player.sendSystemMessage(spiritLine(key, args));
        // The line always goes to chat; the nearest spirit inside nearestSpirit's 40-block box is
        // animated, and when none is found only the message is sent.
        AtlanteanSpiritEntity body = nearestSpirit(player);
        if (body != null) {
            body.speak(60);
        }
    }

    /** Italic grey narration. */
    private static void narrate(net.minecraft.server.level.ServerPlayer player, String key, Object... args) {
        // Narration has no speaker prefix, which sets it apart from spirit lines.
        player.sendSystemMessage(net.minecraft.network.chat.Component.translatable(key, args)
                .withStyle(net.minecraft.ChatFormatting.GRAY, net.minecraft.ChatFormatting.ITALIC));
    }

    /** A named speaker line. */
    private static void speaker(net.minecraft.server.level.ServerPlayer player, String speakerKey,
                                net.minecraft.ChatFormatting colour, String textKey) {
        // Same layout as spiritLine, but with a caller-chosen speaker key and colour, and no
        // entity is animated.
        player.sendSystemMessage(net.minecraft.network.chat.Component.translatable(speakerKey)
                .withStyle(colour, net.minecraft.ChatFormatting.BOLD)
                .append(net.minecraft.network.chat.Component.literal(": ").withStyle(colour))
                .append(net.minecraft.network.chat.Component.translatable(textKey)
                        .withStyle(net.minecraft.ChatFormatting.WHITE)));
    }

    /** A clickable option line that runs the given command. */
    private static net.minecraft.network.chat.MutableComponent option(String command, String key) {
        // Clicking the line runs the command as the player, so riddle options call /atlantis
        // answer with the question's nonce and the clicked position; hovering shows the click
        // hint.
        return net.minecraft.network.chat.Component.literal("  [")
                .withStyle(net.minecraft.ChatFormatting.DARK_AQUA)
                .append(net.minecraft.network.chat.Component.translatable(key)
                        .withStyle(net.minecraft.ChatFormatting.AQUA))
                .append(net.minecraft.network.chat.Component.literal("]")
                        .withStyle(net.minecraft.ChatFormatting.DARK_AQUA))
                .withStyle(style -> style
                        .withClickEvent(new net.minecraft.network.chat.ClickEvent(
                                net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND, command))
                        .withHoverEvent(new net.minecraft.network.chat.HoverEvent(
                                net.minecraft.network.chat.HoverEvent.Action.SHOW_TEXT,
                                net.minecraft.network.chat.Component.translatable(
                                        "message.huntik.atlantis.click_to_answer"))));
    }

    // --- the golden doors ------------------------------------------------

    private static final net.minecraft.resources.ResourceKey<net.minecraft.world.level.levelgen.structure.Structure>
            TEMPLE = net.minecraft.resources.ResourceKey.create(
            net.minecraft.core.registries.Registries.STRUCTURE,
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("huntik", "temple_of_poseidon"));

    /**
     * The golden doors work inside Atlantis or within the Temple of Poseidon;
     * everywhere else they stay shut.
     */
    public static boolean goldenDoorsWork(net.minecraft.server.level.ServerPlayer player, BlockPos doorPos) {
        // Inside Atlantis the doors always open, so the player can leave from any golden door
        // there.
        if (inAtlantis(player.level())) {
            return true;
        }
        net.minecraft.server.level.ServerLevel world = player.serverLevel();
        // The temple structure is looked up in the registry on every call; if it is not
        // registered, only the Atlantis case can succeed.
        net.minecraft.world.level.levelgen.structure.Structure temple = world.registryAccess()
                .registryOrThrow(net.minecraft.core.registries.Registries.STRUCTURE).get(TEMPLE);
        // getStructureWithPieceAt yields a valid start only when doorPos lies inside one of the
        // temple's pieces, not merely inside its overall bounds.
        if (temple != null
                && world.structureManager().getStructureWithPieceAt(doorPos, temple).isValid()) {
            return true;
        }
        // The shut message is sent here, so callers only need the boolean.
        narrate(player, "message.huntik.atlantis.doors_shut");
        return false;
    }

    private static final java.util.Map<UUID, Long> DOOR_COOLDOWN = new java.util.HashMap<>();

    /**
     * Fired by the golden door block. Entering from outside Atlantis stores
     * the return point in front of the door; the trip itself happens on the
     * player's next tick.
     */
    public static void enterGoldenDoors(net.minecraft.server.level.ServerPlayer player, BlockPos doorPos,
                                        net.minecraft.core.Direction facing) {
        long now = player.level().getGameTime();
        // at most one activation per 3 s.
        Long last = DOOR_COOLDOWN.get(player.getUUID());
        // onPlayerTick also stamps this map when the trip happens, so the doors on the arriving
        // side stay inactive for the same 60 ticks.
        if (last != null && now - last < 60) {
            return;
        }
        // A trip that is already queued for this player is not queued a second time.
        if (TRAVEL.containsKey(player.getUUID())) {
            return;
        }
        if (!goldenDoorsWork(player, doorPos)) {
            return;
        }
        // The cooldown is stamped only after the doors are known to work, so a shut door can be
        // tried again at once.
        DOOR_COOLDOWN.put(player.getUUID(), now);
        boolean leaving = inAtlantis(player.level());
        if (!leaving) {
            // Only a departure from outside stores a return point: two blocks out from the door
            // along facing, with the yaw turned by 180 degrees. travel adds another 180 on the way
            // back, so the player ends up looking along facing. For facing south (yaw 0) the
            // stored yaw is 180 and the arrival yaw is 360, which equals 0.
            AtlantisProgress progress = AtlantisRegistry.progress(player);
            progress.setReturn(
                    player.level().dimension().location().toString(),
                    doorPos.relative(facing, 2),
                    facing.toYRot() + 180.0f);
        }
        // The trip is due now, so it happens on the first player tick whose game time has reached
        // this value; the direction is decided by the current dimension, not by the door.
        TRAVEL.put(player.getUUID(), new Travel(!leaving, now));
        narrate(player, leaving ? "message.huntik.atlantis.doors_home" : "message.huntik.atlantis.doors_open");
    }

    // --- travel ----------------------------------------------------------

    private static void travel(net.minecraft.server.level.ServerPlayer player, boolean toAtlantis) {
        net.minecraft.server.MinecraftServer server = player.getServer();
        if (server == null) {
            return;
        }
        if (toAtlantis) {
            // If the Atlantis level is not loaded on this server, the player gets a red message
            // and stays where they are.
            net.minecraft.server.level.ServerLevel atlantis = server.getLevel(AtlantisRegistry.LEVEL);
            if (atlantis == null) {
                player.displayClientMessage(
                        net.minecraft.network.chat.Component.translatable("message.huntik.atlantis.no_dimension")
                                .withStyle(net.minecraft.ChatFormatting.RED), false);
                return;
            }
            // Every entry lands on the same ledge point at yaw 0 and pitch 10, whichever door was
            // used; returnToLedge uses the same coordinates.
            player.teleportTo(atlantis, 0.5, 101.0, -61.0,
                    0.0f, 10.0f);
            atlantis.playSound(null, player.blockPosition(),
                    net.minecraft.sounds.SoundEvents.CONDUIT_ACTIVATE,
                    net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
            arrived(player);
            return;
        }
        // The return dimension string written by enterGoldenDoors or the go command is parsed
        // back; an empty string, an unparsable id or an unknown dimension leaves back as null.
        AtlantisProgress progress = AtlantisRegistry.progress(player);
        net.minecraft.server.level.ServerLevel back = null;
        if (!progress.returnDim().isEmpty()) {
            net.minecraft.resources.ResourceLocation id =
                    net.minecraft.resources.ResourceLocation.tryParse(progress.returnDim());
            if (id != null) {
                back = server.getLevel(net.minecraft.resources.ResourceKey.create(
                        net.minecraft.core.registries.Registries.DIMENSION, id));
            }
        }
        BlockPos target;
        float yaw;
        // The fallback to the overworld shared spawn also covers a return point that itself lies
        // in Atlantis, so leaving never lands the player back in the dimension.
        if (back == null || inAtlantis(back)) {
            back = server.overworld();
            target = back.getSharedSpawnPos();
            yaw = 0.0f;
        } else {
            target = progress.returnPos();
            yaw = progress.returnYaw() + 180.0f;
        }
        // Block coordinates are centred with +0.5 on x and z; y is used as stored.
        player.teleportTo(back, target.getX() + 0.5, target.getY(), target.getZ() + 0.5, yaw, 0.0f);
        back.playSound(null, target, net.minecraft.sounds.SoundEvents.CONDUIT_DEACTIVATE,
                net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
    }

    /** Arrival on the ledge; the first arrival is narrated. */
    private static void arrived(net.minecraft.server.level.ServerPlayer player) {
        // The ARRIVED bit limits the narration to the first arrival, but the mission and criteria
        // below run on every arrival; completeMission only starts the quest when the player has no
        // entry for it.
        AtlantisProgress progress = AtlantisRegistry.progress(player);
        if (!progress.has(AtlantisProgress.ARRIVED)) {
            progress.set(AtlantisProgress.ARRIVED);
            narrate(player, "message.huntik.atlantis.arrive_1");
            narrate(player, "message.huntik.atlantis.arrive_2");
        }
        completeMission(player, "gateway_to_atlantis", "gateway_to_atlantis_complete");
        com.jalmerel.advancement.HuntikCriteria.fire(player, "atlantis_reached");
    }

    /** Starts the quest if the player does not have it yet and fires the criterion. */
    private static void completeMission(net.minecraft.server.level.ServerPlayer player,
                                        String questId, String criterion) {
        // Quest ids are prefixed with huntik:; an unknown id skips the quest start, but the
        // criterion is still fired.
        com.jalmerel.quest.QuestDefinition quest =
                com.jalmerel.quest.QuestRegistry.get("huntik:" + questId);
        if (quest != null && com.jalmerel.quest.QuestService.data(player)
                .entry(quest.key()) == null) {
            com.jalmerel.quest.QuestService.forceStart(player, quest);
        }
        com.jalmerel.advancement.HuntikCriteria.fire(player, criterion);
    }

    @javax.annotation.Nullable
    private static AtlanteanSpiritEntity nearestSpirit(net.minecraft.server.level.ServerPlayer player) {
        // The search box reaches 40 blocks beyond the player's bounding box on each axis. Among
        // the spirits found, the one with the smallest squared distance wins, and null means none
        // was in range.
        java.util.List<AtlanteanSpiritEntity> list = player.level().getEntitiesOfClass(
                AtlanteanSpiritEntity.class, player.getBoundingBox().inflate(40.0));
        AtlanteanSpiritEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (AtlanteanSpiritEntity candidate : list) {
            double d = candidate.distanceToSqr(player);
            if (d < bestDist) {
                bestDist = d;
                best = candidate;
            }
        }
        return best;
    }

    /** Talking to the spirit: intro once, later the hint and the return option. */
    public static void talkToSpirit(net.minecraft.server.level.ServerPlayer player, AtlanteanSpiritEntity spirit) {
        // The replies form a chain over the progress bits: the intro until MET, the trial list
        // until all four trial bits are set, then one conversation that sets SEAL, then cylinder
        // help until AMULET, then the farewell.
        AtlantisProgress progress = AtlantisRegistry.progress(player);
        spirit.speak(80);
        if (!progress.has(AtlantisProgress.MET)) {
            progress.set(AtlantisProgress.MET);
            spirit(player, "message.huntik.atlantis.spirit.intro_1");
            spirit(player, "message.huntik.atlantis.spirit.intro_2");
            spirit(player, "message.huntik.atlantis.spirit.intro_3");
            trialList(player, progress);
            com.jalmerel.advancement.HuntikCriteria.fire(player, "atlantis_spirit_met");
        } else if ((progress.flags() & AtlantisProgress.ALL_TRIALS) != AtlantisProgress.ALL_TRIALS) {
            spirit(player, "message.huntik.atlantis.spirit.trials_left", progress.trialsPassed());
            trialList(player, progress);
        } else if (!progress.has(AtlantisProgress.SEAL)) {
            // every trial beaten: the seal opens.
            progress.set(AtlantisProgress.SEAL);
            spirit(player, "message.huntik.atlantis.spirit.worthy_1");
            // The second line depends on whether the player already carries a cylinder.
            spirit(player, hasCylinder(player)
                    ? "message.huntik.atlantis.spirit.worthy_2_have"
                    : "message.huntik.atlantis.spirit.worthy_2");
            spirit(player, "message.huntik.atlantis.spirit.worthy_3");
            player.level().playSound(null, player.blockPosition(),
                    net.minecraft.sounds.SoundEvents.BEACON_ACTIVATE,
                    net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.2f);
            com.jalmerel.advancement.HuntikCriteria.fire(player, "atlantis_seal_opened");
        } else if (!progress.has(AtlantisProgress.AMULET)) {
            // seal open, amulet not yet claimed: remind about the cylinder or hint.
            if (!hasCylinder(player) && !pedestalHolds(player)) {
                // A cylinder this player has already placed on the pedestal counts as having one,
                // so only a player with neither is sent back for it.
                spirit(player, "message.huntik.atlantis.spirit.cylinder_again");
            } else {
                spirit(player, "message.huntik.atlantis.spirit.hint");
            }
        } else {
            spirit(player, "message.huntik.atlantis.spirit.farewell");
        }
        // The return option is sent after every reply, including the intro.
        player.sendSystemMessage(option("/atlantis return", "message.huntik.atlantis.option.return"));
    }

    private static void trialList(net.minecraft.server.level.ServerPlayer player, AtlantisProgress progress) {
        // Index i of names and flags describes the same trial, so both arrays must keep the same
        // order, as TRIALS and TRIAL_FLAGS below do.
        String[] names = {"will", "strength", "knowledge", "truth"};
        int[] flags = {AtlantisProgress.WILL, AtlantisProgress.STRENGTH, AtlantisProgress.KNOWLEDGE, AtlantisProgress.TRUTH};
        for (int i = 0; i < names.length; i++) {
            boolean done = progress.has(flags[i]);
            player.sendSystemMessage(net.minecraft.network.chat.Component
                    .literal(done ? "  ✔ " : "  • ")
                    .withStyle(done ? net.minecraft.ChatFormatting.GREEN : net.minecraft.ChatFormatting.GOLD)
                    .append(net.minecraft.network.chat.Component.translatable(
                                    "message.huntik.atlantis.trial." + names[i])
                            .withStyle(done ? net.minecraft.ChatFormatting.GRAY
                                    : net.minecraft.ChatFormatting.WHITE)));
        }
    }

    private static boolean hasCylinder(net.minecraft.server.level.ServerPlayer player) {
        // Scans every slot the player's inventory reports and returns at the first stack of the
        // cylinder item.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).is(AtlantisRegistry.CYLINDER.get())) {
                return true;
            }
        }
        return false;
    }

    private static boolean pedestalHolds(net.minecraft.server.level.ServerPlayer player) {
        net.minecraft.server.level.ServerLevel atlantis =
                player.server.getLevel(AtlantisRegistry.LEVEL);
        // Returns false instead of loading the chunk when the pedestal position is not loaded, so
        // an unloaded pedestal counts as not holding a cylinder.
        if (atlantis == null || !atlantis.isLoaded(AtlantisLayout.PEDESTAL)) {
            return false;
        }
        // The block entity must be a PedestalBlockEntity and must report this player as its owner.
        return atlantis.getBlockEntity(AtlantisLayout.PEDESTAL) instanceof PedestalBlockEntity ped
                && ped.ownedBy(player.getUUID());
    }

    /** Whether the player lacks a cylinder: amulet unclaimed, none carried, none on the pedestal. */
    public static boolean needsCylinder(net.minecraft.server.level.ServerPlayer player) {
        // All three conditions must hold, so a claimed amulet ends the need even when no cylinder
        // exists anywhere.
        return !AtlantisRegistry.progress(player).has(AtlantisProgress.AMULET)
                && !hasCylinder(player) && !pedestalHolds(player);
    }

    /** Called by the tomb to hand out the cylinder. */
    public static void giveCylinderFromTomb(net.minecraft.server.level.ServerPlayer player) {
        giveCylinder(player);
    }

    private static void giveCylinder(net.minecraft.server.level.ServerPlayer player) {
        ItemStack stack = new ItemStack(AtlantisRegistry.CYLINDER.get());
        // When the inventory cannot take the stack, it is dropped at the player instead of being
        // lost.
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }

    // --- Trial of Will ---------------------------------------------------

    public static void touchThrone(net.minecraft.server.level.ServerPlayer player) {
        if (!inAtlantis(player.level())) {
            return;
        }
        AtlantisProgress progress = AtlantisRegistry.progress(player);
        // Touching the throne again after passing only narrates and changes nothing.
        if (progress.has(AtlantisProgress.WILL)) {
            narrate(player, "message.huntik.atlantis.will.quiet");
            return;
        }
        // Setting WILL first stops onPlayerTick from calling willStorm again, and removing
        // slowness clears what the storm last applied.
        progress.set(AtlantisProgress.WILL);
        player.removeEffect(net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN);
        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD,
                player.getX(), player.getY() + 1.0, player.getZ(), 40, 0.6, 0.8, 0.6, 0.05);
        level.playSound(null, player.blockPosition(), net.minecraft.sounds.SoundEvents.PLAYER_LEVELUP,
                net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 0.8f);
        // The storm departs with the trial.
        spirit(player, "message.huntik.atlantis.will.pass");
        trialPassed(player, "will");
    }

    private static void willStorm(net.minecraft.server.level.ServerPlayer player) {
        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        // The push direction is the horizontal vector from the throne centre to the player; height
        // is ignored.
        Vec3 throne = Vec3.atCenterOf(AtlantisLayout.THRONE);
        Vec3 toCenter = new Vec3(player.getX() - throne.x, 0, player.getZ() - throne.z);
        double horizontal = toCenter.length();
        // A player within 0.01 blocks of the throne axis has no defined direction and gets no
        // storm at all.
        if (horizontal < 0.01) {
            return;
        }
        // Dividing by the length gives a unit vector, so the gust strength below alone sets the
        // speed.
        Vec3 pushDir = toCenter.scale(1.0 / horizontal);
        long now = level.getGameTime();

        // Both checks use the shared game time, so every player in the hall gets slowness,
        // particles and gusts on the same ticks.
        if (now % 10 == 0) {
            // slowness and swirling particles every half second.
            player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN, 30, 1,
                    true, false, true));
            // Twelve dust particles per pulse, scattered with a Gaussian spread of about 3 blocks
            // around the player and drifting along the push direction.
            for (int i = 0; i < 12; i++) {
                double rx = level.random.nextGaussian() * 3.0;
                double rz = level.random.nextGaussian() * 3.0;
                level.sendParticles(new net.minecraft.core.particles.DustParticleOptions(PURPLE, 1.6f),
                        player.getX() + rx, player.getY() + level.random.nextDouble() * 3.0,
                        player.getZ() + rz, 1, pushDir.x * 0.6, 0.0, pushDir.z * 0.6, 0.4);
            }
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.REVERSE_PORTAL,
                    throne.x, throne.y + 1.0, throne.z, 10, 0.6, 1.0, 0.6, 0.15);
        }
        // Gusts come only every 20 ticks and only beyond 1.6 blocks, so a player who gets close to
        // the throne can reach it.
        if (now % 20 == 0 && horizontal > 1.6) {
            // gusts push away from the throne, strongest closest to it.
            double strength = 0.75 + 0.5 * Math.max(0.0, 1.0 - horizontal / 16.0)
                    + level.random.nextDouble() * 0.25;
            // At 8 blocks the base is 0.75 + 0.5 * (1 - 8/16) = 1.0, plus up to 0.25 at random; at
            // 16 blocks or more the middle term clamps to 0, giving 0.75 to 1.0. The new motion
            // replaces the player's velocity and adds a small upward 0.12.
            player.setDeltaMovement(pushDir.x * strength, 0.12, pushDir.z * strength);
            // hurtMarked makes the server send the new velocity to the client; without it the
            // client keeps moving the player on its own.
            player.hurtMarked = true;
            level.playSound(null, player.blockPosition(),
                    net.minecraft.sounds.SoundEvents.ELYTRA_FLYING,
                    net.minecraft.sounds.SoundSource.AMBIENT, 0.25f, 1.6f);
        }
    }

    // --- Trial of Knowledge ----------------------------------------------

    public static void touchTable(net.minecraft.server.level.ServerPlayer player) {
        if (!inAtlantis(player.level())) {
            return;
        }
        AtlantisProgress progress = AtlantisRegistry.progress(player);
        if (progress.has(AtlantisProgress.KNOWLEDGE)) {
            narrate(player, "message.huntik.atlantis.knowledge.done");
            return;
        }
        // Only one question runs per player at a time, so a pending truth question also blocks the
        // table.
        if (QUESTIONS.get(player.getUUID()) != null) {
            narrate(player, "message.huntik.atlantis.knowledge.in_progress");
            return;
        }
        long now = player.level().getGameTime();
        Long cooldown = KNOWLEDGE_COOLDOWN.get(player.getUUID());
        // With no entry, or once the stored time has been reached, the trial may start.
        if (cooldown != null && now < cooldown) {
            spirit(player, "message.huntik.atlantis.knowledge.wait",
                    (cooldown - now + 19) / 20);
            return;
        }
        // five riddles drawn at random out of the fourteen.
        java.util.List<Integer> all = new java.util.ArrayList<>();
        for (int i = 0; i < RIDDLES; i++) {
            all.add(i);
        }
        // Shuffling every index and taking the first RIDDLES_ASKED yields distinct riddles; the
        // shuffle is seeded from the player's random source.
        java.util.Collections.shuffle(all, new java.util.Random(player.getRandom().nextLong()));
        int[] drawn = new int[RIDDLES_ASKED];
        for (int i = 0; i < RIDDLES_ASKED; i++) {
            drawn[i] = all.get(i);
        }
        spirit(player, "message.huntik.atlantis.knowledge.start", RIDDLES_ASKED, RIDDLE_SECONDS);
        // A knowledge run starts at step 0 without the truth flag, so it gets a deadline and is
        // watched by questionTick.
        ask(player, false, drawn, 0);
    }

    /** Asks one riddle or the truth question: a question line plus four click options. */
    private static void ask(net.minecraft.server.level.ServerPlayer player, boolean truth,
                            int[] riddles, int step) {
        // option 1 is the marked one; riddles show the options shuffled,
        // the truth question in fixed order.
        java.util.List<Integer> order = new java.util.ArrayList<>(
                java.util.List.of(1, 2, 3, 4));
        if (!truth) {
            java.util.Collections.shuffle(order, new java.util.Random(player.getRandom().nextLong()));
        }
        // order[i] is the answer number shown at position i + 1. The click sends the position, and
        // answer looks up order[position - 1] to see whether it is option 1; for order [3, 1, 4,
        // 2], clicking the second line is right.
        int[] shown = order.stream().mapToInt(Integer::intValue).toArray();
        // RIDDLE_SECONDS * 20 ticks, 600 for 30 seconds; the truth question gets Long.MAX_VALUE,
        // so it never times out.
        long deadline = truth ? Long.MAX_VALUE : player.level().getGameTime() + RIDDLE_SECONDS * 20L;
        // The nonce lies between 1 and 999999 and is drawn anew for each question, so an option
        // line from an earlier question normally no longer matches and is rejected.
        int nonce = 1 + player.getRandom().nextInt(999999);
        // Storing the new Question replaces the one from the previous step.
        QUESTIONS.put(player.getUUID(),
                new Question(truth, riddles, step, shown, deadline, nonce));

        // Riddle keys carry the riddle index as a suffix, for example riddle7 for index 7, and the
        // answer keys add .a1 to .a4; riddles[step] is read only for riddles, since the truth
        // question passes an empty array.
        String root = truth ? "message.huntik.atlantis.truth" : "message.huntik.atlantis.riddle" + riddles[step];
        if (!truth) {
            // The numbering is 1-based for the player: step 0 of 5 riddles is shown as 1 of 5.
            narrate(player, "message.huntik.atlantis.knowledge.number", step + 1, riddles.length);
        }
        spirit(player, root + ".q");
        for (int i = 1; i <= 4; i++) {
            player.sendSystemMessage(option("/atlantis answer " + nonce + " " + i, root + ".a" + shown[i - 1]));
        }
    }

    /**
     * Size of the riddle pool; touchTable draws indices 0 to RIDDLES - 1, so riddle keys up to
     * riddle13 are used.
     */
    private static final int RIDDLES = 14;

    private static void failKnowledge(net.minecraft.server.level.ServerPlayer player, String key) {
        // A failure removes the question and sets the retry time KNOWLEDGE_RETRY_SECONDS ahead,
        // 1200 ticks for 60 seconds; the spirit line receives the seconds as its argument.
        QUESTIONS.remove(player.getUUID());
        KNOWLEDGE_COOLDOWN.put(player.getUUID(), player.level().getGameTime() + KNOWLEDGE_RETRY_SECONDS * 20L);
        spirit(player, key, KNOWLEDGE_RETRY_SECONDS);
        player.level().playSound(null, player.blockPosition(),
                net.minecraft.sounds.SoundEvents.BEACON_DEACTIVATE,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 0.7f);
    }

    private static void questionTick(net.minecraft.server.level.ServerPlayer player) {
        Question question = QUESTIONS.get(player.getUUID());
        // Truth questions are skipped, since they have neither a table nor a deadline.
        if (question == null || question.truth()) {
            return;
        }
        // no leaving the table, no running out of time.
        if (player.distanceToSqr(Vec3.atCenterOf(AtlantisLayout.TABLE)) > 12 * 12) {
            // Comparing against 12 * 12 uses squared distance, so the limit is 12 blocks from the
            // table centre in any direction; leaving is checked before the deadline.
            failKnowledge(player, "message.huntik.atlantis.knowledge.left");
        } else if (player.level().getGameTime() > question.deadline()) {
            failKnowledge(player, "message.huntik.atlantis.knowledge.timeout");
        }
    }

    /** /atlantis answer <nonce> <option> */
    private static int answer(net.minecraft.server.level.ServerPlayer player, int nonce, int displayed) {
        Question question = QUESTIONS.get(player.getUUID());
        // A wrong nonce, no question, or being outside Atlantis all give the same action-bar
        // message and return 0 without changing any state.
        if (question == null || question.nonce() != nonce || !inAtlantis(player.level())) {
            player.displayClientMessage(
                    net.minecraft.network.chat.Component.translatable("message.huntik.atlantis.no_question")
                            .withStyle(net.minecraft.ChatFormatting.GRAY), true);
            return 0;
        }
        AtlantisProgress progress = AtlantisRegistry.progress(player);
        if (question.truth()) {
            // the answer must be given inside the truth zone.
            if (!AtlantisLayout.TRUTH.inflate(2.0).contains(player.position())) {
                player.displayClientMessage(
                        net.minecraft.network.chat.Component.translatable("message.huntik.atlantis.too_far")
                                .withStyle(net.minecraft.ChatFormatting.GRAY), true);
                return 0;
            }
            // The truth question is removed before its result is known, so either answer closes
            // it.
            QUESTIONS.remove(player.getUUID());
            if (question.order()[displayed - 1] == 1) {
                // option 1 fails the truth question; it is asked again later.
                spirit(player, "message.huntik.atlantis.truth.fail");
                // Stamping TRUTH_ASKED with the current time makes truthTick wait its 200-tick
                // pause before asking again while the player stays in the zone.
                TRUTH_ASKED.put(player.getUUID(), player.level().getGameTime());
                return 1;
            }
            progress.set(AtlantisProgress.TRUTH);
            spirit(player, "message.huntik.atlantis.truth.pass");
            player.level().playSound(null, player.blockPosition(),
                    net.minecraft.sounds.SoundEvents.PLAYER_LEVELUP,
                    net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
            trialPassed(player, "truth");
            return 1;
        }

        // knowledge: still at the table, still in time.
        if (player.distanceToSqr(Vec3.atCenterOf(AtlantisLayout.TABLE)) > 12 * 12) {
            // The same checks as questionTick run again here, because a click can arrive between
            // its ten-tick checks.
            failKnowledge(player, "message.huntik.atlantis.knowledge.left");
            return 0;
        }
        if (player.level().getGameTime() > question.deadline()) {
            failKnowledge(player, "message.huntik.atlantis.knowledge.timeout");
            return 1;
        }
        // The command argument limits displayed to 1..4, so the index always falls inside the
        // four-element order array.
        if (question.order()[displayed - 1] != 1) {
            failKnowledge(player, "message.huntik.atlantis.knowledge.wrong");
            return 1;
        }
        // With 5 riddles, right answers at steps 0 to 3 lead to the next riddle, and a right
        // answer at step 4 passes the trial.
        if (question.step() + 1 < question.riddles().length) {
            spirit(player, "message.huntik.atlantis.knowledge.right");
            ask(player, false, question.riddles(), question.step() + 1);
            return 1;
        }
        QUESTIONS.remove(player.getUUID());
        progress.set(AtlantisProgress.KNOWLEDGE);
        spirit(player, "message.huntik.atlantis.knowledge.pass");
        player.level().playSound(null, player.blockPosition(),
                net.minecraft.sounds.SoundEvents.PLAYER_LEVELUP,
                net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.2f);
        trialPassed(player, "knowledge");
        return 1;
    }

    private static void trialPassed(net.minecraft.server.level.ServerPlayer player, String trial) {
        // The criterion fires for the player who passed; the count message reads progress after
        // the caller has already set the bit.
        com.jalmerel.advancement.HuntikCriteria.fire(player, "atlantis_trial_" + trial);
        AtlantisProgress progress = AtlantisRegistry.progress(player);
        // The same mask test as in talkToSpirit: all four trial bits must be set.
        if ((progress.flags() & AtlantisProgress.ALL_TRIALS) == AtlantisProgress.ALL_TRIALS) {
            spirit(player, "message.huntik.atlantis.spirit.all_trials");
        } else {
            narrate(player, "message.huntik.atlantis.trials_count", progress.trialsPassed());
        }
        // passed trials are shared between faction members.
        shareTrial(player, trial);
    }

    /**
     * TRIALS and TRIAL_FLAGS are parallel arrays, the name at index i matching the flag at index
     * i; shareTrial and grantFactionTrials depend on that order.
     */
    private static final String[] TRIALS = {"will", "strength", "knowledge", "truth"};
    private static final int[] TRIAL_FLAGS = {AtlantisProgress.WILL, AtlantisProgress.STRENGTH, AtlantisProgress.KNOWLEDGE, AtlantisProgress.TRUTH};

    /** Records one trial for the whole faction and shares it immediately. */
    private static void shareTrial(net.minecraft.server.level.ServerPlayer player, String trial) {
        com.jalmerel.faction.FactionData faction =
                com.jalmerel.faction.FactionService.factionOf(player);
        // A player without a faction shares nothing.
        if (faction == null) {
            return; // no faction, no sharing
        }
        // The loop maps the trial name to its flag; an unknown name leaves 0, and nothing is
        // shared.
        int bit = 0;
        for (int i = 0; i < TRIALS.length; i++) {
            if (TRIALS[i].equals(trial)) {
                bit = TRIAL_FLAGS[i];
            }
        }
        if (bit == 0) {
            return;
        }
        // The faction record is written before members are updated, so grantFactionTrials reads a
        // record that already includes this trial.
        AtlantisFactionTrials.get(player.server).add(faction.id, bit);
        // Only online members other than the passer are updated now; offline members catch up
        // through syncFactionTrials at login.
        for (java.util.UUID memberId : faction.players.keySet()) {
            net.minecraft.server.level.ServerPlayer online =
                    player.server.getPlayerList().getPlayer(memberId);
            if (online != null && online != player) {
                grantFactionTrials(online, faction, player.getName());
            }
        }
    }

    /** Unlocks every trial the faction has passed straight into a player. */
    private static void grantFactionTrials(net.minecraft.server.level.ServerPlayer player,
            com.jalmerel.faction.FactionData faction, @javax.annotation.Nullable net.minecraft.network.chat.Component from) {
        // passed holds the faction's trial bits. For each one the player lacks, the bit is set,
        // its criterion fired and a message sent naming the trial and, when known, who passed it.
        int passed = AtlantisFactionTrials.get(player.server).flags(faction.id);
        AtlantisProgress progress = AtlantisRegistry.progress(player);
        boolean gained = false;
        for (int i = 0; i < TRIALS.length; i++) {
            if ((passed & TRIAL_FLAGS[i]) != 0 && !progress.has(TRIAL_FLAGS[i])) {
                progress.set(TRIAL_FLAGS[i]);
                gained = true;
                com.jalmerel.advancement.HuntikCriteria.fire(player,
                        "atlantis_trial_" + TRIALS[i]);
                if (TRIAL_FLAGS[i] == AtlantisProgress.STRENGTH) {
                    // ends any running arena fight for this player.
                    endStrength(player, false);
                }
                net.minecraft.network.chat.MutableComponent name =
                        net.minecraft.network.chat.Component.translatable(
                                "message.huntik.atlantis.trial_name." + TRIALS[i]);
                // A null from means the grant comes from syncFactionTrials, which uses the join
                // wording without a name.
                player.sendSystemMessage(from != null
                        ? net.minecraft.network.chat.Component.translatable(
                                "message.huntik.atlantis.faction_trial", from, name)
                                .withStyle(net.minecraft.ChatFormatting.AQUA)
                        : net.minecraft.network.chat.Component.translatable(
                                "message.huntik.atlantis.faction_trial_join", name)
                                .withStyle(net.minecraft.ChatFormatting.AQUA));
            }
        }
        // The all-trials line appears only if this call added something and completed the set, so
        // repeated syncs do not repeat it.
        if (gained && (progress.flags() & AtlantisProgress.ALL_TRIALS) == AtlantisProgress.ALL_TRIALS) {
            spirit(player, "message.huntik.atlantis.spirit.all_trials");
        }
    }

    /** On login, shares what the faction has already passed. */
    @SubscribeEvent
    public static void onLoginFactionTrials(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            // Login syncs at once instead of waiting for the periodic check.
            syncFactionTrials(player);
        }
    }

    /** Periodically syncs trials between the player and the faction. */
    @SubscribeEvent
    public static void onTickFactionTrials(net.neoforged.neoforge.event.tick.PlayerTickEvent.Post event) {
        // Adding the entity id staggers the check, so players sync on different ticks, each once
        // every 100 ticks.
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player
                && (player.tickCount + player.getId()) % 100 == 0) {
            syncFactionTrials(player);
        }
    }

    private static void syncFactionTrials(net.minecraft.server.level.ServerPlayer player) {
        com.jalmerel.faction.FactionData faction =
                com.jalmerel.faction.FactionService.factionOf(player);
        if (faction == null) {
            return;
        }
        AtlantisProgress progress = AtlantisRegistry.progress(player);
        AtlantisFactionTrials record = AtlantisFactionTrials.get(player.server);
        // Trials the player already holds, including ones earned before joining the faction, are
        // first pushed into the faction record.
        for (int bit : TRIAL_FLAGS) {
            if (progress.has(bit)) {
                record.add(faction.id, bit); // feed the faction from progress made elsewhere
            }
        }
        // The mask keeps faction bits the player lacks: if the faction holds will and strength and
        // the player only will, the strength bit survives and grantFactionTrials runs.
        if ((record.flags(faction.id) & ~progress.flags() & AtlantisProgress.ALL_TRIALS) != 0) {
            grantFactionTrials(player, faction, null);
        }
    }

    // --- Trial of Strength -----------------------------------------------

    private static void strengthTick(net.minecraft.server.level.ServerPlayer player, AtlantisProgress progress) {
        // Called every 10 ticks from onPlayerTick. It starts a trial on entry to ARENA_START,
        // fails it when the player leaves the arena or dies, and otherwise steps through WAVES.
        UUID id = player.getUUID();
        StrengthTrial trial = STRENGTH.get(id);
        boolean insideArena = AtlantisLayout.ARENA.contains(player.position());
        if (trial == null) {
            if (AtlantisLayout.ARENA_START.contains(player.position())
                    && !progress.has(AtlantisProgress.STRENGTH)) {
                // The barrier goes up before the trial state exists; closeArena fills only air, so
                // a barrier already raised by another player's trial is left as it is.
                closeArena(player.serverLevel());
                trial = new StrengthTrial();
                trial.nextWaveAt = player.level().getGameTime() + 60; // first wave after 3 s
                STRENGTH.put(id, trial);
                spirit(player, "message.huntik.atlantis.strength.start");
            }
            return;
        }
        // The trial allows a 2-block margin around ARENA; beyond it, or on death, it ends as
        // failed and its guardians and mirrors are removed.
        if (!AtlantisLayout.ARENA.inflate(2.0).contains(player.position()) || !player.isAlive()) {
            endStrength(player, true);
            return;
        }
        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        // drop guardians that died or are gone.
        trial.guardians.removeIf(guardianId -> {
            net.minecraft.world.entity.Entity guardian = level.getEntity(guardianId);
            return guardian == null || !guardian.isAlive();
        });

        // the player's own Titans get mirrored by the guardians.
        mirrorTitans(player, trial);

        long now = level.getGameTime();
        // Waves move on only when no guardian is left. Trace: at nextWaveAt, wave becomes 1 and
        // WAVES[0] spawns; once both guardians die, nextWaveAt < 0 with wave 1 < 4 starts an
        // 80-tick pause; after the fourth wave is cleared, the trial is passed.
        if (trial.guardians.isEmpty()) {
            if (trial.nextWaveAt < 0) {
                // wave beaten: on to the next one, or the trial is passed.
                if (trial.wave >= WAVES.length) {
                    endStrength(player, false);
                    progress.set(AtlantisProgress.STRENGTH);
                    spirit(player, "message.huntik.atlantis.strength.pass");
                    level.playSound(null, player.blockPosition(),
                            net.minecraft.sounds.SoundEvents.PLAYER_LEVELUP,
                            net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 0.9f);
                    trialPassed(player, "strength");
                    return;
                }
                // 80 ticks is a 4-second break; because checks run every 10 ticks, the wave spawns
                // at the first check at or after that time.
                trial.nextWaveAt = now + 80;
                narrate(player, "message.huntik.atlantis.strength.wave_cleared", trial.wave);
            } else if (now >= trial.nextWaveAt) {
                trial.wave++;
                // -1 marks the wave as spawned; if no guardian could be created, the list stays
                // empty and the next check counts the wave as cleared.
                trial.nextWaveAt = -1;
                spawnWave(player, trial);
            }
        }
    }

    /** Guardian variants spawned in each wave. */
    private static final int[][] WAVES = {{0, 0}, {1, 1, 0}, {1, 1, 0, 0}, {2, 1, 1}};

    private static void spawnWave(net.minecraft.server.level.ServerPlayer player, StrengthTrial trial) {
        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        // trial.wave is 1-based here, so wave 1 uses WAVES[0], and the min keeps the index in
        // range; each entry is the variant passed to a guardian's setup, so wave 4 {2, 1, 1} has
        // three guardians.
        int[] wave = WAVES[Math.min(trial.wave, WAVES.length) - 1];
        narrate(player, "message.huntik.atlantis.strength.wave", trial.wave, WAVES.length);
        for (int i = 0; i < wave.length; i++) {
            // Guardians cycle through the ARENA_RINGS spawn points; the x offset (i / 3) * 1.5 is
            // 0 for the first three guardians and 1.5 blocks for i from 3 to 5.
            BlockPos at = AtlantisLayout.ARENA_RINGS[i % AtlantisLayout.ARENA_RINGS.length];
            AtlanteanGuardianEntity guardian =
                    AtlantisRegistry.GUARDIAN.get().create(level);
            if (guardian == null) {
                continue;
            }
            guardian.moveTo(at.getX() + 0.5 + (i / 3) * 1.5, at.getY(), at.getZ() + 0.5,
                    level.random.nextFloat() * 360.0f, 0.0f);
            guardian.setup(wave[i], player);
            // Tagged so that onDrops, onExperience and onJoin treat the guardian as an actor.
            guardian.addTag(ACTOR_TAG);
            level.addFreshEntity(guardian);
            // The UUID is recorded even if the level did not accept the entity; strengthTick then
            // prunes it because getEntity finds nothing.
            trial.guardians.add(guardian.getUUID());
            level.sendParticles(new net.minecraft.core.particles.DustParticleOptions(GREEN, 2.0f),
                    at.getX() + 0.5, at.getY() + 1.0, at.getZ() + 0.5, 40, 0.4, 1.0, 0.4, 0.02);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.GLOW,
                    at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5, 20, 0.3, 0.6, 0.3, 0.05);
        }
        level.playSound(null, AtlantisLayout.ARENA_RINGS[0], net.minecraft.sounds.SoundEvents.EVOKER_PREPARE_SUMMON,
                net.minecraft.sounds.SoundSource.HOSTILE, 1.0f, 0.8f);
        // Once powers were used, every later wave repeats the reminder.
        if (trial.powers) {
            narrate(player, "message.huntik.atlantis.strength.powers_still");
        }
    }

    /**
     * Answers each of the player's own Titans near the arena with a mirrored
     * copy called by a guardian. A fallen mirror puts that species on a
     * cooldown; mirrors whose original is gone are removed.
     */
    private static void mirrorTitans(net.minecraft.server.level.ServerPlayer player,
                                     StrengthTrial trial) {
        // Runs on every strength check, after dead guardians have been pruned.
        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        long now = level.getGameTime();

        // the team: the player's living Titans around the arena.
        net.minecraft.world.phys.AABB area = AtlantisLayout.ARENA.inflate(10);
        // Only living Titans owned by this player within 10 blocks of ARENA count as the team.
        java.util.List<com.jalmerel.entity.TitanEntity> team = level.getEntitiesOfClass(
                com.jalmerel.entity.TitanEntity.class, area,
                titan -> titan.isAlive() && player.getUUID().equals(titan.getOwnerUUID()));

        java.util.Set<UUID> teamIds = new java.util.HashSet<>();
        for (com.jalmerel.entity.TitanEntity titan : team) {
            if (titan.isTemporaryBody() || com.jalmerel.titan.gremlow.GremlowSwarm.isCopy(titan)) {
                continue; // no mirroring temporary bodies or Gremlow copies
            }
            // teamIds collects the originals seen on this pass; the loop at the end uses it to
            // discard mirrors of Titans that are no longer present.
            teamIds.add(titan.getUUID());
            UUID mirrorId = trial.mirrors.get(titan.getUUID());
            Entity existing = mirrorId == null ? null : level.getEntity(mirrorId);

            if (existing instanceof com.jalmerel.entity.TitanEntity mirror && mirror.isAlive()) {
                // keep it on the player or the player's team.
                net.minecraft.world.entity.LivingEntity target = mirror.getTarget();
                // A mirror whose target is dead, missing, or anyone other than the player and the
                // player's Titans is turned back onto its original.
                boolean sane = target != null && target.isAlive()
                        && (target == player
                        || target instanceof com.jalmerel.entity.TitanEntity otherTitan
                        && player.getUUID().equals(otherTitan.getOwnerUUID()));
                if (!sane) {
                    mirror.setTarget(titan);
                }
                continue;
            }
            // The continue means the original gets no new mirror on this pass; from the next pass
            // on, the species cooldown decides.
            if (mirrorId != null) {
                // its mirror fell: a cooldown applies to the species.
                trial.mirrors.remove(titan.getUUID());
                trial.mirrorCooldown.put(titan.definition().name(), now + 600); // 30 s
                continue;
            }

            // Legendaries are never copied: one joining a running wave ends the trial.
            if (titan.definition().isLegendary() && !trial.guardians.isEmpty()) {
                // Between waves the guardian list is empty, so this check does not fire then. The
                // return skips the cleanup loop below, since endStrength discards every mirror
                // anyway.
                legendaryEndsTrial(player, trial, titan);
                return;
            }
            Long coolUntil = trial.mirrorCooldown.get(titan.definition().name());
            if (coolUntil != null && now < coolUntil) {
                continue;
            }
            // the living guardian with the highest variant calls the mirror.
            AtlanteanGuardianEntity caller = pickCaller(level, trial);
            // Without a living guardian there is no caller, so no Titan is mirrored between waves,
            // legendaries included.
            if (caller == null) {
                continue;
            }
            net.minecraft.world.entity.EntityType<?> type =
                    com.jalmerel.registry.ModEntities.titan(titan.definition());
            // The mirror is a new entity of the type registered for the original's definition; a
            // missing type, or a created entity that is not a TitanEntity, skips this Titan.
            if (type == null || !(type.create(level) instanceof com.jalmerel.entity.TitanEntity mirror)) {
                continue;
            }
            // configureForNpc receives the calling guardian; the mirror is then placed near it
            // with a Gaussian offset of about one block on x and z, facing the same way.
            mirror.configureForNpc(caller);
            mirror.moveTo(caller.getX() + level.random.nextGaussian(), caller.getY(),
                    caller.getZ() + level.random.nextGaussian(),
                    caller.getYRot(), 0.0f);
            mirror.addTag(ACTOR_TAG);
            mirror.setTarget(titan);
            // The mirror is recorded, and the effects and narration happen, only if the level
            // accepted the entity.
            if (level.addFreshEntity(mirror)) {
                trial.mirrors.put(titan.getUUID(), mirror.getUUID());
                caller.triggerAnim("attack", "thrust");
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.PORTAL,
                        caller.getX(), caller.getY(0.5), caller.getZ(), 40, 0.6, 0.8, 0.6, 0.2);
                level.sendParticles(new net.minecraft.core.particles.DustParticleOptions(GREEN, 2.0f),
                        mirror.getX(), mirror.getY(0.5), mirror.getZ(), 40, 0.8, 1.0, 0.8, 0.02);
                level.playSound(null, caller.blockPosition(),
                        net.minecraft.sounds.SoundEvents.EVOKER_CAST_SPELL,
                        net.minecraft.sounds.SoundSource.HOSTILE, 1.0f, 0.7f);
                narrate(player, "message.huntik.atlantis.strength.mirror",
                        titan.getDisplayName());
            }
        }

        // mirrors whose originals left the team or the arena fade out.
        java.util.Iterator<java.util.Map.Entry<UUID, UUID>> it = trial.mirrors.entrySet().iterator();
        // The iterator lets entries leave the map during the walk. Originals that died, left the
        // 10-block area, or were skipped as temporary bodies or copies are not in teamIds, so
        // their mirrors are discarded.
        while (it.hasNext()) {
            java.util.Map.Entry<UUID, UUID> entry = it.next();
            if (!teamIds.contains(entry.getKey())) {
                Entity mirror = level.getEntity(entry.getValue());
                if (mirror != null) {
                    level.sendParticles(net.minecraft.core.particles.ParticleTypes.PORTAL,
                            mirror.getX(), mirror.getY(0.5), mirror.getZ(), 30, 0.6, 0.8, 0.6, 0.2);
                    mirror.discard();
                }
                it.remove();
            }
        }
    }

    /**
     * A legendary Titan in the arena overwhelms the guardians: they fall and
     * the Trial of Strength counts as passed.
     */
    private static void legendaryEndsTrial(net.minecraft.server.level.ServerPlayer player,
                                           StrengthTrial trial, com.jalmerel.entity.TitanEntity titan) {
        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        spirit(player, "message.huntik.atlantis.strength.legendary",
                titan.getDisplayName());
        // Iterates over a copy of the guardian list, so killing guardians does not touch the list
        // being walked.
        for (UUID guardianId : new java.util.ArrayList<>(trial.guardians)) {
            if (level.getEntity(guardianId) instanceof AtlanteanGuardianEntity guardian
                    && guardian.isAlive()) {
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.SOUL,
                        guardian.getX(), guardian.getY(1.0), guardian.getZ(),
                        30, 0.5, 1.0, 0.5, 0.05);
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION,
                        guardian.getX(), guardian.getY(0.5), guardian.getZ(), 1, 0, 0, 0, 0);
                guardian.kill();
            }
        }
        level.playSound(null, player.blockPosition(),
                net.minecraft.sounds.SoundEvents.WITHER_DEATH,
                net.minecraft.sounds.SoundSource.HOSTILE, 0.6f, 1.6f);
        // endStrength runs with failed false, so no fail line is sent; it removes the trial state,
        // discards leftover mirrors and may open the barrier before the pass is recorded.
        endStrength(player, false);
        AtlantisRegistry.progress(player).set(AtlantisProgress.STRENGTH);
        spirit(player, "message.huntik.atlantis.strength.pass");
        level.playSound(null, player.blockPosition(),
                net.minecraft.sounds.SoundEvents.PLAYER_LEVELUP,
                net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 0.9f);
        trialPassed(player, "strength");
    }

    @javax.annotation.Nullable
    private static AtlanteanGuardianEntity pickCaller(net.minecraft.server.level.ServerLevel level,
                                                      StrengthTrial trial) {
        // Returns the living guardian with the highest variant; because the comparison is strict,
        // the first in list order wins a tie, and null means none is alive.
        AtlanteanGuardianEntity best = null;
        for (UUID guardianId : trial.guardians) {
            if (level.getEntity(guardianId) instanceof AtlanteanGuardianEntity guardian
                    && guardian.isAlive()
                    && (best == null || guardian.variant() > best.variant())) {
                best = guardian;
            }
        }
        return best;
    }

    private static void endStrength(net.minecraft.server.level.ServerPlayer player, boolean failed) {
        // Removing the entry first makes a second call do nothing, as happens when cleanup follows
        // a finished trial.
        StrengthTrial trial = STRENGTH.remove(player.getUUID());
        if (trial == null) {
            return;
        }
        // The barrier is shared, so it opens only when no other player's trial is still running.
        if (STRENGTH.isEmpty() && player.getServer() != null) {
            net.minecraft.server.level.ServerLevel atlantis =
                    player.getServer().getLevel(AtlantisRegistry.LEVEL);
            if (atlantis != null) {
                openArena(atlantis);
            }
        }
        net.minecraft.server.MinecraftServer server = player.getServer();
        if (server != null) {
            // Guardians and mirrors are looked up in every level and discarded wherever they are
            // found.
            java.util.List<UUID> leftovers = new java.util.ArrayList<>(trial.guardians);
            leftovers.addAll(trial.mirrors.values());
            for (UUID leftoverId : leftovers) {
                for (net.minecraft.server.level.ServerLevel level : server.getAllLevels()) {
                    Entity leftover = level.getEntity(leftoverId);
                    if (leftover != null) {
                        leftover.discard();
                    }
                }
            }
        }
        if (failed && player.isAlive()) {
            spirit(player, "message.huntik.atlantis.strength.fail");
        }
    }

    private static void closeArena(net.minecraft.server.level.ServerLevel level) {
        boolean placed = false;
        // Fills the gap at x = -9, y 39 to 43, z -12 to -10, which is 15 positions, with light
        // barrier blocks. Only air is replaced, and flag 3 updates neighbours and sends the change
        // to clients.
        for (int z = -12; z <= -10; z++) {
            for (int y = 39; y <= 43; y++) {
                BlockPos at = new BlockPos(-9, y, z);
                if (level.getBlockState(at).isAir()) {
                    level.setBlock(at, AtlantisRegistry.LIGHT_BARRIER.get().defaultBlockState(), 3);
                    placed = true;
                }
            }
        }
        // The sound plays only if at least one block was placed, so closing an already closed
        // arena is silent.
        if (placed) {
            level.playSound(null, new BlockPos(-9, 40, -11),
                    net.minecraft.sounds.SoundEvents.BEACON_ACTIVATE,
                    net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 0.9f);
        }
    }

    private static void openArena(net.minecraft.server.level.ServerLevel level) {
        boolean removed = false;
        for (int z = -12; z <= -10; z++) {
            for (int y = 39; y <= 43; y++) {
                BlockPos at = new BlockPos(-9, y, z);
                // Unloaded positions are skipped rather than loading their chunk, and only light
                // barrier blocks are turned back into air.
                if (level.isLoaded(at)
                        && level.getBlockState(at).is(AtlantisRegistry.LIGHT_BARRIER.get())) {
                    level.setBlock(at, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                    removed = true;
                }
            }
        }
        if (removed) {
            level.playSound(null, new BlockPos(-9, 40, -11),
                    net.minecraft.sounds.SoundEvents.BEACON_DEACTIVATE,
                    net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 1.1f);
        }
    }

    public static void touchArenaBarrier(net.minecraft.server.level.ServerPlayer player) {
        if (!inAtlantis(player.level())) {
            return;
        }
        // A player whose own trial is running is told the barrier holds.
        if (STRENGTH.containsKey(player.getUUID())) {
            narrate(player, "message.huntik.atlantis.strength.barrier");
            return;
        }
        // no trial running: a player inside the arena is let out.
        if (player.getX() < -9.0) {
            // x below -9 is the arena side of the barrier column; the player is put at -6.5, 39,
            // -10.5, facing yaw -90, which is east along +x.
            player.teleportTo(player.serverLevel(), -6.5, 39.0, -10.5, -90.0f, 0.0f);
            narrate(player, "message.huntik.atlantis.strength.let_out");
        } else {
            // Outside the arena and without a trial of their own, the player is only told the
            // barrier is in use.
            narrate(player, "message.huntik.atlantis.strength.barrier_busy");
        }
    }

    /** Whether a guardian should keep fighting this player (wave still active). */
    public static boolean guardianStillWanted(AtlanteanGuardianEntity guardian,
                                              net.minecraft.server.level.ServerPlayer player) {
        StrengthTrial trial = STRENGTH.get(player.getUUID());
        // The guardian must be in the wave list of this player's running trial; after endStrength
        // or pruning it no longer is.
        return trial != null && trial.guardians.contains(guardian.getUUID());
    }

    /** Whether the player has used powers during the running Trial of Strength. */
    public static boolean powersAllowed(net.minecraft.server.level.ServerPlayer player) {
        StrengthTrial trial = STRENGTH.get(player.getUUID());
        // Reads the flag set by onSpellCast: true only while a trial runs and a spell has already
        // been cast in it.
        return trial != null && trial.powers;
    }

    public static void onSpellCast(net.minecraft.server.level.ServerPlayer player) {
        StrengthTrial trial = STRENGTH.get(player.getUUID());
        // The message goes out on the first cast only; later casts find powers already set.
        if (trial != null && !trial.powers) {
            trial.powers = true;
            spirit(player, "message.huntik.atlantis.strength.powers");
        }
    }

    // --- Trial of Truth --------------------------------------------------

    private static final java.util.Map<UUID, Long> TRUTH_ASKED = new java.util.HashMap<>();

    private static void truthTick(net.minecraft.server.level.ServerPlayer player, AtlantisProgress progress) {
        // Runs every 10 ticks; nothing happens once the truth bit is set, or while the player is
        // outside the TRUTH box.
        if (progress.has(AtlantisProgress.TRUTH)
                || !AtlantisLayout.TRUTH.contains(player.position())) {
            return;
        }
        // a running riddle fails here; a pending truth question just waits.
        Question question = QUESTIONS.get(player.getUUID());
        if (question != null) {
            if (!question.truth()) {
                failKnowledge(player, "message.huntik.atlantis.knowledge.left");
            }
            return;
        }
        Long askedAt = TRUTH_ASKED.get(player.getUUID());
        long now = player.level().getGameTime();
        // 200 ticks is the 10-second pause, measured from the last question asked or the last
        // failed answer.
        if (askedAt != null && now - askedAt < 200) {
            return; // a brief pause between questions
        }
        // A pending question has already returned above, so this stamp only limits how soon a new
        // question follows a failure or a dropped question.
        TRUTH_ASKED.put(player.getUUID(), now);
        spirit(player, "message.huntik.atlantis.truth.start");
        // An empty riddle array and step 0 are passed because ask reads them only for riddles.
        ask(player, true, new int[0], 0);
    }

    // --- seal, pedestal, amulet ------------------------------------------

    /** The seal between the court and the hall: moves the player to its other side. */
    public static void touchSeal(net.minecraft.server.level.ServerPlayer player, BlockPos seal) {
        if (!inAtlantis(player.level())) {
            return;
        }
        AtlantisProgress progress = AtlantisRegistry.progress(player);
        // z above -17.5 is the court side; passing to the hall needs the SEAL bit.
        boolean toHall = player.getZ() > -17.5;
        if (toHall && !progress.has(AtlantisProgress.SEAL)) {
            narrate(player, "message.huntik.atlantis.seal.closed");
            player.level().playSound(null, seal, net.minecraft.sounds.SoundEvents.BEACON_DEACTIVATE,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.6f, 1.6f);
            return;
        }
        // x is clamped to the seal's width.
        double x = Math.max(-1.0, Math.min(1.0, seal.getX())) + 0.5;
        // With the clamp, a seal block at x = 3 sends the player to x = 1.5, and one at x = 0 to x
        // = 0.5. The destination is -20.5 in the hall or -15.5 in the court, at y 39, facing yaw
        // 180 (north) into the hall or 0 (south) back out.
        double z = toHall ? -20.5 : -15.5;
        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        level.sendParticles(new net.minecraft.core.particles.DustParticleOptions(GREEN, 1.5f),
                player.getX(), player.getY() + 1.0, player.getZ(), 30, 0.3, 0.8, 0.3, 0.02);
        player.teleportTo(level, x, 39.0, z, toHall ? 180.0f : 0.0f, 0.0f);
        level.playSound(null, player.blockPosition(),
                net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME,
                net.minecraft.sounds.SoundSource.BLOCKS, 1.5f, 0.8f);
        if (toHall) {
            // entering the hall starts the amulet quest.
            completeMissionStart(player, "secret_of_the_amulet_of_will");
            // The hall narration stops once the amulet is claimed, but the quest-start check still
            // runs on each crossing.
            if (!progress.has(AtlantisProgress.AMULET)) {
                narrate(player, "message.huntik.atlantis.hall.enter");
            }
        }
    }

    /**
     * Like completeMission, but it only starts the quest and fires no criterion.
     */
    private static void completeMissionStart(net.minecraft.server.level.ServerPlayer player, String questId) {
        com.jalmerel.quest.QuestDefinition quest =
                com.jalmerel.quest.QuestRegistry.get("huntik:" + questId);
        if (quest != null && com.jalmerel.quest.QuestService.data(player)
                .entry(quest.key()) == null) {
            com.jalmerel.quest.QuestService.forceStart(player, quest);
        }
    }

    /** Whether the player may place the cylinder on the pedestal. */
    public static boolean mayUseCylinder(net.minecraft.server.level.ServerPlayer player) {
        AtlantisProgress progress = AtlantisRegistry.progress(player);
        // The cylinder works only after the seal opened (SEAL) and before the amulet was
        // claimed (AMULET).
        if (!inAtlantis(player.level()) || !progress.has(AtlantisProgress.SEAL)) {
            // Outside Atlantis the same not-yet message is used as for a closed seal.
            narrate(player, "message.huntik.atlantis.pedestal.not_yet");
            return false;
        }
        if (progress.has(AtlantisProgress.AMULET)) {
            narrate(player, "message.huntik.atlantis.pedestal.claimed");
            return false;
        }
        return true;
    }

    /** The dial opened. */
    public static void dialOpened(net.minecraft.server.level.ServerPlayer player) {
        narrate(player, "message.huntik.atlantis.dial.open");
        com.jalmerel.advancement.HuntikCriteria.fire(player, "atlantis_dial_opened");
    }

    /** Hands out the Amulet of Will, once per player. */
    public static void giveAmulet(net.minecraft.server.level.ServerPlayer player, BlockPos pedestalAt) {
        AtlantisProgress progress = AtlantisRegistry.progress(player);
        if (progress.has(AtlantisProgress.AMULET) || !player.isAlive()) {
            return;
        }
        // The AMULET bit is set before the item is handed out, so any later call returns at the
        // check above.
        progress.set(AtlantisProgress.AMULET);
        ItemStack amulet = new ItemStack(com.jalmerel.registry.ModItems.AMULET_OF_WILL.get());
        if (!player.getInventory().add(amulet)) {
            player.drop(amulet, false);
        }
        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD,
                pedestalAt.getX() + 0.5, pedestalAt.getY() + 2.0, pedestalAt.getZ() + 0.5,
                60, 0.4, 0.6, 0.4, 0.08);
        level.playSound(null, pedestalAt, net.minecraft.sounds.SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
        narrate(player, "message.huntik.atlantis.amulet.given");
        // touchSeal already starts this quest on entering the hall; here it is started only if
        // still missing, and then the completion criterion fires.
        completeMission(player, "secret_of_the_amulet_of_will", "secret_of_the_amulet_of_will_complete");
        com.jalmerel.advancement.HuntikCriteria.fire(player, "amulet_of_will_claimed");
    }

    // --- actors ----------------------------------------------------------

    @javax.annotation.Nullable
    private static net.minecraft.world.entity.Mob spawnActor(net.minecraft.server.level.ServerLevel level,
                                                             net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.Mob> type,
                                                             BlockPos at, float yaw, boolean statue) {
        // Returns null when the type cannot create an entity. Otherwise the mob is centred on the
        // block with body, head and facing aligned, finalized as an EVENT spawn, tagged and made
        // persistent.
        net.minecraft.world.entity.Mob mob = type.create(level);
        if (mob == null) {
            return null;
        }
        mob.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, yaw, 0.0f);
        mob.setYHeadRot(yaw);
        mob.setYBodyRot(yaw);
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(at),
                net.minecraft.world.entity.MobSpawnType.EVENT, null);
        mob.addTag(ACTOR_TAG);
        mob.setPersistenceRequired();
        // A statue has no AI, takes no damage and makes no sound.
        if (statue) {
            mob.setNoAi(true);
            mob.setInvulnerable(true);
            mob.setSilent(true);
            mob.setPersistenceRequired();
        }
        level.addFreshEntity(mob);
        return mob;
    }

    /**
     * Respawns the Atlantean Spirit if none is near the court, and removes
     * tagged Dante, Sophie and Zalia actors from the court.
     */
    private static void ensureActors(net.minecraft.server.level.ServerLevel level) {
        // Only the spirit's own block is checked for loading before the search, so this call loads
        // no chunk for it.
        if (!level.isLoaded(AtlantisLayout.SPIRIT)) {
            return; // the spirit's spot is not loaded
        }
        net.minecraft.world.phys.AABB court = AtlantisLayout.COURT.inflate(6.0);
        // Any spirit within 6 blocks of COURT counts. onJoin cancels tagged actors read from disk,
        // so after a reload this is what brings the spirit back.
        boolean hasSpirit = !level.getEntitiesOfClass(AtlanteanSpiritEntity.class, court).isEmpty();
        if (!hasSpirit) {
            AtlanteanSpiritEntity spirit = AtlantisRegistry.SPIRIT.get().create(level);
            if (spirit != null) {
                // The spirit is raised 0.3 above the block and faces yaw 0.
                spirit.moveTo(AtlantisLayout.SPIRIT.getX() + 0.5, AtlantisLayout.SPIRIT.getY() + 0.3,
                        AtlantisLayout.SPIRIT.getZ() + 0.5, 0.0f, 0.0f);
                spirit.setYHeadRot(0.0f);
                spirit.addTag(ACTOR_TAG);
                level.addFreshEntity(spirit);
            }
        }
        // Entities of these three NPC types are removed from the court only if they carry
        // ACTOR_TAG; untagged ones stay.
        for (Entity entity : level.getEntities((Entity) null, court,
                npc -> npc.getTags().contains(ACTOR_TAG)
                        && (npc.getType() == com.jalmerel.registry.ModNpcEntities.DANTE.get()
                        || npc.getType() == com.jalmerel.registry.ModNpcEntities.SOPHIE_CASTERWILL.get()
                        || npc.getType() == com.jalmerel.registry.ModNpcEntities.ZALIA_MOON.get()))) {
            entity.discard();
        }
    }

    // --- steady effects and housekeeping ---------------------------------

    @SubscribeEvent
    public static void onPlayerTick(net.neoforged.neoforge.event.tick.PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player)) {
            return;
        }
        long now = player.level().getGameTime();
        // The pending trip is handled before the Atlantis check, because an entering player is
        // still outside the dimension; the return skips all other work on that tick.
        Travel travel = TRAVEL.get(player.getUUID());
        if (travel != null && now >= travel.at()) {
            TRAVEL.remove(player.getUUID());
            // Stamping the cooldown on arrival keeps a door at the destination from sending the
            // player straight back within 60 ticks.
            DOOR_COOLDOWN.put(player.getUUID(), now);
            travel(player, travel.toAtlantis());
            return;
        }
        // Spectators get no storm, trials, effects or housekeeping.
        if (!inAtlantis(player.level()) || player.isSpectator()) {
            return;
        }
        AtlantisProgress progress = AtlantisRegistry.progress(player);
        // The storm is called every tick, with its own timing inside, until the throne is touched,
        // and only while the player is in THRONE_HALL.
        if (!progress.has(AtlantisProgress.WILL)
                && AtlantisLayout.THRONE_HALL.contains(player.position())) {
            willStorm(player);
        }

        // Everything below runs once every 10 ticks per player, offset by entity id so that
        // players fall on different ticks.
        if ((now + player.getId()) % 10 != 0) {
            return;
        }
        atmosphere(player);
        strengthTick(player, progress);
        // truthTick runs before questionTick, so a riddle can be failed for entering the truth
        // zone before its distance or deadline is checked.
        truthTick(player, progress);
        questionTick(player);

        // the barrier stands only while anyone fights.
        if ((now + player.getId()) % (10 * 4) == 0 && STRENGTH.isEmpty()) {
            // Any value divisible by 40 also passes the 10-tick gate above; every 40 ticks the
            // barrier is reopened when no trial runs, even if an earlier end left it standing.
            openArena(player.serverLevel());
        }

        // fail-safe: keeps the spirit in the court.
        if ((now + player.getId()) % 40 == 0
                && player.distanceToSqr(Vec3.atCenterOf(AtlantisLayout.SPIRIT)) < 64 * 64) {
            // Only players within 64 blocks of the spirit's spot trigger the check, every 40
            // ticks.
            ensureActors(player.serverLevel());
        }
    }

    /** Water breathing, and slow falling inside the domes. */
    private static void atmosphere(net.minecraft.server.level.ServerPlayer player) {
        net.minecraft.world.effect.MobEffectInstance breath =
                player.getEffect(net.minecraft.world.effect.MobEffects.WATER_BREATHING);
        // only refresh when running low.
        if (breath == null || breath.getDuration() < 100) {
            // 400 ticks of water breathing, topped up once fewer than 100 remain; the arguments
            // are ambient true, particles false and icon true.
            player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.WATER_BREATHING, 400, 0, true, false, true));
        }
        // Slow falling is given after a fall of more than 3 blocks out of water inside a dome;
        // onFall also zeroes the damage there.
        if (!player.isInWater() && player.fallDistance > 3.0f
                && AtlantisLayout.insideDome(player.getX(), player.getY(), player.getZ())) {
            player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.SLOW_FALLING, 60, 0, true, false, true));
        }
    }

    // actors leave nothing behind.
    @SubscribeEvent
    public static void onDrops(net.neoforged.neoforge.event.entity.living.LivingDropsEvent event) {
        if (isActor(event.getEntity())) {
            // Cancelling the event keeps tagged actors from dropping items; onExperience does the
            // same for experience.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onExperience(net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent event) {
        if (isActor(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    // no fall damage for players inside the domes.
    @SubscribeEvent
    public static void onFall(net.neoforged.neoforge.event.entity.living.LivingFallEvent event) {
        if (event.getEntity() instanceof net.minecraft.world.entity.player.Player
                && inAtlantis(event.getEntity().level())
                && AtlantisLayout.insideDome(event.getEntity().getX(), event.getEntity().getY(),
                event.getEntity().getZ())) {
            // Zeroing the distance removes fall damage for players inside a dome in Atlantis;
            // falls elsewhere in the dimension still hurt.
            event.setDistance(0.0f);
        }
    }

    // only player-placed blocks can be broken in Atlantis.
    @SubscribeEvent
    public static void onBreak(net.neoforged.neoforge.event.level.BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof Level level) || !inAtlantis(level)) {
            return;
        }
        boolean creative = event.getPlayer().isCreative();
        // Creative players may break anything; everyone else only positions that PlacedBlocks
        // reports as player-placed.
        if (!creative && !PlacedBlocks.isPlayerPlaced(level, event.getPos())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onBreakSpeed(net.neoforged.neoforge.event.entity.player.PlayerEvent.BreakSpeed event) {
        // Cancelling BreakSpeed keeps mining progress from building on protected blocks, and a
        // missing position is treated as protected.
        if (inAtlantis(event.getEntity().level()) && !event.getEntity().isCreative()
                && (event.getPosition().isEmpty()
                || !PlacedBlocks.isPlayerPlaced(event.getEntity().level(),
                        event.getPosition().get()))) {
            event.setCanceled(true);
        }
    }

    // non-player entities cannot place blocks in Atlantis.
    @SubscribeEvent
    public static void onPlace(net.neoforged.neoforge.event.level.BlockEvent.EntityPlaceEvent event) {
        // Players may still place blocks; any other entity's placement in Atlantis is cancelled.
        if (event.getLevel() instanceof Level level && inAtlantis(level)
                && !(event.getEntity() instanceof net.minecraft.world.entity.player.Player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onExplosion(net.neoforged.neoforge.event.level.ExplosionEvent.Detonate event) {
        if (inAtlantis(event.getLevel())) {
            // The explosion still happens, but only player-placed positions stay in its block
            // list, so the rest of the dimension keeps its blocks.
            event.getAffectedBlocks()
                    .removeIf(pos -> !PlacedBlocks.isPlayerPlaced(event.getLevel(), pos));
        }
    }

    private static boolean forbiddenTool(ItemStack stack) {
        // Matches by item class, so subclasses of these items are caught as well.
        return stack.getItem() instanceof net.minecraft.world.item.BucketItem
                || stack.getItem() instanceof net.minecraft.world.item.FlintAndSteelItem
                || stack.getItem() instanceof net.minecraft.world.item.FireChargeItem
                || stack.getItem() instanceof net.minecraft.world.item.BoneMealItem
                || stack.getItem() instanceof net.minecraft.world.item.SpawnEggItem;
    }

    // no buckets, fire, bone meal or spawn eggs used on blocks in Atlantis.
    @SubscribeEvent
    public static void onUseOnBlock(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock event) {
        if (inAtlantis(event.getLevel()) && !event.getEntity().isCreative()
                && forbiddenTool(event.getItemStack())) {
            // TriState.FALSE denies only the item's use on the block; the clicked block's own
            // interaction is left at its default.
            event.setUseItem(net.neoforged.neoforge.common.util.TriState.FALSE);
        }
    }

    @SubscribeEvent
    public static void onUseItem(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickItem event) {
        if (inAtlantis(event.getLevel()) && !event.getEntity().isCreative()
                && event.getItemStack().getItem() instanceof net.minecraft.world.item.BucketItem) {
            // Buckets are also stopped when used in the air, not only on blocks.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onDeath(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            // Death ends any running trial and drops the pending question; progress bits are kept.
            cleanup(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            cleanup(player);
            // Logout also drops the pending trip, the door cooldown and the truth pause, while
            // KNOWLEDGE_COOLDOWN is kept.
            TRAVEL.remove(player.getUUID());
            DOOR_COOLDOWN.remove(player.getUUID());
            TRUTH_ASKED.remove(player.getUUID());
        }
    }

    @SubscribeEvent
    public static void onChangeDimension(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent event) {
        // Only leaving Atlantis triggers cleanup; entering it does not.
        if (event.getFrom() == AtlantisRegistry.LEVEL
                && event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            cleanup(player);
        }
    }

    /** Ends a running strength trial and drops a pending question; an abandoned riddle sets the retry cooldown. */
    private static void cleanup(net.minecraft.server.level.ServerPlayer player) {
        // endStrength with failed false ends a running trial without a message and removes its
        // guardians and mirrors.
        endStrength(player, false);
        Question question = QUESTIONS.remove(player.getUUID());
        // Only an abandoned riddle costs the retry wait; a dropped truth question carries no
        // penalty.
        if (question != null && !question.truth()) {
            KNOWLEDGE_COOLDOWN.put(player.getUUID(), player.level().getGameTime() + KNOWLEDGE_RETRY_SECONDS * 20L);
        }
    }

    /**
     * Time allowed per riddle, 600 ticks.
     */
    private static final int RIDDLE_SECONDS = 30;
    /**
     * Wait after a failed or abandoned knowledge run, 1200 ticks.
     */
    private static final int KNOWLEDGE_RETRY_SECONDS = 60;
    /**
     * Riddles asked per run, drawn from the RIDDLES pool.
     */
    private static final int RIDDLES_ASKED = 5;


    // actors are never loaded back from disk.
    @SubscribeEvent
    public static void onJoin(net.neoforged.neoforge.event.entity.EntityJoinLevelEvent event) {
        // Tagged actors are never read back from disk, so guardians, mirrors and the spirit do not
        // outlive a chunk unload or restart; ensureActors recreates the spirit.
        if (event.loadedFromDisk() && isActor(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    // --- command ---------------------------------------------------------

    @SubscribeEvent
    public static void onCommands(net.neoforged.neoforge.event.RegisterCommandsEvent event) {
        // answer takes the question nonce (at least 0) and a choice from 1 to 4; return and status
        // are open to every player, while go, rebuild and reset need permission level 2.
        event.getDispatcher().register(Commands.literal("atlantis")
                .then(Commands.literal("answer")
                        .then(Commands.argument("question", IntegerArgumentType.integer(0))
                                .then(Commands.argument("choice", IntegerArgumentType.integer(1, 4))
                                        .executes(ctx -> answer(
                                                ctx.getSource().getPlayerOrException(),
                                                IntegerArgumentType.getInteger(ctx, "question"),
                                                IntegerArgumentType.getInteger(ctx, "choice"))))))
                .then(Commands.literal("return")
                        .executes(AtlantisEvents::returnToLedge))
                .then(Commands.literal("status")
                        .executes(ctx -> {
                            net.minecraft.server.level.ServerPlayer player =
                                    ctx.getSource().getPlayerOrException();
                            AtlantisProgress progress = AtlantisRegistry.progress(player);
                            narrate(player, "message.huntik.atlantis.trials_count", progress.trialsPassed());
                            trialList(player, progress);
                            return 1;
                        }))
                // op travel.
                .then(Commands.literal("go").requires(s -> s.hasPermission(2))
                        .executes(ctx -> {
                            net.minecraft.server.level.ServerPlayer player =
                                    ctx.getSource().getPlayerOrException();
                            // The return point is overwritten only when starting outside Atlantis,
                            // with the yaw turned round as in enterGoldenDoors, so the player
                            // comes back facing the original direction.
                            if (!inAtlantis(player.level())) {
                                AtlantisRegistry.progress(player).setReturn(
                                        player.level().dimension().location().toString(),
                                        player.blockPosition(), player.getYRot() + 180.0f);
                            }
                            travel(player, true); // op travel always goes to the ledge
                            return 1;
                        }))
                // rebuild the city chunks and forget player-placed blocks.
                .then(Commands.literal("rebuild").requires(s -> s.hasPermission(2))
                        .executes(ctx -> {
                            net.minecraft.server.level.ServerLevel level = ctx.getSource().getServer()
                                    .getLevel(AtlantisRegistry.LEVEL);
                            if (level == null) {
                                return 0;
                            }
                            int rebuilt = 0;
                            // Covers chunk x from -5 to 4 and z from -7 to 4, 10 by 12 = 120
                            // chunks; getChunk loads each one before AtlantisCityFeature.build,
                            // and the total counts builds that returned true.
                            for (int cx = -5; cx <= 4; cx++) {
                                for (int cz = -7; cz <= 4; cz++) {
                                    level.getChunk(cx, cz);
                                    if (AtlantisCityFeature.build(level,
                                            new net.minecraft.world.level.ChunkPos(cx, cz),
                                            level.random)) {
                                        rebuilt++;
                                    }
                                }
                            }
                            final int total = rebuilt;
                            // The player-placed record for the dimension is cleared after
                            // rebuilding, so survival players can no longer break blocks they
                            // placed earlier.
                            PlacedBlocks.clearDimension(level);
                            ctx.getSource().sendSuccess(() ->
                                    Component.literal("Atlantis rebuilt from the latest city (" + total + " chunks)."), true);
                            return total;
                        }))
                // op reset: clears the Atlantis progress of the targets.
                .then(Commands.literal("reset").requires(s -> s.hasPermission(2))
                        .executes(ctx -> reset(ctx, java.util.List.of(
                                ctx.getSource().getPlayerOrException())))
                        .then(Commands.argument("targets", EntityArgument.players())
                                .executes(ctx -> reset(ctx,
                                        EntityArgument.getPlayers(ctx, "targets"))))));
    }

    private static int returnToLedge(CommandContext<CommandSourceStack> ctx)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        net.minecraft.server.level.ServerPlayer player = ctx.getSource().getPlayerOrException();
        // only from beside the spirit.
        AtlanteanSpiritEntity spirit = inAtlantis(player.level()) ? nearestSpirit(player) : null;
        // nearestSpirit searches 40 blocks, but the player must be within 10 blocks of the spirit
        // it finds; outside Atlantis no spirit is looked up.
        if (spirit == null || spirit.distanceToSqr(player) > 10 * 10) {
            player.displayClientMessage(
                    net.minecraft.network.chat.Component.translatable("message.huntik.atlantis.too_far")
                            .withStyle(net.minecraft.ChatFormatting.GRAY), true);
            return 0;
        }
        // cleanup runs before the teleport, so a running trial or riddle is ended rather than
        // carried to the ledge.
        cleanup(player);
        // The same ledge point as travel, but facing yaw 180 and staying in the current level.
        player.teleportTo(player.serverLevel(), 0.5,
                101.0, -61.0, 180.0f, 0.0f);
        player.serverLevel().playSound(null, player.blockPosition(),
                net.minecraft.sounds.SoundEvents.CONDUIT_ACTIVATE,
                net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.3f);
        narrate(player, "message.huntik.atlantis.returned");
        return 1;
    }

    private static int reset(CommandContext<CommandSourceStack> ctx,
                             java.util.Collection<net.minecraft.server.level.ServerPlayer> targets) {
        // Each target loses its running trial state before its progress bits are reset; the
        // command returns the number of targets.
        for (net.minecraft.server.level.ServerPlayer player : targets) {
            cleanup(player);
            AtlantisRegistry.progress(player).reset();
        }
        ctx.getSource().sendSuccess(() ->
                Component.literal("Atlantis progress reset for " + targets.size() + " player(s)."), true);
        return targets.size();
    }
}
