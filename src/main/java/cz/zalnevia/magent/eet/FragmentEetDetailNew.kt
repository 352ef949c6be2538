/*
 * Shows one EET record as a pager with a Detail tab for its fields and a Historie tab for the
 * responses stored against it. Both tabs get the container's mArgs, so they work on the same
 * record. The detail tab reads through DS, which binds tblEet to DaoEet, while the history list
 * runs its own query on tblEetResponse.
 */
package cz.zalnevia.magent.eet

import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragmentnew.FragmentBaseNew
import cz.zalnevia.magent.fragmentnew.FragmentDetailLayoutNew
import cz.zalnevia.magent.fragmentnew.FragmentListNew
import cz.zalnevia.magent.fragmentnew.FragmentRecyclerViewBase
import cz.zalnevia.magent.fragmentnew.FragmentViewPagerNew
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.MAQueryController

class FragmentEetDetailNew : FragmentViewPagerNew.TabLayout<FragmentEetDetailNew.DS>() {
   class DS : MADataSet<DaoEet> () {
      override var mTable = "tblEet"
      override val mDaoClass = DaoEet::class.java
   }

   override var mCommands: IntArray? = FragmentBaseNew.stdCommandsEmpty
   override var mTitle: String? = "Záznam EET"
   override var mDataClass = DS::class.java
   override fun onAddTabs() {
      mAdapter.setTabs(arrayListOf(
            TabInfo("Detail", FragmentDetail::class.java, mArgs),
            TabInfo("Historie", FragmentResponseList::class.java, mArgs)
      ))
   }

   /**
    * Each ';'-separated entry of the descriptor pairs a label with a column name, e.g. Doklad with
    * IDOrder; the UUID, Fik, Bkp and Pkp entries carry an extra lines option.
    */
   class FragmentDetail : FragmentDetailLayoutNew<DS> (
      "edit:Doklad:IDOrder;edit:Storno:Cancel;"
            + "edit:UUID:UuidZpravy::lines 2;"
            + "edit:Dat.Odesl.:DatOdesl;edit:Prv.Zasl.:PrvniZaslani;edit:Porad.Cis.:PoradCis;edit:Dat.Trzby:DatTrzby;edit:Celk.Trzba:CelkTrzba;"
            + "edit:ZaklDan1:ZaklDan1;edit:Dan1:Dan1;edit:ZaklDan2:ZaklDan2;edit:Dan2:Dan2;edit:ZaklDan3:ZaklDan3;edit:Dan3:Dan3;"
            + "edit:Rezim:Rezim;edit:Fik:Fik::lines 2;"
            + "edit:Bkp:Bkp::lines 2;"
            + "edit:Pkp:Pkp::lines 6;"
   )

   class FragmentResponseList : FragmentListNew<FragmentResponseList.QC>() {
      override var mCommands: IntArray? = FragmentRecyclerViewBase.stdCommandsSearch
      override var mDataClass: Class<QC>? = QC::class.java
      class QC : MAQueryController<DaoLiveData> () {
         override var mTable = "tblEetResponse"
         /**
          * Lists responses whose UuidZpravy matches the $_ARGS_UuidZpravy$ token; _text1 shows Fik
          * when present and falls back to ErrText when Fik is null.
          */
         override val mQuery = "select sqlite_rowid as _id,\n" +
                "Time as _text0,\n" +
                "coalesce(Fik,ErrText) as _text1\n" +
                "from tblEetResponse where UuidZpravy=\$_ARGS_UuidZpravy\$"
      }
   }
}
