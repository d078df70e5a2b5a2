/*
 * Stand-in for the app store's billing service, which is not rebuilt here. It answers unpaid:
 * setup succeeds, the inventory holds no purchase and a purchase flow ends in a failed result.
 * Every callback is delivered on the main thread after the caller's current call has returned.
 */
package dormerix.pinyin.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class BillingHelper {
    /** The store account's purchases by sku; only tests put one here. */
    public static final HashMap<String, ExpectedKey> purchases = new HashMap<String, ExpectedKey>();
    /** Whether the store accepts a purchase flow; only tests set it. */
    public static boolean paid = false;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, ExpectedKey info);
    }

    public BillingHelper(Context context, String publicKey) {
    }

    public void startSetup(final SetupFinishedListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(new BillingResult(true));
            }
        });
    }

    public void queryInventory(final InventoryListener listener) {
        final Inventory inventory = new Inventory(new HashMap<String, ExpectedKey>(purchases));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new BillingResult(true), inventory);
            }
        });
    }

    public void queryInventoryAsync(InventoryListener listener) {
        queryInventory(listener);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            final PurchaseListener listener, String payload) {
        final ExpectedKey purchase = paid ? new ExpectedKey(sku, payload) : null;
        if (purchase != null)
            purchases.put(sku, purchase);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(new BillingResult(purchase != null), purchase);
            }
        });
    }
}
