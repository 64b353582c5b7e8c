// Stand-in for Minecraft's InteractionResultHolder: an interaction result with a value.
package net.minecraft.world;

public class InteractionResultHolder<T> {
    private final InteractionResult result;
    private final T object;

    public InteractionResultHolder(InteractionResult result, T object) {
        this.result = result;
        this.object = object;
    }

    public InteractionResult getResult() {
        return result;
    }

    public static <T> InteractionResultHolder<T> success(T value) {
        return new InteractionResultHolder<>(InteractionResult.SUCCESS, value);
    }

    public static <T> InteractionResultHolder<T> consume(T value) {
        return new InteractionResultHolder<>(InteractionResult.CONSUME, value);
    }

    public static <T> InteractionResultHolder<T> pass(T value) {
        return new InteractionResultHolder<>(InteractionResult.PASS, value);
    }

    public static <T> InteractionResultHolder<T> fail(T value) {
        return new InteractionResultHolder<>(InteractionResult.FAIL, value);
    }

    public static <T> InteractionResultHolder<T> sidedSuccess(T value, boolean clientSide) {
        return clientSide ? success(value) : consume(value);
    }
}
