/*
 * Lists one client's orders. A query template yields a row colour, a sync state, the order number,
 * a summed total and a date, and search, filter and sort specs are handed to a QueryController.
 * The list reloads on every resume through mTask, whose background step runs the query with the
 * client id. Editing id 0 starts a new order for the client and visit. Other edits go to the base
 * class, and deletes go to Order.
 */
package cz.zalnevia.magent.order;

import android.content.Context;
import cz.zalnevia.magent.EtcKt;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import cz.zalnevia.magent.core.Db;
import cz.zalnevia.magent.core.Metadata;
import cz.zalnevia.magent.data.Options;
import cz.zalnevia.magent.fragment.FragmentListBase;
import cz.zalnevia.magent.ordernew.FragmentOrderDetailNew;
import cz.zalnevia.magent.ordernew.FragmentOrderListNew;
import cz.zalnevia.magent.sql.QueryController;

public class FragmentOrderHistory extends FragmentListBase
{
    static final String          table_name="tblOrder";
    static final String          search="o.IDOrder;o.Comment";

    /**
     * _orderState is 0 for replicated rows, 2 for unsynced rows with ROWSTAT B, and 1 otherwise.
     * _row3 adds the VAT bases, VAT totals and rounding, counting nulls as 0. TotalVAT1 is
     * included only if Metadata reports the column when the class loads.
     */
    static final String query= "select o.sqlite_rowid as _id,case when o.ROWSTAT='B' then 'green' when o.ROWSTAT='S' then 'red' end as _color,"
                              +"case when o.Replicated='True' or o.Replicated = '1' then 0 when "
                              +"o.SYNCSTAT='N' and o.ROWSTAT='B' then 2 else 1 end as _orderState,"
                              +"COALESCE(o.IDOrderType||' ','')||o.IDOrder as _row1,"
                              +"COALESCE(BaseVAT1,0.0)+COALESCE(BaseVAT2,0.0)+COALESCE(BaseVAT3,0.0)+"
                              +(Metadata.INSTANCE.existsColumn("TotalVAT1",table_name) ? "COALESCE(TotalVAT1,0.0)+" : "")
                              +"COALESCE(TotalVAT2,0.0)+COALESCE(TotalVAT3,0.0) +COALESCE(TotalRounding,0.0) as _row3,"
                              +"o.Comment as _row2, strftime($DATEFMT$,o.IssueDate) as _row4 "
                              +"from tblOrder o LEFT JOIN tblClient c on o.IDClient=c.IDClient where o.IDClient=? $AND_EXP$";

    public final static String   filter="Typ Dokladu:o.IDOrderType:select distinct IDOrderType as _id,IDOrderType as _row1 from tblOrder;";
    public final static String   order="Datum Dokladu:o.IssueDate:strftime('%Y.%m',o.IssueDate):strftime($MONTHYEARFMT$,o.IssueDate):desc;"
                                     + "Typ Dokladu:o.IDOrderType,o.IssueDate:o.IDOrderType:o.IDOrderType;";
    final static String          key="order_history_list";

    public static class FragmentFilterOrderHistoryList extends QueryController.FragmentFilter
    {public FragmentFilterOrderHistoryList()
    {
        super(key, search, filter);
    }
    }

    public FragmentOrderHistory()
    { mQueryController=new QueryController(this,table_name,query,search,key,filter,order,FragmentFilterOrderHistoryList.class);
      mPersistentKey="order_history_list";
      mCtxDetailEditor=FragmentOrderDetailNew.class; }

    public boolean isActionEnabled(int itemId)
    { if(21==itemId) {
        final String addressType=getArgumentString("_ARGS_AddressType");
        
        if(!EtcKt.isnull(Options.INSTANCE.getInt("Forms\\form_client_list\\SelectOnlyBranches")) && Db.INSTANCE.equalsObjects(addressType,"F")) return false;
      }
      return super.isActionEnabled(itemId);
    }

  @Override
  public void onResume()
  { mTask.execute();
    super.onResume();
    }

  public Cursor doInBackground(Object ... args)
  {  String idClient=getArgumentString("_ARGS_IDClient");
     // A missing client id is replaced by an empty string, so the single placeholder is still
     // bound.
     if(idClient==null) idClient="";
     return mQueryController.executeQuery(idClient); }

    public void onItemEdit(int itemId,long idd,Bundle args)
    { if (0==idd) {
        final String  idClient=getArgumentString("_ARGS_IDClient");
        final AppCompatActivity activity=getAppCompatActivity();
        final String  idVisit=getArgumentString("_ARGS_IDVisit");
        if(Order.canAppend(activity)) FragmentOrderListNew.Companion.startNewOrder(activity,idClient,null,null,null,idVisit,null,false, FragmentOrderDetailNew.class);
      }
      else super.onItemEdit(itemId,idd,args);
    }

    public void  onItemDelete(Object key,boolean isNode)
    { Order.deleteOrder((Long)key); }

    protected void onBindView(View view,Context context,Cursor cursor)
    {    FragmentOrderList.bindOrderView(view,context,cursor);
         super.onBindView(view,context,cursor); }

}
