/*
 * Converts one numbered-tone pinyin syllable such as "zhang1" into a Bopomofo string that ends in
 * a tone mark, and maps each output character to a drawable resource id. toBopomofo reads the tone
 * digit first, then lookupInitial (helped by buildSyllable for z, c and s) returns a Syllable
 * giving the initial symbol, how many leading letters it used and whether a final follows. The
 * rest of the string, which still ends in the tone digit, goes to the append*Form method picked by
 * its first letter. When any step rejects the spelling, toBopomofo returns null.
 * loadSymbolDrawables has a key for each character toBopomofo can emit.
 */
package dormerix.pinyin.bopomofo;

import java.util.HashMap;

import dormerix.pinyin.R;

public class BopomofoConverter {

	/**
	 * Result of the initial lookup; symbol is appended only when skip is above zero, and the mode
	 * fields matter only when the final starts with u.
	 */
	private class Syllable
	{
		char symbol;
		/**
		 * Number of leading letters taken by the initial: 0 means there is no initial (for example
		 * a, e, o, i, u, w or y starts) and -1 marks rejected input.
		 */
		int skip;
		/**
		 * False for zhi, chi, shi, zi, ci, si and ri, whose Bopomofo is the initial symbol alone
		 * followed by the tone mark.
		 */
		boolean hasFinal;
		/**
		 * These select the u-final variant in appendUForm: mode1 for a bare u, mode2 for un and
		 * mode3 for uan. A value of 1 gives the ㄨ form, 2 gives the ㄩ form, 3 (mode1 only) gives
		 * ㄨ, and 0 rejects. For example j, q and x carry 2,2,2, so "jun4" becomes ㄐㄩㄣˋ, while b,
		 * p, m and f carry 1,0,0, so "bun1" is rejected.
		 */
		int mode1, mode2, mode3;

		Syllable(char symbol, int skip, boolean hasFinal, int mode1, int mode2, int mode3)
		{
			this.symbol = symbol;
			this.skip = skip;
			this.hasFinal = hasFinal;
			this.mode1 = mode1;
			this.mode2 = mode2;
			this.mode3 = mode3;
		}
	}

	/**
	 * Shared by z, c and s: syb1 is the symbol for the zh, ch or sh spelling and syb2 the one for
	 * the plain letter. Lengths include the tone digit. "zhi1" (length 4) gives skip 3 and no
	 * final; "zi1" (length 3) gives skip 2; "zhang1" gives skip 2 and leaves the final "ang1".
	 */
	private Syllable buildSyllable(String py, char syb1, char syb2)
	{
		if (py.length() <= 2)
		{
			// error
			return new Syllable(' ', -1, false, 0, 0, 0);
		}
		if (py.charAt(1) == 'h') // zh, ch, sh
		{
			if (py.length() < 4)
			{
				// error
				return new Syllable(' ', -1, false, 0, 0, 0);
			}
			// An i after zh, ch or sh must be followed directly by the tone digit; any longer
			// spelling is rejected.
			if (py.charAt(2) == 'i') // zhi, chi, shi
			{
				if (py.length() != 4)
				{
					// error
					return new Syllable(' ', -1, false, 0, 0, 0);
				}
				else
				{
					return new Syllable(syb1, 3, false, 1, 1, 1);
				}
			}
			else
			{
				return new Syllable(syb1, 2, true, 1, 1, 1);
			}
		}
		else // z, c, s
		{
			if (py.length() < 3)
			{
				// error
				return new Syllable(' ', -1, false, 0, 0, 0);
			}
			if (py.charAt(1) == 'i') // zi, ci, si
			{
				if (py.length() != 3)
				{
					// error
					return new Syllable(' ', -1, false, 0, 0, 0);
				}
				else
				{
					return new Syllable(syb2, 2, false, 1, 1, 1);
				}
			}
			else
			{
				return new Syllable(syb2, 1, true, 1, 1, 1);
			}
		}
	}

