/*
 * Loads a downloaded question set from external storage on a worker thread and starts its first
 * question type on the UI thread. run calls getValidQuestionXml, which reads qs.xml and checks
 * that every file it lists exists; parseQuestionTypes then splits the XML into type blocks, and
 * dispatchQuestionType builds the matching controller. getValidQuestionXml also sets dirPath,
 * which dispatchQuestionType hands to the phrase controller, so it has to run first. Every failure
 * dismisses the progress dialog, shows a toast and finishes the activity.
 */
package dormerix.pinyin;

import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import dormerix.pinyin.db.QuestionSetDao;
import dormerix.pinyin.quiz.LearnItem;
import dormerix.pinyin.quiz.SelectPhraseController;
import dormerix.pinyin.quiz.SelectPinyinController;
import dormerix.pinyin.quiz.StringPair;
import dormerix.pinyin.util.ExternalStorage;
import dormerix.pinyin.util.TagParser;

public class LearnModeLoader extends Thread {

	LearnModeActivity activity;
	LearnItem item;
	/**
	 * Stays null until getValidQuestionXml reaches the directory step.
	 */
	String dirPath;

	LearnModeLoader(LearnModeActivity activity, LearnItem item) {

		this.activity = activity;
		this.item = item;
	}

	/**
	 * Returns null when storage is not mounted, when the set directory or its qs.xml is missing,
	 * or when any listed file is absent, e.g. for item id 7 a listed a.png must exist in the same
	 * directory 7 as qs.xml.
	 */
	String getValidQuestionXml() {

		String xml = null;
		ExternalStorage storage = new ExternalStorage();

		if (!storage.mounted) {

			return xml;
		}

		dirPath = storage.directory.getPath() + "/"
				+ activity.getString(R.string.sdcard_directory) + "/" + item.id;
		File dir = new File(dirPath);

		if (!dir.exists()) {

			return xml;
		}

		dir = new File(dirPath + "/qs.xml");

		if (!dir.exists()) {

			return xml;
		}

		xml = readFileText(dirPath + "/qs.xml");
		ArrayList<String> files = parseFileList(xml);

		// Every file listed in qs.xml must be present
		for (int i = 0; i < files.size(); i++) {

			File file = new File(dirPath + "/" + files.get(i));

			if (!file.exists()) {

				xml = null;
				return xml;
			}
		}

		return xml;
	}

	/**
	 * Reads the whole file with one read into a buffer sized from its length and decodes it as
	 * UTF-8; any exception leaves the result null.
	 */
	String readFileText(String path) {

		String xml = null;
		try {
			File file = new File(path);
			FileInputStream input = new FileInputStream(file);
			byte[] bytes = new byte[(int) file.length()];
			input.read(bytes);
			input.close();
			xml = new String(bytes, "utf-8");

		} catch (Exception e) {

		}

		return xml;
	}

	void dispatchQuestionType(StringPair type) {

		if (type.first.equals("SELECTPINYIN")) {

			new SelectPinyinController(activity, item, type.second);
			return;
		} 

		if (type.first.equals("SELECTPHRASE")) {

			new SelectPhraseController(activity, item, type.second, dirPath);
			return;
		}

		Toast.makeText(activity, R.string.qs_error2, Toast.LENGTH_SHORT).show();
		activity.finish();
	}

	ArrayList<String> parseFileList(String xml) {

		TagParser parser = new TagParser();
		ArrayList<String> files = new ArrayList<String>();
		TagParser.TagMatch match = parser.findTagContent("files", xml);
		String fileBlock = match.content;

		if (fileBlock.length() == 0) {

			return files;
		}

		while ((match = parser.findTagContent("file", fileBlock)).endIndex != -1) {

			files.add(match.content);
			fileBlock = fileBlock.substring(match.endIndex);
		}

		return files;
	}

	/**
	 * Each pair holds the text of the type's name tag and the whole type block, which
	 * dispatchQuestionType passes on to the controller it builds.
	 */
	ArrayList<StringPair> parseQuestionTypes(String xml) {

		TagParser parser = new TagParser();
		String name;
		ArrayList<StringPair> types = new ArrayList<StringPair>();
		TagParser.TagMatch match;

		while ((match = parser.findTagContent("type", xml)).endIndex != -1) {

			name = parser.findTagContent("name", match.content).content;
			types.add(new StringPair(name, match.content));
			xml = xml.substring(match.endIndex);
		}

		return types;
	}

	public void run() {

		final String xml = this.getValidQuestionXml();

		if (xml == null) {

			activity.runOnUiThread(new Runnable() {

				public void run() {

					activity.progressDialog.dismiss();
					// A set that fails validation is removed from the stored sets before the
					// activity closes.
					QuestionSetDao.deleteSet(activity, item);
					Toast.makeText(activity, R.string.qs_error1,
							Toast.LENGTH_SHORT).show();
					activity.finish();
				}
			});

			return;
		}

		final ArrayList<StringPair> types = parseQuestionTypes(xml);

		if (types.size() == 0) {

			activity.runOnUiThread(new Runnable() {

				public void run() {

					activity.progressDialog.dismiss();
					Toast.makeText(activity, R.string.qs_error2,
							Toast.LENGTH_SHORT).show();
					activity.finish();
				}
			});

		} else {

			activity.runOnUiThread(new Runnable() {

				public void run() {

					activity.progressDialog.dismiss();
					// Only the first type is started; any further type blocks are parsed but not
					// used here.
					dispatchQuestionType(types.get(0));
				}
			});
		}
	}

}
