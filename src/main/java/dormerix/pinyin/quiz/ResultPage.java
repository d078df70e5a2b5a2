package dormerix.pinyin.quiz;

import android.widget.TextView;

import dormerix.pinyin.LearnModeActivity;
import dormerix.pinyin.R;

/**
 * Shows the finished quiz's score on the learn-mode screen.
 */
public class ResultPage {
	public void showResult(LearnModeActivity activity, int score) {
		activity.setContentView(R.layout.result);
		activity.setTitle(R.string.result_title);
		TextView scoreText = (TextView) activity.findViewById(R.id.tv_score);
		scoreText.setText(activity.getString(R.string.result_score, score));
	}
}
