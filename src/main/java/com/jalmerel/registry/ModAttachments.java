/*
 * Registers five per-player data attachment types under the huntik namespace on one deferred
 * register, which takes effect only once register hands it the mod event bus. Each type is saved
 * with its holder, is created on first access from the constructor reference given, and is copied
 * to the new player entity on death. Seeker data is the only type that is also synced to clients,
 * through its own handler.
 */
package com.jalmerel.registry;

import com.jalmerel.prophecy.PlayerProphecyData;
import com.jalmerel.quest.PlayerQuestData;
import com.jalmerel.seeker.SeekerData;
import com.jalmerel.story.PlayerStoryData;
import com.jalmerel.titan.PlayerTitanKnowledge;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class ModAttachments {
    /**
     * Holds the attachment types until the registry event fires; the public holders below resolve
     * only after that.
     */
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "huntik");

    /**
     * The sync handler keeps the client copy of seeker data current; the other four types are
     * registered without one.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<SeekerData>> SEEKER_DATA =
            ATTACHMENTS.register("seeker_data", () -> AttachmentType.serializable(SeekerData::new)
                    .copyOnDeath()
                    .sync(new SeekerData.SyncHandler())
                    .build());

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<PlayerTitanKnowledge>> TITAN_KNOWLEDGE =
            ATTACHMENTS.register("titan_knowledge", () -> AttachmentType.serializable(PlayerTitanKnowledge::new)
                    .copyOnDeath()
                    .build());

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<PlayerQuestData>> QUEST_DATA =
            ATTACHMENTS.register("quest_data", () -> AttachmentType.serializable(PlayerQuestData::new)
                    .copyOnDeath()
                    .build());

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<PlayerProphecyData>> PROPHECY_DATA =
            ATTACHMENTS.register("prophecy_data", () -> AttachmentType.serializable(PlayerProphecyData::new)
                    .copyOnDeath()
                    .build());

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<PlayerStoryData>> STORY_DATA =
            ATTACHMENTS.register("story_data", () -> AttachmentType.serializable(PlayerStoryData::new)
                    .copyOnDeath()
                    .build());

    private ModAttachments() {
    }

    /**
     * Call once with the mod event bus during setup; a holder's get() called before the registry
     * event has run throws.
     */
    public static void register(IEventBus bus) {
        ATTACHMENTS.register(bus);
    }
}
