/*
 * Holds the companion rules for SeekerNpcEntity as static methods. Most of them read the NPC's
 * CompanionData and return early when it is null, change that data, and then tell players through
 * chat or action-bar text, sounds and particles. Trust changes go through addTrust, which clamps
 * the value, announces the change, grants a one-time awakening bonus and reports stage and
 * recruit-threshold crossings; gifts, finished requests, revives and hurts all feed into it. Once
 * recruit sets an owner, order, stance, home, patrol, spell, stat and amulet methods check isOwner
 * first. A downed companion moves through interceptLethal, then either reviveTick and revive or
 * onDownedExpired, and teleportHome uses safeSpot to find a landing block.
 */
package com.jalmerel.companion;

import com.jalmerel.item.TitanAmuletItem;
import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.registry.ModAttachments;
import com.jalmerel.seeker.SeekerData;
import com.jalmerel.seeker.SeekerProgression;
import com.jalmerel.seeker.SeekerStat;
import com.jalmerel.titan.AmuletBond;
import com.jalmerel.titan.TitanDefinition;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * All companion gameplay rules in one place: recruitment, trust, gifts,
 * orders, downed/death, leveling hookups and awakening.
 */
public final class CompanionService {

    /**
     * The class has only static members and no instances.
     */
    private CompanionService() {}

    /**
     * Upper bound of the trust scale; addTrust clamps every stored value into 0..TRUST_MAX, so
     * stage and recruit thresholds are compared on this scale.
     */
    public static final int TRUST_MAX = 100;

    // ---------------- ownership ----------------

    @Nullable
    public static ServerPlayer ownerPlayer(SeekerNpcEntity npc) {
        // Returns null when there is no companion data, no owner, or the owner is not on the
        // server's player list, for example while offline; notifyOwner then sends nothing.
        CompanionData d = npc.companion();
        if (d == null || d.owner == null) return null;
        MinecraftServer server = npc.getServer();
        return server == null ? null : server.getPlayerList().getPlayer(d.owner);
    }

    /**
     * Null-safe, so it gives false for a null player or for an NPC with no companion data.
     */
    public static boolean isOwner(SeekerNpcEntity npc, @Nullable Player player) {
        CompanionData d = npc.companion();
        return d != null && player != null && d.isOwner(player.getUUID());
    }

    public static SeekerData seekerData(SeekerNpcEntity npc) {
        // The Seeker progression attachment on this entity, which holds level, spells, Titan
        // bonds, energy and willpower.
        return npc.getData(ModAttachments.SEEKER_DATA);
    }

    /** Speak as the companion to a single player. */
    public static void say(SeekerNpcEntity npc, @Nullable Player to, String text) {
        // Only server-side players get the line, and a null recipient is ignored. The speaker's
        // name is shown in gold and the text in white, in chat rather than the action bar.
        if (to instanceof ServerPlayer sp) {
            sp.displayClientMessage(Component.literal("<" + npc.getName().getString() + "> ")
                            .withStyle(ChatFormatting.GOLD)
                            .append(Component.literal(text).withStyle(ChatFormatting.WHITE)),
                    false);
        }
    }

    public static void notifyOwner(SeekerNpcEntity npc, String text, ChatFormatting color) {
        // Does nothing while the owner is offline.
        ServerPlayer owner = ownerPlayer(npc);
        if (owner != null) {
            owner.displayClientMessage(Component.literal(text).withStyle(color), false);
        }
    }

    // ---------------- personality auto-stats ----------------

    public static SeekerStat autoStat(CompanionData.Personality p, RandomSource rand) {
        // A personality maps to a small pool, and one entry is picked at random with equal odds:
        // BRAVE gives strength or vitality half the time each, CAUTIOUS each of its three stats a
        // third of the time. The switch expression has no default, so a new Personality constant
        // must get a pool here or the code will not compile.
        SeekerStat[] pool = switch (p) {
            case BRAVE -> new SeekerStat[]{SeekerStat.STRENGTH, SeekerStat.VITALITY};
            case CAUTIOUS -> new SeekerStat[]{SeekerStat.AGILITY, SeekerStat.SPIRIT, SeekerStat.VITALITY};
            case PROTECTOR -> new SeekerStat[]{SeekerStat.VITALITY, SeekerStat.SPIRIT};
            case TACTICIAN -> new SeekerStat[]{SeekerStat.INTELLIGENCE, SeekerStat.SPIRIT, SeekerStat.AGILITY};
            case HOTHEADED -> new SeekerStat[]{SeekerStat.STRENGTH, SeekerStat.INTELLIGENCE};
            case SUPPORTIVE -> new SeekerStat[]{SeekerStat.SPIRIT, SeekerStat.INTELLIGENCE, SeekerStat.VITALITY};
        };
        return pool[rand.nextInt(pool.length)];
    }

    // ---------------- trust ----------------

    /** Trust the given player currently has with this NPC. */
    public static int trust(SeekerNpcEntity npc, Player player) {
        // Unknown NPCs report zero trust.
        CompanionData d = npc.companion();
        if (d == null) return 0;
        // After recruitment every non-owner reads as 0, even if the per-player map still holds an
        // older score for them.
        if (d.isRecruited()) {
            // Once recruited, trust only exists between the owner and the NPC.
            return d.isOwner(player.getUUID()) ? d.trustOf(d.owner) : 0;
        }
        // Before recruitment each player has a separate score, keyed by UUID.
        return d.trustOf(player.getUUID());
    }

