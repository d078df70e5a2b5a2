/*
 * Runs a four-choice quiz in which each question shows a line of text and four pinyin options
 * drawn as letter images, and the user picks a row by tapping any image in it. The constructor
 * parses the tagged content into Question objects. If that fails, it deletes the set and shows a
 * toast instead of starting. Each tap compares the row number with the question's 1-based answer,
 * marks the rows, updates score and advances index. One second later the markers are reset and
 * either the next question or the result page is shown. The listeners and the delayed redraw share
 * index and currentQuestion, and these two fields decide which taps count.
 */
package dormerix.pinyin.quiz;

import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import dormerix.pinyin.LearnModeActivity;
import dormerix.pinyin.PinyinActivity;
import dormerix.pinyin.R;
import dormerix.pinyin.db.QuestionSetDao;
import dormerix.pinyin.util.TagParser;

public class SelectPinyinController {

	private LearnModeActivity activity;

	private ArrayList<Question> questions;

	/**
	 * Position of the question on screen; it also counts the questions answered so far, so it
	 * equals questions.size() once the last one is answered.
	 */
	private int index;

	/**
	 * Number of correct answers, passed with the question count to ResultPage.
	 */
	private int score;

	private TextView questionText;

	/**
	 * Set only by showQuestion; the listeners compare it by identity with questions.get(index) to
	 * know whether a question is live.
	 */
	private Question currentQuestion;

	/**
	 * Slot0 of each row is the box that takes the last pinyin character, and Slot1 to Slot3 are
	 * the phoneme slots filled by showPinyinSlots.
	 */
	private ImageView sentence1Slot0;
	private ImageView sentence1Slot1;
	private ImageView sentence1Slot2;
	private ImageView sentence1Slot3;

	/**
	 * Image1 of each row is the marker that turns to right, wrong or correct-answer images; Image2
	 * to Image5 only take taps.
	 */
	private ImageView sentence1Image1;
	private ImageView sentence1Image2;
	private ImageView sentence1Image3;
	private ImageView sentence1Image4;
	private ImageView sentence1Image5;

	private ImageView sentence2Slot0;
	private ImageView sentence2Slot1;
	private ImageView sentence2Slot2;
	private ImageView sentence2Slot3;

	private ImageView sentence2Image1;
	private ImageView sentence2Image2;
	private ImageView sentence2Image3;
	private ImageView sentence2Image4;
	private ImageView sentence2Image5;

	private ImageView sentence3Slot0;
	private ImageView sentence3Slot1;
	private ImageView sentence3Slot2;
	private ImageView sentence3Slot3;

	private ImageView sentence3Image1;
	private ImageView sentence3Image2;
	private ImageView sentence3Image3;
	private ImageView sentence3Image4;
	private ImageView sentence3Image5;

	private ImageView sentence4Slot0;
	private ImageView sentence4Slot1;
	private ImageView sentence4Slot2;
	private ImageView sentence4Slot3;

	private ImageView sentence4Image1;
	private ImageView sentence4Image2;
	private ImageView sentence4Image3;
	private ImageView sentence4Image4;
	private ImageView sentence4Image5;

