// Stand-in for Minecraft's ItemStack: an item, a count, a damage value and a component patch over the item's defaults.
// save/parse keep id, count, damage and custom data (other components have no tag form here).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.ItemAbility;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    /**
     * Sends the NBT form, so only what save keeps crosses the wire; Minecraft's codec sends the
     * item, the count and the whole component patch.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> buf.writeNbt(stack.saveOptional(buf.registryAccess())),
            buf -> parseOptional(buf.registryAccess(), buf.readNbt()));

    private final Item item;
    private int count;
    /**
     * Damage lives outside the component patch here, so getting or setting DataComponents.DAMAGE
     * does not see it, unlike Minecraft, where damage is that component.
     */
    private int damage;
    private final Map<DataComponentType<?>, Object> patch = new HashMap<>();
    private final Set<DataComponentType<?>> removed = new HashSet<>();

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(Holder<Item> item) { this(item.value(), 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { if (this != EMPTY) this.count = count; }

    public void grow(int amount) { setCount(count + amount); }

    public void shrink(int amount) { grow(-amount); }

    public void limitSize(int max) { if (!isEmpty() && count > max) setCount(max); }

    public ItemStack split(int amount) {
        int n = Math.min(amount, getCount());
        ItemStack out = copyWithCount(n);
        shrink(n);
        return out;
    }

    public ItemStack copy() { return copyWithCount(getCount()); }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack out = new ItemStack(item, count);
        out.damage = damage;
        out.patch.putAll(patch);
        out.removed.addAll(removed);
        return out;
    }

    public ItemStack copyAndClear() {
        ItemStack out = copy();
        setCount(0);
        return out;
    }

    public boolean is(Item other) { return getItem() == other; }

    public boolean is(TagKey<Item> tag) { return getItem().builtInRegistryHolder().is(tag); }

    /**
     * Reads only the item's default, so a MAX_STACK_SIZE component set on the stack has no effect
     * here, unlike Minecraft.
     */
    public int getMaxStackSize() { return getItem().getDefaultMaxStackSize(); }

    public boolean isStackable() { return getMaxStackSize() > 1 && !isDamageableItem(); }

    // components

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) raw(type); }

    @Nullable
    private Object raw(DataComponentType<?> type) {
        if (isEmpty() || removed.contains(type)) return null;
        return patch.containsKey(type) ? patch.get(type) : item.components().get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    public boolean has(DataComponentType<?> type) { return get(type) != null; }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        if (isEmpty()) return null;
        T old = (T) raw(type);
        // Every set stays in the patch or removal set even when it matches the item's default, so
        // isSameItemSameComponents sees such a stack as changed; Minecraft's component map drops
        // entries equal to the default.
        if (value == null) {
            patch.remove(type);
            removed.add(type);
        } else {
            patch.put(type, value);
            removed.remove(type);
        }
        return old;
    }

    @Nullable
    public <T> T remove(DataComponentType<? extends T> type) {
        if (isEmpty()) return null;
        T old = get(type);
        patch.remove(type);
        removed.add(type);
        return old;
    }

    // damage

    public boolean isDamageableItem() { return getItem().getMaxDamage() > 0 && !has(DataComponents.UNBREAKABLE); }

    public boolean isDamaged() { return isDamageableItem() && damage > 0; }

    public int getDamageValue() { return damage; }

    public void setDamageValue(int damage) { this.damage = Math.max(0, Math.min(damage, getMaxDamage())); }

    public int getMaxDamage() { return getItem().getMaxDamage(); }

    // names

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : getItem().getName(this);
    }

    public UseAnim getUseAnimation() { return getItem().getUseAnimation(this); }

    public int getUseDuration(net.minecraft.world.entity.LivingEntity entity) { return getItem().getUseDuration(this, entity); }

    public net.minecraft.world.InteractionResultHolder<ItemStack> use(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player,
                                                                      net.minecraft.world.InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) { return getItem().useOn(context); }

    public void inventoryTick(net.minecraft.world.level.Level level, net.minecraft.world.entity.Entity entity, int slot, boolean selected) {
        if (!isEmpty()) getItem().inventoryTick(this, level, entity, slot, selected);
    }

    public boolean canPerformAction(ItemAbility ability) { return getItem().canPerformAction(this, ability); }

    // comparison

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.is(b.getItem()); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.damage == b.damage && a.patch.equals(b.patch) && a.removed.equals(b.removed);
    }

    public static int hashItemAndComponents(@Nullable ItemStack stack) {
        return stack == null ? 0 : 31 * Objects.hashCode(stack.getItem()) + stack.patch.hashCode() + stack.damage;
    }

    // saving

    public Tag save(HolderLookup.Provider registries) { return save(registries, new CompoundTag()); }

    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag tag = prefix instanceof CompoundTag c ? c : new CompoundTag();
        tag.putString("id", String.valueOf(BuiltInRegistries.ITEM.getKey(item)));
        tag.putInt("count", count);
        CompoundTag components = new CompoundTag();
        if (damage > 0) components.putInt("minecraft:damage", damage);
        CustomData custom = get(DataComponents.CUSTOM_DATA);
        if (custom != null && !custom.isEmpty()) components.put("minecraft:custom_data", custom.copyTag());
        if (!components.isEmpty()) tag.put("components", components);
        return tag;
    }

    public Tag saveOptional(HolderLookup.Provider registries) { return isEmpty() ? new CompoundTag() : save(registries); }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag c) || !c.contains("id")) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(c.getString("id"));
        Item item = id == null ? null : BuiltInRegistries.ITEM.get(id);
        if (item == null || item == Items.AIR) return Optional.empty();
        // Any stored count is taken as is; Minecraft's codec rejects counts outside 1 to 99.
        ItemStack stack = new ItemStack(item, c.contains("count") ? c.getInt("count") : 1);
        CompoundTag components = c.getCompound("components");
        stack.damage = components.getInt("minecraft:damage");
        if (components.contains("minecraft:custom_data")) stack.set(DataComponents.CUSTOM_DATA, CustomData.of(components.getCompound("minecraft:custom_data")));
        return Optional.of(stack);
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @Override
    public String toString() { return getCount() + " " + getItem(); }
}
