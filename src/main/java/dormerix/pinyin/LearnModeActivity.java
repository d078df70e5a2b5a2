/*
 * Opens one learn-mode question set, chosen by the "QS_ID" intent extra, and shows a cancelable
 * loading dialog while a LearnModeLoader reads it. At the same time it sets up in-app billing.
 * Only after setup succeeds does it query the inventory. The inventory callback then checks for a
 * verified "removeads" purchase and either shows or hides the ad view. progressDialog is public,
 * and the loader is handed this activity.
 */
package dormerix.pinyin;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import dormerix.pinyin.billing.BillingHelper;
import dormerix.pinyin.billing.BillingResult;
import dormerix.pinyin.billing.ExpectedKey;
import dormerix.pinyin.billing.Inventory;
import dormerix.pinyin.db.QuestionSetDao;
import dormerix.pinyin.quiz.LearnItem;
import dormerix.pinyin.util.AdUtils;

public class LearnModeActivity extends Activity {
	/**
	 * Self-reference set in onCreate so anonymous listeners and helpers can pass the activity as a
	 * Context.
	 */
	LearnModeActivity activity;
	public ProgressDialog progressDialog;
	BillingHelper billingHelper;

	// Has the user purchased ad removal?
	boolean adsRemoved = false;
	
	/**
	 * Written only by the billing setup callback; true only after setup reported success.
	 */
	boolean billingReady = false;
	
	// Does the layout contain an actionbar?
	private boolean hasActionBar;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		
		// Setup actionbar
		hasActionBar = false;
		// getActionBar exists only from API 11, so on older devices hasActionBar stays false and
		// home selections do nothing.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionbar = getActionBar();
			if(actionbar != null) {
				hasActionBar = true;
				actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				actionbar.setDisplayHomeAsUpEnabled(true);
				actionbar.setDisplayShowHomeEnabled(false);
			}
		}
		
		// Lock orientation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Get quiz set
		int id = getIntent().getIntExtra("QS_ID", -1);
		// A missing extra gives id -1. A null result is reported with a database-error toast and
		// the activity is finished.
		LearnItem item = QuestionSetDao.getSet(activity, id);
		if(item == null) {
			Toast.makeText(activity, R.string.db_error, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// Show loading dialog
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(activity.getString(R.string.loading));
		// Cancelable, so the back key can dismiss the loading dialog.
		progressDialog.setCancelable(true);
		progressDialog.show();
		
		// Load the quiz
		new LearnModeLoader(this, item).start();
		
		// Set up in-app billing and check purchases
		String base64RsaPublicKey = AdUtils.getPublicKey();
		billingHelper = new BillingHelper(this, base64RsaPublicKey);
		// Setup is asynchronous. The inventory is queried only from this callback and only on
		// success, so the ad view keeps its layout state until then.
		billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
			@Override
			public void onSetupFinished(BillingResult result) {
				if(!result.isSuccess()) {
					billingReady = false;
				} else {
					billingReady = true;
					billingHelper.queryInventoryAsync(purchaseListener);
				}
			}
		});
	}
	
    /**
     * On a failed query only a toast is shown and the ad view is left as it is. Otherwise
     * adsRemoved becomes true only when a "removeads" purchase exists and AdUtils.verifyKey
     * accepts it together with the "pref_system" preferences.
     */
    BillingHelper.InventoryListener purchaseListener = new BillingHelper.InventoryListener() {
		@Override
		public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
			if(result.isFailure()) {
				Toast.makeText(LearnModeActivity.this, R.string.cannotreadpurchaserecord, Toast.LENGTH_SHORT).show();
				
			} else {
				ExpectedKey expectedKey = inventory.getPurchase("removeads");
				SharedPreferences sharedPref = getSharedPreferences("pref_system", Context.MODE_PRIVATE);
				adsRemoved = expectedKey != null && AdUtils.verifyKey(LearnModeActivity.this, expectedKey, sharedPref, "MIGfMA");
				if (!adsRemoved) {
					AdUtils.showAdIfEligible(LearnModeActivity.this, sharedPref, R.id.adview);
				} else {
					AdUtils.hideAd(LearnModeActivity.this, R.id.adview);
				}
			}
		}
	};
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Every branch returns true, so each menu selection is reported as handled, even home
	    // without an actionbar.
	    switch (item.getItemId()) {
	    	case android.R.id.home:
	    		// Support up navigation
	    		if(hasActionBar) {
	    			finish();
	    		}
		        return true;
	    	default:
	    		break;
	    }
		
	    return true;
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
}
