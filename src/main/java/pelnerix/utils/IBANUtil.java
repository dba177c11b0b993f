package pelnerix.utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IBANUtil {

	private static final BigDecimal NINETYSEVEN = BigDecimal.valueOf(97);

	private static final SimpleDateFormat iso8601_datetimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss");
	static {
		iso8601_datetimeFormat.setLenient(false);
	}
	
	private static final SimpleDateFormat iso8601_dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	public static boolean isValidBic(String bic) {
		return true;
	}
	
	
	/**
	 * "0" and empty count as valid. Otherwise the length must be 15-32, the country must be NL, DE
	 * or BE, and the mod-97 remainder must be 1.
	 */
	public static boolean isValidIban(String iban) {
		if (iban != null && (iban.equals("0") || iban.isEmpty())) return true;

		if (iban == null || iban.length() < 15 || iban.length() > 32)
			return false;
		String countryCode = iban.substring(0, 2);

		if (!isValidCountry(countryCode))
			return false;

		int checksum = checksum(iban);

		return (checksum == 1);
	}

	private static boolean isValidCountry(String countryCode) {
		if (countryCode == null || countryCode.length() != 2)
			return false;
		if (!Character.isLetter(countryCode.charAt(0))
				|| !Character.isLetter(countryCode.charAt(1)))
			return false;

		return countryCode.equals("NL") || countryCode.equals("DE") || countryCode.equals("BE"); 
	}

	/**
	 * Moves the first four characters to the end and turns letters into two digits (A=10 … Z=35)
	 * before taking mod 97. Lowercase is accepted. Any other character returns -1, which never
	 * passes the check.
	 */
	private static int checksum(String iban) {
		/* IBAN number is of the form:
		 * "Two letter country code" "Two check digits" "sequence of numbers and/or letters up to 30 character long"
		 * In the check procedure we permute the IBAN into digits only.
		 * The check is a modulo 97 test with the remainder to be 1.
		 */
		String tmp = (iban.substring(4) + iban.substring(0, 4)).toUpperCase();
		
		// the upper case IBAN
		StringBuilder digits = new StringBuilder();
		// for each character
		for (int i = 0; i < tmp.length(); i++) {
			char c = tmp.charAt(i);
			// digits are OK
			if (c >= '0' && c <= '9') {
				digits.append(c);
			} else if (c >= 'A' && c <= 'Z') {
				// letters are translated as digit pairs, A = 10.
				int n = c - 'A' + 10;
				// 'N' is 23, so "23" is appended.
				digits.append((char) ('0' + n / 10)).append((char) ('0' + n % 10));
			} else {
				// invalid character
				return -1;
			}
		}
		
		// calculate modulo
		BigDecimal n = new BigDecimal(digits.toString());
		int remainder = n.remainder(NINETYSEVEN).intValue();
		return remainder;
	}
	
	private static String fixChecksum(String ibanTemplate) {
		int remainder = checksum(ibanTemplate); 
		// With "00" in the check-digit place, 98 minus the remainder gives the check digits. A
		// remainder of 91 gives "07".
		String pp = StringFunctions.padLeft(String.valueOf(98 - remainder), 2, '0');
		// put correct checksum in the number
		return ibanTemplate.substring(0, 2) + // country code
		pp + // checksum
		ibanTemplate.substring(4);
	}
	
	
	   
	/**
	 * Rounds to the nearest cent, so 1.5 gives 150.
	 */
	public static long convertToCents(double bedrag) {
		// bedrag in hele eenheden wordt omgezet naar centen (hele
		// eenheden!)
		return Math.round(bedrag * 100);
	}
	
	public static String getCurrentDateTimeInIsoDateFormat() {

		Date n = new Date();
		return  iso8601_datetimeFormat.format(n);

	}
	
	public static String getRequestCollectionDate() {

		// Tomorrow at midnight, formatted yyyy-MM-dd.
		Date collectionDate =  DateFunctions.tomorrowDate();
		return iso8601_dateFormat.format(collectionDate);

	}

	public static String formatDate(Date date) {
		return  iso8601_dateFormat.format(date);
	}

}
