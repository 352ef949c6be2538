/*
 * Shows one marketing research record for a product as a tabbed detail screen. The screen has a
 * table-layout editor tab, plus a user-fields tab when such fields exist for the research. The
 * editor tab builds its cells from a spec string and writes the key columns on insert. It relabels
 * and tints cells from name arrays and bit masks passed in the arguments. It prefills price and
 * faces from the latest earlier research of the same client, research and product made before the
 * visit started.
 */
package cz.zalnevia.magent.marketing;

import android.content.ContentValues;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cz.zalnevia.magent.core.DB;
import cz.zalnevia.magent.core.MA;
import cz.zalnevia.magent.fragment.FragmentDetailTableLayout;
import cz.zalnevia.magent.fragment.FragmentDetailUserFields;
import cz.zalnevia.magent.fragment.FragmentViewPagerIndicatorBase;
import cz.zalnevia.magent.sql.SQLiteTaskUpdatable;

public class FragmentResearch extends FragmentViewPagerIndicatorBase.FragmentDetailTabs
{
    public FragmentResearch() { mTitle="Marketingový produkt";
                                mfOptionsMenu=true;
                                mfActionRoot=true; }

    protected void onAddTabs()
    {
       mAdapter.addTab("Detail",FragmentResearchDetail.class, mArgs);

       // The user-fields tab is added only when fields exist for nick "RES" and this research id.
       // Its arguments carry the patched row id as record_id1, the research id as key1, the edit
       // flag and this screen's loader tag.
       if(FragmentDetailUserFields.hasFields("RES",mArgs.getString("_ARGS_IDResearch"))) {

           Bundle args=getArgumentBundleString("loader_prefix");
           args.putString("record_id1", FragmentDetailUserFields.patchRecordId(mArgs.getString("_ARGS_ROWIDResearch")));
           args.putString("key1",mArgs.getString("_ARGS_IDResearch"));
           args.putString("nick","RES");
           args.putBoolean("editable",mfEditable);
           final String ufTabName=getArgumentString("_ARGS_ufTabName");
           
           args.putString("loader_detail",getLoaderTag());
           // An empty custom tab name, as judged by DB.isDBFNull, falls back to the default label.
           mAdapter.addTab(DB.isDBFNull(ufTabName) ? "Uživatelské položky" : ufTabName, FragmentDetailUserFields.class, args);
       }
    }

    public static class FragmentResearchDetail extends FragmentDetailTableLayout
    {
      public FragmentResearchDetail()
      {
        // The cell keys given here (editf_DisplayPrice, editf_FacesPcs, editf_pcs1 to editf_pcs4)
        // are the names that onCreateView and updateData use to reach cells, so renaming one here
        // breaks those lookups.
        super("edit:Produkt:_ARGS_IDProductMarketing::lines 2,ro:select Name from tblProductMarketing where IDProductMarketing=?;"+
                      "check:Nalezen:Found;check:Akce:Action;"+
                      "editf_DisplayPrice:Cena:DisplayPrice;"+
                      "editf_FacesPcs:Faces:FacesPcs;"+
                      "editf_pcs1:Kusů:Pcs1;"+
                      "editf_pcs2:Sklad:Pcs2;"+
                      "editf_pcs3:Jinde:Pcs3;"+
                      "editf_pcs4:Ostatní:Pcs4;"+
                      "edit:Poznámka:Comment::lines 4;");
        mTableName="tblResearch";
      }

  public void onInsertContentValues(ContentValues values,SQLiteTaskUpdatable.UpdateSet updates)
  { super.onInsertContentValues(values,updates);
    // These puts run after the base call, and ContentValues.put replaces an existing key, so the
    // argument values win over anything the base stored under the same column.
    values.put("ROWID",              getArgumentString("_ARGS_ROWIDResearch"));
    values.put("IDVisit",            getArgumentString("_ARGS_IDVisit"));
    values.put("IDResearch",         getArgumentString("_ARGS_IDResearch"));
    values.put("IDClient",           getArgumentString("_ARGS_IDClient"));
    values.put("IDProductMarketing", getArgumentString("_ARGS_IDProductMarketing"));
    MA.nop();
  }

