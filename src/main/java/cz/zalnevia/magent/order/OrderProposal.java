/*
 * Stores proposed products per client in tblOrderProposal and copies them into an Order.
 * addProduct inserts a client-product row with quantity 1 only when no such row exists.
 * addSelectionToOrder copies the chosen products, and addToOrder copies all of the client's rows.
 * Both report progress to an optional task and restore the order's discount id at the end.
 */
package cz.zalnevia.magent.order;

import android.content.ContentValues;
import cz.zalnevia.magent.EtcKt;
import android.database.Cursor;
import android.os.Bundle;

import cz.zalnevia.magent.core.Db;
import cz.zalnevia.magent.sql.SQLiteBackgroundTask;

import java.util.ArrayList;

public class OrderProposal
{
    public static final String IDClient    = "IDClient";
    public static final String IDProduct   = "IDProduct";
    public static final String IDDiscount  = "IDDiscount";
    public static final String OrderPcs    = "OrderPcs";
    public static final String UnitPrice   = "UnitPrice";
    public static final String Comment     = "Comment";
    public static final String InclVAT     = "InclVAT";
    public String       mIDClient;

    public OrderProposal(String idClient)
    {  mIDClient=idClient; }

    public static OrderProposal getOrderProposal(String idClient)
    { return new OrderProposal(idClient); }

    public void addProduct(String idProduct)
    {
        int propCount =
        Db.INSTANCE.fetchInt("select count(sqlite_rowid) from tblOrderProposal where IDClient=? and IDProduct=?",mIDClient,idProduct);

        // The count check makes repeated calls for the same product insert only one row.
        if(propCount==0) {
            ContentValues orderProposalCVs=new ContentValues();
            orderProposalCVs.put(IDClient,mIDClient);
            orderProposalCVs.put(IDProduct,idProduct);
            orderProposalCVs.put("OrderPCS","1");
            Db.INSTANCE.insert("tblOrderProposal",null,orderProposalCVs);
        }
    }


    public void addSelectionToOrder(Order order,ArrayList<String> idProductList,SQLiteBackgroundTask<?> task)
    {
        // Saved so each product can apply its own discount id while the order still ends with its
        // original one.
        String defaultIDDiscount = order.mIDDiscount;

        int nRec=idProductList.size();
        int nProc=0;
        for(String idProductStr: idProductList) {

            // The type string maps the selected columns by position: IDProduct and IDDiscount as
            // strings, OrderPcs and UnitPrice as doubles, and InclVAT as boolean. UnitPrice is
            // always selected as null.
            Bundle proposalItem=Db.INSTANCE.fetchBundleTyped("string:string:double:double:boolean","select IDProduct,IDDiscount,OrderPcs,null as UnitPrice,InclVAT from tblOrderProposal where IDClient=? and IDProduct=?",mIDClient,idProductStr);
            String idDiscount=proposalItem.getString(IDDiscount);
            Double orderPcs=Db.INSTANCE.getBundleDouble(proposalItem,OrderPcs);
            Double unitPrice=Db.INSTANCE.getBundleDouble(proposalItem,UnitPrice);
            boolean inclVAT=proposalItem.getBoolean(InclVAT);

            // A non-empty discount id from the proposal row replaces the order's for this product;
            // otherwise the saved default applies.
            if(!EtcKt.isnull(idDiscount))  order.mIDDiscount=idDiscount; else  order.mIDDiscount=defaultIDDiscount;
            // A missing quantity defaults to 1.
            order.addProduct(idProductStr,EtcKt.isnull(orderPcs) ? 1 : orderPcs,unitPrice,inclVAT,null,true);

            // The post-increment reports 0 to n-1 out of n; for example, three products report 0,
            // 1 and 2 out of 3.
            if(task!=null) task.updateProgress(nProc++,nRec);
        }
        order.mIDDiscount=defaultIDDiscount;
    }

    public void addToOrder(Order order,SQLiteBackgroundTask<?> task)
    {
        String defaultIDDiscount = order.mIDDiscount;

        Cursor orderProposalCursor=
        Db.INSTANCE.getCursor("select IDProduct,IDDiscount,OrderPcs,null as UnitPrice,InclVAT from tblOrderProposal where IDClient=?",mIDClient);
        if(orderProposalCursor!=null) {

            // Here the row's discount id goes straight to addProduct rather than through
            // mIDDiscount.
            int nRec=orderProposalCursor.getCount(),nProc=0;

            // The first row is read before moveToNext, so a non-null cursor is expected to sit on
            // its first row.
            do {
                Bundle proposalItem=Db.INSTANCE.populateBundleTyped(orderProposalCursor,"string:string:double:double:boolean");
                String idProduct = proposalItem.getString(IDProduct);
                String idDiscount=proposalItem.getString(IDDiscount);
                Double orderPcs=Db.INSTANCE.getBundleDouble(proposalItem,OrderPcs);
                Double unitPrice=Db.INSTANCE.getBundleDouble(proposalItem,UnitPrice);
                boolean inclVAT=proposalItem.getBoolean(InclVAT);
                order.addProduct(idProduct,EtcKt.isnull(orderPcs) ? 1 : orderPcs,unitPrice,inclVAT,idDiscount,true);
                if(task!=null) task.updateProgress(nProc++,nRec);
            }
            while(orderProposalCursor.moveToNext());
            orderProposalCursor.close();
        }
        // Restores the discount id saved at entry, so the order keeps it once the copy finishes.
        order.mIDDiscount=defaultIDDiscount;
    }
}