    /**
     * The single path for changing trust. It clamps the value, stamps the time, shows an
     * action-bar note, grants the loyalty awakening, voices stage changes and announces the
     * recruit threshold, in that order.
     */
    public static void addTrust(SeekerNpcEntity npc, UUID player, int delta, String reason) {
        CompanionData d = npc.companion();
        // A zero delta or a null player changes nothing and sends nothing.
        if (d == null || delta == 0 || player == null) return;
        // After recruitment only the owner instance matters for progression.
        if (d.isRecruited() && !d.isOwner(player)) return;
        int before = d.trustOf(player);
        // Example: before 95 with delta +10 stores 100; before 2 with delta -6 stores 0.
        int after = Math.clamp(before + delta, 0, TRUST_MAX);
        // When clamping leaves the value unchanged, for example +5 at 100, the method exits before
        // any timestamp, message or award.
        if (after == before) return;
        d.trust.put(player, after);
        // lastTrustTick moves only on a real change.
        d.lastTrustTick = npc.level().getGameTime();
        ServerPlayer sp = null;
        MinecraftServer server = npc.getServer();
        // The affected player is looked up only for messages. An offline player's trust is still
        // stored, but no messages or stage lines go out.
        if (server != null) sp = server.getPlayerList().getPlayer(player);
        // Changes of size 1 stay silent. Larger ones show a green or red line on the action bar,
        // because the second displayClientMessage argument is true.
        if (sp != null && Math.abs(delta) >= 2) {
            sp.displayClientMessage(Component.literal((delta > 0 ? "+" : "") + delta + " trust with "
                            + npc.getName().getString() + " (" + reason + ")")
                    .withStyle(delta > 0 ? ChatFormatting.GREEN : ChatFormatting.RED), true);
        }
        // Awakening check - trust contributes.
        if (after >= 80 && !d.trust80Awarded && d.isRecruited()) {
            d.trust80Awarded = true;
            addAwakening(npc, 15, "Loyalty");
        }
        // Stage transition.
        CompanionData.TrustStage oldStage = CompanionData.TrustStage.of(before);
        CompanionData.TrustStage newStage = CompanionData.TrustStage.of(after);
        // A rise gets the stage-up dialogue and a fall gets "...", and only an online player hears
        // either.
        if (newStage != oldStage && sp != null) {
            say(npc, sp, newStage.ordinal() > oldStage.ordinal()
                    ? CompanionDialogue.stageUp(d, newStage) : "...");
        }
        // Crossing the recruit threshold.
        if (sp != null && !d.isRecruited() && after >= d.recruitThreshold() && before < d.recruitThreshold()
                && d.recruitable) {
            // Sent only on an upward crossing of recruitThreshold by a recruitable NPC that is not
            // yet recruited. For example, with a threshold of 40, moving from 38 to 41 triggers
            // it, but 41 to 45 does not.
            sp.displayClientMessage(Component.literal(npc.getName().getString()
                    + " trusts you enough to be asked to join.").withStyle(ChatFormatting.AQUA), false);
        }
    }

    /** Called from hurt: repeatedly hurting the companion loses trust. */
    public static void onHurtByPlayer(SeekerNpcEntity npc, ServerPlayer attacker, float amount) {
        // Hits from any attacking player count toward one shared counter on the companion.
        CompanionData d = npc.companion();
        if (d == null) return;
        long now = npc.level().getGameTime();
        // The window is 1200 ticks (60 s) measured from the previous hit, so steady hits under a
        // minute apart keep adding up, while a longer gap starts the count over.
        if (now - d.lastHitByOwnerTick > 20L * 60) d.ownerHits = 0;
        d.lastHitByOwnerTick = now;
        d.ownerHits++;
        // A penalty needs a third hit in the window or one hit of at least 40% of max health. It
        // is -3, or -6 from the fifth hit on. With 20 max health, a single 8-damage hit costs 3
        // trust.
        if (d.ownerHits >= 3 || amount >= npc.getMaxHealth() * 0.4f) {
            addTrust(npc, attacker.getUUID(), -(d.ownerHits >= 5 ? 6 : 3), "you attacked them");
        }
    }

    // ---------------- gifts ----------------

    /** Base gift score by simple item categories. */
    public static int giftValue(CompanionData d, ItemStack stack) {
        // Empty stacks score 0, so gift refuses them.
        if (stack.isEmpty()) return 0;
        boolean food = stack.has(DataComponents.FOOD);
        boolean book = stack.is(Items.BOOK) || stack.is(Items.WRITTEN_BOOK) || stack.is(Items.WRITABLE_BOOK)
                || stack.is(Items.ENCHANTED_BOOK) || stack.is(Items.PAPER);
        boolean gems = stack.is(Items.DIAMOND) || stack.is(Items.EMERALD) || stack.is(Items.AMETHYST_SHARD)
                || stack.is(Items.LAPIS_LAZULI) || stack.is(Items.GOLD_INGOT);
        boolean tools = stack.getItem() instanceof net.minecraft.world.item.TieredItem
                || stack.is(Items.SHEARS) || stack.is(Items.FLINT_AND_STEEL) || stack.is(Items.COMPASS);
        boolean huntik = stack.getItem() instanceof com.jalmerel.item.TitanAmuletItem
                || stack.getItem() instanceof com.jalmerel.item.SpellBookItem
                || stack.getItem() instanceof com.jalmerel.item.HolotomeItem
                || stack.getItem() instanceof com.jalmerel.item.SpellItem;
        // The categories are checked in order food, book, gems, tools, Huntik items, and the first
        // match sets the base: 1, 2, 3, 2 or 3.
        int score = food ? 1 : book ? 2 : gems ? 3 : tools ? 2 : huntik ? 3 : 0;
        if (score == 0) return 0;
        // The loved flag tests the companion's taste against that taste's own category, which may
        // differ from the category that set the score. The switch has no default, so every Taste
        // constant must be listed.
        boolean loved = switch (d.taste) {
            case FOOD -> food;
            case BOOKS -> book;
            case GEMS -> gems;
            case TOOLS -> tools;
            case HUNTIK_ITEMS -> huntik;
        };
        // Example: a diamond given to a GEMS-taste companion scores 3 + 2 = 5, and bread given to
        // the same companion scores 1.
        return score + (loved ? 2 : 0);
    }

    /** Returns true if the gift was accepted and consumed (one item). */
    public static boolean gift(SeekerNpcEntity npc, ServerPlayer player, ItemStack stack) {
        // Checks run in order: ownership, item value, a per-player cooldown, then the daily trust
        // cap. Only after all of them is one item taken, stored, and turned into trust and a
        // reply.
        CompanionData d = npc.companion();
        if (d == null || stack.isEmpty()) return false;
        // A recruited companion turns down gifts from anyone but its owner and consumes nothing.
        if (d.isRecruited() && !d.isOwner(player.getUUID())) {
            say(npc, player, "Thank you, but I'm with " + d.ownerName + ".");
            return false;
        }
        int value = giftValue(d, stack);
        // Items in no category are refused with nothing consumed.
        if (value <= 0) {
            say(npc, player, CompanionDialogue.giftRefused(d));
            return false;
        }
        long now = npc.level().getGameTime();
        Long last = d.lastGiftTick.get(player.getUUID());
        // The cooldown is 200 ticks (10 s) per player, and a blocked gift consumes nothing.
        if (last != null && now - last < 200) {
            say(npc, player, "You just gave me something. Let me enjoy it first.");
            return false;
        }
        // The day index is day time divided by 24000 ticks. When it changes, every player's daily
        // gift total is cleared together.
        long day = npc.level().getDayTime() / 24000L;
        if (d.giftDay != day) {
            d.giftDay = day;
            d.giftTrustToday.clear();
        }
        int alreadyToday = d.giftTrustToday.getOrDefault(player.getUUID(), 0);
        int maxToday = CompanionConfig.get(CompanionConfig.GIFT_TRUST_PER_DAY, 8);
        // The trust gain is the item value limited by what is left of the day's allowance.
        // Example: with the default cap of 8, 6 already earned today and a value-5 gift, the gain
        // is min(5, 2) = 2.
        int trustGain = Math.min(value, Math.max(0, maxToday - alreadyToday));
        // The cooldown starts even when the cap leaves the gain at 0.
        d.lastGiftTick.put(player.getUUID(), now);

        // split removes exactly one item from the caller's stack.
        ItemStack one = stack.split(1);
        // Every gift, food or not, goes into the companion's inventory.
        if (one.has(DataComponents.FOOD)) {
            storeOrDrop(npc, one);
        } else {
            storeOrDrop(npc, one);
        }
        // The stored total grows only by the gain actually granted, so it never passes the cap.
        d.giftTrustToday.put(player.getUUID(), alreadyToday + trustGain);
        if (trustGain > 0) addTrust(npc, player.getUUID(), trustGain, "gift");
        // The second argument is true for a value of 4 or more, which means a loved item of any
        // category except food; loved food scores 3.
        say(npc, player, trustGain > 0
                ? CompanionDialogue.giftAccepted(d, value >= 4)
                : "That's kind. I have enough for today, though.");
        npc.level().playSound(null, npc.blockPosition(), net.minecraft.sounds.SoundEvents.VILLAGER_YES,
                net.minecraft.sounds.SoundSource.NEUTRAL, 0.8f, 1.1f);
        // Returns true whenever the item was taken, including when the day's cap allowed no trust.
        return true;
    }

