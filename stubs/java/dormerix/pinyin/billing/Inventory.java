/* Stand-in for the billing service's record of the user's purchases (see BillingHelper). */
package dormerix.pinyin.billing;

import java.util.Map;

public class Inventory {
    private final Map<String, ExpectedKey> purchases;

    Inventory(Map<String, ExpectedKey> purchases) {
        this.purchases = purchases;
    }

    public ExpectedKey getPurchase(String sku) {
        return purchases.get(sku);
    }
}
