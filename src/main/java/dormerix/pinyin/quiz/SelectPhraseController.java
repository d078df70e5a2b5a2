/*
 * Runs a phrase quiz in which each question shows an image and four option strings split into two
 * sections, and the player picks a section by tapping any view wired to it. The constructor parses
 * the question markup, then finds the views, wires the listeners and draws the first question; if
 * parsing fails, it deletes the stored set and shows a toast instead. A tap compares the section
 * number with the question's answer, updates the score and the marker images, and calls
 * nextQuestion. nextQuestion advances questionIndex at once and, one second later, restores the
 * prompts and shows either the next question or the result page. questionIndex, currentQuestion
 * and score are the state these steps share.
 */
package dormerix.pinyin.quiz;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import dormerix.pinyin.LearnModeActivity;
import dormerix.pinyin.PinyinActivity;
import dormerix.pinyin.R;
import dormerix.pinyin.db.QuestionSetDao;
import dormerix.pinyin.util.TagParser;
import dormerix.pinyin.util.TagParser.TagMatch;

public class SelectPhraseController {
	private LearnModeActivity activity;
	/**
	 * The question now on screen. The listeners compare it with questions.get(questionIndex) to
	 * tell whether it still awaits an answer.
	 */
	private PhraseQuestion currentQuestion;
    private ArrayList<PhraseQuestion> questions;
    /**
     * questionIndex is advanced as soon as a tap is handled, before the screen changes, so during
     * the delay it already points past the question shown.
     */
    private int questionIndex, score;
    
    private ImageView questionImage;
    /**
     * The constructor wires the s1 and s3 groups to section one and the s2 and s4 groups to
     * section two. Each group's four slots display one option string through showPinyin.
     */
    private ImageView s1Option1, s1Option2, s1Option3, s1Option4, s1Option5;
    private ImageView s1Slot0, s1Slot1, s1Slot2, s1Slot3;
    private ImageView s2Option1, s2Option2, s2Option3, s2Option4, s2Option5;
    private ImageView s2Slot0, s2Slot1, s2Slot2, s2Slot3;
    private ImageView s3Option1, s3Option2, s3Option3, s3Option4, s3Option5;
    private ImageView s3Slot0, s3Slot1, s3Slot2, s3Slot3;
    private ImageView s4Option1, s4Option2, s4Option3, s4Option4, s4Option5;
    private ImageView s4Slot0, s4Slot1, s4Slot2, s4Slot3;
    
    /**
     * One extra trio of tappable views per section, wired to that section's listener.
     */
    private ImageView elementOneOption1, elementOneOption2, elementOneOption3;
    private ImageView elementTwoOption1, elementTwoOption2, elementTwoOption3;
    
    /**
     * Handles a pick of section one; a question whose answer is 1 counts this pick as correct.
     */
    private OnClickListener sectionOneListener = new OnClickListener() {
		public void onClick(View v) {
			// The guard ignores taps that arrive after an answer, while the one-second delay
			// before the next question or the result page is still pending.
			if (questionIndex < questions.size() && questions.get(questionIndex) == currentQuestion){
				int answer = questions.get(questionIndex).answer;
				if ( answer == 1 ) {
					showCorrect(1);
				}
				else {
					showWrong(1, answer);
				}
				
				// questionIndex is incremented before the delayed redraw, so the guard above
				// ignores a second tap inside that second.
				nextQuestion();
			}
		}
    	
    };
    
    /**
     * Same as sectionOneListener, but an answer of 2 counts as correct.
     */
    private OnClickListener sectionTwoListener = new OnClickListener() {
		public void onClick(View v) {
			if (questionIndex < questions.size() && questions.get(questionIndex) == currentQuestion){
				int answer = questions.get(questionIndex).answer;
				if ( answer == 2 ) {
					showCorrect(2);
				}
				else {
					showWrong(2, answer);
				}
				nextQuestion();
			}
		}
    };
    
