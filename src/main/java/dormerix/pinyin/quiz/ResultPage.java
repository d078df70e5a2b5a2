package dormerix.pinyin.quiz;

import android.widget.TextView;

import dormerix.pinyin.LearnModeActivity;
import dormerix.pinyin.R;

/**
 * Shows the finished quiz's score, the percent of questions answered correctly, on the learn-mode
 * screen.
 */
public class ResultPage {
	public void showResult(LearnModeActivity activity, int correct, int total) {
		int score = correct * 100 / total;
		activity.setContentView(R.layout.result);
		activity.setTitle(R.string.result_title);
		TextView scoreText = (TextView) activity.findViewById(R.id.tv_score);
		scoreText.setText(activity.getString(R.string.result_score, score));
	}
}
