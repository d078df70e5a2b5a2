/*
 * This activity takes one character, either typed or passed in the EXTRA_QUERYCHAR intent extra,
 * and shows its pronunciations as phonetic-symbol images or as text. The MPS and Hanyu buttons
 * start a PinyinConvertThread or PinyinLookupThread and hand it this activity and the character.
 * The candidates list, candidateIndex and mode are the shared state the "other" button reads to
 * cycle through several readings. Billing setup runs alongside: success queries the inventory,
 * which decides whether the ad view is shown. Callbacks that arrive after the options menu exists
 * remove the remove-ads item from it.
 */
package dormerix.pinyin;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import dormerix.pinyin.billing.BillingHelper;
import dormerix.pinyin.billing.BillingResult;
import dormerix.pinyin.billing.ExpectedKey;
import dormerix.pinyin.billing.Inventory;
import dormerix.pinyin.bopomofo.BopomofoConverter;
import dormerix.pinyin.util.AdUtils;
import dormerix.pinyin.util.ExternalStorage;

/**
 * The view and menu fields below are bound in onCreate and onCreateOptionsMenu, and every handler
 * here assumes those calls have already run.
 */
public class PinyinActivity extends android.app.Activity {
    // <char, imageId> map
    public static HashMap<Character, Integer> charImages;

    private EditText inputEdit;
    private ImageView firstImage, secondImage, thirdImage, fourthImage;
    private TextView hanyuText, usageHint;
    private Menu optionsMenu;
    private SubMenu subMenu;

    // (multiple) pronunciations of character
    ArrayList<String> candidates;
    /**
     * Stays 0 until a button is clicked; it then holds modeImage or modeText, depending on the
     * last button pressed, and decides how the other button renders a candidate.
     */
    private int mode;
    ProgressDialog progressDialog;
    ImageView otherButton;
    /**
     * Reset to 0 before each new lookup and advanced only by the other button's click handler.
     */
    private int candidateIndex;
    private SharedPreferences prefs;
    /**
     * Lets the anonymous listeners reach the activity, where this would refer to the listener
     * itself.
     */
    private PinyinActivity self;
    /**
     * Never null once onCreate has run; it is the empty string when the extra is absent.
     */
    private String queryChar;
    /**
     * The values only have to differ, since they are compared against mode and nowhere else.
     */
    private final int modeImage = 1, modeText = 2;

    BillingHelper billing;
    boolean adsRemoved = false;
    boolean purchaseEnabled = false;
    boolean hasActionBar = false;

    /**
     * Item ids shared by menu creation, the switch in onOptionsItemSelected and the removeItem
     * calls in the billing callbacks, so they must stay distinct.
     */
    private static final int
            MENU_LEARN = 2,
            MENU_HANDWRITE = 3,
            MENU_REMOVE_ADS = 4;

