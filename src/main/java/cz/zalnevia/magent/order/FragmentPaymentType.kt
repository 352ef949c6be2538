/*
 * Tabbed editor for one tblPaymentType record. DS binds that table to DaoPaymentType. onAddTabs
 * registers two layout-driven tabs, Detail and Sleva, and both receive the host's mArgs, so they
 * work on the same record through DS.
 */
package cz.zalnevia.magent.order

import cz.zalnevia.magent.fragment.FragmentDetailLayout
import cz.zalnevia.magent.fragment.FragmentViewPager
import cz.zalnevia.magent.sql.MADataSet

class FragmentPaymentType : FragmentViewPager.ScrollableTabLayout<FragmentPaymentType.DS>() {

    override var mDataClass: Class<DS>? = DS::class.java

    class DS : MADataSet<DaoPaymentType>() {
        override var mTable = "tblPaymentType"
        override val mDaoClass = DaoPaymentType::class.java
    }

    /**
     * The three check entries share the Flags column and differ only in the trailing letter C, E
     * or F, the same letters the list query in FragmentPaymentTypeList tests with instr.
     */
    class FragmentDetail : FragmentDetailLayout<DS>(
        "edit:ID:IDPaymentType;edit:Název:Name;edit:Měna:IDCurrency;editn:Splatnost:DueDays;check:Pokladna:Flags::C;check:EET:Flags::E;check:Fiscal:Flags::F;"
    )

    /**
     * Four numbered tiers, each with its own Total, Discount and InclVAT columns, followed by a
     * single AddDiscount check for the whole set.
     */
    class FragmentDiscount : FragmentDetailLayout<DS>(
        "editn:Sleva1 od:Total1;editn:Sleva1:Discount1:znak % = sleva v procentech;check:Včetně DPH:InclVAT1;"+
            "editn:Sleva2 od:Total2;editn:Sleva2:Discount2:znak % = sleva v procentech;check:Včetně DPH:InclVAT2;"+
            "editn:Sleva3 od:Total3;editn:Sleva3:Discount3:znak % = sleva v procentech;check:Včetně DPH:InclVAT3;"+
            "editn:Sleva4 od:Total4;editn:Sleva4:Discount4:znak % = sleva v procentech;check:Včetně DPH:InclVAT4;"+
            "check:Sčítat slevy:AddDiscount;"
    )

    override fun onAddTabs() {
        /**
         * Tab order follows list order, so Detail appears first.
         */
        mAdapter.setTabs(arrayListOf(
            TabInfo("Detail",
                FragmentDetail::class.java, mArgs),
            TabInfo("Sleva",
                FragmentDiscount::class.java, mArgs)
        ))
    }
}