	/**
	 * Switches on the first letter of the full pinyin, tone digit included.
	 */
	private Syllable lookupInitial(String py)
	{
		Syllable syllable;
		switch (py.charAt(0))
		{
		case 'b':
			syllable = new Syllable('ㄅ', 1, true, 1, 0, 0);
			break;
		case 'p':
			syllable = new Syllable('ㄆ', 1, true, 1, 0, 0);
			break;
		case 'm':
			syllable = new Syllable('ㄇ', 1, true, 1, 0, 0);
			break;
		case 'f':
			syllable = new Syllable('ㄈ', 1, true, 1, 0, 0);
			break;
		case 'd':
			syllable = new Syllable('ㄉ', 1, true, 1, 1, 1);
			break;
		case 't':
			syllable = new Syllable('ㄊ', 1, true, 1, 1, 1);
			break;
		case 'n':
			syllable = new Syllable('ㄋ', 1, true, 3, 0, 1);
			break;
		case 'l':
			syllable = new Syllable('ㄌ', 1, true, 3, 1, 1);
			break;
		case 'g':
			syllable = new Syllable('ㄍ', 1, true, 1, 1, 1);
			break;
		case 'k':
			syllable = new Syllable('ㄎ', 1, true, 1, 1, 1);
			break;
		case 'h':
			syllable = new Syllable('ㄏ', 1, true, 1, 1, 1);
			break;
		case 'j':
			syllable = new Syllable('ㄐ', 1, true, 2, 2, 2);
			break;
		case 'q':
			syllable = new Syllable('ㄑ', 1, true, 2, 2, 2);
			break;
		case 'x':
			syllable = new Syllable('ㄒ', 1, true, 2, 2, 2);
			break;
		case 'r':
			// "ri4" (length 3, i second) gives ㄖ with no final, so the result is ㄖˋ; "ren2" gives
			// skip 1 and leaves the final "en2".
			if (py.length() <= 2)
			{
				// error
				syllable = new Syllable(' ', -1, false, 0, 0, 0);
			}
			else
			{
				if (py.charAt(1) == 'i') // ri
				{
					syllable = new Syllable('ㄖ', 2, false, 0, 1, 0);
				}
				else
				{
					syllable = new Syllable('ㄖ', 1, true, 1, 1, 1);
				}
			}
			break;
		case 'z':
			syllable = buildSyllable(py, 'ㄓ', 'ㄗ');
			break;
		case 'c':
			syllable = buildSyllable(py, 'ㄔ', 'ㄘ');
			break;
		case 's':
			syllable = buildSyllable(py, 'ㄕ', 'ㄙ');
			break;
		// Any other first character gets skip 0, so the whole string goes to the final dispatch.
		// There appendIForm and appendUForm reject it, while appendWForm and appendYForm accept
		// only this case.
		default:
			// a, e, i, o, u w y
			syllable = new Syllable(' ', 0, true, 0, 0, 0);
		}

		return syllable;
	}

