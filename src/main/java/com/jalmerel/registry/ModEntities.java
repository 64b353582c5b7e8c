/*
 * Declares every entity type of the huntik namespace in one deferred register. The fixed
 * projectile, helper and creature types are fields, and one type per titan definition that has a
 * model is added in a static block and kept in an enum map. Loading the class queues all types,
 * register then hooks the register and the attribute listener onto the bus, and the attribute
 * event later supplies attributes for the titans and the listed creature types. Titan lookups only
 * resolve after the registry event has bound the holders.
 */
package com.jalmerel.registry;

import com.jalmerel.entity.AdamastorEntity;
import com.jalmerel.entity.BaselairdEntity;
import com.jalmerel.entity.BehemothEntity;
import com.jalmerel.entity.BubbleEntity;
import com.jalmerel.entity.CalbolgEntity;
import com.jalmerel.entity.CanonTitanEntity;
import com.jalmerel.entity.FogMonsterEntity;
import com.jalmerel.entity.GremlowEntity;
import com.jalmerel.entity.HearthwardenEntity;
import com.jalmerel.entity.MjolnirEntity;
import com.jalmerel.entity.SpecterDecoyEntity;
import com.jalmerel.entity.SpellProjectileEntity;
import com.jalmerel.entity.TitanEntity;
import com.jalmerel.entity.YmirServantEntity;
import com.jalmerel.npc.RelicMerchantEntity;
import com.jalmerel.titan.TitanDefinition;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.npc.Villager;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEntities {
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(BuiltInRegistries.ENTITY_TYPE, "huntik");
    /**
     * Filled only by the static block, and only for definitions whose hasModel() is true. EnumMap
     * iterates in enum declaration order, so attribute registration walks the titans in that
     * order.
     */
    private static final EnumMap<TitanDefinition, DeferredHolder<EntityType<?>, EntityType<TitanEntity>>> TITANS =
            new EnumMap<>(TitanDefinition.class);

    /**
     * Each build() call repeats its registry name as the id. updateInterval(1) syncs movement to
     * clients every tick, against every second tick for grounded titans.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SpellProjectileEntity>> SPELL_PROJECTILE =
            ENTITIES.register("spell_projectile", () -> EntityType.Builder.<SpellProjectileEntity>of(SpellProjectileEntity::new,
                            MobCategory.MISC)
                    .sized(0.25F, 0.25F)
                    .clientTrackingRange(12)
                    .updateInterval(1)
                    .build("spell_projectile"));
    /**
     * noSave() keeps bubbles out of saved chunk data, so they are gone after an unload and reload;
     * fog monsters and decoys behave the same way.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BubbleEntity>> BUBBLE =
            ENTITIES.register("bubblelift_bubble", () -> EntityType.Builder.<BubbleEntity>of(BubbleEntity::new,
                            MobCategory.MISC)
                    .sized(1.6F, 2.6F)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .noSave()
                    .build("bubblelift_bubble"));
    public static final DeferredHolder<EntityType<?>, EntityType<FogMonsterEntity>> FOG_MONSTER =
            ENTITIES.register("fog_monster", () -> EntityType.Builder.<FogMonsterEntity>of(FogMonsterEntity::new,
                            MobCategory.MISC)
                    .sized(0.8F, 2.2F)
                    .clientTrackingRange(10)
                    .noSave()
                    .build("fog_monster"));
    public static final DeferredHolder<EntityType<?>, EntityType<MjolnirEntity>> MJOLNIR =
            ENTITIES.register("mjolnir", () -> EntityType.Builder.<MjolnirEntity>of(MjolnirEntity::new,
                            MobCategory.MISC)
                    .sized(0.7F, 0.7F)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build("mjolnir"));
    public static final DeferredHolder<EntityType<?>, EntityType<SpecterDecoyEntity>> SPECTER_DECOY =
            ENTITIES.register("thoughtspecter_decoy", () -> EntityType.Builder.<SpecterDecoyEntity>of(SpecterDecoyEntity::new,
                            MobCategory.MISC)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .noSave()
                    .build("thoughtspecter_decoy"));
    /**
     * Given villager attributes in registerAttributes rather than an attribute set of its own.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RelicMerchantEntity>> RELIC_MERCHANT =
            ENTITIES.register("relic_merchant", () -> EntityType.Builder.<RelicMerchantEntity>of(RelicMerchantEntity::new,
                            MobCategory.MISC)
                    .sized(0.6F, 1.95F)
                    .eyeHeight(1.62F)
                    .clientTrackingRange(10)
                    .build("relic_merchant"));
    /** Both ids share the YmirServantEntity class. */
    public static final DeferredHolder<EntityType<?>, EntityType<YmirServantEntity>> ICE_CREATURE =
            ENTITIES.register("ice_creature", () -> EntityType.Builder.<YmirServantEntity>of(YmirServantEntity::new,
                            MobCategory.MISC)
                    .sized(1.0F, 2.05F)
                    .eyeHeight(1.75F)
                    .clientTrackingRange(10)
                    .build("ice_creature"));
    /**
     * Same as ICE_CREATURE except for updateInterval(2), which ice_creature leaves at the builder
     * default.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<YmirServantEntity>> FROST_MINION =
            ENTITIES.register("frost_minion", () -> EntityType.Builder.<YmirServantEntity>of(YmirServantEntity::new,
                            MobCategory.MISC)
                    .sized(1.0F, 2.05F)
                    .eyeHeight(1.75F)
                    .clientTrackingRange(10)
                    .updateInterval(2)
                    .build("frost_minion"));

    public static final DeferredHolder<EntityType<?>, EntityType<CalbolgEntity>> CALBOLG =
            ENTITIES.register("calbolg", () -> EntityType.Builder.<CalbolgEntity>of(CalbolgEntity::new,
                            MobCategory.MISC)
                    .sized(0.9F, 2.4F)
                    .eyeHeight(2.1F)
                    .clientTrackingRange(10)
                    .build("calbolg"));

    static {
        // Runs when the class loads, after the field initialisers above, so titan types are queued
        // after the fixed ones. A definition without a model gets no entity type and no map entry.
        for (TitanDefinition definition : TitanDefinition.values()) {
            if (definition.hasModel()) {
                // The factory lambda captures definition and picks the subclass by identity: five
                // definitions have dedicated classes, others go to CanonTitanEntity when handles()
                // accepts them, and the rest go to a plain TitanEntity that receives the
                // definition. Size and eye height come from the definition, and flying titans sync
                // every tick, others every second tick. For example, GREMLOW always spawns a
                // GremlowEntity, while a definition that handles() rejects spawns a TitanEntity.
                TITANS.put(definition, ENTITIES.register(definition.id(), () -> EntityType.Builder.<TitanEntity>of(
                                (type, level) -> definition == TitanDefinition.GREMLOW
                                        ? new GremlowEntity(type, level)
                                        : definition == TitanDefinition.ADAMASTOR
                                                ? new AdamastorEntity(type, level)
                                                : definition == TitanDefinition.BEHEMOTH
                                                        ? new BehemothEntity(type, level)
                                                : definition == TitanDefinition.HEARTHWARDEN
                                                        ? new HearthwardenEntity(type, level)
                                                : definition == TitanDefinition.BASELAIRD
                                                        ? new BaselairdEntity(type, level)
                                                   : CanonTitanEntity.handles(definition)
                                                        ? new CanonTitanEntity(type, level, definition)
                                                        : new TitanEntity(type, level, definition), MobCategory.MISC)
                        .sized(definition.entityWidth(), definition.entityHeight())
                        .eyeHeight(definition.eyeHeight())
                        .clientTrackingRange(10)
                        .updateInterval(definition.isFlying() ? 1 : 2)
                        .build(definition.id())));
            }
        }
    }

    /**
     * Precondition: the definition must have a model, since only those have a map entry. The
     * holder must also already be bound by registration before get() is called.
     */
    public static EntityType<TitanEntity> titan(TitanDefinition definition) {
        return TITANS.get(definition).get();
    }

    /**
     * Read-only view backed by TITANS, so callers see its entries but cannot add or remove any.
     */
    public static Map<TitanDefinition, DeferredHolder<EntityType<?>, EntityType<TitanEntity>>> titans() {
        return Collections.unmodifiableMap(TITANS);
    }

    private ModEntities() {}

    /**
     * Queues the register's entries on the bus, then subscribes registerAttributes. Both must be
     * wired before the bus fires its registry and attribute events.
     */
    public static void register(IEventBus bus) {
        ENTITIES.register(bus);
        bus.addListener(ModEntities::registerAttributes);
    }

    /**
     * Every titan type gets TitanEntity's attribute set, whatever subclass its factory builds, and
     * both YmirServant ids share one set. Spell projectiles, bubbles and mjolnir get no attributes
     * here.
     */
    private static void registerAttributes(EntityAttributeCreationEvent event) {
        TITANS.values().forEach(type -> event.put(type.get(), TitanEntity.createAttributes().build()));
        event.put(RELIC_MERCHANT.get(), Villager.createAttributes().build());
        event.put(FOG_MONSTER.get(), FogMonsterEntity.createAttributes().build());
        event.put(SPECTER_DECOY.get(), SpecterDecoyEntity.createAttributes().build());
        event.put(ICE_CREATURE.get(), YmirServantEntity.createAttributes().build());
        event.put(FROST_MINION.get(), YmirServantEntity.createAttributes().build());
        event.put(CALBOLG.get(), CalbolgEntity.createAttributes().build());
    }
}