	/**
	 * content is the question markup read by parseQuestions; imageDir is the directory that each
	 * question's image path is joined to.
	 */
	public SelectPhraseController
				(LearnModeActivity activity, LearnItem item, 
				String content, String imageDir) 
	{
		this.activity = activity;
		this.imageDir = imageDir;
		
		// The layout must be set before the findViewById calls below, or the lookups return null.
		activity.setContentView(R.layout.selectphrase);
        activity.setTitle(R.string.sphrase_title);
        // A set with no questions, or a question without its four options, fails to parse.
        if ( ! parseQuestions(content) ) {
        	// On failure the stored set is deleted by its id, and no views are looked up or wired.
        	QuestionSetDao.deleteSet(activity, item);
        	Toast.makeText(activity, R.string.qs_error1, Toast.LENGTH_SHORT).show();
        }
        else {
	        // Counters start fresh for each run of the set.
	        questionIndex = 0;
	        score = 0;
	        
	        questionImage = (ImageView) activity.findViewById(R.id.phrase_question);
	        s1Option1 = (ImageView) activity.findViewById(R.id.iv_s1_1);
	        s1Option2 = (ImageView) activity.findViewById(R.id.iv_s1_2);
	        s1Option3 = (ImageView) activity.findViewById(R.id.iv_s1_3);
	        s1Option4 = (ImageView) activity.findViewById(R.id.iv_s1_4);
	        s1Option5 = (ImageView) activity.findViewById(R.id.iv_s1_5);
	        s1Slot0 = (ImageView) activity.findViewById(R.id.iv_mps0_s1);
	        s1Slot1 = (ImageView) activity.findViewById(R.id.iv_mps1_s1);
	        s1Slot2 = (ImageView) activity.findViewById(R.id.iv_mps2_s1);
	        s1Slot3 = (ImageView) activity.findViewById(R.id.iv_mps3_s1);
	        // All nine views of group s1 send their taps to sectionOneListener.
	        s1Option1.setOnClickListener(sectionOneListener);
	        s1Option2.setOnClickListener(sectionOneListener);
	        s1Option3.setOnClickListener(sectionOneListener);
	        s1Option4.setOnClickListener(sectionOneListener);
	        s1Option5.setOnClickListener(sectionOneListener);
	        s1Slot0.setOnClickListener(sectionOneListener);
	        s1Slot1.setOnClickListener(sectionOneListener);
	        s1Slot2.setOnClickListener(sectionOneListener);
	        s1Slot3.setOnClickListener(sectionOneListener);
	        
	        s2Option1 = (ImageView) activity.findViewById(R.id.iv_s2_1);
	        s2Option2 = (ImageView) activity.findViewById(R.id.iv_s2_2);
	        s2Option3 = (ImageView) activity.findViewById(R.id.iv_s2_3);
	        s2Option4 = (ImageView) activity.findViewById(R.id.iv_s2_4);
	        s2Option5 = (ImageView) activity.findViewById(R.id.iv_s2_5);
	        s2Slot0 = (ImageView) activity.findViewById(R.id.iv_mps0_s2);
	        s2Slot1 = (ImageView) activity.findViewById(R.id.iv_mps1_s2);
	        s2Slot2 = (ImageView) activity.findViewById(R.id.iv_mps2_s2);
	        s2Slot3 = (ImageView) activity.findViewById(R.id.iv_mps3_s2);
	        s2Option1.setOnClickListener(sectionTwoListener);
	        s2Option2.setOnClickListener(sectionTwoListener);
	        s2Option3.setOnClickListener(sectionTwoListener);
	        s2Option4.setOnClickListener(sectionTwoListener);
	        s2Option5.setOnClickListener(sectionTwoListener);
	        s2Slot0.setOnClickListener(sectionTwoListener);
	        s2Slot1.setOnClickListener(sectionTwoListener);
	        s2Slot2.setOnClickListener(sectionTwoListener);
	        s2Slot3.setOnClickListener(sectionTwoListener);
	        
	        s3Option1 = (ImageView) activity.findViewById(R.id.iv_s3_1);
	        s3Option2 = (ImageView) activity.findViewById(R.id.iv_s3_2);
	        s3Option3 = (ImageView) activity.findViewById(R.id.iv_s3_3);
	        s3Option4 = (ImageView) activity.findViewById(R.id.iv_s3_4);
	        s3Option5 = (ImageView) activity.findViewById(R.id.iv_s3_5);
	        s3Slot0 = (ImageView) activity.findViewById(R.id.iv_mps0_s3);
	        s3Slot1 = (ImageView) activity.findViewById(R.id.iv_mps1_s3);
	        s3Slot2 = (ImageView) activity.findViewById(R.id.iv_mps2_s3);
	        s3Slot3 = (ImageView) activity.findViewById(R.id.iv_mps3_s3);
	        // Group s3 also answers section one, just as group s4 below answers section two.
	        s3Option1.setOnClickListener(sectionOneListener);
	        s3Option2.setOnClickListener(sectionOneListener);
	        s3Option3.setOnClickListener(sectionOneListener);
	        s3Option4.setOnClickListener(sectionOneListener);
	        s3Option5.setOnClickListener(sectionOneListener);
	        s3Slot0.setOnClickListener(sectionOneListener);
	        s3Slot1.setOnClickListener(sectionOneListener);
	        s3Slot2.setOnClickListener(sectionOneListener);
	        s3Slot3.setOnClickListener(sectionOneListener);
	        
	        s4Option1 = (ImageView) activity.findViewById(R.id.iv_s4_1);
	        s4Option2 = (ImageView) activity.findViewById(R.id.iv_s4_2);
	        s4Option3 = (ImageView) activity.findViewById(R.id.iv_s4_3);
	        s4Option4 = (ImageView) activity.findViewById(R.id.iv_s4_4);
	        s4Option5 = (ImageView) activity.findViewById(R.id.iv_s4_5);
	        s4Slot0 = (ImageView) activity.findViewById(R.id.iv_mps0_s4);
	        s4Slot1 = (ImageView) activity.findViewById(R.id.iv_mps1_s4);
	        s4Slot2 = (ImageView) activity.findViewById(R.id.iv_mps2_s4);
	        s4Slot3 = (ImageView) activity.findViewById(R.id.iv_mps3_s4);
	        s4Option1.setOnClickListener(sectionTwoListener);
	        s4Option2.setOnClickListener(sectionTwoListener);
	        s4Option3.setOnClickListener(sectionTwoListener);
	        s4Option4.setOnClickListener(sectionTwoListener);
	        s4Option5.setOnClickListener(sectionTwoListener);
	        s4Slot0.setOnClickListener(sectionTwoListener);
	        s4Slot1.setOnClickListener(sectionTwoListener);
	        s4Slot2.setOnClickListener(sectionTwoListener);
	        s4Slot3.setOnClickListener(sectionTwoListener);
	        
	        elementOneOption1 = (ImageView) activity.findViewById(R.id.iv_el_s1_1);
	        elementOneOption2 = (ImageView) activity.findViewById(R.id.iv_el_s1_2);
	        elementOneOption3 = (ImageView) activity.findViewById(R.id.iv_el_s1_3);
	        elementTwoOption1 = (ImageView) activity.findViewById(R.id.iv_el_s2_1);
	        elementTwoOption2 = (ImageView) activity.findViewById(R.id.iv_el_s2_2);
	        elementTwoOption3 = (ImageView) activity.findViewById(R.id.iv_el_s2_3);
	        elementOneOption1.setOnClickListener(sectionOneListener);
	        elementOneOption2.setOnClickListener(sectionOneListener);
	        elementOneOption3.setOnClickListener(sectionOneListener);
	        elementTwoOption1.setOnClickListener(sectionTwoListener);
	        elementTwoOption2.setOnClickListener(sectionTwoListener);
	        elementTwoOption3.setOnClickListener(sectionTwoListener);
	        
	        // The activity's progress dialog is dismissed only on this success branch, just before
	        // the first question is drawn.
	        activity.progressDialog.dismiss();
	        
	        // This call must follow the view lookups, since it draws into questionImage and the
	        // slot views.
	        showQuestion();
        }
	}
	
