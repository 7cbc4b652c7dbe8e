/*
 * Stand-in for the in-app billing helper (no app store here): one bought product.
 */
package billing;

public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