    /**
     * Moves the stack into the companion inventory, merging or filling slots, and drops whatever
     * is left at the NPC's location. The caller's stack ends up empty either way.
     */
    public static void storeOrDrop(SeekerNpcEntity npc, ItemStack stack) {
        CompanionData d = npc.companion();
        if (d != null) {
            // Slots are walked in order, and the loop ends as soon as the incoming stack is used
            // up.
            for (int i = 0; i < d.inventory.size() && !stack.isEmpty(); i++) {
                ItemStack slot = d.inventory.get(i);
                if (slot.isEmpty()) {
                    // An empty slot takes a copy of the whole remainder, and the original is then
                    // zeroed.
                    d.inventory.set(i, stack.copy());
                    stack.setCount(0);
                } else if (net.minecraft.world.item.ItemStack.isSameItemSameComponents(slot, stack)
                        && slot.getCount() < slot.getMaxStackSize()) {
                    // Example: a slot holding 60 of 64 and an incoming stack of 10 move 4, leaving
                    // 6 to go on to later slots.
                    int move = Math.min(stack.getCount(), slot.getMaxStackSize() - slot.getCount());
                    slot.grow(move);
                    stack.shrink(move);
                }
            }
        }
        // Any leftover, or the whole stack when there is no companion data, spawns as an item
        // entity.
        if (!stack.isEmpty()) npc.spawnAtLocation(stack);
    }

    // ---------------- requests ----------------

    public static void maybeCreateRequest(SeekerNpcEntity npc, long now) {
        // Runs only when there is no open request and the scheduled tick has been reached.
        CompanionData d = npc.companion();
        if (d == null || d.request != null || now < d.nextRequestTick) return;
        // The next check is set 6000–11999 ticks ahead before the chance roll, so a skipped roll
        // still waits a full interval.
        d.nextRequestTick = now + 6000 + npc.getRandom().nextInt(6000);
        // About 40% of due checks end here without a request.
        if (npc.getRandom().nextFloat() > 0.6f) return;
        CompanionRequest r = new CompanionRequest();
        RandomSource rand = npc.getRandom();
        // Roll split: below 0.5 is a fetch request (50%), 0.5 to 0.8 is a kill request (30%), and
        // the rest is a defend request (20%).
        float roll = rand.nextFloat();
        if (roll < 0.5f) {
            r.kind = CompanionRequest.Kind.BRING_ITEM;
            String[] pool = switch (d.background) {
                case SCHOLAR -> new String[]{"minecraft:book", "minecraft:paper", "minecraft:ink_sac"};
                case MEDIC -> new String[]{"minecraft:golden_apple", "minecraft:honey_bottle", "minecraft:spider_eye"};
                case WORKER -> new String[]{"minecraft:iron_ingot", "minecraft:oak_log", "minecraft:string"};
                case GUARD -> new String[]{"minecraft:arrow", "minecraft:leather", "minecraft:iron_ingot"};
                case EXPLORER -> new String[]{"minecraft:torch", "minecraft:compass", "minecraft:bread"};
                default -> new String[]{"minecraft:bread", "minecraft:wheat", "minecraft:apple", "minecraft:white_wool"};
            };
            // A companion who is already a Seeker asks for amethyst shards 30% of the time, and
            // only that request is flagged huntik for the awakening reward.
            if (d.seeker && rand.nextFloat() < 0.3f) {
                r.item = "minecraft:amethyst_shard";
                r.huntik = true;
            } else {
                r.item = pool[rand.nextInt(pool.length)];
            }
            // Fetch requests need 2 to 6 items.
            r.needed = 2 + rand.nextInt(5);
        } else if (roll < 0.8f) {
            r.kind = CompanionRequest.Kind.KILL_HOSTILES;
            // Kill requests need 3 to 7 hostiles.
            r.needed = 3 + rand.nextInt(5);
        } else {
            r.kind = CompanionRequest.Kind.DEFEND;
            // Defend progress is counted in ticks, so 600 means 30 seconds reported through
            // requestProgress.
            r.needed = 600; // ticks
        }
        // The request expires 48000 ticks after it is made, which is two in-game days.
        r.expiresAt = now + 48000;
        d.request = r;
    }

    /** A player hands over an item: counts toward BRING_ITEM requests. */
    public static boolean deliverRequestItem(SeekerNpcEntity npc, ServerPlayer player, ItemStack stack) {
        // Returns false, taking nothing, unless a fetch request is open and the stack is the
        // requested item.
        CompanionData d = npc.companion();
        if (d == null || d.request == null || d.request.kind != CompanionRequest.Kind.BRING_ITEM
                || stack.isEmpty()) return false;
        // The item's registry id, in "namespace:path" form, is compared with the stored request
        // id.
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        if (!id.equals(d.request.item)) return false;
        // Only the missing amount is taken. Example: 5 needed, 3 delivered and 10 offered gives a
        // take of 2, so the player keeps 8.
        int take = Math.min(stack.getCount(), d.request.needed - d.request.progress);
        if (take <= 0) return false;
        // split moves the counted items out of the player's stack into the companion's inventory.
        storeOrDrop(npc, stack.split(take));
        d.request.progress += take;
        // The first deliverer becomes the helper, but deliveries from other players still count on
        // this path.
        if (d.request.helper == null) d.request.helper = player.getUUID();
        if (d.request.complete()) {
            completeRequest(npc, player);
        } else {
            say(npc, player, "Thanks, " + (d.request.needed - d.request.progress) + " more to go.");
        }
        return true;
    }

