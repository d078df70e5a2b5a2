/*
 * Exercises the two learn-mode screens end to end under Robolectric: the description screen, which
 * downloads, lists and opens question sets, and the quiz screen, which runs a stored set and ends
 * on the score. One content-server process, serving sets from the stubs.server.data folder, is
 * shared by the whole class; unreachableServerIsReported stops it and starts it again inside the
 * test. Before each test the main screen is set up with external storage mounted, because learn
 * mode refuses to run without the card. A set reaches the quiz by store (copying the server's
 * files and adding a database row) or openWritten (writing a chosen qs.xml). openSet then waits
 * for loading to end, and the test taps answers and advances with nextQuestion.
 */
package dormerix.pinyin;

import static dormerix.pinyin.TestSupport.image;
import static dormerix.pinyin.TestSupport.toastIs;
import static dormerix.pinyin.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import contentserver.ContentServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Arrays;

import dormerix.pinyin.db.QuestionSetDao;
import dormerix.pinyin.quiz.LearnItem;

@RunWith(RobolectricTestRunner.class)
public class LearnModeTest {
    /**
     * Static so that one process serves every test in the class and the class-level hooks can
     * reach it.
     */
    private static Process server;

    /** The content server stand-in runs in a JVM of its own, outside the host's crypto providers. */
    @BeforeClass
    public static void startServer() throws Exception {
        // Runs the same Java binary as the tests and passes the keystore and data-folder
        // properties on, since the child process does not inherit system properties. Stderr is
        // merged into stdout so that the first line read below is whatever the server prints
        // first.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Dstubs.server.keystore=" + System.getProperty("stubs.server.keystore"),
                "-Dstubs.server.data=" + System.getProperty("stubs.server.data"),
                "-cp", "target/test-classes", ContentServer.class.getName()).redirectErrorStream(true).start();
        // Blocks until the server prints its first line, so no test starts before the server is
        // up; any other first line fails the class setup.
        assertTrue(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().startsWith("Content server"));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // Ends the process and waits for it to exit, so a following startServer never overlaps a
        // still-running one.
        server.destroy();
        server.waitFor();
    }

    /** Learn mode is reached from the main screen, which the launcher starts first. */
    @Before
    public void startFromTheMainScreen() {
        // Mounted storage is the precondition for every learn-mode path; learnModeNeedsTheSdCard
        // overrides it to show the refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // setup() drives create, start and resume, so the main screen's start-up work has run
        // before the test builds its learn-mode screens.
        Robolectric.buildActivity(PinyinActivity.class).setup();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Each set lives in its own folder named by its id under the card directory, e.g. id 101 gives
     * <sdcard_directory>/101.
     */
    private static File setFolder(int id) {
        return new File(Environment.getExternalStorageDirectory(), app().getString(R.string.sdcard_directory) + "/" + id);
    }

    /**
     * Titles are derived from the id, so the English title of set 101 is "Set 101", which the
     * start list later shows; the file name is the id plus ".zip".
     */
    private static LearnItem item(int id, String type) {
        return new LearnItem(id, "題" + id, "题" + id, "Set " + id, type, "2026-12-01", id + ".zip");
    }

    /** Stores the server's set as a finished download leaves it. */
    private static LearnItem store(int id, String type) throws Exception {
        // Copies every file in the server's folder for this id into the set folder and then adds
        // the row, which leaves the same state as a finished download.
        File folder = setFolder(id);
        folder.mkdirs();
        for (File file : new File(System.getProperty("stubs.server.data"), "" + id).listFiles())
            Files.copy(file.toPath(), new File(folder, file.getName()).toPath());
        LearnItem item = item(id, type);
        QuestionSetDao.insertSet(app(), item);
        return item;
    }

    private static LearnModeDescActivity openDesc() {
        return Robolectric.buildActivity(LearnModeDescActivity.class).setup().get();
    }

    private static LearnModeActivity openSet(int id) throws Exception {
        Intent intent = new Intent(app(), LearnModeActivity.class).putExtra("QS_ID", id);
        // The set is loaded while progressDialog shows; waiting until it hides means the first
        // question, or the error toast, is already on screen.
        final LearnModeActivity a = Robolectric.buildActivity(LearnModeActivity.class, intent).setup().get();
        waitFor(() -> !a.progressDialog.isShowing());
        return a;
    }

    /** Opens a stored set whose qs.xml holds the given text. */
    private static LearnModeActivity openWritten(int id, String type, String xml) throws Exception {
        // Writes the given text as UTF-8 and adds a row of the given type, so the quiz loader sees
        // exactly this content.
        setFolder(id).mkdirs();
        Files.write(new File(setFolder(id), "qs.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        QuestionSetDao.insertSet(app(), item(id, type));
        // Clearing old toasts lets toastIs check only the message produced by this opening.
        ShadowToast.reset();
        return openSet(id);
    }

    /**
     * Returns the list dialog that a download tap shows, or null when the tap ends with only a
     * toast.
     */
    private static AlertDialog listAfterDownloadTap(final LearnModeDescActivity a) throws Exception {
        ShadowToast.reset();
        a.findViewById(R.id.btn_download).performClick();
        // Waits until a dialog other than the progress dialog appears or any toast shows, covering
        // both the list outcome and the message outcome.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != a.progressDialog
                || ShadowToast.getTextOfLatestToast() != null);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // If the latest dialog is still the progress dialog, no list was shown, so the caller gets
        // null.
        return list == a.progressDialog ? null : list;
    }

    private static void answer(Activity a, int viewId) {
        a.findViewById(viewId).performClick();
    }

    /**
     * The quiz moves on only after main-looper time passes; idling one second is enough for the
     * sets used here.
     */
    private static void nextQuestion() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String text(Activity a, int viewId) {
        return ((TextView) a.findViewById(viewId)).getText().toString();
    }

    /**
     * A new screen hides Start while no set is stored; choosing the first of two offered sets
     * downloads set 101, stores its row and unpacked files, and opens the quiz for it.
     */
    @Test
    public void downloadOffersNewSetsThenStoresAndOpensTheChosenOne() throws Exception {
        final LearnModeDescActivity a = openDesc();
        assertEquals(View.GONE, a.findViewById(R.id.btn_start).getVisibility());
        AlertDialog list = listAfterDownloadTap(a);
        assertEquals("[Choose the Zhuyin, Choose the phrase]", Arrays.toString(shadowOf(list).getItems()));

        shadowOf(list).clickOnItem(0);
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(LearnModeActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(101, opened.getIntExtra("QS_ID", -1));
        // Once a set is stored, Start becomes visible.
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_start).getVisibility());
        assertEquals("SELECTPINYIN", QuestionSetDao.getSet(a, 101).type);
        assertTrue(new File(setFolder(101), "qs.xml").exists());
        // The downloaded archive is not kept next to the set folders after unpacking.
        assertFalse(new File(setFolder(101).getParentFile(), "101.zip").exists());

        // A second tap offers only the set not yet stored.
        list = listAfterDownloadTap(a);
        assertEquals("[Choose the phrase]", Arrays.toString(shadowOf(list).getItems()));
    }

    @Test
    public void downloadWithNothingNewSaysSo() throws Exception {
        // Both server sets are already in the database, so nothing new remains to offer.
        QuestionSetDao.insertSet(app(), item(101, "SELECTPINYIN"));
        QuestionSetDao.insertSet(app(), item(102, "SELECTPHRASE"));
        LearnModeDescActivity a = openDesc();
        assertNull(listAfterDownloadTap(a));
        assertTrue(toastIs(a, R.string.download_no_new_qs));
    }

    @Test
    public void unreachableServerIsReported() throws Exception {
        // Stopping the shared server makes the download fail; the finally block restarts it so
        // later tests still have it.
        stopServer();
        try {
            LearnModeDescActivity a = openDesc();
            assertNull(listAfterDownloadTap(a));
            assertTrue(toastIs(a, R.string.download_server_fail));
        } finally {
            startServer();
        }
    }

    @Test
    public void learnModeNeedsTheSdCard() {
        // Without a mounted card the description screen toasts and finishes at once.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        LearnModeDescActivity a = openDesc();
        assertTrue(toastIs(a, R.string.sdcard_nocard));
        assertTrue(a.isFinishing());
    }

    @Test
    public void startListsStoredSetsByTheLocaleTitleAndOpensTheChosenOne() throws Exception {
        QuestionSetDao.insertSet(app(), item(101, "SELECTPINYIN"));
        QuestionSetDao.insertSet(app(), item(102, "SELECTPHRASE"));
        LearnModeDescActivity a = openDesc();
        a.findViewById(R.id.btn_start).performClick();
        ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Titles follow the locale (see RulesTest), so the English titles appear here, in the
        // order the sets were inserted.
        assertEquals("[Set 101, Set 102]", Arrays.toString(list.getItems()));
        list.clickOnItem(1);
        // Item index 1 is the second set, so the quiz is opened with QS_ID 102.
        assertEquals(102, shadowOf(a).getNextStartedActivity().getIntExtra("QS_ID", -1));
    }

    @Test
    public void selectPinyinQuizJudgesEachTapAndShowsTheScore() throws Exception {
        store(101, "SELECTPINYIN");
        LearnModeActivity a = openSet(101);
        assertEquals(a.getString(R.string.sp_title), a.getTitle().toString());
        assertEquals("中", text(a, R.id.sp_question));
        // The first of the four symbol slots holds the tone mark; for a first-tone reading it is
        // empty.
        assertEquals("mps_empty mps_zhi mps_u mps_ng", image(a, R.id.iv_mps0_s1) + " " + image(a, R.id.iv_mps1_s1)
                + " " + image(a, R.id.iv_mps2_s1) + " " + image(a, R.id.iv_mps3_s1));

        // A symbol slot is chosen first, then an answer option is tapped; a right answer turns
        // option 1 into q_r_1.
        answer(a, R.id.iv_mps2_s1);
        answer(a, R.id.iv_s1_1);
        assertEquals("q_r_1", image(a, R.id.iv_s1_1));
        nextQuestion();
        assertEquals("好", text(a, R.id.sp_question));
        assertEquals("q_1", image(a, R.id.iv_s1_1));
        answer(a, R.id.iv_s1_4);
        // A wrong tap changes option 1 to q_w_1 and option 2 to q_b_2, which shows where the right
        // answer was.
        assertEquals("q_w_1", image(a, R.id.iv_s1_1));
        assertEquals("q_b_2", image(a, R.id.iv_s2_1));
        nextQuestion();
        answer(a, R.id.iv_s3_1);
        nextQuestion();
        answer(a, R.id.iv_mps0_s4);
        nextQuestion();
        // Three of four answers were right, so ResultPage computes 3 * 100 / 4 = 75.
        assertEquals(a.getString(R.string.result_score, 75), text(a, R.id.tv_score));
    }

    @Test
    public void selectPhraseQuizShowsTheSetsImageAndJudgesBothPhrases() throws Exception {
        store(102, "SELECTPHRASE");
        LearnModeActivity a = openSet(102);
        // The phrase question is an image from the set folder, so a drawable must be loaded.
        assertNotNull(((ImageView) a.findViewById(R.id.phrase_question)).getDrawable());
        assertEquals("mps_zhi", image(a, R.id.iv_mps1_s1));

        // Tapping the same element twice still counts as the right answer, and option 1 shows
        // q_r_1.
        answer(a, R.id.iv_el_s1_2);
        answer(a, R.id.iv_el_s1_2);
        assertEquals("q_r_1", image(a, R.id.iv_s1_1));
        nextQuestion();
        assertEquals("mps_shi", image(a, R.id.iv_mps1_s1));
        answer(a, R.id.iv_s3_2);
        assertEquals("q_w_1", image(a, R.id.iv_s1_1));
        assertEquals("q_b_2", image(a, R.id.iv_s2_1));
        nextQuestion();
        // One of two answers was right: 1 * 100 / 2 = 50.
        assertEquals(a.getString(R.string.result_score, 50), text(a, R.id.tv_score));
    }

    @Test
    public void setWithAMissingFileIsDeleted() throws Exception {
        store(102, "SELECTPHRASE");
        // Removing one file the set refers to makes loading fail; the set's row is deleted and the
        // quiz closes.
        new File(setFolder(102), "p2.png").delete();
        LearnModeActivity a = openSet(102);
        assertTrue(toastIs(a, R.string.qs_error1));
        assertNull(QuestionSetDao.getSet(a, 102));
        assertTrue(a.isFinishing());
    }

    @Test
    public void setOpensByItsFirstTypeAndAnUnknownTypeIsRefused() throws Exception {
        store(101, "SELECTPINYIN");
        File qs = new File(setFolder(101), "qs.xml");
        // Appending a second type block leaves the quiz unchanged, because the set opens by its
        // first type.
        Files.write(qs.toPath(), "<type><name>SELECTPHRASE</name></type>".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        assertEquals("中", text(openSet(101), R.id.sp_question));

        // Replacing the file with only an unknown type gives qs_error2 and closes the quiz.
        Files.write(qs.toPath(), "<type><name>DRAW</name></type>".getBytes(StandardCharsets.UTF_8));
        LearnModeActivity a = openSet(101);
        assertTrue(toastIs(a, R.string.qs_error2));
        assertTrue(a.isFinishing());
    }

    @Test
    public void brokenQuestionsAreHandled() throws Exception {
        // Shared start of a phrase question: an image, two s1 options and one s2 option.
        String phraseOptions = "<Question><q>p1.png</q><s1>ㄓㄨㄥ　</s1><s1>ㄨㄣˊ</s1><s2>ㄓㄨㄥˋ</s2>";
        // Each pair is a type name and the question text placed inside its type block; each must
        // be refused with qs_error1, and two of them have no questions at all.
        String[][] refused = {
            {"SELECTPINYIN", "<Question><q>中</q><s>ㄓㄨㄥ　</s><s>ㄓㄨㄥˋ</s><s>ㄗㄨㄥ　</s><a>1</a></Question>"},
            {"SELECTPINYIN", ""},
            {"SELECTPHRASE", phraseOptions + "<a>1</a></Question>"},
            {"SELECTPHRASE", phraseOptions + "<s2>ㄨㄣˇ</s2><s3>ㄨㄣ　</s3><a>1</a></Question>"},
            {"SELECTPHRASE", ""},
        };
        // Every refusal deletes the row, so id 101 can be written and inserted again on each pass.
        for (String[] set : refused) {
            LearnModeActivity a = openWritten(101, set[0], "<type><name>" + set[0] + "</name>" + set[1] + "</type>");
            assertTrue(set[0] + set[1], toastIs(a, R.string.qs_error1));
            assertNull(QuestionSetDao.getSet(a, 101));
        }

        // Adding a second s2 option gives a set that loads; tapping the first s2 element marks
        // option 2 wrong and leaves option 1 unmarked.
        LearnModeActivity a = openWritten(102, "SELECTPHRASE",
                "<type><name>SELECTPHRASE</name>" + phraseOptions + "<s2>ㄨㄣˇ</s2></Question></type>");
        answer(a, R.id.iv_el_s2_1);
        assertEquals("q_w_2", image(a, R.id.iv_s2_1));
        assertEquals("q_1", image(a, R.id.iv_s1_1));
    }

    @Test
    public void unknownSetIdClosesWithoutLoading() {
        // No row has id 999, so the quiz toasts db_error and finishes before any loading starts,
        // which is why progressDialog stays null.
        Intent intent = new Intent(app(), LearnModeActivity.class).putExtra("QS_ID", 999);
        LearnModeActivity a = Robolectric.buildActivity(LearnModeActivity.class, intent).setup().get();
        assertTrue(toastIs(a, R.string.db_error));
        assertTrue(a.isFinishing());
        assertNull(a.progressDialog);
    }

    @Test
    public void upClosesEitherLearnModeScreen() throws Exception {
        // The home (Up) item finishes both the description screen and the quiz.
        LearnModeDescActivity desc = openDesc();
        shadowOf(desc).clickMenuItem(android.R.id.home);
        assertTrue(desc.isFinishing());
        store(101, "SELECTPINYIN");
        LearnModeActivity quiz = openSet(101);
        shadowOf(quiz).clickMenuItem(android.R.id.home);
        assertTrue(quiz.isFinishing());
    }

    @Test
    public void adsShowForAnEligibleUnpaidUser() {
        // Two opens and a start time forty million milliseconds ago make this user eligible, so
        // the description screen shows its ad view.
        app().getSharedPreferences("pref_system", Context.MODE_PRIVATE).edit().putInt("PREF_OPENCOUNT", 2)
                .putLong("PREF_STARTTIME", System.currentTimeMillis() - 40000000L).commit();
        LearnModeDescActivity a = openDesc();
        assertEquals(View.VISIBLE, a.findViewById(R.id.adview).getVisibility());
    }
}