	public SelectPinyinController(LearnModeActivity activity, LearnItem item,
			String content) {
		this.activity = activity;
		// The layout must be set before any findViewById call below, or the lookups have no views
		// to find.
		activity.setContentView(R.layout.selectpinyin);
		activity.setTitle(R.string.sp_title);

		// A failed parse removes the stored set and leaves every view field unset, so no question
		// is shown.
		if (!parseQuestions(content)) {
			QuestionSetDao.deleteSet(activity, item);
			Toast
					.makeText(activity, R.string.qs_error1, Toast.LENGTH_SHORT)
					.show();
		} else {

			index = 0;
			score = 0;

			questionText = (TextView) activity.findViewById(R.id.sp_question);

			sentence1Image1 = (ImageView) activity.findViewById(R.id.iv_s1_1);
			sentence1Image2 = (ImageView) activity.findViewById(R.id.iv_s1_2);
			sentence1Image3 = (ImageView) activity.findViewById(R.id.iv_s1_3);
			sentence1Image4 = (ImageView) activity.findViewById(R.id.iv_s1_4);
			sentence1Image5 = (ImageView) activity.findViewById(R.id.iv_s1_5);

			sentence1Slot0 = (ImageView) activity
					.findViewById(R.id.iv_mps0_s1);
			sentence1Slot1 = (ImageView) activity
					.findViewById(R.id.iv_mps1_s1);
			sentence1Slot2 = (ImageView) activity
					.findViewById(R.id.iv_mps2_s1);
			sentence1Slot3 = (ImageView) activity
					.findViewById(R.id.iv_mps3_s1);

			// The listener fields are initialized before this constructor body runs, so they are
			// already non-null here. Every view of a row shares one listener, so tapping anywhere
			// in row 1 selects option 1.
			sentence1Image1.setOnClickListener(option1Listener);
			sentence1Image2.setOnClickListener(option1Listener);
			sentence1Image3.setOnClickListener(option1Listener);
			sentence1Image4.setOnClickListener(option1Listener);
			sentence1Image5.setOnClickListener(option1Listener);

			sentence1Slot0.setOnClickListener(option1Listener);
			sentence1Slot1.setOnClickListener(option1Listener);
			sentence1Slot2.setOnClickListener(option1Listener);
			sentence1Slot3.setOnClickListener(option1Listener);

			sentence2Image1 = (ImageView) activity.findViewById(R.id.iv_s2_1);
			sentence2Image2 = (ImageView) activity.findViewById(R.id.iv_s2_2);
			sentence2Image3 = (ImageView) activity.findViewById(R.id.iv_s2_3);
			sentence2Image4 = (ImageView) activity.findViewById(R.id.iv_s2_4);
			sentence2Image5 = (ImageView) activity.findViewById(R.id.iv_s2_5);

			sentence2Slot0 = (ImageView) activity
					.findViewById(R.id.iv_mps0_s2);
			sentence2Slot1 = (ImageView) activity
					.findViewById(R.id.iv_mps1_s2);
			sentence2Slot2 = (ImageView) activity
					.findViewById(R.id.iv_mps2_s2);
			sentence2Slot3 = (ImageView) activity
					.findViewById(R.id.iv_mps3_s2);

			sentence2Image1.setOnClickListener(option2Listener);
			sentence2Image2.setOnClickListener(option2Listener);
			sentence2Image3.setOnClickListener(option2Listener);
			sentence2Image4.setOnClickListener(option2Listener);
			sentence2Image5.setOnClickListener(option2Listener);

			sentence2Slot0.setOnClickListener(option2Listener);
			sentence2Slot1.setOnClickListener(option2Listener);
			sentence2Slot2.setOnClickListener(option2Listener);
			sentence2Slot3.setOnClickListener(option2Listener);

			sentence3Image1 = (ImageView) activity.findViewById(R.id.iv_s3_1);
			sentence3Image2 = (ImageView) activity.findViewById(R.id.iv_s3_2);
			sentence3Image3 = (ImageView) activity.findViewById(R.id.iv_s3_3);
			sentence3Image4 = (ImageView) activity.findViewById(R.id.iv_s3_4);
			sentence3Image5 = (ImageView) activity.findViewById(R.id.iv_s3_5);

			sentence3Slot0 = (ImageView) activity
					.findViewById(R.id.iv_mps0_s3);
			sentence3Slot1 = (ImageView) activity
					.findViewById(R.id.iv_mps1_s3);
			sentence3Slot2 = (ImageView) activity
					.findViewById(R.id.iv_mps2_s3);
			sentence3Slot3 = (ImageView) activity
					.findViewById(R.id.iv_mps3_s3);

			sentence3Image1.setOnClickListener(option3Listener);
			sentence3Image2.setOnClickListener(option3Listener);
			sentence3Image3.setOnClickListener(option3Listener);
			sentence3Image4.setOnClickListener(option3Listener);
			sentence3Image5.setOnClickListener(option3Listener);

			sentence3Slot0.setOnClickListener(option3Listener);
			sentence3Slot1.setOnClickListener(option3Listener);
			sentence3Slot2.setOnClickListener(option3Listener);
			sentence3Slot3.setOnClickListener(option3Listener);

			sentence4Image1 = (ImageView) activity.findViewById(R.id.iv_s4_1);
			sentence4Image2 = (ImageView) activity.findViewById(R.id.iv_s4_2);
			sentence4Image3 = (ImageView) activity.findViewById(R.id.iv_s4_3);
			sentence4Image4 = (ImageView) activity.findViewById(R.id.iv_s4_4);
			sentence4Image5 = (ImageView) activity.findViewById(R.id.iv_s4_5);

			sentence4Slot0 = (ImageView) activity
					.findViewById(R.id.iv_mps0_s4);
			sentence4Slot1 = (ImageView) activity
					.findViewById(R.id.iv_mps1_s4);
			sentence4Slot2 = (ImageView) activity
					.findViewById(R.id.iv_mps2_s4);
			sentence4Slot3 = (ImageView) activity
					.findViewById(R.id.iv_mps3_s4);

			sentence4Image1.setOnClickListener(option4Listener);
			sentence4Image2.setOnClickListener(option4Listener);
			sentence4Image3.setOnClickListener(option4Listener);
			sentence4Image4.setOnClickListener(option4Listener);
			sentence4Image5.setOnClickListener(option4Listener);

			sentence4Slot0.setOnClickListener(option4Listener);
			sentence4Slot1.setOnClickListener(option4Listener);
			sentence4Slot2.setOnClickListener(option4Listener);
			sentence4Slot3.setOnClickListener(option4Listener);

			// Dismissed only after parsing succeeds and all views are wired, just before the first
			// question is drawn.
			activity.progressDialog.dismiss();
			showQuestion();
		}

	}