    /**
     * Closes the open request, counts it, and starts a 12000-tick (10 min) wait before the next
     * one.
     */
    public static void completeRequest(SeekerNpcEntity npc, @Nullable ServerPlayer player) {
        CompanionData d = npc.companion();
        if (d == null || d.request == null) return;
        CompanionRequest r = d.request;
        // The request is detached before any rewards are given.
        d.request = null;
        d.requestsCompleted++;
        d.nextRequestTick = npc.level().getGameTime() + 12000;
        // With no player the request still counts as completed, but no trust or dialogue is given.
        if (player != null) {
            addTrust(npc, player.getUUID(), 12, "request completed");
            say(npc, player, CompanionDialogue.requestDone(d));
            // Only the amethyst errand gives awakening, and addAwakening ignores Seekers.
            if (r.huntik && d.isRecruited()) addAwakening(npc, 10, "Huntik errand");
        }
    }

    /** Kill/defend progress reporting. */
    public static void requestProgress(SeekerNpcEntity npc, CompanionRequest.Kind kind, ServerPlayer player, int amount) {
        // Adds kill or defend progress of the matching kind only.
        CompanionData d = npc.companion();
        if (d == null || d.request == null || d.request.kind != kind) return;
        // The first player to report progress becomes the helper, and reports from any other
        // player are ignored afterwards.
        if (d.request.helper != null && !d.request.helper.equals(player.getUUID())) return;
        d.request.helper = player.getUUID();
        d.request.progress += amount;
        if (d.request.complete()) completeRequest(npc, player);
    }

    // ---------------- recruitment ----------------

    /** Count the owner's recruited companions currently loaded. */
    public static int ownedCompanionCount(ServerPlayer owner, boolean activeOnly) {
        // Scans every entity in every loaded level, so companions in unloaded chunks are not
        // counted. With activeOnly set, only those under the FOLLOW order count.
        int n = 0;
        for (ServerLevel level : owner.getServer().getAllLevels()) {
            for (Entity e : level.getAllEntities()) {
                if (e instanceof SeekerNpcEntity s && s.companion() != null
                        && s.companion().isOwner(owner.getUUID())
                        && (!activeOnly || s.companion().order == CompanionData.Order.FOLLOW)) n++;
            }
        }
        return n;
    }

    /** Player asks them to join. Trust threshold + active cap. */
    public static boolean askToJoin(SeekerNpcEntity npc, ServerPlayer player) {
        // Checks run in order: already recruited, recruitable flag, then this player's trust
        // against the threshold.
        CompanionData d = npc.companion();
        if (d == null) return false;
        if (d.isRecruited()) {
            say(npc, player, d.isOwner(player.getUUID()) ? "I'm already with you." : "Already following " + d.ownerName + ".");
            return false;
        }
        if (!d.recruitable) {
            say(npc, player, CompanionDialogue.notRecruitable(d));
            return false;
        }
        // Uses this player's own score from the per-player map, since the NPC has no owner yet.
        int trust = d.trustOf(player.getUUID());
        if (trust < d.recruitThreshold()) {
            say(npc, player, CompanionDialogue.refuseJoin(d, trust));
            return false;
        }
        int cap = CompanionConfig.get(CompanionConfig.MAX_ACTIVE_COMPANIONS, 6);
        // The count is taken before recruit, so it does not include this NPC.
        int active = ownedCompanionCount(player, true);
        recruit(npc, player);
        // The NPC is recruited even when over the cap. Example: with a cap of 6 and 6 already
        // following, it joins but is set to STAY at its current block.
        if (active >= cap) {
            d.order = CompanionData.Order.STAY;
            d.stayPos = npc.blockPosition();
            say(npc, player, "I'll join you, but your group is already large. I'll wait here until you need me.");
        } else {
            say(npc, player, CompanionDialogue.joined(d));
        }
        return true;
    }

    public static void recruit(SeekerNpcEntity npc, ServerPlayer player) {
        // Sets the owner and the FOLLOW order with a DEFENSIVE stance, then updates entity state,
        // factions and feedback.
        CompanionData d = npc.companion();
        if (d == null) return;
        d.owner = player.getUUID();
        d.ownerName = player.getGameProfile().getName();
        d.recruitedAt = npc.level().getGameTime();
        d.order = CompanionData.Order.FOLLOW;
        d.stance = CompanionData.Stance.DEFENSIVE;
        // Trust is raised to at least the threshold, so recruiting through this method never
        // leaves an owner below it.
        d.trust.put(player.getUUID(), Math.max(d.trustOf(player.getUUID()), d.recruitThreshold()));
        // An existing home is kept; otherwise the current block in this dimension becomes home.
        if (d.home == null) {
            d.home = net.minecraft.core.GlobalPos.of(npc.level().dimension(), npc.blockPosition());
        }
        // Any pending request is dropped when the NPC joins.
        d.request = null;
        // Keeps the recruited mob from despawning.
        npc.setPersistenceRequired();
        npc.setTarget(null);
        npc.onCompanionStateChanged();
        com.jalmerel.faction.FactionService.onCompanionRecruited(npc);
        player.level().playSound(null, npc.blockPosition(),
                net.minecraft.sounds.SoundEvents.PLAYER_LEVELUP, net.minecraft.sounds.SoundSource.NEUTRAL, 0.6f, 1.4f);
        player.displayClientMessage(Component.literal(npc.getName().getString() + " joined your team.")
                .withStyle(ChatFormatting.AQUA), false);
    }

    /**
     * Ignored for NPCs that are not recruited. The trust map is left as it is.
     */
    public static void dismiss(SeekerNpcEntity npc, @Nullable ServerPlayer player) {
        CompanionData d = npc.companion();
        if (d == null || !d.isRecruited()) return;
        // Recall any summoned NPC Titans.
        NpcTitanService.recallAll(npc);
        com.jalmerel.faction.FactionService.onCompanionDismissed(npc);
        d.owner = null;
        d.useFactionHome = false;
        d.ownerName = "";
        // A dismissed NPC goes to the HOME order, and home falls back to its current position when
        // none is set.
        d.order = CompanionData.Order.HOME;
        d.stance = CompanionData.Stance.DEFENSIVE;
        if (d.home == null) d.home = net.minecraft.core.GlobalPos.of(npc.level().dimension(), npc.blockPosition());
        npc.setTarget(null);
        npc.onCompanionStateChanged();
        if (player != null) say(npc, player, CompanionDialogue.dismissed(d));
    }

    // ---------------- orders / stance / home ----------------

