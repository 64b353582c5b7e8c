/*
 * Supplies the spoken lines for companion NPCs as static functions of a CompanionData and, for
 * greetings and join refusals, a trust value. Each method either returns a fixed string or hands a
 * small list to pick for a random choice. greeting checks conditions in a fixed priority order:
 * recruited state first, then Seeker status by trust stage, then trust stage with background. The
 * shared Random is the only state, and no method changes the CompanionData it reads.
 */
package com.jalmerel.companion;

import java.util.List;
import java.util.Random;

/**
 * Hand-written companion dialogue. Lines are chosen by personality, background, trust stage, seeker
 * status and awakening, and picked at random from small pools so an NPC doesn't repeat itself every time.
 */
public final class CompanionDialogue {
    /**
     * One Random is shared by every call, so repeated calls with the same inputs can return
     * different lines.
     */
    private static final Random RANDOM = new Random();

    private CompanionDialogue() {
    }

    /**
     * Draws one element uniformly; an empty list would make nextInt throw, and every pool passed
     * here holds at least two lines.
     */
    private static String pick(List<String> lines) {
        return lines.get(RANDOM.nextInt(lines.size()));
    }

    /**
     * The trust stage is computed once but only read by the branches for companions that are not
     * recruited; recruited companions are greeted by awakening state or personality instead.
     */
    public static String greeting(CompanionData d, int trust, boolean seekerKnownToPlayer) {
        CompanionData.TrustStage stage = CompanionData.TrustStage.of(trust);
        if (d.isRecruited()) {
            // Checked before the seeker flag, so a recruited Seeker whose awakening is ready still
            // speaks the awakening lines.
            if (d.awakeningReady()) {
                return pick(List.of("I think I'm beginning to understand what you are.",
                    "Whatever this is... I want to be part of it."));
            }
            if (d.seeker) {
                return pick(List.of("Lead the way.", "My Titans are ready when you are.", "Say the word."));
            }
            // Recruited Seekers never reach this test because the branch above returns first. With
            // the default threshold of 100, integer division gives 50, so awakening 50 or more
            // picks these lines and 1 to 49 falls through to the next test.
            if (d.awakening >= CompanionConfig.get(CompanionConfig.AWAKENING_THRESHOLD, 100) / 2) {
                return pick(List.of("I've been thinking about everything we've seen...",
                    "Those creatures... they answer to you, don't they?"));
            }
            if (d.awakening > 0) {
                return pick(List.of("What was that thing back there?", "I'm still shaking from that fight. But I'm here."));
            }
            // A switch expression over an enum must cover every constant, so adding a personality
            // without a case here fails to compile.
            return pick(switch (d.personality) {
                case BRAVE -> List.of("Point me at something.", "Ready when you are.");
                case CAUTIOUS -> List.of("Let's not take unnecessary risks.", "I'll watch our backs.");
                case PROTECTOR -> List.of("I've got you covered.", "Stay close, I'll keep you safe.");
                case TACTICIAN -> List.of("What's the plan?", "Let me think about our approach.");
                case HOTHEADED -> List.of("Finally. Let's go!", "Less talk, more action.");
                case SUPPORTIVE -> List.of("Are you alright? I'm here if you need me.", "We'll get through this together.");
            });
        }
        // Unrecruited Seekers get one fixed line per stage rather than a random pick; the defector
        // flag only changes the WARY line.
        if (d.seeker) {
            return switch (stage) {
                case WARY -> d.defector ? "I left them. I'm not going back, and I'm not telling you why yet."
                    : "A Seeker? Keep your distance until I know you.";
                case NEUTRAL -> "You've got an interesting team.";
                case FRIENDLY -> "I've seen you fight. Not bad.";
                case TRUSTED -> "If you ever need another Seeker at your side... ask.";
                case LOYAL -> "I'd follow you anywhere.";
            };
        }
        return switch (stage) {
            // Background only matters at WARY: GUARD and SCHOLAR have their own pools and every
            // other background uses the default pool.
            case WARY -> pick(switch (d.background) {
                case GUARD -> List.of("Move along.", "State your business.");
                case SCHOLAR -> List.of("Hm? Oh. I'm busy.", "Do you need something?");
                default -> List.of("Need something?", "Hello, stranger.", "Can I help you?");
            });
            case NEUTRAL -> pick(List.of("Oh, it's you again.", "Need something?", "Quiet day, isn't it?"));
            case FRIENDLY -> pick(List.of("Good to see you.", "You've been a real help around here.", "Back again? I don't mind."));
            case TRUSTED -> pick(List.of("I trust you, you know.", "Whatever you're mixed up in... it looks important.",
                "I keep wondering where you go when you leave."));
            case LOYAL -> pick(List.of("I'd go with you if you asked.", "You're the best friend I've had in years."));
        };
    }

