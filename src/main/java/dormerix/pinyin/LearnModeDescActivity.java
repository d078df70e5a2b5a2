/*
 * Entry screen for learn mode with two image buttons. Download shows a progress dialog and starts
 * a QuestionDownloader. Start lists the stored question sets in a dialog and launches
 * LearnModeActivity with the chosen set's id as "QS_ID". External storage must be mounted;
 * otherwise the activity finishes before billing setup begins. quizSets is reloaded on every
 * resume and every start tap. The billing and ad flow matches LearnModeActivity.
 */
package dormerix.pinyin;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import dormerix.pinyin.billing.BillingHelper;
import dormerix.pinyin.billing.BillingResult;
import dormerix.pinyin.billing.ExpectedKey;
import dormerix.pinyin.billing.Inventory;
import dormerix.pinyin.db.QuestionSetDao;
import dormerix.pinyin.quiz.LearnItem;
import dormerix.pinyin.util.AdUtils;
import dormerix.pinyin.util.ExternalStorage;

public class LearnModeDescActivity extends Activity {
	LearnModeDescActivity activity;
	ProgressDialog progressDialog;
	/**
	 * Shared by startClickListener, itemClickListener and onResume. Start reloads it just before
	 * building the dialog, so a tapped index refers to the same list the dialog shows.
	 */
	ArrayList<LearnItem> quizSets;
	ImageView startButton;
    BillingHelper billingHelper;
    /**
     * Assigned when the start button builds the set list, and dismissed when an item is chosen.
     */
    AlertDialog listDialog;

	// Did in-app billing setup succeed?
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
		setContentView(R.layout.activity_learnmodedesc);
		
		ImageView downloadBtn = (ImageView) this.findViewById(R.id.btn_download);
		// Any default language other than "zh", such as "en" or "fr", swaps in the English button
		// image. Chinese locales keep the layout's image.
		if(!Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
			downloadBtn.setImageResource(R.drawable.btn_download_english);
		}
		downloadBtn.setOnClickListener(downloadClickListener);
		
		startButton = (ImageView) this.findViewById(R.id.btn_start);
		if(!Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
			startButton.setImageResource(R.drawable.btn_start_english);
		}
		startButton.setOnClickListener(startClickListener);
		
		// Check if external storage is available
		ExternalStorage externalStorage = new ExternalStorage();
		// finish does not stop onCreate, so the return is what keeps billing setup from starting
		// for an activity that is closing.
		if (!externalStorage.mounted) {
			Toast.makeText(activity, R.string.sdcard_nocard, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		// Set up in-app billing and check purchases
		String base64RsaPublicKey = AdUtils.getPublicKey();
		billingHelper = new BillingHelper(this, base64RsaPublicKey);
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
	 * Each tap replaces progressDialog with a new dialog and starts a new QuestionDownloader that
	 * receives this activity.
	 */
	View.OnClickListener downloadClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Show loading dialog
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(activity.getString(R.string.connecting));
			progressDialog.show();
			
			new QuestionDownloader(activity).start();
		}
	};

	/**
	 * The labels come from AdUtils.toLocalizedArray(quizSets) in list order, so a dialog index
	 * maps directly to quizSets.get(which).
	 */
	View.OnClickListener startClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Get quiz sets
			quizSets = QuestionSetDao.listSets(activity);
			
			// Setup the quiz list
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.list_title);
			builder.setItems(AdUtils.toLocalizedArray(quizSets), itemClickListener);
			listDialog = builder.create();
			builder.show();
		}
	};
	
	DialogInterface.OnClickListener itemClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			listDialog.dismiss();
			
			// For example, tapping the third label gives which = 2 and selects the third loaded
			// set.
			LearnItem selectedSet = quizSets.get(which);
			
			// Start the quiz
			Intent i = new Intent(activity, LearnModeActivity.class);
			// Only the id is passed; LearnModeActivity looks the set up again through
			// QuestionSetDao.getSet.
			i.putExtra("QS_ID", selectedSet.id);
			startActivity(i);
		}
	};
	
    /**
     * Same purchase check as in LearnModeActivity, except the verdict stays local, so this
     * activity keeps no ad state after the callback.
     */
    BillingHelper.InventoryListener purchaseListener = new BillingHelper.InventoryListener() {
		@Override
		public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
			if(result.isFailure()) {
				Toast.makeText(LearnModeDescActivity.this, R.string.cannotreadpurchaserecord, Toast.LENGTH_SHORT).show();
				
			} else {
				ExpectedKey expectedKey = inventory.getPurchase("removeads");
				SharedPreferences sharedPref = getSharedPreferences("pref_system", Context.MODE_PRIVATE);
				boolean adsRemoved = expectedKey != null && AdUtils.verifyKey(LearnModeDescActivity.this, expectedKey, sharedPref, "MIGfMA");
				if (!adsRemoved) {
					AdUtils.showAdIfEligible(LearnModeDescActivity.this, sharedPref, R.id.adview);
				} else {
					AdUtils.hideAd(LearnModeDescActivity.this, R.id.adview);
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
	    // Home finishes the activity only when an actionbar exists. All selections return true.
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
	public void onResume() {
		// Check if any quiz exists at this point
		quizSets = QuestionSetDao.listSets(activity);
		if(quizSets.size() == 0) {
			startButton.setVisibility(View.GONE);
		}
		super.onResume();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
}