    public static boolean setOrder(SeekerNpcEntity npc, ServerPlayer player, CompanionData.Order order) {
        // Only the owner may give orders.
        CompanionData d = npc.companion();
        if (d == null || !d.isOwner(player.getUUID())) return false;
        // The cap is checked only when switching into FOLLOW, because a companion that already
        // follows is itself part of the count.
        if (order == CompanionData.Order.FOLLOW && d.order != CompanionData.Order.FOLLOW) {
            int cap = CompanionConfig.get(CompanionConfig.MAX_ACTIVE_COMPANIONS, 6);
            if (ownedCompanionCount(player, true) >= cap) {
                player.displayClientMessage(Component.literal("Too many companions are already following you (limit "
                        + CompanionConfig.get(CompanionConfig.MAX_ACTIVE_COMPANIONS, 6) + ").")
                        .withStyle(ChatFormatting.RED), true);
                return false;
            }
        }
        d.order = order;
        d.useFactionHome = false;
        // STAY and GUARD take the NPC's current block as their anchor.
        switch (order) {
            case STAY -> d.stayPos = npc.blockPosition();
            case GUARD -> d.guardPos = npc.blockPosition();
            case PATROL -> {
                // Patrol with no points falls back to STAY at the current block and reports
                // failure.
                if (d.patrol.isEmpty()) {
                    d.order = CompanionData.Order.STAY;
                    d.stayPos = npc.blockPosition();
                    player.displayClientMessage(Component.literal("No patrol points set yet.")
                            .withStyle(ChatFormatting.RED), true);
                    return false;
                }
            }
            default -> {
            }
        }
        // Stops the current path so the new order begins from a standstill.
        npc.getNavigation().stop();
        say(npc, player, CompanionDialogue.orderAck(d, order));
        return true;
    }

    /**
     * Owner-only. Switching to PASSIVE also drops the current attack target.
     */
    public static boolean setStance(SeekerNpcEntity npc, ServerPlayer player, CompanionData.Stance stance) {
        CompanionData d = npc.companion();
        if (d == null || !d.isOwner(player.getUUID())) return false;
        d.stance = stance;
        if (stance == CompanionData.Stance.PASSIVE) npc.setTarget(null);
        return true;
    }

    public static boolean setHome(SeekerNpcEntity npc, ServerPlayer player, net.minecraft.core.BlockPos pos) {
        CompanionData d = npc.companion();
        if (d == null || !d.isOwner(player.getUUID())) return false;
        // The home is stored in the player's dimension, not the NPC's, together with the given
        // block.
        d.home = net.minecraft.core.GlobalPos.of(player.level().dimension(), pos);
        say(npc, player, "I'll call this place home.");
        return true;
    }

    public static boolean addPatrolPoint(SeekerNpcEntity npc, ServerPlayer player, net.minecraft.core.BlockPos pos) {
        CompanionData d = npc.companion();
        if (d == null || !d.isOwner(player.getUUID())) return false;
        // Once MAX_PATROL_POINTS is reached, more points are rejected and false is returned.
        if (d.patrol.size() >= CompanionData.MAX_PATROL_POINTS) return false;
        // Stored as an immutable copy, so a mutable position passed in cannot change later.
        d.patrol.add(pos.immutable());
        return true;
    }

    public static boolean clearPatrol(SeekerNpcEntity npc, ServerPlayer player) {
        CompanionData d = npc.companion();
        if (d == null || !d.isOwner(player.getUUID())) return false;
        // The patrol index is reset with the list, and a companion on patrol switches to STAY
        // where it stands.
        d.patrol.clear();
        d.patrolIndex = 0;
        if (d.order == CompanionData.Order.PATROL) {
            d.order = CompanionData.Order.STAY;
            d.stayPos = npc.blockPosition();
        }
        return true;
    }

    // ---------------- awakening ----------------

    public static void addAwakening(SeekerNpcEntity npc, int amount, String reason) {
        // Without a onceKey, every call counts.
        addAwakening(npc, amount, reason, null);
    }

    /** Awakening progress for recruited non-Seekers; a non-null onceKey counts only the first time. */
    public static void addAwakening(SeekerNpcEntity npc, int amount, String reason, @Nullable String onceKey) {
        // Applies only to recruited companions who are not yet Seekers, and only to a positive
        // amount.
        CompanionData d = npc.companion();
        if (d == null || d.seeker || !d.isRecruited() || amount <= 0) return;
        if (onceKey != null) {
            // A onceKey is recorded on first use, so later calls with the same key add nothing.
            if (d.awakeningSeen.contains(onceKey)) return;
            d.awakeningSeen.add(onceKey);
        }
        int threshold = CompanionConfig.get(CompanionConfig.AWAKENING_THRESHOLD, 100);
        int before = d.awakening;
        // The gain is amount times the potential's multiplier, rounded, at least 1, and capped at
        // the threshold. Example: 15 × 1.5 rounds to 23, so 40 becomes 63 under a threshold of
        // 100.
        d.awakening = Math.min(threshold,
                d.awakening + Math.max(1, Math.round(amount * d.potential.awakeningMultiplier)));
        // Reaching the full threshold takes priority. If one gain crosses both the halfway mark
        // and the full mark, only the "ready" message and particles appear.
        if (d.awakening >= threshold && before < threshold) {
            notifyOwner(npc, npc.getName().getString() + " seems ready to take the next step... (" + reason + ")",
                    ChatFormatting.LIGHT_PURPLE);
            if (npc.level() instanceof ServerLevel sl) {
                sl.sendParticles(ParticleTypes.ENCHANT, npc.getX(), npc.getEyeY(), npc.getZ(), 24, 0.4, 0.5, 0.4, 0.3);
            }
        } else if (d.awakening >= threshold * 0.5 && before < threshold * 0.5) {
            notifyOwner(npc, npc.getName().getString() + ": \"I've been thinking about everything we've seen...\"",
                    ChatFormatting.GRAY);
        }
    }

