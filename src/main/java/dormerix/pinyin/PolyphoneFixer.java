package dormerix.pinyin;

import java.util.ArrayList;

public class PolyphoneFixer {

	public static void fixPolyphone(char ch, ArrayList<String> readings) {

		// Replace the first reading of these characters with the preferred one

		if (ch == '\u5898') {

			readings.remove(0);
			readings.add("qian2");

		} else if (ch == '\u5f63') {

			readings.remove(0);
			readings.add("wen2");
		}
	}

}
