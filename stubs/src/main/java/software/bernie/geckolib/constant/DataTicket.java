// Stand-in for GeckoLib's DataTicket: a typed key for extra data passed to animation handlers.
package software.bernie.geckolib.constant;

public record DataTicket<D>(String id, Class<? extends D> objectType) {
}
