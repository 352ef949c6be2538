/*
 * String constants naming the field identifier, data and record identifier columns.
 */
package cz.zalnevia.magent.product;

public class ExtProduct
{
    public final static String IDField = "IDField";
    public final static String Data = "Data";
    public final static String RecordID = "RecordID";

}
