package pelnerix.utils;

import java.util.Comparator;

public class RowComparatorString implements Comparator {
	private int column;

	public RowComparatorString(int col) {
		column = col;
	}

	/**
	 * Sorts descending by the text of column, ignoring case, like the other row comparators.
	 * Null cells count as "".
	 */
	public int compare(Object obj1, Object obj2) {
		String[] row1 = (String[]) obj1;
		String[] row2 = (String[]) obj2;
		return StringFunctions.getNullableString(row2[column]).compareToIgnoreCase(StringFunctions.getNullableString(row1[column]));
	}
}