    /**
     * Reacts only when the whole content is a single newline, as when enter is pressed in an empty
     * field, and wipes it; the nested setText fires the watcher again with "", which does nothing,
     * so there is no loop.
     */
    TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String input = s.toString();
            if (input.equals("\n")) {
                // clear the input when only a newline was entered
                inputEdit.setText("");
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    // Check if user have purchased ads-removing
    BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
        // Runs only after billing setup succeeds. On failure it shows a toast and leaves both the
        // ad view and adsRemoved untouched. On success, adsRemoved is true only when a removeads
        // purchase exists and verifies.
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            if (result.isFailure()) {
                Toast.makeText(PinyinActivity.this, R.string.cannotreadpurchaserecord, Toast.LENGTH_SHORT).show();
            } else {
                ExpectedKey removeAdsKey = inventory.getPurchase("removeads");
                adsRemoved = removeAdsKey != null && AdUtils.verifyKey(PinyinActivity.this, removeAdsKey, prefs, "MIGfMA");
                if (!adsRemoved) {
                    AdUtils.showAdIfEligible(PinyinActivity.this, prefs, R.id.adview);
                } else {
                    AdUtils.hideAd(PinyinActivity.this, R.id.adview);
                    // The inventory can arrive before onCreateOptionsMenu has stored the menu,
                    // hence the null check.
                    if (optionsMenu != null)
                        (subMenu != null ? subMenu : optionsMenu).removeItem(MENU_REMOVE_ADS);
                }
            }
        }
    };

    BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, ExpectedKey info) {
            if (result.isFailure())
                return;

            if (!AdUtils.verifyKey(PinyinActivity.this, info, prefs, "MIGfMA")) {
                Toast.makeText(PinyinActivity.this, R.string.failtoverify, Toast.LENGTH_LONG).show();
                return;
            }

            if (info.getSku().equals("removeads")) {
                Toast.makeText(PinyinActivity.this, R.string.purchasesuccess, Toast.LENGTH_SHORT).show();
                // Updating the flag, the menu and the ad view here makes the purchase take effect
                // without restarting the activity.
                adsRemoved = true;
                (subMenu != null ? subMenu : optionsMenu).removeItem(MENU_REMOVE_ADS);
                AdUtils.hideAd(PinyinActivity.this, R.id.adview);
            }
        }
    };

    // Show update message (dialog) to user
    private int showVersionDialog(Context ctext, int curVersion) {
        // A version of -1 is never saved, and onCreate never passes it here, because the stored
        // value is -1 or a real code and -1 < -1 is false.
        if (curVersion != -1) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("PREF_VERSIONCODE", curVersion);
            editor.commit();
        } else {
            curVersion = -1;
        }

        // Build message
        AlertDialog.Builder alert = new AlertDialog.Builder(ctext);
        TextView message = new TextView(ctext);
        message.setAutoLinkMask(Linkify.WEB_URLS);
        message.setPadding(15, 15, 15, 15);
        message.setText(R.string.newVerDialog_message);
        message.setTextSize(20.0f);
        message.setTypeface(null, Typeface.BOLD);
        // A custom TextView is used in place of setMessage so that web URLs in the text become
        // tappable through the autolink mask.
        alert.setView(message);
        alert.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
            }
        });
        alert.show();

        return curVersion;
    }

    // recursively delete folders/files
    private boolean deleteRecursive(File fileOrDirectory)
    {
        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            String[] fileNames = fileOrDirectory.list();

            for (int i = 0; i < fileNames.length; i++) {
                if (!deleteRecursive(new File(fileOrDirectory, fileNames[i])))
                    return false;
            }
        }

        return fileOrDirectory.delete();
    }

    private void clearHanyu() {
        hanyuText.setText("");
    }

    private void clearImages() {
        firstImage.setImageResource(R.drawable.mps_empty);
        secondImage.setImageResource(R.drawable.mps_empty);
        thirdImage.setImageResource(R.drawable.mps_empty);
        fourthImage.setImageResource(R.drawable.mps_empty);
    }

    /**
     * Returns -1 when the package lookup throws NameNotFoundException.
     */
    private int getVersionCode() {
        int ret = -1;
        try {
            ret = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {}
        return ret;
    }

    /**
     * Runs from onDestroy, and any exception while deleting is swallowed so that teardown
     * continues.
     */
    private void clearCache() {
        try {
            final File dir = this.getCacheDir();
            if (dir != null && dir.isDirectory())
                this.deleteRecursive(dir);
        } catch (Exception e) {}
    }

    // Show dialog before purchasing the removal of ads
    void showPurchaseDialog(Context ctext) {
        AlertDialog.Builder alert = new AlertDialog.Builder(ctext);
        TextView message = new TextView(ctext);
        message.setAutoLinkMask(Linkify.WEB_URLS);
        message.setPadding(8, 6, 8, 6);
        message.setText(R.string.purchasenotice);
        message.setTextSize(16.0f);
        message.setTypeface(null, Typeface.BOLD);
        alert.setView(message);
        alert.setPositiveButton(R.string.purchase, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                startPurchase();
            }
        });
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
            }
        });
        alert.show();
    }

    // the last symbol goes to the first image view, the others fill the remaining ones
    protected void showCharImages(String imageChars) {
        int len = imageChars.length();

        clearImages();
        if (len == 2) {
            firstImage.setImageResource(charImages.get(imageChars.charAt(1)));
            thirdImage.setImageResource(charImages.get(imageChars.charAt(0)));
        } else if (len == 3){
            // Only the third character's lookup is guarded; if it has no drawable, the first image
            // stays empty while the other two are still shown.
            try {
                firstImage.setImageResource(charImages.get(imageChars.charAt(2)));
            } catch (Exception e) {}

            secondImage.setImageResource(charImages.get(imageChars.charAt(0)));
            fourthImage.setImageResource(charImages.get(imageChars.charAt(1)));
        } else if (len == 4) {
            firstImage.setImageResource(charImages.get(imageChars.charAt(3)));
            secondImage.setImageResource(charImages.get(imageChars.charAt(0)));
            thirdImage.setImageResource(charImages.get(imageChars.charAt(1)));
            fourthImage.setImageResource(charImages.get(imageChars.charAt(2)));
        }
    }

    protected void showHanyuText(String hanyuNumber) {
        hanyuText.setText(hanyuNumber);
    }

    public void startPurchase() {
        // The account email, encrypted with AesHelper, is passed as the last argument of
        // launchPurchaseFlow. If encryption throws or yields an empty string, no purchase flow
        // starts and the user sees no message.
        String email = UserKeyProvider.getAccountEmail(this, prefs);
        String encryptedEmail = "";
        try {
            encryptedEmail = AesHelper.encrypt("MIGfMA", email);
        } catch (Exception e) {
        }
        if (encryptedEmail.length() != 0) {
            billing.launchPurchaseFlow(this, "removeads", 16888, purchaseListener, encryptedEmail);
        }
    }

    @SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_mpsmain);
        setTitle(R.string.short_app_name);

        // in-app purchase; the remove-ads item is dropped when setup fails
        billing = new BillingHelper(this, AdUtils.getPublicKey());
        // Setup finishes asynchronously, possibly before the menu exists, so both branches
        // null-check; on HONEYCOMB and later the item lives in subMenu, otherwise in optionsMenu.
        billing.startSetup(new BillingHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                if (!result.isSuccess()) {
                    purchaseEnabled = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        if (subMenu  != null)
                            subMenu.removeItem(MENU_REMOVE_ADS);
                    } else {
                        if (optionsMenu != null)
                            optionsMenu.removeItem(MENU_REMOVE_ADS);
                    }
                } else {
                    purchaseEnabled = true;
                    billing.queryInventory(inventoryListener);
                }
            }
        });

        hasActionBar = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar bar = getActionBar();
            if (bar != null) {
                hasActionBar = true;
                bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                bar.setDisplayShowTitleEnabled(true);
            }
        }

        self = this;

        // prefs must be assigned before the billing callbacks or the other button's handlers use
        // it; they run later, after onCreate returns.
        prefs = getSharedPreferences("pref_system", Context.MODE_PRIVATE);

        // load drawable ids for the phonetic symbols
        charImages = new HashMap<Character, Integer>();
        BopomofoConverter bpmfConverter = new BopomofoConverter();
        bpmfConverter.loadSymbolDrawables(charImages);

        firstImage= (ImageView)findViewById(R.id.iv_mps0);
        secondImage = (ImageView)findViewById(R.id.iv_mps1);
        thirdImage= (ImageView)findViewById(R.id.iv_mps2);
        fourthImage = (ImageView)findViewById(R.id.iv_mps3);

        candidates = new ArrayList<String>();

        inputEdit = (EditText)findViewById(R.id.et_input);
        inputEdit.addTextChangedListener(inputWatcher);
        // clicking the input clears the previous result
        inputEdit.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                otherButton.setVisibility(View.INVISIBLE);
                inputEdit.setText("");
                candidates.clear();
                clearImages(); // clear images
                clearHanyu();
            }
        });


        inputEdit.setBackgroundResource(R.drawable.edittextbackground);
        inputEdit.setTextColor(Color.BLACK);

        // if English, change the button image
        otherButton = (ImageView)findViewById(R.id.btn_other);
        Locale current = Locale.getDefault();
        String lang = current.getLanguage();
        if (!lang.equalsIgnoreCase("zh"))
            otherButton.setImageResource(R.drawable.btn_other_english);
        otherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles with wrap-around; with 3 candidates the index goes 0→1→2→0. It relies on
                // candidates being non-empty, which is why the button is hidden whenever a lookup
                // starts or the input is cleared.
                candidateIndex++;
                // wraps: if out of bounds, set to 0
                if (candidateIndex == candidates.size()) {
                    candidateIndex = 0;
                }
                if (mode == modeImage) {
                    showCharImages(candidates.get(candidateIndex));
                } else if (mode == modeText) {
                    showHanyuText(candidates.get(candidateIndex));
                }
            }
        });

        final LinearLayout mpsBody = (LinearLayout)findViewById(R.id.mps_body);
        hanyuText = (TextView)findViewById(R.id.hanyu_body);

        // MPS button
        ImageView mpsButton = (ImageView)findViewById(R.id.btn_mps);
        if (!lang.equalsIgnoreCase("zh"))
            mpsButton.setImageResource(R.drawable.btn_mps_english);
        mpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                usageHint.setVisibility(View.GONE);
                hanyuText.setVisibility(View.GONE);
                mpsBody.setVisibility(View.VISIBLE);

                // Hide keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);

                mode = modeImage;
                otherButton.setVisibility(View.INVISIBLE);
                String input = inputEdit.getEditableText().toString();
                // Only exactly one character starts a conversion; empty input or input of several
                // characters only shows the hint toast.
                if (input.length() == 1) {
                    candidateIndex = 0;
                    progressDialog = new ProgressDialog(self);
                    progressDialog.setMessage(self.getString(R.string.converting));
                    progressDialog.show();
                    // The thread gets self and the character, and the progress dialog is stored in
                    // a field the thread can reach through self.
                    new PinyinConvertThread(self, input.charAt(0)).start();
                } else {
                    Toast.makeText(PinyinActivity.this, R.string.input_hint, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Hanyu button
        ImageView hanyuButton = (ImageView)findViewById(R.id.btn_hanyu);
        if (!lang.equalsIgnoreCase("zh"))
            hanyuButton.setImageResource(R.drawable.btn_hanyu_english);
        hanyuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                usageHint.setVisibility(View.GONE);
                mpsBody.setVisibility(View.GONE);
                hanyuText.setVisibility(View.VISIBLE);

                // Hide keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);

                mode = modeText;
                otherButton.setVisibility(View.INVISIBLE);
                String input = inputEdit.getEditableText().toString();
                // Same single-character rule as the MPS button, but in text mode and with the
                // lookup thread.
                if (input.length() == 1) {
                    candidateIndex = 0;
                    progressDialog = new ProgressDialog(self);
                    progressDialog.setMessage(self.getString(R.string.converting));
                    progressDialog.show();
                    new PinyinLookupThread(self, input.charAt(0)).start();
                } else {
                    Toast.makeText(PinyinActivity.this, R.string.input_hint, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // character passed in by the caller
        Intent intent = getIntent();
        queryChar = intent.getStringExtra("EXTRA_QUERYCHAR");
        if (queryChar == null)
            queryChar = "";

        usageHint = (TextView)findViewById(R.id.tv_usagehint);
        // usageHint is bound just above because performClick runs the MPS handler synchronously,
        // and that handler calls usageHint.setVisibility.
        if (queryChar.length() == 1) {
            usageHint.setVisibility(View.GONE);
            inputEdit.setText(queryChar);
            mpsButton.performClick(); // simulate a click on the MPS button
        }

        // Update open count & start time
        int openCount = prefs.getInt("PREF_OPENCOUNT", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("PREF_OPENCOUNT", openCount + 1);
        if (prefs.getLong("PREF_STARTTIME", 0) == 0)
            editor.putLong("PREF_STARTTIME", Calendar.getInstance().getTimeInMillis());
        editor.commit();

        // Example: stored 5 and installed 6 shows the dialog, which stores 6, so the next launch
        // skips it; on first install, -1 is below any real code.
        int oldVer = prefs.getInt("PREF_VERSIONCODE", -1);
        int newVer = getVersionCode();
        if (oldVer < newVer)
            showVersionDialog(this, newVer);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final SubMenu submenu = menu.addSubMenu(R.string.menu);
            submenu.add(Menu.NONE, MENU_LEARN, 0, R.string.learnmode_title);
            submenu.add(Menu.NONE, MENU_HANDWRITE, 0, R.string.menu_handwritten);
            submenu.add(Menu.NONE, 1, 0, R.string.menu_webpage);
            if (!adsRemoved)
                submenu.add(Menu.NONE, MENU_REMOVE_ADS, 0, R.string.menu_removeads);
            MenuItem item = submenu.getItem();
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            subMenu = submenu;
        } else {
            menu.add(Menu.NONE, MENU_LEARN, 0, R.string.learnmode_title);
            menu.add(Menu.NONE, MENU_HANDWRITE, 0, R.string.menu_handwritten);
            menu.add(Menu.NONE, 1, 0, R.string.menu_webpage);
            if (!adsRemoved)
                menu.add(Menu.NONE, MENU_REMOVE_ADS, 0, R.string.menu_removeads);
        }
        optionsMenu = menu;

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearCache(); // clear cache dir when exit
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // After the switch, every selection is still passed to the superclass.
        switch (item.getItemId()) {
        case 1: {
            // open the browser with the app's web page
            Uri webpage = Uri.parse("http://mps.example/Android/MPS/index.html");
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            startActivity(intent);
            break;
        }
        case MENU_LEARN:
            // Learn mode is opened only while external storage is mounted; otherwise a toast
            // explains why.
            if (!new ExternalStorage().mounted) {
                Toast.makeText(self, R.string.sdcard_nocard, Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(self, LearnModeDescActivity.class);
                startActivity(intent);
            }
            break;
        case MENU_HANDWRITE: {
            // Opens the app store search through the market scheme.
            Uri uri = Uri.parse("market://search?q=手寫");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(goToMarket);
            break;
        }
        case MENU_REMOVE_ADS:
            // purchaseEnabled is true only after billing setup has succeeded.
            if (!purchaseEnabled)
                Toast.makeText(PinyinActivity.this, R.string.cannotpurchase, Toast.LENGTH_SHORT).show();
            else
                showPurchaseDialog(this);
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