	/**
	 * Runs only after questionIndex reaches the end, passing the correct count and the total, for
	 * example 7 and 10.
	 */
	private void saveScore() {
		new ResultPage().showResult(activity, score, questions.size());
	}
	
	/**
	 * Puts the right-answer marker on s1Option1 or s2Option1 for the picked section; any other
	 * section number only raises the score.
	 */
	private void showCorrect(int sectionNum) {
		// score counts the correct answers; ResultPage turns it into a percent.
		score++;
		switch (sectionNum) {
			case 1: {
				s1Option1.setImageResource(R.drawable.q_r_1);
				break;
			}
			case 2: {
				s2Option1.setImageResource(R.drawable.q_r_2);
				break;
			}
		}
	}
	
	/**
	 * Marks the picked section with its wrong-answer image, then marks the correct section. An
	 * answer of -1 from an unreadable a tag matches neither case and leaves only the wrong marker.
	 */
	private void showWrong(int sectionNum, int answer) {
		switch (sectionNum) {
			case 1: {
				s1Option1.setImageResource(R.drawable.q_w_1);
				break;
			}
			case 2: {
				s2Option1.setImageResource(R.drawable.q_w_2);
				break;
			}
		}
		switch ( answer ) {
			case 1: {
				s1Option1.setImageResource(R.drawable.q_b_1);
				break;
			}
			case 2: {
				s2Option1.setImageResource(R.drawable.q_b_2);
				break;
			}
		}
	}
	
