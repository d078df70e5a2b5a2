/*
 * Returns the account email used as the purchase key. It reads the cached PREF_EMAIL value first
 * and otherwise takes the first account of type com.google, caching a non-empty name. It returns
 * null when there is no such account or any call throws, and returns "" when the account name is
 * null.
 */
package dormerix.pinyin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;

public class UserKeyProvider {
    public static String getAccountEmail(Context context, SharedPreferences prefs) {
        // try to obtain account email (user key)
        String acctEmail = "";
        try {
            acctEmail = prefs.getString("PREF_EMAIL", "");
            if (acctEmail.length() == 0) {
                final Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
                // Returning null here rather than "" gives the caller a distinct result for having
                // no account at all.
                if (accounts.length == 0)
                    return null;
                final String possibleEmail = accounts[0].name;
                if (possibleEmail != null && possibleEmail.length() > 0) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("PREF_EMAIL", possibleEmail);
                    editor.commit();
                }
                if (possibleEmail == null)
                    acctEmail = "";
                else
                    acctEmail = possibleEmail;
            }
        } catch (Exception e) {
            // any failure while reading the account yields no key
            return null;
        }

        return acctEmail;
    }
}