    /** Owner offers a Titan amulet: awakens a ready non-Seeker, or adds a bond to a Seeker. */
    public static String offerAmulet(SeekerNpcEntity npc, ServerPlayer player, ItemStack stack) {
        // Returns the literal "OK" on success and a message for the player otherwise. Ownership,
        // item type and summonability are checked first, and an amulet that is already bonded is
        // refused.
        CompanionData d = npc.companion();
        if (d == null || !d.isOwner(player.getUUID())) return "Not your companion.";
        if (!(stack.getItem() instanceof TitanAmuletItem amulet)) return "That is not a Titan amulet.";
        TitanDefinition titan = amulet.titan();
        if (!titan.isSummonable()) return titan.displayName() + " cannot be summoned.";
        if (AmuletBond.owner(stack).isPresent()) {
            return "That amulet is already bonded to " + AmuletBond.owner(stack).get().name() + ".";
        }
        // A non-Seeker who has reached awakening is turned into a Seeker through this amulet.
        if (!d.seeker) {
            if (!d.awakeningReady()) return npc.getName().getString() + " is not ready for this yet.";
            SeekerData data = seekerData(npc);
            // The Titan's willpower cost must fit the maximum willpower of a level-1 Seeker.
            if (titan.willpowerCost() > SeekerProgression.maxWillpower(1)) {
                return "\"I don't think I can handle that Titan yet.\"";
            }
            UUID amuletId = AmuletBond.getOrCreateAmuletId(stack);
            // XP is reset and energy filled before the bond attempt.
            data.setSeekerXpDirect(0L);
            data.setEnergyDirect(data.maxEnergy());
            if (!NpcTitanService.bond(npc, amuletId, titan)) return "The bond failed.";
            // The Seeker flag, the amulet tag and the use of one item happen only after a
            // successful bond.
            d.seeker = true;
            bindAmuletTo(stack, npc);
            stack.shrink(1);
            awakeningEffects(npc);
            notifyOwner(npc, npc.getName().getString() + " has awakened as a Seeker!", ChatFormatting.LIGHT_PURPLE);
            say(npc, player, CompanionDialogue.awakened(d));
            npc.onCompanionStateChanged();
            return "OK";
        }
        SeekerData data = seekerData(npc);
        // A Seeker must have room for another bond, enough spare willpower, and no bond of the
        // same Titan type unless it has unlimited Titans.
        if (data.bondedTitans().size() >= data.maxTitanBonds()) {
            return "\"I can't hold another bond at my level.\"";
        }
        // Example: with 8 of 10 willpower used, a Titan costing 3 is refused because 8 + 3 > 10.
        if (data.willpowerUsed() + titan.willpowerCost() > data.maxWillpower()) {
            return "\"I don't have the Willpower for that Titan.\" (" + data.willpowerUsed() + "/"
                    + data.maxWillpower() + ")";
        }
        if (data.hasBondOfType(titan.id()) && !data.hasUnlimitedTitans()) {
            return "\"I already have a " + titan.displayName() + ".\"";
        }
        // One amulet is used up only after the bond succeeds.
        if (!NpcTitanService.bond(npc, AmuletBond.getOrCreateAmuletId(stack), titan)) return "The bond failed.";
        bindAmuletTo(stack, npc);
        stack.shrink(1);
        if (npc.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.ENCHANT, npc.getX(), npc.getEyeY(), npc.getZ(), 30, 0.4, 0.6, 0.4, 0.4);
            sl.playSound(null, npc.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.NEUTRAL, 0.7f, 1.4f);
        }
        say(npc, player, "\"" + titan.displayName() + "... I can feel it. Thank you.\"");
        return "OK";
    }

    /** Marks the amulet item as owned by this companion. */
    private static void bindAmuletTo(ItemStack stack, SeekerNpcEntity npc) {
        // Writes this NPC's UUID and display name into the amulet's custom data, keeping any other
        // tags.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putUUID("huntik_owner_uuid", npc.getUUID());
            tag.putString("huntik_owner_name", npc.getName().getString());
        });
    }

    /**
     * Visual and sound effects only; nothing happens outside a server level.
     */
    private static void awakeningEffects(SeekerNpcEntity npc) {
        if (npc.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.END_ROD, npc.getX(), npc.getY(0.5), npc.getZ(), 40, 0.5, 0.9, 0.5, 0.1);
            sl.sendParticles(ParticleTypes.ENCHANT, npc.getX(), npc.getEyeY(), npc.getZ(), 60, 0.6, 0.8, 0.6, 0.6);
            sl.sendParticles(ParticleTypes.FLASH, npc.getX(), npc.getY(0.5), npc.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
            sl.playSound(null, npc.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.NEUTRAL, 1.0f, 1.2f);
            sl.playSound(null, npc.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.NEUTRAL, 0.8f, 1.0f);
        }
    }

    // ---------------- spell teaching ----------------

    /** Owner feeds a Seeker a spell book: the NPC learns the spell. */
    public static String teachSpell(SeekerNpcEntity npc, ServerPlayer player, ItemStack stack) {
        // Checks run in order: owner, spell-book item, Seeker status, already learned, usable in
        // combat by the NPC, spell capacity, then the learn call. Each check returns a message for
        // the player.
        CompanionData d = npc.companion();
        if (d == null || !d.isOwner(player.getUUID())) return "Not your companion.";
        if (!(stack.getItem() instanceof com.jalmerel.item.SpellBookItem book)) return "That is not a spell book.";
        if (!d.seeker) return npc.getName().getString() + " is not a Seeker.";
        var def = book.spell();
        var data = seekerData(npc);
        if (data.hasLearnedSpell(def.id())) return "\"I already know " + def.displayName() + ".\"";
        if (!CompanionSpellAi.npcUsable(def)) {
            return "\"" + def.displayName() + " isn't something I could use in a fight.\"";
        }
        if (data.learnedSpells().size() >= data.maxLearnedSpells()) {
            return "\"I can't hold another spell at my level.\" (" + data.learnedSpells().size() + "/" + data.maxLearnedSpells() + ")";
        }
        if (!com.jalmerel.seeker.SeekerManager.tryLearnSpellGeneric(npc, def)) {
            return "The lesson failed.";
        }
        // The book is used up only after the spell is learned.
        stack.shrink(1);
        // Put it on an active slot if one's free.
        for (int i = 0; i < CompanionData.ACTIVE_SPELL_SLOTS; i++) {
            // The spell goes into the first empty active slot. When all slots are full it is
            // learned but left inactive.
            if (d.activeSpells[i] == null) { d.activeSpells[i] = def.id(); break; }
        }
        if (npc.level() instanceof net.minecraft.server.level.ServerLevel sl) {
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.ENCHANT,
                    npc.getX(), npc.getEyeY(), npc.getZ(), 24, 0.4, 0.5, 0.4, 0.4);
            sl.playSound(null, npc.blockPosition(), net.minecraft.sounds.SoundEvents.ENCHANTMENT_TABLE_USE,
                    net.minecraft.sounds.SoundSource.NEUTRAL, 0.8f, 1.25f);
        }
        say(npc, player, "\"" + def.displayName() + "... I'll remember it.\"");
        return "OK";
    }

    /** Assign (or clear, when spellId is null or empty) an active spell slot. */
    public static boolean setActiveSpell(SeekerNpcEntity npc, ServerPlayer player, int slot, @Nullable String spellId) {
        // Rejects non-owners and slot indexes outside 0..ACTIVE_SPELL_SLOTS-1.
        CompanionData d = npc.companion();
        if (d == null || !d.isOwner(player.getUUID()) || slot < 0 || slot >= CompanionData.ACTIVE_SPELL_SLOTS) return false;
        if (spellId == null || spellId.isEmpty()) {
            d.activeSpells[slot] = null;
            return true;
        }
        // Only spells the NPC has learned can be assigned.
        if (!seekerData(npc).hasLearnedSpell(spellId)) return false;
        for (int i = 0; i < CompanionData.ACTIVE_SPELL_SLOTS; i++) {
            // Example: a spell in slot 0 assigned to slot 2 clears slot 0 first, so it appears
            // only once.
            if (spellId.equals(d.activeSpells[i])) d.activeSpells[i] = null; // no duplicates
        }
        d.activeSpells[slot] = spellId;
        return true;
    }

    // ---------------- stat point spending ----------------

    /** Owner spends one of the NPC's stat points. */
    public static boolean spendStat(SeekerNpcEntity npc, ServerPlayer player, SeekerStat stat) {
        // Owner-only and for Seekers only. Attributes are reapplied only when the point was
        // actually spent.
        CompanionData d = npc.companion();
        if (d == null || !d.isOwner(player.getUUID()) || !d.seeker) return false;
        boolean ok = com.jalmerel.seeker.SeekerManager.spendStatPointGeneric(npc, stat);
        if (ok) npc.applyCompanionAttributes();
        return ok;
    }

    // ---------------- leveling ----------------

    /** Called when a companion Seeker levels up. */
    public static void onLevelUp(SeekerNpcEntity npc, int levelsGained) {
        // Optionally spends stat points by personality, then reapplies attributes and announces
        // the new level.
        CompanionData d = npc.companion();
        if (d == null) return;
        SeekerData data = seekerData(npc);
        if (d.autoStats) {
            // At most 40 points are spent per call, which also bounds the loop.
            for (int i = 0; i < 40 && data.availableStatPoints() > 0; i++) {
                data.spendStatPointDirect(autoStat(d.personality, npc.getRandom()));
            }
        }
        // Runs whether or not points were auto-spent, so points spent elsewhere also take effect.
        npc.applyCompanionAttributes();
        notifyOwner(npc, npc.getName().getString() + " reached Seeker level " + data.level() + "!",
                ChatFormatting.GREEN);
        if (npc.level() instanceof net.minecraft.server.level.ServerLevel sl) {
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.HAPPY_VILLAGER,
                    npc.getX(), npc.getEyeY(), npc.getZ(), 12, 0.4, 0.5, 0.4, 0.1);
        }
    }

    // ---------------- downed / death ----------------

    /** Lethal-damage intercept. Returns true if the NPC survived into the downed state. */
    public static boolean interceptLethal(SeekerNpcEntity npc) {
        // Returning true means the NPC survives in the downed state. Only recruited companions are
        // intercepted, and others die normally.
        CompanionData d = npc.companion();
        if (d == null || !d.isRecruited()) return false; // un-recruited NPCs die for real
        long now = npc.level().getGameTime();
        // While already downed, further lethal hits are absorbed without restarting the timer.
        if (d.isDowned(now)) return true; // already downed; absorb further hits
        // Hold the NPC at 1 HP downed state.
        d.downedUntil = now + CompanionConfig.get(CompanionConfig.DOWNED_DURATION_TICKS, 1200);
        // Revive progress left from an earlier downing is cleared for the new downed period.
        d.reviveProgress = 0;
        d.reviver = null;
        // Health is pinned at 1, and target, path and motion are all cleared so the NPC stays
        // still.
        npc.setHealth(1f);
        npc.setTarget(null);
        npc.getNavigation().stop();
        npc.setDeltaMovement(Vec3.ZERO);
        // Recall NPC Titans when their Seeker goes down.
        NpcTitanService.recallAll(npc);
        // Flags the downed state through setDownedSynced.
        npc.setDownedSynced(true);
        // The seconds shown are ticks divided by 20, so the default of 1200 appears as 60s.
        notifyOwner(npc, npc.getName().getString() + " is down! Hold use on them to revive ("
                + CompanionConfig.get(CompanionConfig.DOWNED_DURATION_TICKS, 1200) / 20 + "s).",
                ChatFormatting.RED);
        if (npc.level() instanceof net.minecraft.server.level.ServerLevel sl) {
            sl.playSound(null, npc.blockPosition(), net.minecraft.sounds.SoundEvents.PLAYER_HURT,
                    net.minecraft.sounds.SoundSource.NEUTRAL, 1f, 0.6f);
        }
        return true;
    }

    /** A player is holding use near a downed NPC. */
    public static void reviveTick(SeekerNpcEntity npc, ServerPlayer player) {
        // Called repeatedly while a player holds use. Progress grows with the ticks that pass
        // between calls, and the companion is revived when it reaches REVIVE_TICKS.
        CompanionData d = npc.companion();
        long now = npc.level().getGameTime();
        if (d == null || !d.isDowned(now)) return;
        // While the owner is online, only the owner and their allies may revive.
        if (!d.isOwner(player.getUUID()) && !player.isAlliedTo(npc)
                && (ownerPlayer(npc) == null || !ownerPlayer(npc).isAlliedTo(player))
                && ownerPlayer(npc) != null) {
            // Reached when the player is neither the owner nor allied to the NPC, the owner is
            // online, and the owner is not allied to the player. While the owner is offline,
            // anyone may revive.
            player.displayClientMessage(Component.literal("Only their team can revive them.")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // A different player is ignored until 10 ticks after the current reviver's last call.
        if (d.reviver != null && !d.reviver.equals(player.getUUID()) && now - d.lastReviveTick < 10) return;
        // Continuous-proximity requirement: gaps in revived ticks reset progress,
        // and so does the player taking damage.
        boolean continuing = d.reviver != null && d.reviver.equals(player.getUUID())
                && now - d.lastReviveTick <= 12 && player.distanceToSqr(npc) < 16.0D
                && player.getLastHurtByMobTimestamp() < player.tickCount - 10;
        // Continuing means the same player called again within 12 ticks, within 4 blocks (squared
        // distance below 16), and was not hurt by a mob in the last 10 ticks. Anything else
        // restarts progress at 4. Example: with calls every tick and a need of 80, a revive takes
        // 76 more ticks.
        d.reviveProgress = continuing ? d.reviveProgress + (int) Math.max(1, now - d.lastReviveTick) : 4;
        d.reviver = player.getUUID();
        d.lastReviveTick = now;
        int need = CompanionConfig.get(CompanionConfig.REVIVE_TICKS, 80);
        if (d.reviveProgress >= need) {
            revive(npc, player);
        } else {
            // The percentage is integer math; 40 of 80 shows 50%.
            player.displayClientMessage(Component.literal("Reviving " + npc.getName().getString() + "... "
                    + (d.reviveProgress * 100 / need) + "%").withStyle(ChatFormatting.YELLOW), true);
            // Hearts appear only on ticks divisible by 5 to limit particles.
            if (npc.level() instanceof net.minecraft.server.level.ServerLevel sl && now % 5 == 0) {
                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.HEART,
                        npc.getX(), npc.getY(0.5), npc.getZ(), 1, 0.3, 0.3, 0.3, 0);
            }
        }
    }

    public static void revive(SeekerNpcEntity npc, @Nullable ServerPlayer reviver) {
        CompanionData d = npc.companion();
        if (d == null) return;
        d.downedUntil = -1;
        d.incapacitatedUntil = -1;
        d.reviveProgress = 0;
        d.reviver = null;
        npc.setDownedSynced(false);
        // Example: 40 max health revives at 10.
        npc.setHealth(Math.max(1f, npc.getMaxHealth() * 0.25f));
        npc.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.WEAKNESS, 20 * 20, 0));
        npc.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN, 20 * 20, 0));
        if (npc.level() instanceof net.minecraft.server.level.ServerLevel sl) {
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.HEART,
                    npc.getX(), npc.getY(0.7), npc.getZ(), 10, 0.4, 0.4, 0.4, 0);
            sl.playSound(null, npc.blockPosition(), net.minecraft.sounds.SoundEvents.PLAYER_LEVELUP,
                    net.minecraft.sounds.SoundSource.NEUTRAL, 0.5f, 1.5f);
        }
        // Only a known reviver gains 6 trust and hears the thanks.
        if (reviver != null) {
            addTrust(npc, reviver.getUUID(), 6, "you saved them");
            say(npc, reviver, CompanionDialogue.revived(d));
        }
    }

    /** Called when the downed timer expires without revival. */
    public static void onDownedExpired(SeekerNpcEntity npc) {
        // The config setting decides between permanent death and a recovery at home.
        CompanionData d = npc.companion();
        if (d == null) return;
        // Permanent death is the default when the setting is missing.
        if (CompanionConfig.get(CompanionConfig.PERMANENT_DEATH, true)) {
            notifyOwner(npc, npc.getName().getString() + " did not make it.", ChatFormatting.DARK_RED);
            npc.setDownedSynced(false);
            // The downed state is cleared and allowRealDeath is called before kill.
            d.downedUntil = -1;
            npc.allowRealDeath();
            npc.kill();
        } else {
            // Optional incapacitated state: recover at home later.
            d.downedUntil = -1;
            // The incapacitated state lasts INCAPACITATED_RECOVERY_TICKS, 6000 by default, which
            // is 5 minutes.
            d.incapacitatedUntil = npc.level().getGameTime()
                    + CompanionConfig.get(CompanionConfig.INCAPACITATED_RECOVERY_TICKS, 6000);
            notifyOwner(npc, npc.getName().getString() + " is incapacitated and will recover at home.",
                    ChatFormatting.GOLD);
            npc.setDownedSynced(false);
            // Recovers at half of max health, at least 1, with Weakness II for 1200 ticks.
            npc.setHealth(Math.max(1f, npc.getMaxHealth() * 0.5f));
            npc.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.WEAKNESS, 20 * 60, 1));
            d.order = CompanionData.Order.HOME;
            // The teleport result is ignored. With no home, or a home in another dimension, the
            // NPC stays where it is but still has the HOME order.
            teleportHome(npc);
        }
    }

    /**
     * Works only within the NPC's current dimension and returns false when no standable block is
     * found near home.
     */
    public static boolean teleportHome(SeekerNpcEntity npc) {
        CompanionData d = npc.companion();
        if (d == null || d.home == null) return false;
        if (!(npc.level() instanceof net.minecraft.server.level.ServerLevel level)
                || !level.dimension().equals(d.home.dimension())) return false;
        BlockPos safe = safeSpot(level, d.home.pos(), 4);
        if (safe == null) return false;
        npc.getNavigation().stop();
        // Adding 0.5 to X and Z centres the NPC on the chosen block.
        npc.teleportTo(safe.getX() + 0.5, safe.getY(), safe.getZ() + 0.5);
        return true;
    }

    /**
     * Tries the origin first, then 24 random points within ±maxRadius on X and Z and ±2 on Y;
     * nothing else about the order of those 24 is guaranteed. Returns null when none of the 25
     * candidates has a standable spot within 3 blocks vertically.
     */
    @Nullable
    public static BlockPos safeSpot(net.minecraft.server.level.ServerLevel level, BlockPos origin, int maxRadius) {
        java.util.List<BlockPos> candidates = new java.util.ArrayList<>();
        candidates.add(origin);
        for (int attempt = 0; attempt < 24; attempt++) {
            // Example: with maxRadius 4, nextInt(9) - 4 gives offsets from -4 to 4.
            candidates.add(origin.offset(
                    level.random.nextInt(maxRadius * 2 + 1) - maxRadius,
                    level.random.nextInt(5) - 2,
                    level.random.nextInt(maxRadius * 2 + 1) - maxRadius));
        }
        for (BlockPos c : candidates) {
            // Each candidate is scanned outward, same height first, then one above, one below, two
            // above, and so on up to 3.
            for (int dy = 0; dy <= 3; dy++) {
                BlockPos up = c.above(dy);
                if (standable(level, up)) return up;
                BlockPos dn = c.below(dy);
                // The dy > 0 check keeps the candidate itself from being tested twice.
                if (dy > 0 && standable(level, dn)) return dn;
            }
        }
        return null;
    }

    /**
     * A spot is standable when the block below is solid and is neither lava nor magma, and the
     * feet and head blocks have no collision shape and no fluid.
     */
    private static boolean standable(net.minecraft.server.level.ServerLevel level, BlockPos feet) {
        BlockState ground = level.getBlockState(feet.below());
        BlockState body = level.getBlockState(feet);
        BlockState head = level.getBlockState(feet.above());
        if (!ground.isSolid() || ground.is(net.minecraft.world.level.block.Blocks.LAVA)
                || ground.is(net.minecraft.world.level.block.Blocks.MAGMA_BLOCK)) return false;
        return body.getCollisionShape(level, feet).isEmpty()
                && head.getCollisionShape(level, feet.above()).isEmpty()
                && body.getFluidState().isEmpty() && head.getFluidState().isEmpty();
    }

    /** Equip inventory items into matching empty or weaker equipment slots. */
    public static void autoEquip(SeekerNpcEntity npc) {
        // Walks the inventory in slot order and equips each item into the slot the entity picks
        // for it, swapping the old piece into the inventory slot just emptied.
        CompanionData d = npc.companion();
        if (d == null) return;
        for (int i = 0; i < d.inventory.size(); i++) {
            ItemStack stack = d.inventory.get(i);
            if (stack.isEmpty()) continue;
            net.minecraft.world.entity.EquipmentSlot slot = npc.getEquipmentSlotForItem(stack);
            // Main-hand candidates must be tiered tools or tridents, so food and other held items
            // are skipped.
            if (slot == net.minecraft.world.entity.EquipmentSlot.MAINHAND
                    && !(stack.getItem() instanceof net.minecraft.world.item.TieredItem
                    || stack.getItem() instanceof net.minecraft.world.item.TridentItem)) continue;
            // Items meant for the off hand are never equipped here.
            if (slot == net.minecraft.world.entity.EquipmentSlot.OFFHAND) continue;
            ItemStack current = npc.getItemBySlot(slot);
            // Equips when the slot is empty or companionCanReplace accepts the swap; an empty
            // current stack is simply written back into the inventory.
            if (current.isEmpty() || npc.companionCanReplace(stack, current)) {
                // Swap: put old item back into the inventory slot.
                d.inventory.set(i, current);
                // Later inventory items are compared against what was equipped just before, so a
                // later, better piece can replace one equipped earlier in the same pass.
                npc.setItemSlot(slot, stack);
                // A drop chance of 0 means equipped items are not dropped on death.
                npc.setDropChance(slot, 0f);
            }
        }
    }
}