	/**
	 * Clears one group's four slots so that a shorter string leaves no letters from the previous
	 * question.
	 */
	private void resetSlots 
					(ImageView s0, ImageView s1, 
					 ImageView s2, ImageView s3) {
		s0.setImageResource(R.drawable.mps_empty);
		s1.setImageResource(R.drawable.mps_empty);
		s2.setImageResource(R.drawable.mps_empty);
		s3.setImageResource(R.drawable.mps_empty);
	}
	
	// The last character goes into slot 0; the others fill the remaining slots.
	private void showPinyin
					(final String pinyin, ImageView s0, 
					 ImageView s1, ImageView s2, 
					 ImageView s3) {
		
    	// Lengths other than 2, 3 or 4 leave all four slots empty. Every character must be a key
    	// in charImages, otherwise unboxing the null map value throws.
    	int len = pinyin.length();
    	HashMap<Character, Integer> map = PinyinActivity.charImages;
    	
    	resetSlots(s0, s1, s2, s3);
    	// For a two-character string such as "ab", s0 shows 'b' and s2 shows 'a', while s1 and s3
    	// stay empty.
    	if ( len == 2 ) {
    		s0.setImageResource(map.get(pinyin.charAt(1)));
    		s2.setImageResource(map.get(pinyin.charAt(0)));
    	}
    	else if ( len == 3 ) {
    		s0.setImageResource(map.get(pinyin.charAt(2)));
    		s1.setImageResource(map.get(pinyin.charAt(0)));
    		s3.setImageResource(map.get(pinyin.charAt(1)));
    	}
    	else if ( len == 4 ) {
    		s0.setImageResource(map.get(pinyin.charAt(3)));
    		s1.setImageResource(map.get(pinyin.charAt(0)));
    		s2.setImageResource(map.get(pinyin.charAt(1)));
    		s3.setImageResource(map.get(pinyin.charAt(2)));
    	}

	}
	
	/**
	 * Directory joined with a slash to each question's image path in showQuestion.
	 */
	private String imageDir;
	
	/**
	 * One parsed question. options row 0 comes from the s1 tags and row 1 from the s2 tags. answer
	 * is the parsed a value, or -1 when that value did not parse as an integer.
	 */
	@SuppressWarnings("unused")
	private class PhraseQuestion {
		String imagePath; 
		String[][] options;
		int answer;
		
		PhraseQuestion(String imagePath, String[][] options, int answer) {
			this.imagePath = imagePath;
			this.options = options;
			this.answer = answer;
		}
	}
	
