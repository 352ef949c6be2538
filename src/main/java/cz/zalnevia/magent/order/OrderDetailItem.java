/*
 * Maps one tblOrderDetailItem row, keyed by order, product and item ids, to fields and back.
 * initialize reads the columns through the base class's helper, and collect writes them back under
 * the same column names. Static helpers build an unsaved instance, load one by the three keys, or
 * delete rows matching them.
 */
package cz.zalnevia.magent.order;

import android.content.ContentValues;

import cz.zalnevia.magent.core.BO;
import cz.zalnevia.magent.core.Db;
import cz.zalnevia.magent.core.EntityQuery;
import cz.zalnevia.magent.sql.SQLiteDateTime;

public class OrderDetailItem extends BO
{  public static final String IDOrder      ="IDOrder",
                              IDProduct    ="IDProduct",
                              IDItem       ="IDItem",
                              Count        ="Count",
                              Comment      ="Comment",
                              Expiration   ="Expiration";

  public SQLiteDateTime mExpiration;
  public String         mIDOrder
                       ,mIDProduct
                       ,mIDItem
                       ,mComment;
  public Double         mCount;

  /**
   * Only the keys and the expiration are set; count and comment stay null and nothing is written
   * to the database.
   */
  public static OrderDetailItem createFor(String idOrder,String idProduct,String idItem,SQLiteDateTime expiration)
  { OrderDetailItem p=new OrderDetailItem();
    p.mIDOrder=idOrder;
    p.mIDProduct=idProduct;
    p.mIDItem=idItem;
    p.mExpiration=expiration;

    return p;
  }

  /**
   * The key values must come in the same order as the builder's columns: order, product, item.
   */
  public static OrderDetailItem getFor(String idOrder,String idProduct,String idItem)
  { return (OrderDetailItem)getWhere(OrderDetailItem.class,"tblOrderDetailItem",
                            EntityQuery.builder(IDOrder).and(IDProduct).and(IDItem),
                            idOrder,idProduct,idItem); }

  /**
   * Deletes only rows where all three ids match.
   */
  public static int deleteFor(String idOrder,String idProduct,String idItem)
  { return Db.INSTANCE.delete("tblOrderDetailItem",
                     "IDOrder=? AND IDProduct=? AND IDItem=?",
                     EntityQuery.Companion.getStringArray(idOrder,idProduct,idItem)); }

  public CVHelper initialize(ContentValues cv)
  { final CVHelper h=super.initialize(cv);

    mIDOrder   =h.getString(IDOrder);
    mIDProduct =h.getString(IDProduct);
    mIDItem    =h.getString(IDItem);
    mCount     =h.getDouble(Count);
    mComment   =h.getString(Comment);
    mExpiration=h.getDate(Expiration);
    return h;
  }

  public CVHelper collect()
  { final CVHelper h=super.collect();

    h.put(IDOrder    ,mIDOrder);
    h.put(IDProduct  ,mIDProduct);
    h.put(IDItem     ,mIDItem);
    h.put(Count      ,mCount);
    h.put(Comment    ,mComment);
    h.put(Expiration ,mExpiration);

    return h;
  }

  @Override
  public String getTable()
  {
    return "tblOrderDetailItem";
  }
}
