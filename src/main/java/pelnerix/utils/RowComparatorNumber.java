/*
 * Compares String[] rows by the integer value of one column in descending order, so a sort puts
 * the largest value first. Null or empty cells are written back into the row as "0" before
 * parsing, which changes the caller's arrays.
 */
package pelnerix.utils;

import java.util.Comparator;

public class RowComparatorNumber implements Comparator {
	private int column;
	
  	public RowComparatorNumber(int col)  {
	    column = col;
  	}

  	public int compare(Object obj1, Object obj2) {
  		int r1, r2;
  		String[] row1 = (String[])obj1;
  		String[] row2 = (String[])obj2;

  		if (row1[column] == null) row1[column] = "0";
  		if (row2[column] == null) row2[column] = "0";
  		if (row1[column].equals("")) row1[column] = "0";
  		if (row2[column].equals("")) row2[column] = "0";
  		
  		// Integer parsing rejects decimals, so a cell such as "1.5" throws NumberFormatException;
  		// comparing "5" with "12" returns 1, so "12" comes first.
  		r1 = Integer.parseInt(row1[column]);
  		r2 = Integer.parseInt(row2[column]);
    
  		if (r1 < r2) 
  			return 1;

  		if (r1 > r2)
  			return -1;

  		return 0;
  	}
}
