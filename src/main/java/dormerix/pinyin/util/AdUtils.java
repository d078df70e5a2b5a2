/*
 * Static helpers for an Android app: choosing a LearnItem's text by the device locale, showing or
 * hiding an AdView found by view id, checking an entered key, and assembling a key string. Ad
 * display depends on two values read from the given SharedPreferences, an open count and a start
 * time, which this class never writes. hideAd and showAdIfEligible both swallow lookup and load
 * errors, so a missing view leaves the Activity unchanged. pickByLocale and toLocalizedArray apply
 * the same zh-TW, zh-CN or other rule, one to a single item and one to a list.
 */
package dormerix.pinyin.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import dormerix.pinyin.AesHelper;
import dormerix.pinyin.UserKeyProvider;
import dormerix.pinyin.billing.ExpectedKey;
import dormerix.pinyin.quiz.LearnItem;

/**
 * 廣告、語系與金鑰相關的工具方法
 *
 */

public class AdUtils
{
  public AdUtils()
  {
  }
  
  // 取得公開金鑰的方法
  public static String getPublicKey() { 
      // Each literal loses a fixed-length prefix (one, two, then three characters) before the
      // three pieces are joined, so the returned string does not match any literal as written.
      return "2MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCrdCQXgs+lq/".substring(1)
              + "32LFRXdeOq2Fak7+IUOwneu1bv2Ypqqxc0vGIQzpZFWm9/GjSRvHtUhklh/16zuQ0pCowwc8cuz0MQAmN1bqfnCCM0r".substring(2)
              + "168PncDRyhKH75tNjD0S4jqhRYl4ISYvABCMX2hZyjfMuAhI0K/rVGGckjs7nctVynTfaUhE4wIDAQAB".substring(3);
  }
  
  // 按照機器地區和語言設定取出合適的顯示版本
  public static String pickByLocale(LearnItem learnItem) { 
      // Falls back to englishTitle for every locale except zh-TW and zh-CN.
      String ret = "";
      // The default locale is read on every call, so a locale change applies from the next call
      // on.
      String country = Locale.getDefault().getCountry();
      String language = Locale.getDefault().getLanguage();

      // Matching ignores case and needs both parts, so zh with HK, or zh with no country, falls
      // through to englishTitle.
      if (language.equalsIgnoreCase("zh") && country.equalsIgnoreCase("TW")) { 
          ret = learnItem.title;
      } else if (language.equalsIgnoreCase("zh") && country.equalsIgnoreCase("CN")) { 
          ret = learnItem.subtitle;
      } else {
          ret = learnItem.englishTitle;
      }

      return ret; 
  }  

  
  // 隱藏廣告的方法
  public static void hideAd(Activity act, int id) {
      try {
          // If the id is not found, or the view is not an AdView, an exception is thrown and the
          // catch leaves the screen unchanged.
          AdView adView = (AdView) act.findViewById(id);
          adView.setVisibility(View.GONE);        
      }
      catch(Exception e) { 
      }                    
  }
  
  // 判斷並顯示廣告的方法
  public static void showAdIfEligible(Activity act, SharedPreferences settings, int id){ 

    // 符合廣告資格要件時才顯示

    int openCount = settings.getInt("PREF_OPENCOUNT", 0);                 
    // Both preferences default to 0 when absent; with a startTime of 0 the elapsed time is the
    // whole epoch time, so the time test passes and only the open count decides.
    long startTime = settings.getLong("PREF_STARTTIME", 0);
    Calendar cal = Calendar.getInstance();
    long timeNow = cal.getTimeInMillis(); 
      
    // Needs at least two opens and 33,200,000 ms (about 9 h 13 min) since the start time; for
    // example, openCount 2 with a start 10 hours ago shows the ad, while openCount 1 never does.
    if (openCount >= 2 && timeNow - startTime >= 33200000L) {

        try {
            AdView adView = (AdView) act.findViewById(id);
            // The view is made visible before the request is built, so an exception after this
            // point leaves it visible with no ad loaded.
            adView.setVisibility(View.VISIBLE);

            AdRequest.Builder builder = new AdRequest.Builder();
            builder.a(true);
            builder.addTestDevice("20DAE71532C92878D7CD7A3CCC48C2F6");
            builder.addTestDevice("14E47F3F86EE67E6284CD4A755751B16");
            AdRequest adRequest = builder.build(); 
            adView.loadAd(adRequest);
        }
        catch(Exception e) { 
        }            
    }        
  }  
  
  // 核對特定金鑰的方法
  public static boolean verifyKey(Context context, ExpectedKey ek, SharedPreferences settings, String givenKey) {
        String expectedKey = ek.getKey();
        // The account email serves as the encryption key, so a match is tied to that account.
        String key = UserKeyProvider.getAccountEmail(context, settings);
        String givenKeyE = "";
        try {
            // The entered key is encrypted and compared with the stored value, not the other way
            // round; an encryption failure is swallowed and the comparison then uses the initial
            // value.
            givenKeyE = AesHelper.encrypt(givenKey, key);
        } catch (Exception e) {
        }
        
        return (givenKeyE.equals( expectedKey )); 
  }
  
  // 產生字串陣列的方法
  public static String[] toLocalizedArray(ArrayList<dormerix.pinyin.quiz.LearnItem> items) {
      // One slot per item, so an empty list yields an empty array; the locale is read once and the
      // same branch fills every slot.
      String[] ret = new String[items.size()]; 
      String country = Locale.getDefault().getCountry();
      String language = Locale.getDefault().getLanguage();

      if (language.equalsIgnoreCase("zh") && country.equalsIgnoreCase("TW")) {
          for (int i=0; i<items.size(); i++) {
              ret[i] = items.get(i).title;
          }
      } else if (language.equalsIgnoreCase("zh") && country.equalsIgnoreCase("CN")) {
          for (int i=0; i<items.size(); i++) {
              ret[i] = items.get(i).subtitle;
          }
      } else {
          for (int i=0; i<items.size(); i++) {
              ret[i] = items.get(i).englishTitle;
          }           
      }

      return ret; 
  }
  
}// end of class