	/**
	 * Lengths count the tone digit, so 2 means "a" alone. No initial is required, so a bare "ang4"
	 * gives ㄤˋ.
	 */
	private boolean appendAForm(String py, StringBuilder ret)
	{
		if (py.length() == 2) // a
		{
			ret.append('ㄚ');
		}
		else if (py.length() == 3)
		{
			switch (py.charAt(1))
			{
			case 'i':
				ret.append('ㄞ');
				break;
			case 'o':
				ret.append('ㄠ');
				break;
			case 'n':
				ret.append('ㄢ');
				break;
			default:
				return false;
			}
		}
		else if (py.length() == 4)
		{
			if (py.charAt(1) == 'n' && py.charAt(2) == 'g')
			{
				ret.append('ㄤ');
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}

		return true;
	}

	/**
	 * Accepts only w-spelled syllables with no initial (skip 0), replacing w with the ㄨ glide:
	 * "wen2" gives ㄨㄣ and "wu3" gives ㄨ.
	 */
	private boolean appendWForm(String py, StringBuilder ret, int skip)
	{
		if (skip == 0)
		{
			if (py.length() == 3)
			{
				switch (py.charAt(1))
				{
				case 'a':
					ret.append("ㄨㄚ");
					break;
				case 'o':
					ret.append("ㄨㄛ");
					break;
				case 'u':
					ret.append('ㄨ');
					break;
				default:
					return false;
				}
			}
			else if (py.length() == 4)
			{
				String sub = py.substring(1, 3);
				if (sub.equals("ai"))
				{
					ret.append("ㄨㄞ");
				}
				else if (sub.equals("ei"))
				{
					ret.append("ㄨㄟ");
				}
				else if (sub.equals("an"))
				{
					ret.append("ㄨㄢ");
				}
				else if (sub.equals("en"))
				{
					ret.append("ㄨㄣ");
				}
				else
				{
					return false;
				}
			}
			else if (py.length() == 5)
			{
				String sub = py.substring(1, 4);
				if (sub.equals("ang"))
				{
					ret.append("ㄨㄤ");
				}
				else if (sub.equals("eng"))
				{
					ret.append("ㄨㄥ");
				}
				else
				{
					return false;
				}
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}

		return true;
	}

	/**
	 * "ong" needs an initial, so a bare "ong1" is rejected while "dong1" gives ㄉㄨㄥ.
	 */
	private boolean appendOForm(String py, StringBuilder ret, int skip)
	{
		if (py.length() == 2) // o
		{
			ret.append('ㄛ');
		}
		else if (py.length() == 3) // ou
		{
			if (py.charAt(1) != 'u')
			{
				return false;
			}
			ret.append('ㄡ');
		}
		else if (py.length() == 4) // ong
		{
			if (skip == 0 || py.charAt(1) != 'n' || py.charAt(2) != 'g')
			{
				return false;
			}
			ret.append("ㄨㄥ");
		}
		else
		{
			return false;
		}

		return true;
	}

	/**
	 * Covers e, ei, er, en and eng, with or without an initial.
	 */
	private boolean appendEForm(String py, StringBuilder ret)
	{
		if (py.length() == 2) // e
		{
			ret.append('ㄜ');
		}
		else if (py.length() == 3)
		{
			if (py.charAt(1) == 'i')
			{
				ret.append('ㄟ');
			}
			else if (py.charAt(1) == 'r')
			{
				ret.append('ㄦ');
			}
			else if (py.charAt(1) == 'n')
			{
				ret.append('ㄣ');
			}
			else
			{
				return false;
			}
		}
		else if (py.length() == 4) // eng
		{
			if (py.charAt(1) != 'n' || py.charAt(2) != 'g')
			{
				return false;
			}
			ret.append('ㄥ');
		}
		else
		{
			return false;
		}

		return true;
	}

	/**
	 * Requires an initial, because syllables without one that begin with an i sound are spelled
	 * with y and handled by appendYForm. For example "iu" gives ㄧㄡ and "iong" gives ㄩㄥ, so
	 * "xiong2" becomes ㄒㄩㄥˊ.
	 */
	private boolean appendIForm(String py, StringBuilder ret, int skip)
	{
		if (skip == 0)
		{
			return false;
		}
		if (py.length() == 2)
		{
			ret.append('ㄧ');
		}
		else if (py.length() == 3) // ia, ie, iu, in
		{
			switch (py.charAt(1))
			{
			case 'a':
				ret.append("ㄧㄚ");
				break;
			case 'e':
				ret.append("ㄧㄝ");
				break;
			case 'u':
				ret.append("ㄧㄡ");
				break;
			case 'n':
				ret.append("ㄧㄣ");
				break;
			default:
				return false;
			}
		}
		else if (py.length() == 4)
		{
			String sub = py.substring(1, 3);
			if (sub.equals("ao"))
			{
				ret.append("ㄧㄠ");
			}
			else if (sub.equals("an"))
			{
				ret.append("ㄧㄢ");
			}
			else if (sub.equals("ng"))
			{
				// This matches "ing", because substring(1, 3) of "ing1" is "ng".
				ret.append("ㄧㄥ");
			}
			else
			{
				return false;
			}
		}
		else if (py.length() == 5)
		{
			String sub = py.substring(1, 4);
			if (sub.equals("ang"))
			{
				ret.append("ㄧㄤ");
			}
			else if (sub.equals("ong"))
			{
				ret.append("ㄩㄥ");
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}

		return true;
	}

	/**
	 * The a, o and i forms give fixed ㄨ-glide results. A colon marks ü, so "lu:3" becomes ㄌㄩˇ.
	 * Only un, uan and a bare u depend on the initial's mode values.
	 */
	private boolean appendUForm(String py, StringBuilder ret, int skip, int mode1, int mode2, int mode3)
	{
		if (skip == 0)
		{
			return false;
		}
		if (py.length() == 2)
		{
			if (mode1 == 2) // after j, q, x
			{
				ret.append('ㄩ');
			}
			else if (mode1 == 1)
			{
				ret.append('ㄨ');
			}
			else if (mode1 == 3) // after n, l
			{
				ret.append('ㄨ');
			}
			else
			{
				return false;
			}
		}
		else if (py.length() == 3)
		{
			switch (py.charAt(1))
			{
			case 'a':
				ret.append("ㄨㄚ");
				break;
			case 'o':
				ret.append("ㄨㄛ");
				break;
			case 'i':
				ret.append("ㄨㄟ");
				break;
			// Always the ㄩ form, whatever the modes.
			case 'e': // ue
				ret.append("ㄩㄝ");
				break; // jue, que, xue, lue
			case ':': // ü (lü, nü) -> ü
				ret.append('ㄩ');
				break;
			case 'n': // un
				if (mode2 == 1)
				{
					ret.append("ㄨㄣ");
				}
				else if (mode2 == 2)
				{
					ret.append("ㄩㄣ");
				}
				else
				{
					return false;
				}
				break;
			default:
				return false;
			}
		}
		else if (py.length() == 4)
		{
			String sub = py.substring(1, 3);
			if (sub.equals("an")) // quan, juan, xuan, luan
			{
				if (mode3 == 1)
				{
					ret.append("ㄨㄢ");
				}
				else if (mode3 == 2)
				{
					ret.append("ㄩㄢ");
				}
				else
				{
					return false;
				}
			}
			else if (sub.equals("ai"))
			{
				ret.append("ㄨㄞ");
			}
			else
			{
				return false;
			}
		}
		else if (py.length() == 5)
		{
			String sub = py.substring(1, 4);
			if (sub.equals("ang"))
			{
				ret.append("ㄨㄤ");
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}

		return true;
	}

	/**
	 * Accepts only y-spelled syllables with no initial. yu gives ㄩ, yue, yun and yuan take ㄩ
	 * forms, and yong gives ㄩㄥ; the others take ㄧ forms.
	 */
	private boolean appendYForm(String py, StringBuilder ret, int skip)
	{
		if (skip == 0)
		{
			if (py.length() == 3)
			{
				switch (py.charAt(1))
				{
				case 'i':
					ret.append('ㄧ');
					break;
				case 'a':
					ret.append("ㄧㄚ");
					break;
				case 'e':
					ret.append("ㄧㄝ");
					break;
				case 'u':
					ret.append('ㄩ');
					break;
				case 'o':
					ret.append("ㄧㄛ");
					break;
				default:
					return false;
				}
			}
			else if (py.length() == 4) // yao, yan, you, yin, yue, yun
			{
				String sub = py.substring(1, 3);
				if (sub.equals("ao"))
				{
					ret.append("ㄧㄠ");
				}
				else if (sub.equals("an"))
				{
					ret.append("ㄧㄢ");
				}
				else if (sub.equals("ou"))
				{
					ret.append("ㄧㄡ");
				}
				else if (sub.equals("in"))
				{
					ret.append("ㄧㄣ");
				}
				else if (sub.equals("ue"))
				{
					ret.append("ㄩㄝ");
				}
				else if (sub.equals("un"))
				{
					ret.append("ㄩㄣ");
				}
				else
				{
					return false;
				}
			}
			else if (py.length() == 5) // yang, ying, yuan, yong
			{
				String sub = py.substring(1, 4);
				if (sub.equals("ang"))
				{
					ret.append("ㄧㄤ");
				}
				else if (sub.equals("ing"))
				{
					ret.append("ㄧㄥ");
				}
				else if (sub.equals("uan"))
				{
					ret.append("ㄩㄢ");
				}
				else if (sub.equals("ong"))
				{
					ret.append("ㄩㄥ");
				}
				else
				{
					return false;
				}
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}

		return true;
	}

	public String toBopomofo(String pinyin)
	{
		String tone;
		switch (pinyin.charAt(pinyin.length() - 1)) // tone
		{
		case '5':
			tone = "•";
			break;
		case '1':
			tone = "　";
			break;
		case '2':
			tone = "ˊ";
			break;
		case '3':
			tone = "ˇ";
			break;
		case '4':
			tone = "ˋ";
			break;
		default:
			// error;
			return null;
		}

		// Rejects a lone digit such as "3", which would otherwise pass through every switch and
		// return only "ˇ".
		if (pinyin.length() <= 1)
		{
			// error
			return null;
		}

		Syllable syllable = lookupInitial(pinyin);

		StringBuilder ret = new StringBuilder();
		String py = null;

		// -1 comes from the length checks for zh, ch, sh, z, c, s and r.
		if (syllable.skip == -1)
		{
			// error
			return null;
		}

		if (syllable.skip > 0)
		{
			// py keeps the tone digit, which is why every helper's length check counts one more
			// than the letters.
			py = pinyin.substring(syllable.skip, pinyin.length());
			ret.append(syllable.symbol);
		}
		else
		{
			py = pinyin;
		}

		// Syllables such as zhi, zi and ri finish here with no final.
		if (!syllable.hasFinal)
		{
			ret.append(tone);
			return ret.toString();
		}

		switch (py.charAt(0)) // final
		{
		case 'a':
			if (!appendAForm(py, ret))
			{
				// error;
				return null;
			}
			break;
		case 'o':
			if (!appendOForm(py, ret, syllable.skip))
			{
				// error;
				return null;
			}
			break;
		case 'e':
			if (!appendEForm(py, ret))
			{
				// error;
				return null;
			}
			break;
		case 'i':
			if (!appendIForm(py, ret, syllable.skip))
			{
				// error;
				return null;
			}
			break;
		case 'u':
			if (!appendUForm(py, ret, syllable.skip, syllable.mode1, syllable.mode2, syllable.mode3))
			{
				// error;
				return null;
			}
			break;
		case 'y':
			if (!appendYForm(py, ret, syllable.skip))
			{
				// error;
				return null;
			}
			break;
		case 'w':
			if (!appendWForm(py, ret, syllable.skip))
			{
				// error;
				return null;
			}
			break;
		// When the initial used all the letters, as in "m2", py starts with the digit, nothing is
		// added and the result is "ㄇˊ".
		default:
			break;
		}

		ret.append(tone);
		return ret.toString();
	}

	/**
	 * Fills the caller's map; put replaces any earlier value for the same key. The tone marks,
	 * including the full-width space for tone 1, have entries, so every character of a toBopomofo
	 * result can be looked up.
	 */
	public void loadSymbolDrawables(HashMap<Character, Integer> symbolDrawables){
		symbolDrawables.put('ㄅ', R.drawable.mps_b);
		symbolDrawables.put('ㄆ', R.drawable.mps_p);
		symbolDrawables.put('ㄇ', R.drawable.mps_m);
		symbolDrawables.put('ㄈ', R.drawable.mps_f);
		symbolDrawables.put('ㄉ', R.drawable.mps_d);
		symbolDrawables.put('ㄊ', R.drawable.mps_t);
		symbolDrawables.put('ㄋ', R.drawable.mps_n);
		symbolDrawables.put('ㄌ', R.drawable.mps_l);
		symbolDrawables.put('ㄍ', R.drawable.mps_g);
		symbolDrawables.put('ㄎ', R.drawable.mps_k);
		symbolDrawables.put('ㄏ', R.drawable.mps_h);
		symbolDrawables.put('ㄐ', R.drawable.mps_j);
		symbolDrawables.put('ㄑ', R.drawable.mps_q);
		symbolDrawables.put('ㄒ', R.drawable.mps_x);
		symbolDrawables.put('ㄖ', R.drawable.mps_r);
		symbolDrawables.put('ㄓ', R.drawable.mps_zhi);
		symbolDrawables.put('ㄗ', R.drawable.mps_zi);
		symbolDrawables.put('ㄔ', R.drawable.mps_chi);
		symbolDrawables.put('ㄘ', R.drawable.mps_ci);
		symbolDrawables.put('ㄕ', R.drawable.mps_shi);
		symbolDrawables.put('ㄙ', R.drawable.mps_si);
		symbolDrawables.put('ㄩ', R.drawable.mps_u2);
		symbolDrawables.put('ㄨ', R.drawable.mps_u);
		symbolDrawables.put('ㄚ', R.drawable.mps_a);
		symbolDrawables.put('ㄛ', R.drawable.mps_o);
		symbolDrawables.put('ㄟ', R.drawable.mps_i2);
		symbolDrawables.put('ㄝ', R.drawable.mps_e2);
		symbolDrawables.put('ㄣ', R.drawable.mps_n2);
		symbolDrawables.put('ㄠ', R.drawable.mps_au);
		symbolDrawables.put('ㄢ', R.drawable.mps_an);
		symbolDrawables.put('ㄤ', R.drawable.mps_ang);
		symbolDrawables.put('ㄧ', R.drawable.mps_y);
	    symbolDrawables.put('ㄡ', R.drawable.mps_o2);
	    symbolDrawables.put('ㄥ', R.drawable.mps_ng);
	    symbolDrawables.put('ㄞ', R.drawable.mps_i);
	    symbolDrawables.put('ㄜ', R.drawable.mps_e);
	    symbolDrawables.put('ㄦ', R.drawable.mps_er);
	    symbolDrawables.put('ˊ', R.drawable.mps_p2);
		symbolDrawables.put('ˇ', R.drawable.mps_p3);
		symbolDrawables.put('ˋ', R.drawable.mps_p4);
		symbolDrawables.put('•', R.drawable.mps_p5);
		symbolDrawables.put('　', R.drawable.mps_empty);
	}

	
}
