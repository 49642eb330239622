/*
 * Converts the default locale's country code, upper-cased, into a fixed integer for one of eleven
 * listed countries.
 */
package com.quatador.libs.util;

import java.util.Locale;

public class LocaleUtils {


	public static int getCurrentFenvelinCountryNumber()
	{
		String countrycode = Locale.getDefault().getCountry().toUpperCase();
		// The tests run in order, and any code not in the table falls through to -1.
		int ret = countrycode.equals("BE") ? 5 :
			countrycode.equals("FR") ? 1 :
			countrycode.equals("GB") ? 183 :
			countrycode.equals("DE") ? 24 :
			countrycode.equals("NL") ? 172 :
			countrycode.equals("IT") ? 2 :
			countrycode.equals("CA") ? 41 :
			countrycode.equals("IE") ? 4 :
			countrycode.equals("LU") ? 127 :
			countrycode.equals("CH") ? 3 :
			countrycode.equals("ES") ? 69 : -1;
		
		return ret;
	}
	
	
}
