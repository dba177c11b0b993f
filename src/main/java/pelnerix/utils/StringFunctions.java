package pelnerix.utils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;

import pelnerix.uvp.main.UVP4j;

/**
 * Static string helpers used by the dto's, dao's, imports and pages.
 */
public class StringFunctions {

	/**
	 * SQL string literal: the text between single quotes, embedded quotes doubled.
	 */
	public static String QuotedStr(String s) {
		return "'" + getNullableString(s).replace("'", "''") + "'";
	}

	/**
	 * "J" for true, "N" for false.
	 */
	public static String convertBooleanToString(boolean b) {
		return b ? "J" : "N";
	}

	/**
	 * "1" (a database flag) and "J" are true; null, "" and anything else are false.
	 */
	public static boolean getNullableBoolean(String s) {
		return "1".equals(s) || "J".equals(s);
	}

	/**
	 * A yyyy-MM-dd text (a date column or a json date) as a date; null or "" gives null.
	 */
	public static Date getNullableDate(String s) {
		if (s == null || s.trim().equals("")) return null;
		try {
			return new SimpleDateFormat("yyyy-MM-dd").parse(s.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * The number with its decimals and without trailing zeros: 12.5 gives "12.5", 3 gives "3".
	 */
	public static String getNullableDoubleNotRound(double d) {
		return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
	}

	/**
	 * The number rounded to a whole number: 12.0 gives "12".
	 */
	public static String getNullableDoubleRound(double d) {
		return Long.toString(Math.round(d));
	}

	public static String getNullableString(String s) {
		return s == null ? "" : s;
	}

	/**
	 * True when the text holds one or more digits and nothing else.
	 */
	public static boolean isNumeriek2(String s) {
		return s != null && s.trim().matches("[0-9]+");
	}

	public static String openXMLBestand() {
		return openBestand("*.xml");
	}

	public static String openXLSBestand() {
		return openBestand("*.xls");
	}

	public static String openCSVBestand() {
		return openBestand("*.csv");
	}

	/**
	 * The chosen path, or "" when the dialog is cancelled.
	 */
	private static String openBestand(String filter) {
		FileDialog dialog = new FileDialog(UVP4j.getShell(), SWT.OPEN);
		dialog.setFilterExtensions(new String[] { filter, "*.*" });
		return getNullableString(dialog.open());
	}

	public static String openFolder() {
		return getNullableString(new DirectoryDialog(UVP4j.getShell()).open());
	}

	public static String padLeft(String s, int length, char pad) {
		StringBuilder sb = new StringBuilder(getNullableString(s));
		while (sb.length() < length) {
			sb.insert(0, pad);
		}
		return sb.toString();
	}

	public static String capitalize(String s) {
		if (s == null || s.isEmpty()) return getNullableString(s);
		return s.substring(0, 1).toUpperCase() + s.substring(1);
	}

	public static String stripSpaces(String s) {
		return getNullableString(s).replace(" ", "");
	}
}
