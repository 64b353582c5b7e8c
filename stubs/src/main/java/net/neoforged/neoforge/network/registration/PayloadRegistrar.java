// Stand-in for NeoForge's PayloadRegistrar: records each payload's type, codec, direction and handler.
package net.neoforged.neoforge.network.registration;

import java.util.List;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    private final String version;
    private final List<Registration<?>> registrations;

    public PayloadRegistrar(String version, List<Registration<?>> registrations) {
        this.version = version;
        this.registrations = registrations;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, codec, handler, Direction.TO_CLIENT));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, codec, handler, Direction.TO_SERVER));
    }

    /**
     * Registrations are only collected in a list here; NeoForge hands them to its network layer,
     * which decodes incoming payloads and runs the handler.
     */
    private PayloadRegistrar add(Registration<?> registration) {
        for (Registration<?> existing : registrations) {
            if (existing.type().id().equals(registration.type().id())) {
                throw new IllegalStateException("Payload " + registration.type().id() + " is registered twice");
            }
        }
        registrations.add(registration);
        return this;
    }

    public enum Direction {
        TO_CLIENT,
        TO_SERVER
    }

    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, Direction direction) {
    }
}
