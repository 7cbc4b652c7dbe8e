/*
 * Stand-in for the in-app billing helper (no app store here): the products the user owns.
 */
package billing;

import java.util.Set;

public class Inventory {
    private final Set<String> purchased;

    Inventory(Set<String> purchased) {
        this.purchased = purchased;
    }

    public boolean hasPurchase(String sku) {
        return purchased.contains(sku);
    }
}
