/*
 * Looks up the pinyin readings of one character on a worker thread and shows the first on the UI
 * thread. The list is kept as the activity's candidates, and otherButton becomes visible when
 * there is more than one reading; a null list shows an error toast instead.
 */
package dormerix.pinyin;

import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

import dormerix.pinyin.bopomofo.CharPinyin;

public class PinyinLookupThread extends Thread {

	char ch;
	PinyinActivity activity;

	PinyinLookupThread(PinyinActivity activity, char ch) {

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

			PolyphoneFixer.fixPolyphone(ch, list);
			// The readings are stored unconverted, unlike the bopomofo thread.
			activity.candidates = list;
			activity.runOnUiThread(new Runnable() {

				public void run() {

					String py = activity.candidates.get(0);
					activity.showHanyuText(py);
					if (activity.candidates.size() > 1) {

						activity.otherButton.setVisibility(View.VISIBLE);
					}

					activity.progressDialog.dismiss();
				}
			});
		}
	}

}
