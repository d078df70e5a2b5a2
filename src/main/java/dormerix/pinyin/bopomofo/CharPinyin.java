/*
 * Looks up the pinyin readings of one Chinese character through pinyin4j, formatted with tone
 * numbers (as in "zhong1") to match what BopomofoConverter.toBopomofo expects. getPinyinList wraps
 * getPinyins and lowercases each reading.
 */
package dormerix.pinyin.bopomofo;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;

public class CharPinyin {

	private HanyuPinyinOutputFormat outputFormat;
	/**
	 * Holds the last lookup's result between calls.
	 */
	private String[] pinyins;
	
	public CharPinyin(){
		outputFormat = new HanyuPinyinOutputFormat();
		outputFormat.setToneType(HanyuPinyinToneType.WITH_TONE_NUMBER);
		pinyins = null;
		
	}
	
	/****
	 * 
	 * @param aCh
	 * @return 漢字字元的拼音陣列
	 */
	public String[] getPinyins(char aCh){
		try {
			// If this throws, the method returns whatever the field held from the previous call,
			// or null before any successful lookup.
			pinyins = PinyinHelper.toHanyuPinyinStringArray(aCh, outputFormat);
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
		}
		return pinyins;
	}
	
	/****
	 * 
	 * @param aCh
	 * @return 漢字字元的拼音ArrayList
	 */
	public ArrayList<String> getPinyinList(char aCh){
		ArrayList<String> pinyinList = new ArrayList<String>();
		String[] str = getPinyins(aCh);
		// Returns null rather than an empty list when no readings exist.
		if(str == null) return null;
		for(int i=0; i<str.length; i++){
			pinyinList.add(str[i].toLowerCase());
		}
		return pinyinList;
	}
}
