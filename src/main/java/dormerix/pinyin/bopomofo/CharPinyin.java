package dormerix.pinyin.bopomofo;

import a.a.a.a.c;

import java.util.ArrayList;

/**
 * Wraps a character-to-pinyin lookup; the last result is kept in a field, so one instance is not
 * meant to be shared between threads.
 */
public class CharPinyin {

	private a.a.a.a.b converter;
	private String[] pinyins;
	
	public CharPinyin(){
		converter = null;
		converter = new a.a.a.a.b();
		converter.a(c.a);
		pinyins = null;
		
	}
	
	/****
	 * 
	 * @param aCh
	 * @return 漢字字元的拼音陣列
	 */
	public String[] getPinyins(char aCh){
		try {
			// If this call throws, the array from the previous call is returned unchanged, or null
			// if no call has succeeded yet.
			pinyins = a.a.a.c.a(aCh, converter);
		} catch (a.a.a.a.a.a_2 e) {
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
		// A null array yields null rather than an empty list, so callers must check for null.
		if(str == null) return null;
		for(int i=0; i<str.length; i++){
			pinyinList.add(str[i].toLowerCase());
		}
		return pinyinList;
	}
}
