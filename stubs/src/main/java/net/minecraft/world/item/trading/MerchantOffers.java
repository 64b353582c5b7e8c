// Stand-in for Minecraft's MerchantOffers: a merchant's list of offers.
package net.minecraft.world.item.trading;

import java.util.ArrayList;

public class MerchantOffers extends ArrayList<MerchantOffer> {
    /**
     * Unlike the game, the offers themselves are shared, not copied.
     */
    public MerchantOffers copy() {
        MerchantOffers out = new MerchantOffers();
        out.addAll(this);
        return out;
    }
}
