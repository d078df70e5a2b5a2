/*
 * Plain JUnit tests, run without Robolectric, of rules that need no Android: pinyin-to-bopomofo
 * conversion, polyphone correction, tag extraction and locale-based title choice. restoreLocale
 * puts the default locale back because titlesFollowTheLocale changes it for the whole JVM.
 */
package dormerix.pinyin;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import dormerix.pinyin.bopomofo.BopomofoConverter;
import dormerix.pinyin.quiz.LearnItem;
import dormerix.pinyin.util.AdUtils;
import dormerix.pinyin.util.TagParser;

/** The rules that the jobs rest on, checked without the host. */
public class RulesTest {
    private final Locale initialLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(initialLocale);
    }

    @Test
    public void syllablesBecomeSymbolsThenToneMark() {
        // Each pair maps numbered pinyin to symbols plus a tone mark; tone 1 gives a full-width
        // space and tone 5 a dot. u after j, q, x or y and u: become ㄩ, as in ju1 and lu:3, while
        // lu3 keeps ㄨ.
        String[][] cases = {
            {"zhong1", "ㄓㄨㄥ　"}, {"zhi1", "ㄓ　"}, {"zi4", "ㄗˋ"}, {"ri4", "ㄖˋ"}, {"shang3", "ㄕㄤˇ"},
            {"xiong2", "ㄒㄩㄥˊ"}, {"ju1", "ㄐㄩ　"}, {"lu3", "ㄌㄨˇ"}, {"lu:3", "ㄌㄩˇ"}, {"lue4", "ㄌㄩㄝˋ"},
            {"quan2", "ㄑㄩㄢˊ"}, {"luan2", "ㄌㄨㄢˊ"}, {"nuan3", "ㄋㄨㄢˇ"}, {"jun4", "ㄐㄩㄣˋ"}, {"dun4", "ㄉㄨㄣˋ"},
            {"yue4", "ㄩㄝˋ"}, {"ying2", "ㄧㄥˊ"}, {"wu4", "ㄨˋ"}, {"wai4", "ㄨㄞˋ"}, {"weng1", "ㄨㄥ　"}, {"dong1", "ㄉㄨㄥ　"},
            {"de5", "ㄉㄜ•"}, {"er2", "ㄦˊ"}, {"ai4", "ㄞˋ"}, {"ou1", "ㄡ　"}, {"xie2", "ㄒㄧㄝˊ"},
        };
        BopomofoConverter converter = new BopomofoConverter();
        for (String[] c : cases)
            assertEquals(c[0], c[1], converter.toBopomofo(c[0]));
    }

    @Test
    public void malformedSyllablesGiveNull() {
        BopomofoConverter converter = new BopomofoConverter();
        // Each input lacks a tone, has an initial without a final, or joins parts that do not
        // combine; all give null.
        for (String pinyin : new String[] {"zhong", "zh1", "zhin1", "zin1", "r1", "i1", "ong1",
                "bun1", "fuan2", "yv1"})
            assertNull(pinyin, converter.toBopomofo(pinyin));
    }

    @Test
    public void polyphoneFixerPutsThePreferredReadingInPlaceOfTheFirst() {
        // fixPolyphone edits the list in place: for some characters it replaces the first reading,
        // and for 行 it leaves the list as it was.
        ArrayList<String> readings = new ArrayList<String>(Arrays.asList("qi2"));
        PolyphoneFixer.fixPolyphone('\u5898', readings);
        assertEquals("[qian2]", readings.toString());
        readings = new ArrayList<String>(Arrays.asList("zhang1"));
        PolyphoneFixer.fixPolyphone('\u5f63', readings);
        assertEquals("[wen2]", readings.toString());
        readings = new ArrayList<String>(Arrays.asList("xing2", "hang2"));
        PolyphoneFixer.fixPolyphone('行', readings);
        assertEquals("[xing2, hang2]", readings.toString());
    }

    @Test
    public void tagParserFindsContentAndTheEndInTheOriginalInput() {
        // endIndex is the position just after the closing tag in the input: in x<b>hi</b>y the
        // closing tag ends at index 9, so endIndex is 10. An opening tag with attributes still
        // matches.
        TagParser parser = new TagParser();
        TagParser.TagMatch match = parser.findTagContent("b", "x<b>hi</b>y");
        assertEquals("hi", match.content);
        assertEquals(10, match.endIndex);
        assertEquals("code", parser.findTagContent("pre", "<pre class=\"a\">code</pre>").content);
        // No tag, an unclosed tag and a cut-off tag all give empty content and endIndex -1.
        for (String input : new String[] {"no tag", "<b>open", "<b"}) {
            match = parser.findTagContent("b", input);
            assertEquals("", match.content);
            assertEquals(-1, match.endIndex);
        }
    }

    @Test
    public void titlesFollowTheLocale() {
        // Taiwan picks the first title, China the second and any other locale the English one,
        // both for the whole list and for one item.
        ArrayList<LearnItem> items = new ArrayList<LearnItem>();
        items.add(new LearnItem(1, "注音", "注音简", "Zhuyin", "SELECTPINYIN", "", ""));
        Locale.setDefault(Locale.TAIWAN);
        assertEquals("注音", AdUtils.toLocalizedArray(items)[0]);
        assertEquals("注音", AdUtils.pickByLocale(items.get(0)));
        Locale.setDefault(Locale.CHINA);
        assertEquals("注音简", AdUtils.toLocalizedArray(items)[0]);
        assertEquals("注音简", AdUtils.pickByLocale(items.get(0)));
        Locale.setDefault(Locale.FRANCE);
        assertEquals("Zhuyin", AdUtils.toLocalizedArray(items)[0]);
        assertEquals("Zhuyin", AdUtils.pickByLocale(items.get(0)));
    }
}
