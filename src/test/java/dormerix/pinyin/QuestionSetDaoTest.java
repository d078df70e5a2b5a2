/*
 * Checks the question-set table through QuestionSetDao's static calls. Rows with the same id are
 * kept as separate rows, getSet finds a row by id or gives null, and deleteSet reports how many
 * rows it removed.
 */
package dormerix.pinyin;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dormerix.pinyin.db.QuestionSetDao;
import dormerix.pinyin.quiz.LearnItem;

@RunWith(RobolectricTestRunner.class)
public class QuestionSetDaoTest {
    @Test
    public void setsAreStoredListedFoundAndDeletedById() {
        Context c = RuntimeEnvironment.getApplication();
        // Each Robolectric test starts with an empty table.
        assertEquals(0, QuestionSetDao.listSets(c).size());
        LearnItem set = new LearnItem(7, "題", "题", "Set", "SELECTPINYIN", "2026-12-01", "7.zip");
        QuestionSetDao.insertSet(c, set);
        // Inserting the same item twice adds two rows; ids are not unique.
        QuestionSetDao.insertSet(c, set);
        QuestionSetDao.insertSet(c, new LearnItem(0, null, "", "", "", "", ""));

        assertEquals(3, QuestionSetDao.listSets(c).size());
        // Rows are listed in insertion order here, so index 2 is the row inserted with a null
        // title, which reads back as an empty string.
        assertEquals("", QuestionSetDao.listSets(c).get(2).title);
        LearnItem found = QuestionSetDao.getSet(c, 7);
        // Every stored field comes back unchanged from getSet.
        assertEquals("題 题 Set SELECTPINYIN 2026-12-01 7.zip", found.title + " " + found.subtitle + " "
                + found.englishTitle + " " + found.type + " " + found.date + " " + found.file);
        assertNull(QuestionSetDao.getSet(c, 8));

        // Both rows with id 7 are removed, so the count is 2.
        assertEquals(2, QuestionSetDao.deleteSet(c, set));
        assertNull(QuestionSetDao.getSet(c, 7));
        // Deleting the remaining row, whose id is 0, reports 0 and leaves it listed.
        assertEquals(0, QuestionSetDao.deleteSet(c, QuestionSetDao.listSets(c).get(0)));
        assertEquals(1, QuestionSetDao.listSets(c).size());
    }
}