	private OnClickListener option1Listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Taps that arrive after an answer, before the next question is shown, are ignored
			// here, so each question is scored once and none past the end.
			if (index < questions.size() && questions.get(index) == currentQuestion) {
				// answer is 1-based and matches the row number, so row 1 is correct only when
				// answer is 1.
				int answer = questions.get(index).answer;
				if (answer == 1)
					showCorrectAnswer(1);
				else
					showWrongAnswer(1, answer);
				nextQuestion();
			}
		}

	};

	private OnClickListener option2Listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (index < questions.size() && questions.get(index) == currentQuestion) {
				int answer = questions.get(index).answer;
				if (answer == 2)
					showCorrectAnswer(2);
				else
					showWrongAnswer(2, answer);
				nextQuestion();
			}
		}

	};

	private OnClickListener option3Listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (index < questions.size() && questions.get(index) == currentQuestion) {
				int answer = questions.get(index).answer;
				if (answer == 3)
					showCorrectAnswer(3);
				else
					showWrongAnswer(3, answer);
				nextQuestion();
			}
		}

	};

	private OnClickListener option4Listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (index < questions.size() && questions.get(index) == currentQuestion) {
				int answer = questions.get(index).answer;
				if (answer == 4)
					showCorrectAnswer(4);
				else
					showWrongAnswer(4, answer);
				nextQuestion();
			}
		}

	};

	private void showResult() {
		// Called from the delayed redraw once index has reached the question count.
		new ResultPage().showResult(activity, score, questions.size());
	}

	private void showCorrectAnswer(int option) {
		// score counts the correct answers; ResultPage turns it into a percent.
		score++;
		// Only the tapped row's marker changes; the other rows keep their neutral images.
		switch (option) {
		case 1:
			sentence1Image1.setImageResource(R.drawable.q_r_1);
			break;
		case 2:
			sentence2Image1.setImageResource(R.drawable.q_r_2);
			break;
		case 3:
			sentence3Image1.setImageResource(R.drawable.q_r_3);
			break;
		case 4:
			sentence4Image1.setImageResource(R.drawable.q_r_4);
			break;
		}
	}

	private void showWrongAnswer(int option, int answer) {
		// The tapped row gets the wrong-answer image first, then the correct row gets its own
		// image. For example, tapping row 2 when answer is 3 sets q_w_2 on row 2 and q_b_3 on row
		// 3.
		switch (option) {
		case 1:
			sentence1Image1.setImageResource(R.drawable.q_w_1);
			break;
		case 2:
			sentence2Image1.setImageResource(R.drawable.q_w_2);
			break;
		case 3:
			sentence3Image1.setImageResource(R.drawable.q_w_3);
			break;
		case 4:
			sentence4Image1.setImageResource(R.drawable.q_w_4);
			break;
		}

		// An answer of -1, from an unparsable a tag, matches no case, so only the wrong mark is
		// shown, and every tap on that question counts as wrong.
		switch (answer) {
		case 1:
			sentence1Image1.setImageResource(R.drawable.q_b_1);
			break;
		case 2:
			sentence2Image1.setImageResource(R.drawable.q_b_2);
			break;
		case 3:
			sentence3Image1.setImageResource(R.drawable.q_b_3);
			break;
		case 4:
			sentence4Image1.setImageResource(R.drawable.q_b_4);
			break;
		}
	}

	private void clearPinyinSlots(ImageView box, ImageView phoneme1,
			ImageView phoneme2, ImageView phoneme3) {
		// Resets all four slots so characters from the previous question's option never remain
		// visible.
		box.setImageResource(R.drawable.mps_empty);
		phoneme1.setImageResource(R.drawable.mps_empty);
		phoneme2.setImageResource(R.drawable.mps_empty);
		phoneme3.setImageResource(R.drawable.mps_empty);
	}

	// The last character goes into the box; the others fill the phoneme slots.
	private void showPinyinSlots(String pinyin, ImageView box,
			ImageView phoneme1, ImageView phoneme2, ImageView phoneme3) {
		int len = pinyin.length();
		HashMap<Character, Integer> map = PinyinActivity.charImages;
		// Cleared first because each length case below fills only some slots; any length other
		// than 2, 3 or 4 leaves the row empty.
		clearPinyinSlots(box, phoneme1, phoneme2, phoneme3);
		// With two characters the first goes into the middle phoneme slot. For "xy", x goes into
		// phoneme2 and y into the box.
		if (len == 2) {
			box.setImageResource(map.get(pinyin.charAt(1)));
			phoneme2.setImageResource(map.get(pinyin.charAt(0)));
		} else if (len == 3) {
			// With three characters the outer phoneme slots are used and the middle one stays
			// empty. For "xyz", x goes into phoneme1, y into phoneme3 and z into the box.
			box.setImageResource(map.get(pinyin.charAt(2)));
			phoneme1.setImageResource(map.get(pinyin.charAt(0)));
			phoneme3.setImageResource(map.get(pinyin.charAt(1)));
		} else if (len == 4) {
			// With four characters each phoneme slot takes one character in order, and the fourth
			// goes into the box.
			box.setImageResource(map.get(pinyin.charAt(3)));
			phoneme1.setImageResource(map.get(pinyin.charAt(0)));
			phoneme2.setImageResource(map.get(pinyin.charAt(1)));
			phoneme3.setImageResource(map.get(pinyin.charAt(2)));
		}
	}

	// Every Question must hold four s options; otherwise parsing fails.
	private boolean parseQuestions(String content) {
		// A new list is built on every call; if parsing fails partway, the questions already added
		// stay in it, but the method still returns false.
		questions = new ArrayList<SelectPinyinController.Question>();
		TagParser parser = new TagParser();
		while (true) {
			TagParser.TagMatch questionTag = parser.findTagContent("Question",
					content);
			// An endIndex of -1 means no further Question tag was found; otherwise endIndex is
			// used as an offset into the string that was searched.
			if (questionTag.endIndex != -1) {
				TagParser.TagMatch qTag = parser.findTagContent("q",
						questionTag.content);
				String q = qTag.content;
				String[] options = new String[4];
				int position = 0;
				String remaining = questionTag.content;
				while (true) {
					TagParser.TagMatch sTag = parser.findTagContent("s", remaining);
					if (sTag.endIndex != -1) {
						// A fifth s tag inside one Question fails the whole parse, not just that
						// question.
						if (position == 4)
							return false;
						options[position] = sTag.content;
						// Searching the rest after each match makes the next call find the
						// following s tag, so options keep their document order.
						remaining = remaining.substring(sTag.endIndex);
						position++;
						continue;
					} else if (position == 4) {
						// Exactly four options were read, so the answer is taken from the a tag of
						// the same Question block.
						TagParser.TagMatch aTag = parser.findTagContent("a",
								questionTag.content);
						int answer;
						try {
							// A non-numeric answer is kept as -1 instead of failing the parse;
							// such a question can never be answered correctly.
							answer = Integer.parseInt(aTag.content);
						} catch (Exception e) {
							answer = -1;
						}
						Question question = new Question(q, options, answer);
						questions.add(question);
						// Drops the parsed Question block so the outer loop finds the next one.
						content = content.substring(questionTag.endIndex);
						break;
					} else {
						// Fewer than four s tags makes the parse fail.
						return false;
					}
				}
			} else {
				// Parsing ends when no further Question tag is found; content with no Question at
				// all fails.
				return !questions.isEmpty();
			}
		}

	}

	private void resetQuestionImages() {
		// Restores the neutral marker on every row, since one answer can change up to two rows.
		sentence1Image1.setImageResource(R.drawable.q_1);
		sentence2Image1.setImageResource(R.drawable.q_2);
		sentence3Image1.setImageResource(R.drawable.q_3);
		sentence4Image1.setImageResource(R.drawable.q_4);
	}

	private void nextQuestion() {
		// The index advances at once, before the delayed redraw, so the result page is chosen by
		// comparing the already advanced index with the question count, and the listeners ignore
		// taps until the next question is shown.
		index++;
		// The Handler is created in the click handler, on the UI thread, so the redraw runs there
		// too. The one-second delay keeps the right and wrong marks visible. For example, with
		// three questions, answering the third moves index from 2 to 3, which equals the size, so
		// the result page is shown.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				resetQuestionImages();
				if (index == questions.size())
					showResult();
				else
					showQuestion();
			}

		}, 1000);
	}

	private void showQuestion() {
		// Setting currentQuestion here makes the listener check pass again, so taps are accepted
		// from this point.
		currentQuestion = questions.get(index);
		questionText.setText(currentQuestion.text);
		// options[0] to options[3] go to rows 1 to 4, so row N shows options[N-1] and matches
		// answer N.
		showPinyinSlots(currentQuestion.options[0], sentence1Slot0,
				sentence1Slot1, sentence1Slot2, sentence1Slot3);
		showPinyinSlots(currentQuestion.options[1], sentence2Slot0,
				sentence2Slot1, sentence2Slot2, sentence2Slot3);
		showPinyinSlots(currentQuestion.options[2], sentence3Slot0,
				sentence3Slot1, sentence3Slot2, sentence3Slot3);
		showPinyinSlots(currentQuestion.options[3], sentence4Slot0,
				sentence4Slot1, sentence4Slot2, sentence4Slot3);
	}

	/**
	 * One parsed question: its prompt text, exactly four option strings and the 1-based number of
	 * the correct option.
	 */
	private class Question {
		String text;

		String[] options;

		/**
		 * Between 1 and 4 for a usable question, or -1 when the a tag could not be read as a
		 * number.
		 */
		int answer;

		Question(String text, String[] options, int answer) {
			this.text = text;
			this.options = options;
			this.answer = answer;
		}
	}

}
