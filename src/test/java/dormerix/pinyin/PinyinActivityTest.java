/*
 * Tests the main lookup screen under Robolectric: one character typed in, the symbol or pinyin
 * button pressed, and the result shown as four symbol images or as numbered pinyin text. Other
 * tests cover cycling through readings, input checks, the first-run dialog and open counting in
 * pref_system, the options menu, and the remove-ads purchase. BillingHelper's static purchases map
 * and paid flag decide how the store answers; resetStore clears them after each test because they
 * outlive the activity. lookup waits for progressDialog to hide, since the result appears only
 * after the lookup finishes.
 */
package dormerix.pinyin;

import static dormerix.pinyin.TestSupport.image;
import static dormerix.pinyin.TestSupport.toastIs;
import static dormerix.pinyin.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import dormerix.pinyin.billing.BillingHelper;
import dormerix.pinyin.billing.ExpectedKey;

@RunWith(RobolectricTestRunner.class)
public class PinyinActivityTest {
    /**
     * The account name used both for ad eligibility and inside the purchase key of
     * purchaseFoundOnStartHidesAdsAndTheRemoveAdsItem.
     */
    private static final String EMAIL = "learner@example.com";

    @After
    public void resetStore() {
        // Static billing state would otherwise carry one test's purchase or paid answer into the
        // next.
        BillingHelper.purchases.clear();
        BillingHelper.paid = false;
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private static PinyinActivity start() {
        return Robolectric.buildActivity(PinyinActivity.class, launcher()).setup().get();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("pref_system", Context.MODE_PRIVATE);
    }

    /**
     * Types the input, presses the given button, and returns once the lookup's progress dialog has
     * closed.
     */
    private static void lookup(final PinyinActivity a, String input, int button) throws Exception {
        ((EditText) a.findViewById(R.id.et_input)).setText(input);
        a.findViewById(button).performClick();
        waitFor(() -> !a.progressDialog.isShowing());
    }

    private static String hanyu(PinyinActivity a) {
        return ((TextView) a.findViewById(R.id.hanyu_body)).getText().toString();
    }

    /**
     * The four symbol slots in order; slot 0 holds the tone mark, e.g. mps_p3 for a third tone and
     * mps_empty for a first tone.
     */
    private static String images(PinyinActivity a) {
        return image(a, R.id.iv_mps0) + " " + image(a, R.id.iv_mps1) + " " + image(a, R.id.iv_mps2) + " "
                + image(a, R.id.iv_mps3);
    }

    /**
     * Checks three readings whose slots differ: a first tone with an empty mark slot, and two
     * others whose empty or filled slots show how symbols are placed.
     */
    @Test
    public void mpsButtonShowsToneMarkThenSymbols() throws Exception {
        PinyinActivity a = start();
        lookup(a, "中", R.id.btn_mps);
        assertEquals("mps_empty mps_zhi mps_u mps_ng", images(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.mps_body).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.tv_usagehint).getVisibility());
        lookup(a, "女", R.id.btn_mps);
        assertEquals("mps_p3 mps_n mps_empty mps_u2", images(a));
        lookup(a, "略", R.id.btn_mps);
        assertEquals("mps_p4 mps_l mps_u2 mps_e2", images(a));
    }

    @Test
    public void hanyuButtonShowsPinyinText() throws Exception {
        PinyinActivity a = start();
        lookup(a, "中", R.id.btn_hanyu);
        assertEquals("zhong1", hanyu(a));
        assertEquals(View.GONE, a.findViewById(R.id.mps_body).getVisibility());
    }

    @Test
    public void otherButtonCyclesReadingsInTheCurrentModeAndWraps() throws Exception {
        PinyinActivity a = start();
        lookup(a, "行", R.id.btn_hanyu);
        View other = a.findViewById(R.id.btn_other);
        assertEquals(View.VISIBLE, other.getVisibility());
        StringBuilder seen = new StringBuilder(hanyu(a));
        for (int i = 0; i < 5; i++) {
            other.performClick();
            seen.append(' ').append(hanyu(a));
        }
        assertEquals("xing2 hang2 hang4 xing4 heng2 xing2", seen.toString());

        // In symbol mode the same reading order applies, so one click moves from xing2 to hang2.
        lookup(a, "行", R.id.btn_mps);
        assertEquals("mps_p2 mps_x mps_y mps_ng", images(a));
        other.performClick();
        assertEquals("mps_p2 mps_h mps_empty mps_ang", images(a));
    }

    @Test
    public void characterFromTheCallerIsLookedUpAtOnce() throws Exception {
        // A character passed as EXTRA_QUERYCHAR is looked up during start-up, without a button
        // press, and the usage hint is hidden.
        Intent intent = launcher().putExtra("EXTRA_QUERYCHAR", "日");
        final PinyinActivity a = Robolectric.buildActivity(PinyinActivity.class, intent).setup().get();
        waitFor(() -> !a.progressDialog.isShowing());
        assertEquals(View.GONE, a.findViewById(R.id.tv_usagehint).getVisibility());
        assertEquals("mps_p4 mps_empty mps_r mps_empty", images(a));
    }

