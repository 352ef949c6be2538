/*
 * String constants naming the fields of an order receivable, such as identifiers, dates, totals
 * and payment status. The class keeps no state, and its constructor does nothing.
 */
package cz.zalnevia.magent.order;

public class Receivable
{
    public final static String IDOrder = "IDOrder";
    public final static String IDClient = "IDClient";
    public final static String IDVisit = "IDVisit";
    public final static String Comment = "Comment";
    public final static String DatePayed = "DatePayed";
    public final static String DateDue = "DateDue";
    public final static String Total = "Total";
    public final static String NotPayed = "NotPayed";
    public final static String NotAcked = "NotAcked";

    /**
     * Names for the payment type, issue date and currency, kept apart from the fields above.
     */
    public final static String IDPaymentType = "IDPaymentType";
    public final static String DateIssue = "DateIssue";
    public final static String IDCurrency = "IDCurrency";

    public Receivable()
    {
    }


}
