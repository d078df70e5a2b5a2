/*
 * Mutable record of one question set: an int id plus title, subtitle, English title, type, date
 * and file strings, matching the seven columns QuestionSetDao stores.
 */
package dormerix.pinyin.quiz;

public class LearnItem {
	public int id;
	public String title;
	public String subtitle;
	public String englishTitle;
	public String type;
	public String date;
	public String file;
	
	public LearnItem(int id, 
			String title, String subtitle, String englishTitle,
			String type, String date, String file)
	{
		this.id = id;
		this.title = title;
		this.subtitle = subtitle;
		this.englishTitle = englishTitle;
		this.type = type;
		this.date = date;
		this.file = file;
	}
}
