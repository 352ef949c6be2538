/*
 * Only column name constants for stock movement records; the class has no fields, methods or table
 * of its own.
 */
package cz.zalnevia.magent.stock;

public class StockIO {
			
	public static final String Date = "Date";
	public static final String Type = "Type";
	public static final String State = "State";
	public static final String Label = "Label";
	public static final String Comment = "Comment";
	public static final String IDStock = "IDStock"; 
	public static final String IDDoc = "IDDoc";
	public static final String Flags = "Flags";
	
}