    @Test
    public void inputRules() throws Exception {
        PinyinActivity a = start();
        EditText input = (EditText) a.findViewById(R.id.et_input);
        a.findViewById(R.id.btn_mps).performClick();
        assertTrue(toastIs(a, R.string.input_hint));
        input.setText("中文");
        a.findViewById(R.id.btn_hanyu).performClick();
        assertTrue(toastIs(a, R.string.input_hint));
        lookup(a, "a", R.id.btn_mps);
        assertTrue(toastIs(a, R.string.input_error1));
        lookup(a, "", R.id.btn_mps);
        lookup(a, "a", R.id.btn_hanyu);
        assertTrue(toastIs(a, R.string.input_error1));

        lookup(a, "中", R.id.btn_mps);
        input.performClick();
        assertEquals("", input.getText().toString());
        assertEquals("mps_empty mps_empty mps_empty mps_empty", images(a));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.btn_other).getVisibility());
        input.setText("\n");
        assertEquals("", input.getText().toString());
    }

    @Test
    public void newVersionDialogShowsOnceAndOpensAreCounted() {
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(1, prefs().getInt("PREF_VERSIONCODE", -1));
        long firstStart = prefs().getLong("PREF_STARTTIME", 0);
        assertTrue(firstStart > 0);

        ShadowAlertDialog.reset();
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, prefs().getInt("PREF_OPENCOUNT", 0));
        assertEquals(firstStart, prefs().getLong("PREF_STARTTIME", 0));
    }

    @Test
    public void menuOpensLearnModeHandwritingAndWebPage() {
        PinyinActivity a = start();
        shadowOf(a).clickMenuItem(2);
        assertTrue(toastIs(a, R.string.sdcard_nocard));
        assertNull(shadowOf(a).getNextStartedActivity());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(a).clickMenuItem(2);
        assertEquals(LearnModeDescActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        shadowOf(a).clickMenuItem(3);
        assertEquals("market://search?q=手寫", shadowOf(a).getNextStartedActivity().getDataString());
        shadowOf(a).clickMenuItem(1);
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://mps.example/Android/MPS/index.html", web.getDataString());
    }

    @Test
    public void removeAdsBeforeBillingSetupCannotPurchase() {
        // Only create runs, so billing has not been set up and item 4 can only say that purchase
        // is impossible.
        PinyinActivity a = Robolectric.buildActivity(PinyinActivity.class, launcher()).create().get();
        shadowOf(a).clickMenuItem(4);
        assertTrue(toastIs(a, R.string.cannotpurchase));
    }

    /** Two opens and more than the waiting time since the first: the user is eligible for ads. */
    private static void eligibleForAds() {
        // An open count of 1 becomes 2 at the next start, as
        // newVersionDialogShowsOnceAndOpensAreCounted shows; the start time is set forty million
        // milliseconds back and an account of type com.google is added.
        prefs().edit().putInt("PREF_OPENCOUNT", 1)
                .putLong("PREF_STARTTIME", System.currentTimeMillis() - 40000000L).commit();
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(EMAIL, "com.google"));
    }

    private static Menu menu(PinyinActivity a) {
        // A standalone menu filled by onCreateOptionsMenu; tests keep this object and check later
        // whether item 4 is still in it.
        Menu menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        return menu;
    }

    private static void buyRemoveAds(PinyinActivity a) {
        // Item 4 opens a confirm dialog; its positive button starts the purchase, and idling the
        // main looper lets the billing result be handled.
        shadowOf(a).clickMenuItem(4);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unpaidUserSeesAdsAndAFailedPurchaseChangesNothing() {
        eligibleForAds();
        PinyinActivity a = start();
        Menu menu = menu(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.adview).getVisibility());
        buyRemoveAds(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.adview).getVisibility());
        assertNotNull(menu.findItem(4));
    }

    @Test
    public void purchaseFoundOnStartHidesAdsAndTheRemoveAdsItem() throws Exception {
        eligibleForAds();
        // A stored purchase whose key is a fixed text encrypted with the account name is found at
        // start, which hides the ads and leaves item 4 out of the menu.
        BillingHelper.purchases.put("removeads", new ExpectedKey("removeads", AesHelper.encrypt("MIGfMA", EMAIL)));
        PinyinActivity a = start();
        assertEquals(View.GONE, a.findViewById(R.id.adview).getVisibility());
        assertNull(menu(a).findItem(4));
    }

    @Test
    public void purchaseTakesEffectAtOnce() {
        eligibleForAds();
        BillingHelper.paid = true;
        PinyinActivity a = start();
        Menu menu = menu(a);
        buyRemoveAds(a);
        assertTrue(toastIs(a, R.string.purchasesuccess));
        assertEquals(View.GONE, a.findViewById(R.id.adview).getVisibility());
        assertNull(menu.findItem(4));
    }

    @Test
    public void leavingClearsTheCache() throws Exception {
        ActivityController<PinyinActivity> controller =
                Robolectric.buildActivity(PinyinActivity.class, launcher()).setup();
        File cached = new File(controller.get().getCacheDir(), "old");
        assertTrue(cached.createNewFile());
        controller.destroy();
        assertFalse(cached.exists());
    }
}
