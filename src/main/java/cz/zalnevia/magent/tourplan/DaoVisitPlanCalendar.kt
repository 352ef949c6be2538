/*
 * Maps rows of tblVisitPlanCalendar to objects with nullable delegated columns, and offers lookups
 * by client or visit plan on one calendar day. insert reuses a row that matches the client on that
 * day, then one that matches the plan, and only creates a new row stamped with Db.uid when neither
 * exists. prepareFor goes through the plans that DaoVisitPlan.getPlansFor returns for a date. For
 * today it makes sure each plan has a calendar row; for other dates it only collects the plan
 * rowids. The day lookups change the caller's date object.
 */
package cz.zalnevia.magent.tourplan

import android.content.ContentValues
import cz.zalnevia.magent.ine
import cz.zalnevia.magent.inn
import cz.zalnevia.magent.client.DaoClient
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.sql.SQLiteDateTime

class DaoVisitPlanCalendar (cv: ContentValues? = null) : DaoLiveData("tblVisitPlanCalendar", cv) {
	var mDate: SQLiteDateTime? by SQLiteDateNullDelegate()
	var mIDVisitPlan: String? by StringNullDelegate()
	var mIDClient: String? by StringNullDelegate()
	var mComment: String? by StringNullDelegate()
	var mUserUID: String? by StringNullDelegate()
	var mIDVisitType: String? by StringNullDelegate()

	/**
	 * Runs a fresh DaoClient query on every read; nothing is cached.
	 */
	val client: DaoClient?
		get() = DaoClient.forIdClient(mIDClient)

	/**
	 * Reads client twice, so building the title queries the client table twice.
	 */
	override val title: String
		get() = "Plán návštěvy ${ine(mDate?.isDateValid == true, mDate?.dateFormat)}\n${ine(client, client?.title)}"

	companion object {
		const val ARGS_IDVisitPlanCalendar = "ARGS_IDVisitPlanCalendar"

		/**
		 * Column names that match the delegated properties above.
		 */
		const val Date = "Date"
		const val IDVisitPlan = "IDVisitPlan"
		const val IDClient = "IDClient"
		const val Comment = "Comment"
		const val UserUID = "UserUID"
		const val IDVisitType = "IDVisitType"

		fun forIdClient(idClient: String, date: SQLiteDateTime): DaoVisitPlanCalendar? {
			// Marks the time part of the caller's own date as invalid before formatting it,
			// because the query compares only the day through SQLite's date(Date).
			date.isTimeValid = false
			val where = "IDClient=? and date(Date)=?"
			return EntityQuery.from("tblVisitPlanCalendar")
				.where(where, idClient, date.toISOString()!!)
				.selectDao(DaoVisitPlanCalendar::class.java)
		}

		/**
		 * Looks the row up by the table's rowid.
		 */
		fun forIdVisitPlanCalendar(idVisitPlanCalendar: String?): DaoVisitPlanCalendar? {
			return inn(idVisitPlanCalendar, EntityQuery.from("tblVisitPlanCalendar")
				.whereROWID(idVisitPlanCalendar).selectDao(DaoVisitPlanCalendar::class.java))
		}

		fun forIdVisitPlan(idVisitPlan: String, date: SQLiteDateTime): DaoVisitPlanCalendar? {
			date.isTimeValid = false
			val where = "IDVisitPlan=? and date(Date)=?"
			return EntityQuery.from("tblVisitPlanCalendar")
				.where(where, idVisitPlan, date.toISOString()!!)
				.selectDao(DaoVisitPlanCalendar::class.java)
		}

		fun insert(date: SQLiteDateTime, idClient: String?, idVisitPlan: String?): DaoVisitPlanCalendar {
			// The client match takes priority over the plan match, and a null id skips its lookup.
			// With both ids null a new row is always inserted.
			val calendarClient = idClient?.let { forIdClient(it, date) }
			if (calendarClient != null) return calendarClient

			val calendarPlan = idVisitPlan?.let { forIdVisitPlan(it, date)}
			if (calendarPlan != null) return calendarPlan

			val calendar = DaoVisitPlanCalendar()
			calendar.mDate = date
			calendar.mIDClient = idClient
			calendar.mIDVisitPlan = idVisitPlan
			calendar.mUserUID = Db.uid
			calendar.insert()
			return calendar
		}

		/**
		 * For today the returned list stays empty once the rows exist. For a future date with
		 * plans A and B it returns [A, B] and inserts nothing.
		 */
		fun prepareFor(date: SQLiteDateTime): ArrayList<String> {
			val nextDays = ArrayList<String>()
			val isToday = SQLiteDateTime.nowDate.equalsDate(date)
			for (plan in DaoVisitPlan.getPlansFor(date)) {
				// Null entries from the plan list are skipped.
				if (plan == null) continue
				if (isToday)
					insert(date, null, plan.mRowid)
				else
					nextDays += plan.mRowid!!
			}
			return nextDays
		}
	}
}
