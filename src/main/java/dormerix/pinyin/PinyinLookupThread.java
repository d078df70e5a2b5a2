package dormerix.pinyin;

import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

import dormerix.pinyin.bopomofo.CharPinyin;

public class PinyinLookupThread extends Thread {

	char w;
	PinyinActivity activity;

	PinyinLookupThread(PinyinActivity activity, char c) {

		this.activity = activity;
		this.w = c;
	}

	public void run() {

		final CharPinyin s = new CharPinyin();
		final ArrayList<String> list = s
				.getPinyinList(w);

		if (list == null) {

			activity.runOnUiThread(new Runnable() {

				public void run() {

					activity.progressDialog.dismiss();
					Toast.makeText(activity, R.string.input_error1, Toast.LENGTH_SHORT).show();
				}
			});

		} else {

			PolyphoneFixer.fixPolyphone(w, list);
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
