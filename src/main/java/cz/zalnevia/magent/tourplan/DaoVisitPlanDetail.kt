/*
 * Maps tblVisitPlanDetail rows, which are client entries of a visit plan with an order number.
 * Lookups go by plan and client together or return all entries of a plan sorted by OrderNr.
 * renumberOrderNr relies on that sorted list to close gaps in the numbering.
 */
package cz.zalnevia.magent.tourplan

import android.content.ContentValues
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.data.DaoRowid

class DaoVisitPlanDetail (cv: ContentValues? = null) : DaoLiveData("tblVisitPlanDetail", cv) {
	var mIDVisitPlan: String? by StringNullDelegate()
	var mIDClient: String? by StringNullDelegate()
	var mOrderNr: Int? by IntNullDelegate()
	var mComment: String? by StringNullDelegate()
	var mUserUID: String? by StringNullDelegate()
	var mIDVisitType: String? by StringNullDelegate()

	companion object {
		val IDVisitPlan = "IDVisitPlan"
		val IDClient = "IDClient"
		val OrderNr = "OrderNr"
		val Comment = "Comment"
		val UserUID = "UserUID"
		val IDVisitType = "IDVisitType"

		// Both IDVisitPlan and IDClient must match.
		fun forId(idVisitPlan: String, idClient: String): DaoVisitPlanDetail? {
			return DaoRowid.getWhere(DaoVisitPlanDetail::class.java, "tblVisitPlanDetail",
				EntityQuery.builder(IDVisitPlan).and(IDClient), idVisitPlan, idClient)
		}

		fun getListFor(idVisitPlan: String): ArrayList<DaoVisitPlanDetail> {
			return EntityQuery.from("tblVisitPlanDetail")
				.where(EntityQuery.builder(IDVisitPlan), idVisitPlan)
				.orderBy(OrderNr)
				.selectDaoList(DaoVisitPlanDetail::class.java)
		}

		// Rewrites OrderNr to 1..n in the current sort order and updates only the rows that
		// change. For example, 2,5,7 become 1,2,3 with three updates, while 1,3 updates only the
		// second row.
		fun renumberOrderNr(idVisitPlan: String) {
			var odrNr = 1
			getListFor(idVisitPlan).forEach {
				val orderNr = it.mOrderNr
				if (orderNr == null || orderNr != odrNr) {
					it.mOrderNr = odrNr
					it.update()
				}
				++odrNr
			}
		}

		// Counts every row in the table, not only the rows of one plan.
		val count : Int
			get() = DaoRowid.getCount("tblVisitPlanDetail")
	}
}
