/*
 * Looks up the readings of one character on a worker thread, converts each to bopomofo and shows
 * the first on the UI thread. The converted strings go into the activity's candidates, which the
 * UI-thread runnable reads to draw the first one and to reveal otherButton when alternatives
 * exist.
 */
package dormerix.pinyin;

import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

import dormerix.pinyin.bopomofo.BopomofoConverter;
import dormerix.pinyin.bopomofo.CharPinyin;

public class PinyinConvertThread extends Thread {

	char ch;
	PinyinActivity activity;

	PinyinConvertThread(PinyinActivity activity, char ch) {

		this.activity = activity;
		this.ch = ch;
	}

	public void run() {

		final CharPinyin charPinyin = new CharPinyin();
		final ArrayList<String> list = charPinyin
				.getPinyinList(ch);

		if (list == null) {

			activity.runOnUiThread(new Runnable() {

				public void run() {

					activity.progressDialog.dismiss();
					Toast.makeText(activity, R.string.input_error1, Toast.LENGTH_SHORT).show();
				}
			});

		} else {

			// Adjusts the reading list for the characters PolyphoneFixer handles before any
			// conversion.
			PolyphoneFixer.fixPolyphone(ch, list);
			BopomofoConverter converter = new BopomofoConverter();
			activity.candidates = new ArrayList<String>();
			activity.candidates.clear();

			for (int i = 0; i < list.size(); i++) {

				// The "u:e" notation is rewritten before conversion, e.g. "lu:e4" becomes "lue4".
				String pinyin = list.get(i).replace("u:e", "ue");
				String bopomofo = converter.toBopomofo(pinyin);
				activity.candidates.add(bopomofo);
			}

			activity.runOnUiThread(new Runnable() {

				public void run() {

					if (activity.candidates.size() == 0) {

						activity.progressDialog.dismiss();
						Toast.makeText(activity, R.string.input_error1, Toast.LENGTH_LONG)
								.show();

					} else {

						String first = activity.candidates.get(0);

						// A null first entry from the converter is reported like a failed lookup.
						if (first == null) {

							activity.progressDialog.dismiss();
							Toast.makeText(activity, R.string.input_error1, Toast.LENGTH_LONG)
									.show();

						} else {

							activity.showCharImages(first);
							if (activity.candidates.size() > 1) {

								activity.otherButton
										.setVisibility(View.VISIBLE);
							}

							activity.progressDialog.dismiss();
						}
					}
				}
			});
		}
	}

}