	/**
	 * Fills questions from each Question tag in src, reading a q image path, two s1 and two s2
	 * options, and an a answer; the code treats endIndex -1 as not found. A bad question still
	 * gets added and parsing goes on, but the false flag rejects the whole set.
	 */
	private boolean parseQuestions(String src) {
		questions = new ArrayList<PhraseQuestion>();
		
		boolean parsingOk = true;
		
		TagParser parser = new TagParser();
		TagMatch questionTag = null, tag = null;

		do {
			int row, col;
			questionTag = parser.findTagContent("Question", src);
			if ( questionTag.endIndex != -1 ) {
				String imagePath;
				
				tag = parser.findTagContent("q", questionTag.content);
				imagePath = tag.content;
						
				// The options array is fixed at 2x2. Fewer than two s1 and two s2 options, or an s3
				// tag, fail the parse.
				String options[][] = new String[2][2];
				// Row 1, column 0 is the first s1 slot.
				row = 1; col = 0;
				String remaining = questionTag.content;
				// Tags are consumed left to right by cutting remaining after each match. The order in
				// the source becomes the order s1 col0, s1 col1, s2 col0, s2 col1.
				while (true) {
					tag = parser.findTagContent("s" + row, remaining);
					// Trace with tags s1, s1, s2, s2: col reaches 2 and row becomes 2, then col
					// reaches 2 again and row becomes 3. The next lookup is for s3, finds none,
					// and leaves parsingOk unchanged.
					if ( tag.endIndex == -1 || row == 3 ) {
						if ( row != 3 || tag.endIndex != -1 ) {
							parsingOk = false;
						}
						break;
					}
					options[row-1][col++] = tag.content;
					remaining = remaining.substring(tag.endIndex);
					
					if ( col == 2 ) {
						col = 0;
						row++;
					}
				}
				
				int answer;
				// The answer is searched in the whole question body, not in remaining. Any parse
				// exception gives -1, which neither listener accepts as correct.
				tag = parser.findTagContent("a", questionTag.content);
				try { 
					answer = Integer.parseInt(tag.content);
				} catch ( Exception e ) { answer = -1; }
				
				PhraseQuestion question = 
					new PhraseQuestion(imagePath, options, answer);
				questions.add(question);
				
				// Cutting src past this Question's end lets the next pass find the following one.
				src = src.substring(questionTag.endIndex);
			}
			else {
				break;
			}
		} while ( true );
	
		// Returns false when src holds no Question tag, or when any question had a bad option
		// list.
		return parsingOk && !questions.isEmpty();
	}
	
	/**
	 * Restores the prompt images over the markers that showCorrect and showWrong left on s1Option1
	 * and s2Option1.
	 */
	private void showPrompts() {
		s1Option1.setImageResource(R.drawable.q_1);
		s2Option1.setImageResource(R.drawable.q_2);
	}
	
	private void nextQuestion() {
		questionIndex++;
		
		(new Handler()).postDelayed(new Runnable() {		
					public void run() {
						showPrompts();
						// After the last question, such as the tenth of ten, questionIndex equals
						// the size, and the result page is shown instead of another question.
						if ( questionIndex == questions.size() )  {
							saveScore();
						}
						else {
							showQuestion();
						}
					}
				}, 
				1000);
	}
	
	private void showQuestion() {
		// Requires questionIndex < questions.size(); a set with no questions fails to parse.
		currentQuestion = questions.get(questionIndex);
		// Drawable.createFromPath returns null for a file it cannot decode, which leaves the image
		// view empty.
		questionImage.setImageDrawable
			(Drawable.createFromPath(imageDir + "/" + currentQuestion.imagePath));
		questionImage.setAdjustViewBounds(true);
		
		// Row 0 (section one) fills groups s1 and s3, and row 1 (section two) fills groups s2 and
		// s4, matching the listeners wired in the constructor.
		showPinyin(currentQuestion.options[0][0], 
				   s1Slot0, s1Slot1, s1Slot2, s1Slot3);
		showPinyin(currentQuestion.options[1][0], 
				    s2Slot0, s2Slot1, s2Slot2, s2Slot3);
		showPinyin(currentQuestion.options[0][1], 
				    s3Slot0, s3Slot1, s3Slot2, s3Slot3);
		showPinyin(currentQuestion.options[1][1], 
				    s4Slot0, s4Slot1, s4Slot2, s4Slot3);
	}

}
