/*
 * Stand-in for one purchase as the billing service records it (see BillingHelper): the sku and
 * the key, which is the payload that the purchase flow was given.
 */
package dormerix.pinyin.billing;

public class ExpectedKey {
    private final String sku;
    private final String key;

    public ExpectedKey(String sku, String key) {
        this.sku = sku;
        this.key = key;
    }

    public String getSku() {
        return sku;
    }

    public String getKey() {
        return key;
    }
}