  public View onCreateView(LayoutInflater inflater,ViewGroup parent,Bundle state)
  { View view=super.onCreateView(inflater,parent,state);
    
    // Names are matched by position to the four piece columns, so pcsNames must hold at most four
    // entries. An empty entry keeps that cell's original label.
    String[] pcsNames=mArgs.getStringArray("_ARGS_pcsNames");
    String[] pcsColumns={"editf_pcs1","editf_pcs2","editf_pcs3","editf_pcs4"};
    if(pcsNames!=null) {
      for(int i=0;i<pcsNames.length;i++) {
        if(!DB.isDBFNull(pcsNames[i])) setCellName(pcsColumns[i],pcsNames[i]+":");
      }
    }

    // With no week mask the value stays 0, so neither mask test below can pass. Example: week mask
    // 4 and stock mask 6 give 4&6=4, which is non-zero, so all four piece cells turn
    // half-transparent red.
    Long weekMask=0L;
    final Object weekMaskTemp=mArgs.get("_ARGS_WeekMask");
    if(weekMaskTemp!=null) weekMask=Long.parseLong(weekMaskTemp.toString());

    final Object stockMaskTemp=mArgs.get("_ARGS_StockMask");

    // Masks are parsed from toString, so they may arrive as numbers or numeric strings; any other
    // text throws NumberFormatException.
    if((stockMaskTemp!=null) && ((weekMask&Long.valueOf(Long.parseLong(stockMaskTemp.toString())))!=0)) {
      for(int i=0;i<pcsColumns.length;i++) setBackgroundColor(pcsColumns[i],Color.argb(128,255,0,0));
    }
    
    final Object priceMaskTemp=mArgs.get("_ARGS_PriceMask");
    if(priceMaskTemp!=null) {
      final Long priceMask=Long.parseLong(priceMaskTemp.toString());
      // The price mask uses the same test but tints only the price cell.
      if((weekMask&priceMask)!=0) setBackgroundColor("editf_DisplayPrice",Color.argb(128,255,0,0));
    }

    return view;
  }

  public void updateData(boolean isDirty)
  { super.updateData(isDirty);

    if(!isDirty) {
      // Joins the visit by the ROWID taken from _ARGS_IDVisit. It keeps research rows for the same
      // client, research and product created before the visit start. The NOT EXISTS clause drops
      // any row that has a later such row, which leaves the latest earlier one.
      final String executeString="SELECT hr.* FROM tblResearch hr INNER JOIN tblVisit v ON v.ROWID=? "+
                                 "WHERE hr.IDClient=? AND hr.IDResearch=? AND hr.IDProductMarketing=? AND datetime(hr.DC)<datetime(v.DateStart) "+
                                 "\tAND NOT EXISTS (SELECT * FROM tblResearch hrn WHERE hr.IDClient=hrn.IDClient "+
                                 "AND hr.IDResearch=hrn.IDResearch AND hr.IDProductMarketing=hrn.IDProductMarketing "+
                                 "AND datetime(hrn.DC)<datetime(v.DateStart) AND datetime(hrn.DC)>datetime(hr.DC)) ORDER BY hr.DC DESC";
      final Bundle precedentData=DB.fetchBundle(executeString,getArgumentString("_ARGS_IDVisit"),getArgumentString("_ARGS_IDClient"),
                                                              getArgumentString("_ARGS_IDResearch"),getArgumentString("_ARGS_IDProductMarketing"));

      // Only cells that are still empty are filled, so values already typed or loaded are kept.
      if(precedentData!=null && mTask.mSqliteRowid==0L) {  // new record: prefill from the latest earlier research
        Object temp=precedentData.get("DisplayPrice");
        if(temp!=null && DB.isDBFNull(getCellText("editf_DisplayPrice"))) setCellText("editf_DisplayPrice",temp.toString());
        temp=precedentData.get("FacesPcs");
        if(temp!=null && DB.isDBFNull(getCellText("editf_FacesPcs"))) setCellText("editf_FacesPcs",temp.toString());
      }
    }
    
    // For a new record whose task has no pending changes yet, Found is put into the task as an
    // explicit null.
    if(isDirty && mTask.mSqliteRowid==0L && !mTask.isDirty()) mTask.putString(null,"Found",(String)null);// nalezen
  }
    }
}
