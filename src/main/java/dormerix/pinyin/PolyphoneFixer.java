package dormerix.pinyin;

import java.util.ArrayList;

public class PolyphoneFixer {

	public static void fixPolyphone(char w, ArrayList<String> a) {

		// Replace the first reading of these characters with the preferred one

		if (w == '\u5898') {

			a.remove(0);
			a.add("qian2");

		} else if (w == '\u5f63') {

			a.remove(0);
			a.add("wen2");
		}
	}

}
