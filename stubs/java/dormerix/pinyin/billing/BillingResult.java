/* Stand-in for the billing service's result of one call (see BillingHelper). */
package dormerix.pinyin.billing;

public class BillingResult {
    private final boolean success;

    public BillingResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isFailure() {
        return !success;
    }
}
