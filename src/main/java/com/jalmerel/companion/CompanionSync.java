/*
 * Builds an NBT compound describing a companion's status as seen by one player. Companion data
 * supplies the base tag, with ownership judged against that player, and trust, greeting, health,
 * downed state and follow counts are added. Seeker companions also get level, energy, willpower,
 * stats, learned spells and their titan bond roster.
 */
package com.jalmerel.companion;

import com.jalmerel.npc.SeekerNpcEntity;
import com.jalmerel.registry.ModAttachments;
import com.jalmerel.seeker.SeekerData;
import com.jalmerel.seeker.SeekerStat;
import com.jalmerel.spell.SpellDefinition;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;

/** Builds the client-side status snapshot of a companion. */
public final class CompanionSync {
    private CompanionSync() {}

    public static CompoundTag snapshot(SeekerNpcEntity npc, ServerPlayer player) {
        CompanionData data = npc.companion();
        // The tag is created before the null check, so a companion without data yields an empty
        // compound.
        CompoundTag tag = data == null ? new CompoundTag() : data.toClientTag(data.isOwner(player.getUUID()));
        if (data == null) return tag;
        int trust = CompanionService.trust(npc, player);
        tag.putInt("Trust", trust);
        tag.putString("Stage", CompanionData.TrustStage.of(trust).name());
        tag.putString("Greeting", CompanionDialogue.greeting(data, trust, true));
        tag.putFloat("Health", npc.getHealth());
        tag.putFloat("MaxHealth", npc.getMaxHealth());
        tag.putBoolean("Downed", data.isDowned(npc.level().getGameTime()));
        // Reports 0 when the player has no server; 6 is the fallback passed for the follow limit.
        tag.putInt("Following", player.getServer() == null ? 0 : CompanionService.ownedCompanionCount(player, true));
        tag.putInt("FollowLimit", CompanionConfig.get(CompanionConfig.MAX_ACTIVE_COMPANIONS, 6));
        if (data.seeker) {
            SeekerData seeker = npc.getData(ModAttachments.SEEKER_DATA);
            tag.putInt("Level", seeker.level()); tag.putLong("XpInto", seeker.xpIntoLevel()); tag.putLong("XpNeed", seeker.xpRequired());
            tag.putInt("Energy", seeker.displayedEnergy()); tag.putInt("MaxEnergy", seeker.maxEnergy());
            tag.putInt("WillUsed", seeker.willpowerUsed()); tag.putInt("WillMax", seeker.maxWillpower()); tag.putInt("StatPoints", seeker.availableStatPoints());
            // Stats are stored by enum ordinal, so readers must index them in SeekerStat
            // declaration order.
            int[] stats = new int[SeekerStat.values().length];
            for (SeekerStat stat : SeekerStat.values()) stats[stat.ordinal()] = seeker.stat(stat);
            tag.putIntArray("Stats", stats); tag.putInt("BondCap", seeker.maxTitanBonds());
            tag.putInt("SpellCap", seeker.maxLearnedSpells()); tag.putInt("ActiveCap", seeker.maxActiveTitans());
            ListTag spells = new ListTag();
            // Only ids that resolve to a known spell are sent, written back as the definition's
            // id.
            for (String id : seeker.learnedSpells()) {
                SpellDefinition spell = SpellDefinition.byId(id).orElse(null);
                if (spell != null) spells.add(StringTag.valueOf(spell.id()));
            }
            tag.put("Spells", spells);
            ListTag roster = new ListTag();
            // One compound per bond, including its progress requirement and the stage display name
            // computed from the seeker data.
            for (NpcTitanService.Bond bond : NpcTitanService.roster(npc)) {
                CompoundTag value = new CompoundTag();
                value.putString("Key", bond.key()); value.putString("Titan", bond.titan().id()); value.putString("Name", bond.titan().displayName());
                value.putInt("Attack", bond.titan().attack()); value.putInt("Defense", bond.titan().defense()); value.putInt("Will", bond.titan().willpowerCost());
                value.putBoolean("Active", bond.active()); value.putLong("Cooldown", bond.cooldown()); value.putBoolean("Powerbonded", bond.powerbonded());
                value.putLong("Progress", bond.progress()); value.putInt("ProgressMax", TitanBondProgress.requirement(bond.titan()));
                value.putString("Stage", TitanBondProgress.stage(seeker, bond.key(), bond.titan()).displayName()); roster.add(value);
            }
            tag.put("Roster", roster);
        }
        return tag;
    }
}
