package com.velterix.lib;

import android.icu.text.Transliterator;

/**
 * Simplified to Traditional Chinese characters, by the platform's ICU transliterator.
 */
public class GBK2BIG5 {

	public static String toTraditional(String s) {
		return Transliterator.getInstance("Simplified-Traditional").transliterate(s);
	}
}
