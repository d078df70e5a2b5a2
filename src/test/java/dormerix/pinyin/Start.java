/*
 * Starts the main screen as the launcher does and prints its visible views, its latest toast and
 * any dialog it shows, driven by system properties. When menu names an options item, the item is
 * looked up by title, in the first item's submenu if that item has one, and selected. An activity
 * named by the resulting intent is then built and printed in the same way; an intent without a
 * component is printed as its action and data. print resets the recorded toast and dialog each
 * time, so each printout shows only what its own screen produced.
 */
package dormerix.pinyin;

import static dormerix.pinyin.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as the launcher does and prints what its screen shows; not run with the tests.
 * Settings: querychar, a character handed in as EXTRA_QUERYCHAR; menu, the title of an options
 * menu item to choose, whose screen is then printed too.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // Storage is mounted so that the learn-mode menu item can open its screen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String queryChar = System.getProperty("querychar", "");
        if (!queryChar.isEmpty())
            launcher.putExtra("EXTRA_QUERYCHAR", queryChar);
        final PinyinActivity main = Robolectric.buildActivity(PinyinActivity.class, launcher).setup().get();
        // progressDialog is null when no character was handed in and no lookup started.
        waitFor(() -> main.progressDialog == null || !main.progressDialog.isShowing());
        print(main);

        String choice = System.getProperty("menu", "");
        if (choice.isEmpty())
            return;
        Menu menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        // The options may sit under one overflow item, so its submenu is searched when present.
        Menu items = menu.getItem(0).hasSubMenu() ? menu.getItem(0).getSubMenu() : menu;
        for (int i = 0; i < items.size(); i++)
            if (items.getItem(i).getTitle().toString().equals(choice))
                main.onOptionsItemSelected(items.getItem(i));
        Intent next = shadowOf(main).getNextStartedActivity();
        // An explicit component can be built and printed; an implicit intent, such as a web page,
        // is only described.
        if (next != null && next.getComponent() != null)
            print(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class),
                    next).setup().get());
        else if (next != null)
            System.out.println("opens: " + next.getAction() + " " + next.getDataString());
    }

    /**
     * Prints the title, the view tree, the latest toast and the text of a showing dialog, taken
     * from its custom TextView if it has one, otherwise from its message.
     */
    private static void print(Activity activity) {
        System.out.println("== " + activity.getTitle());
        printViews(activity, activity.findViewById(android.R.id.content));
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            View view = shadowOf(dialog).getView();
            System.out.println("dialog: " + (view instanceof TextView ? ((TextView) view).getText()
                    : shadowOf(dialog).getMessage()));
        }
        // Resetting here keeps a later print from repeating this screen's toast or dialog.
        ShadowAlertDialog.reset();
        ShadowToast.reset();
    }

    /**
     * Walks the tree depth first and prints one line per leaf with its resource entry name; views
     * without an id (getId() not above 0) get the name null.
     */
    private static void printViews(Activity activity, View view) {
        String name = view.getId() > 0 ? activity.getResources().getResourceEntryName(view.getId()) : null;
        // A hidden view is reported only if it has an id, and its children are skipped.
        if (view.getVisibility() != View.VISIBLE) {
            if (name != null)
                System.out.println(name + ": hidden");
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printViews(activity, ((ViewGroup) view).getChildAt(i));
        } else if (view instanceof TextView) {
            System.out.println(name + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            // Images print the name of the resource they were made from, or just image when they
            // came from a file or stream.
            int res = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            System.out.println(name + ": " + (res > 0 ? activity.getResources().getResourceEntryName(res) : "image"));
        } else if (name != null) {
            System.out.println(name + ": shown");
        }
    }
}