    /** Line spoken when trust reaches a new stage. */
    public static String stageUp(CompanionData d, CompanionData.TrustStage stage) {
        // Only the four stages above WARY have lines; WARY, or any other stage passed in, gets the
        // ellipsis.
        return switch (stage) {
            case NEUTRAL -> "You're alright, I suppose.";
            case FRIENDLY -> "I'm glad you keep coming around.";
            case TRUSTED -> "I trust you. That doesn't happen often.";
            case LOYAL -> "Whatever happens, I'm with you.";
            default -> "...";
        };
    }

    public static String giftRefused(CompanionData d) {
        return pick(List.of("I don't need that, thanks.", "What would I do with this?", "No, keep it."));
    }

    public static String giftAccepted(CompanionData d, boolean favourite) {
        // The favourite flag alone chooses between the warm pool and the polite pool.
        return favourite
            ? pick(List.of("How did you know? I love this!", "This is exactly what I wanted. Thank you!"))
            : pick(List.of("Oh, thank you.", "That's thoughtful of you.", "I'll put this to use."));
    }

    public static String requestDone(CompanionData d) {
        return pick(List.of("You actually did it. Thank you.", "I owe you one.", "That's a weight off my shoulders."));
    }

    public static String refuseJoin(CompanionData d, int trust) {
        // Thresholds are checked from the bottom: trust 15 gives the first line, 35 the second,
        // and 40 or more the seeker-dependent answer.
        if (trust < 20) {
            return "Join you? I barely know you.";
        }
        if (trust < 40) {
            return "I'm not ready to leave everything behind for a stranger.";
        }
        return d.seeker ? "Joining another Seeker's team is a big step. Give me more reason." : "Maybe one day. Not yet.";
    }

    public static String notRecruitable(CompanionData d) {
        // Defectors refuse with their own line; everyone else gives the same answer.
        return d.defector ? "I'm done taking orders. From anyone." : "My place is here.";
    }

    public static String joined(CompanionData d) {
        // Seekers always answer with the same line; others pick from three.
        return d.seeker ? "Lead the way." : pick(List.of("Alright. I'm with you.", "Let's see where this goes.", "I'll pack my things. Lead on."));
    }

    public static String dismissed(CompanionData d) {
        return pick(List.of("I understand. I'll be around if you need me.", "Take care of yourself out there.", "It was an honour."));
    }

    public static String orderAck(CompanionData d, CompanionData.Order order) {
        // Exhaustive over Order, so a new order constant needs an acknowledgement here before this
        // compiles.
        return switch (order) {
            case FOLLOW -> pick(List.of("Right behind you.", "Coming."));
            case STAY -> pick(List.of("I'll wait here.", "Staying put."));
            case GUARD -> pick(List.of("Nothing gets past me.", "I'll hold this ground."));
            case PATROL -> pick(List.of("I'll keep an eye on the route.", "On patrol."));
            case HOME -> pick(List.of("Heading home.", "I could use the rest."));
        };
    }

    public static String awakened(CompanionData d) {
        return pick(List.of("I can feel it... it's listening to me. We're bonded.",
            "So this is what you've been carrying all along. I understand now."));
    }

    /**
     * Chosen at random like the other event lines; the companion data is not read.
     */
    public static String revived(CompanionData d) {
        return pick(List.of("I thought that was it... thank you.", "Still here. Barely.", "I owe you my life."));
    }
}
