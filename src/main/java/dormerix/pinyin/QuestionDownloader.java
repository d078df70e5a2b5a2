/*
 * Fetches the catalogue of question sets over HTTP on a worker thread, keeps only sets whose ids
 * are not already stored, and lets the user pick one from a dialog. run parses the XML with
 * parseQuestions, filters it with filterNewQuestions against QuestionSetDao, and stores the result
 * in questions. itemClickListener reads that same list by index and starts a LearnModeDownloader
 * for the chosen item, so questions must be filled before the dialog is shown.
 */
package dormerix.pinyin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import java.util.ArrayList;

import dormerix.pinyin.db.QuestionSetDao;
import dormerix.pinyin.quiz.LearnItem;
import dormerix.pinyin.util.AdUtils;
import dormerix.pinyin.util.TagParser;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class QuestionDownloader extends Thread {

	LearnModeDescActivity activity;
	AlertDialog dialog;
	/**
	 * The order matches the labels in the dialog, because a tap's index selects directly from this
	 * list.
	 */
	ArrayList<LearnItem> questions;

	QuestionDownloader(LearnModeDescActivity activity) {

		this.activity = activity;
	}

	/**
	 * Each entity tag becomes one LearnItem; an id that is not an integer becomes -1, and the
	 * block is cut after each match so the next search finds the following entity.
	 */
	ArrayList<LearnItem> parseQuestions(final String xml) {

		ArrayList<LearnItem> items = new ArrayList<LearnItem>();
		TagParser parser = new TagParser();
		String block = parser.findTagContent("questions", xml).content;
		TagParser.TagMatch match;
		while ((match = parser.findTagContent("entity", block)).endIndex != -1) {
			String id = parser.findTagContent("id", match.content).content;
			String tname = parser.findTagContent("tname", match.content).content;
			String sname = parser.findTagContent("sname", match.content).content;
			String ename = parser.findTagContent("ename", match.content).content;
			String type = parser.findTagContent("type", match.content).content;
			String date = parser.findTagContent("date", match.content).content;
			String file = parser.findTagContent("file", match.content).content;
			int idValue = -1;

			try {

				idValue = Integer.parseInt(id);
			} catch (Exception e) {

			}

			items.add(new LearnItem(idValue, tname, sname, ename, type, date, file));
			block = block.substring(match.endIndex);
		}

		return items;
	}

	/**
	 * Keeps downloaded items whose id appears nowhere in existing, in downloaded order, e.g.
	 * existing ids {3, 5} and downloaded ids {3, 4, 5, 6} give {4, 6}; repeated ids within
	 * downloaded are all kept.
	 */
	ArrayList<LearnItem> filterNewQuestions(ArrayList<LearnItem> existing,
			ArrayList<LearnItem> downloaded) {

		ArrayList<LearnItem> result = new ArrayList<LearnItem>();

		for (int i = 0; i < downloaded.size(); i++) {

			int id = downloaded.get(i).id;
			boolean isNew = true;

			for (int j = 0; j < existing.size(); j++) {

				if (id == existing.get(j).id) {

					isNew = false;
					break;
				}
			}

			if (isNew) {

				result.add(downloaded.get(i));
			}
		}

		return result;
	}

	public void run() {

		String url = "https://pinyin-server.example/mpsquesset.xml";
		HttpGet request = new HttpGet(url);
		ArrayList<LearnItem> downloaded = null;
		// Stays true unless a 200 response is read and parsed without exception, so network
		// errors, other status codes and parse failures all end in the same toast.
		boolean failed = true;

		try {

			DefaultHttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(request);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				HttpEntity entity = response.getEntity();
				byte[] data = EntityUtils.toByteArray(entity);
				String xml = new String(data, "utf-8");
				downloaded = parseQuestions(xml);
				failed = false;
			}

		} catch (Exception e) {

		}

		activity.progressDialog.dismiss();

		if (failed) {

			activity.runOnUiThread(new Runnable() {

				public void run() {

					Toast.makeText(activity, R.string.download_server_fail,
							Toast.LENGTH_SHORT).show();
				}
			});

		} else {

			ArrayList<LearnItem> existing = QuestionSetDao.listSets(activity);
			questions = filterNewQuestions(existing, downloaded);
			if (questions.size() == 0) {

				activity.runOnUiThread(new Runnable() {

					public void run() {

						Toast.makeText(activity, R.string.download_no_new_qs,
								Toast.LENGTH_SHORT).show();
					}
				});

			} else {

				// The labels are built from questions, and their positions must match it because
				// the click handler indexes questions directly.
				final String[] items = AdUtils.toLocalizedArray(questions);

				activity.runOnUiThread(new Runnable() {

					public void run() {

						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle(R.string.list_title);
						builder.setItems(items, itemClickListener);
						dialog = builder.create();
						builder.show();
					}
				});
			}
		}

	}

	DialogInterface.OnClickListener itemClickListener = new DialogInterface.OnClickListener() {

		// The index is the position of the tapped label and picks the matching item from
		// questions.
		public void onClick(DialogInterface dialog, int index) {

			QuestionDownloader.this.dialog.dismiss();
			final LearnItem item = questions.get(index);

			activity.runOnUiThread(new Runnable() {

				public void run() {

					LearnModeDownloader task = new LearnModeDownloader(activity, item);
					task.execute("");
				}
			});
		}
	};

}
