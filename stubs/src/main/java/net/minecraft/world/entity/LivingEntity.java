// Stand-in for Minecraft's LivingEntity: health, attributes, effects, equipment and combat memory as plain state.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorptionAmount;
    protected boolean dead;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    public float xxa;
    public float yya;
    public float zza;
    protected boolean jumping;
    public boolean swinging;
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    public int swingTime;
    public float attackAnim;
    public float oAttackAnim;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    protected float lastHurt;
    private float speed;
    private boolean fallFlying;
    @Nullable
    private BlockPos sleepingPos;
    @Nullable
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    @Nullable
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    @Nullable
    protected Player lastHurtByPlayer;
    protected int lastHurtByPlayerTime;
    protected ItemStack useItem = ItemStack.EMPTY;
    @Nullable
    private InteractionHand usedHand;
    private int useStartTick;
    private int useItemRemaining;

    @SuppressWarnings("unchecked")
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.health = getMaxHealth();
        this.yRotO = getYRot();
        this.yHeadRot = getYRot();
        this.yBodyRot = getYRot();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR)
                .add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.SCALE)
                .add(Attributes.STEP_HEIGHT)
                .add(Attributes.JUMP_STRENGTH);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    /**
     * Effects, attributes and the brain are not saved, unlike Minecraft's LivingEntity, so effects
     * and attribute changes are lost on reload.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", getHealth());
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putShort("DeathTime", (short) deathTime);
        tag.putFloat("AbsorptionAmount", absorptionAmount);
        tag.putBoolean("FallFlying", fallFlying);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health")) setHealth(tag.getFloat("Health"));
        hurtTime = tag.getShort("HurtTime");
        deathTime = tag.getShort("DeathTime");
        absorptionAmount = tag.getFloat("AbsorptionAmount");
        fallFlying = tag.getBoolean("FallFlying");
    }

    /**
     * Unlike Minecraft, tick never calls aiStep, so living entities here neither move nor act on
     * their own.
     */
    @Override
    public void tick() {
        super.tick();
        updatingUsingItem();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        if (hurtTime > 0) hurtTime--;
        tickEffects();
        if (isDeadOrDying()) tickDeath();
    }

    protected void tickEffects() {
        for (MobEffectInstance effect : List.copyOf(activeEffects.values())) {
            if (!effect.tick(this)) activeEffects.remove(effect.getEffect().value(), effect);
        }
    }

    /**
     * Removal at 20 ticks matches Minecraft, but no death poof particles or entity event are sent.
     */
    protected void tickDeath() {
        ++deathTime;
        if (deathTime >= 20 && !level().isClientSide() && !isRemoved()) {
            remove(RemovalReason.KILLED);
        }
    }

    public void aiStep() {
    }

    public void travel(Vec3 travelVector) {
    }

    protected void tickRidden(Player rider, Vec3 travelVector) {
    }

    protected Vec3 getRiddenInput(Player rider, Vec3 travelVector) {
        return Vec3.ZERO;
    }

    // Health

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(getMaxHealth(), health));
    }

    public final float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        float h = getHealth();
        if (h > 0.0F) setHealth(h + amount);
    }

    public float getAbsorptionAmount() {
        return absorptionAmount;
    }

    public void setAbsorptionAmount(float amount) {
        this.absorptionAmount = Math.max(0.0F, amount);
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    /**
     * Unlike Minecraft, no invulnerability cooldown, shield blocking, armor or resistance
     * reduction, knockback or hurt sound apply; the whole amount reaches actuallyHurt.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide() || isDeadOrDying()) return false;
        // NeoForge's incoming-damage hook: the amount may be changed, a cancelled event stops the hit.
        var incoming = new net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent(this, source, amount);
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(incoming).isCanceled()) return false;
        amount = incoming.getAmount();
        if (amount <= 0.0F) return false;
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity living && living != this) setLastHurtByMob(living);
        if (attacker instanceof Player player) {
            lastHurtByPlayer = player;
            lastHurtByPlayerTime = 100;
        }
        lastHurt = amount;
        hurtTime = hurtDuration = 10;
        markHurt();
        actuallyHurt(source, amount);
        if (isDeadOrDying()) die(source);
        return true;
    }

    protected void actuallyHurt(DamageSource source, float amount) {
        if (!isInvulnerableTo(source)) {
            float absorbed = Math.min(absorptionAmount, amount);
            setAbsorptionAmount(absorptionAmount - absorbed);
            // NeoForge's damage hooks around the change to health: Pre may change it, Post reports it.
            var pre = new net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Pre(this, source, amount - absorbed);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(pre);
            float dealt = pre.getNewDamage();
            if (dealt != 0.0F) setHealth(getHealth() - dealt);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Post(this, source, dealt));
        }
    }

    /**
     * Unlike Minecraft, death drops no loot table, equipment or experience and awards no kill
     * score; only dropCustomDeathLoot runs, on a server level.
     */
    public void die(DamageSource source) {
        // NeoForge's death hook: a cancelled LivingDeathEvent stops the death.
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.living.LivingDeathEvent(this, source)).isCanceled()) return;
        if (isRemoved() || dead) return;
        dead = true;
        if (level() instanceof ServerLevel server) dropCustomDeathLoot(server, source, lastHurtByPlayer != null);
        setPose(Pose.DYING);
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean playerKill) {
    }

    protected boolean shouldDropLoot() {
        return true;
    }

    public boolean shouldDropExperience() {
        return true;
    }

    /**
     * The push matches Minecraft's, but NeoForge's knockback event is not fired here.
     */
    public void knockback(double strength, double x, double z) {
        strength *= 1.0D - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength > 0.0D) {
            hasImpulse = true;
            Vec3 d = getDeltaMovement();
            Vec3 push = new Vec3(x, 0.0D, z).normalize().scale(strength);
            setDeltaMovement(d.x / 2.0D - push.x, onGround() ? Math.min(0.4D, d.y / 2.0D + strength) : d.y, d.z / 2.0D - push.z);
        }
    }

    public boolean canAttack(LivingEntity target) {
        return !(target instanceof Player player && level().getDifficulty() == net.minecraft.world.Difficulty.PEACEFUL)
                && target.canBeSeenAsEnemy();
    }

    public boolean canBeSeenAsEnemy() {
        return !isInvulnerable() && canBeSeenByAnyone();
    }

    public boolean canBeSeenByAnyone() {
        return !isSpectator() && isAlive();
    }

    /**
     * Only the level and a 128-block distance are checked; unlike Minecraft, blocks in between
     * never hide a target.
     */
    public boolean hasLineOfSight(Entity other) {
        return other.level() == level() && other.position().distanceTo(position()) <= 128.0D;
    }

    /**
     * Always false here, while Minecraft reports true for a raised shield, so
     * isDamageSourceBlocked never blocks.
     */
    public boolean isBlocking() {
        return false;
    }

    public boolean isDamageSourceBlocked(DamageSource source) {
        Vec3 from = source.getSourcePosition();
        if (!isBlocking() || from == null) return false;
        Vec3 view = calculateViewVector(0.0F, getYHeadRot());
        Vec3 toSelf = from.vectorTo(position());
        toSelf = new Vec3(toSelf.x, 0.0D, toSelf.z).normalize();
        return toSelf.dot(view) < 0.0D;
    }

    @Override
    public float maxUpStep() {
        return attributes.hasAttribute(Attributes.STEP_HEIGHT) ? (float) getAttributeValue(Attributes.STEP_HEIGHT) : 0.0F;
    }

    /**
     * Only shrinks the stack by one; Minecraft's version also plays eating sounds and applies the
     * food's effects.
     */
    public ItemStack eat(Level level, ItemStack stack, net.minecraft.world.food.FoodProperties food) {
        stack.shrink(1);
        return stack;
    }

    protected void doPush(Entity entity) {
        entity.push(this);
    }

    /**
     * Always false here; Minecraft checks the block at the feet, so ladders and vines never let
     * anything climb.
     */
    public boolean onClimbable() {
        return false;
    }

    public boolean isSensitiveToWater() {
        return false;
    }

    public boolean canStandOnFluid(FluidState state) {
        return false;
    }

    /**
     * No fall damage here, unlike Minecraft, which damages by distance fallen.
     */
    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
    }

    // Combat memory

    @Nullable
    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    public void setLastHurtByMob(@Nullable LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = tickCount;
    }

    @Nullable
    public LivingEntity getLastHurtMob() {
        return lastHurtMob;
    }

    public int getLastHurtMobTimestamp() {
        return lastHurtMobTimestamp;
    }

    public void setLastHurtMob(Entity entity) {
        this.lastHurtMob = entity instanceof LivingEntity living ? living : null;
        this.lastHurtMobTimestamp = tickCount;
    }

    @Nullable
    public LivingEntity getKillCredit() {
        if (lastHurtByPlayer != null) return lastHurtByPlayer;
        return lastHurtByMob;
    }

    // Attributes

    public AttributeMap getAttributes() {
        return attributes;
    }

    @Nullable
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    public double getAttributeBaseValue(Holder<Attribute> attribute) {
        return attributes.getBaseValue(attribute);
    }

    public float getScale() {
        return attributes.hasAttribute(Attributes.SCALE) ? (float) getAttributeValue(Attributes.SCALE) : 1.0F;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    // Effects

    public boolean addEffect(MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    public boolean addEffect(MobEffectInstance effect, @Nullable Entity source) {
        if (!canBeAffected(effect)) return false;
        MobEffectInstance old = activeEffects.get(effect.getEffect().value());
        if (old == null) {
            activeEffects.put(effect.getEffect().value(), effect);
            return true;
        }
        return old.update(effect);
    }

    /**
     * Always true here, and no NeoForge effect events fire in addEffect; Minecraft lets some
     * entities refuse some effects.
     */
    public boolean canBeAffected(MobEffectInstance effect) {
        return true;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect.value());
    }

    @Nullable
    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect.value());
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        return activeEffects.remove(effect.value()) != null;
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects.values();
    }

    // Equipment and hands

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    @Override
    public Iterable<ItemStack> getArmorSlots() {
        return java.util.List.of(getItemBySlot(EquipmentSlot.FEET), getItemBySlot(EquipmentSlot.LEGS),
                getItemBySlot(EquipmentSlot.CHEST), getItemBySlot(EquipmentSlot.HEAD));
    }

    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) {
        return stack.getItem() instanceof net.minecraft.world.item.Equipable equipable ? equipable.getEquipmentSlot() : EquipmentSlot.MAINHAND;
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    public void swing(InteractionHand hand) {
        swing(hand, false);
    }

    /**
     * Unlike Minecraft, a swing always restarts, even mid-swing, and no animation packet is sent.
     */
    public void swing(InteractionHand hand, boolean updateSelf) {
        swinging = true;
        swingTime = -1;
        swingingArm = hand;
    }

    public float getAttackAnim(float partialTick) {
        return oAttackAnim + (attackAnim - oAttackAnim) * partialTick;
    }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && !isUsingItem()) {
            useItem = stack;
            usedHand = hand;
            useStartTick = tickCount;
            useItemRemaining = stack.getUseDuration(this);
        }
    }

    /** Each tick of use: the item's onUseTick, and finishUsingItem once the use duration runs out. */
    protected void updatingUsingItem() {
        if (!isUsingItem()) return;
        if (!ItemStack.isSameItem(getItemInHand(getUsedItemHand()), useItem)) {
            stopUsingItem();
            return;
        }
        useItem = getItemInHand(getUsedItemHand());
        useItem.getItem().onUseTick(level(), this, useItem, useItemRemaining);
        if (isUsingItem() && --useItemRemaining == 0 && !level().isClientSide()) {
            InteractionHand hand = getUsedItemHand();
            ItemStack result = useItem.getItem().finishUsingItem(useItem, level(), this);
            if (result != useItem) setItemInHand(hand, result);
            stopUsingItem();
        }
    }

    /** The player lets go of use: the item's releaseUsing with the ticks left, then use stops. */
    public void releaseUsingItem() {
        if (!useItem.isEmpty()) useItem.getItem().releaseUsing(useItem, level(), this, useItemRemaining);
        stopUsingItem();
    }

    public void stopUsingItem() {
        if (!useItem.isEmpty()) useItem.getItem().onStopUsing(useItem, this, useItemRemaining);
        useItem = ItemStack.EMPTY;
        usedHand = null;
        useItemRemaining = 0;
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public InteractionHand getUsedItemHand() {
        return usedHand != null ? usedHand : InteractionHand.MAIN_HAND;
    }

    public int getTicksUsingItem() {
        return isUsingItem() ? tickCount - useStartTick : 0;
    }

    // Sleeping and flying

    public boolean isSleeping() {
        return sleepingPos != null;
    }

    public void startSleeping(BlockPos pos) {
        sleepingPos = pos;
        setPose(Pose.SLEEPING);
    }

    public void stopSleeping() {
        sleepingPos = null;
        setPose(Pose.STANDING);
    }

    public boolean isFallFlying() {
        return fallFlying;
    }

    public void stopFallFlying() {
        fallFlying = false;
    }

    // Rotation

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    // Sounds

    @Nullable
    protected SoundEvent getHurtSound(DamageSource source) {
        // Null here, unlike Minecraft's generic hurt sound, so playHurtSound stays silent;
        // getDeathSound below likewise gives null.
        return null;
    }

    @Nullable
    protected SoundEvent getDeathSound() {
        return null;
    }

    protected float getSoundVolume() {
        return 1.0F;
    }

    /**
     * Always around 1.0; Minecraft raises the pitch to around 1.5 for babies.
     */
    public float getVoicePitch() {
        return (random.nextFloat() - random.nextFloat()) * 0.2F + 1.0F;
    }

    protected void playHurtSound(DamageSource source) {
        SoundEvent sound = getHurtSound(source);
        if (sound != null) playSound(sound, getSoundVolume(), getVoicePitch());
    }

    /**
     * Empty here, so walkAnimation never advances, unlike Minecraft.
     */
    public void calculateEntityAnimation(boolean includeHeight) {
    }
}
