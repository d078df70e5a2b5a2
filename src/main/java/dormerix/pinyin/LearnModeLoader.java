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
	String dir_s;

	LearnModeLoader(LearnModeActivity activity, LearnItem item) {

		this.activity = activity;
		this.item = item;
	}

	String getValidQuestionXml() {

		String xml = null;
		ExternalStorage s = new ExternalStorage();

		if (!s.mounted) {

			return xml;
		}

		dir_s = s.directory.getPath() + "/"
				+ activity.getString(R.string.sdcard_directory) + "/" + item.id;
		File dir = new File(dir_s);

		if (!dir.exists()) {

			return xml;
		}

		dir = new File(dir_s + "/qs.xml");

		if (!dir.exists()) {

			return xml;
		}

		xml = readFileText(dir_s + "/qs.xml");
		ArrayList<String> files = parseFileList(xml);

		// Every file listed in qs.xml must be present
		for (int i = 0; i < files.size(); i++) {

			File file = new File(dir_s + "/" + files.get(i));

			if (!file.exists()) {

				xml = null;
				return xml;
			}
		}

		return xml;
	}

	String readFileText(String path) {

		String xml = null;
		try {
			File file = new File(path);
			FileInputStream input = new FileInputStream(file);
			byte[] xml_b = new byte[(int) file.length()];
			input.read(xml_b);
			input.close();
			xml = new String(xml_b, "utf-8");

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

			new SelectPhraseController(activity, item, type.second, dir_s);
			return;
		}

		Toast.makeText(activity, R.string.qs_error2, Toast.LENGTH_SHORT).show();
		activity.finish();
	}

	ArrayList<String> parseFileList(String xml) {

		TagParser p = new TagParser();
		ArrayList<String> files = new ArrayList<String>();
		TagParser.TagMatch mat = p.findTagContent("files", xml);
		String file_block = mat.content;

		if (file_block.length() == 0) {

			return files;
		}

		while ((mat = p.findTagContent("file", file_block)).endIndex != -1) {

			files.add(mat.content);
			file_block = file_block.substring(mat.endIndex);
		}

		return files;
	}

	ArrayList<StringPair> parseQuestionTypes(String xml) {

		TagParser p = new TagParser();
		String name;
		ArrayList<StringPair> a_types = new ArrayList<StringPair>();
		TagParser.TagMatch mat;

		while ((mat = p.findTagContent("type", xml)).endIndex != -1) {

			name = p.findTagContent("name", mat.content).content;
			a_types.add(new StringPair(name, mat.content));
			xml = xml.substring(mat.endIndex);
		}

		return a_types;
	}

	public void run() {

		final String xml = this.getValidQuestionXml();

		if (xml == null) {

			activity.runOnUiThread(new Runnable() {

				public void run() {

					activity.progressDialog.dismiss();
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
					dispatchQuestionType(types.get(0));
				}
			});
		}
	}

}
