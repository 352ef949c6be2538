/*
 * Represents one row of tblVat (an ID, a percentage and an optional comment) and looks rows up by
 * rowid, by IDVAT, or by a numeric ID plus a date. Lookups by ID fall back to the built-in
 * freeOfVat row for ID "0", and forIdNotNull falls back further to baseVat. forIDVatDate returns
 * the newest row, ordered by DC, whose ID leaves the same remainder modulo 3 as the requested one.
 * It searches rows dated before the given date first, then all rows. Instance methods compute the
 * VAT part of a price and convert prices between net and gross.
 */
package cz.zalnevia.magent.vat

import android.content.ContentValues

import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.MAgentException
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.data.DaoBase
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.data.DaoRowid
import cz.zalnevia.magent.extensions.round8
import cz.zalnevia.magent.sql.SQLiteDateTime

class DaoVat(cv: ContentValues? = null) : DaoLiveData("tblVat",cv) {
    var mIDVAT by DaoBase.StringDelegate()
    var mPercentVAT by DaoBase.DoubleDelegate()
    var mComment by DaoBase.StringNullDelegate()

    companion object {
        // These rows are built lazily in code rather than read by a query, so ID "0" resolves even
        // when the table holds no such row.
        val freeOfVat by lazy { DaoVat().also {
            it.mIDVAT = "0"
            it.mPercentVAT = 0.0
            it.mComment = "Bez daně"
        } }

        val baseVat by lazy { DaoVat().also {
            it.mIDVAT = "2"
            it.mPercentVAT = 22.0
            it.mComment = "Základní sazba"
        } }

        fun forSqlid(sqlid: Long) =
                DaoLiveData.forSqlid("tblVat", DaoVat::class.java, sqlid)

        fun forId(idVat: String?) =
                DaoRowid.getWhere(DaoVat::class.java, "tblVat",
                        EntityQuery.builder("IDVAT"), idVat) ?:
                if (idVat == "0") freeOfVat else null

        // Never returns null: any ID without a matching row yields baseVat, unless the ID is "0".
        fun forIdNotNull(idVat: String?): DaoVat =
                DaoRowid.getWhere(DaoVat::class.java, "tblVat",
                        EntityQuery.builder("IDVAT"), idVat) ?:
                if (idVat == "0") freeOfVat else baseVat

        @Throws(MAgentException::class)
        fun forIDVatDateNotNull(idVat: Int, vatDate: SQLiteDateTime? = null): DaoVat =
                forIDVatDate(idVat, vatDate) ?:
                throw MAgentException("VAT($idVat)", "does not exist")

        // ID 0 goes straight to forId("0"). Other IDs match by remainder, so idVat 5 gives mod 2
        // and rows 2, 5 or 8 qualify. Without a date, the current time is used.
        fun forIDVatDate(idVat: Int, vatDate: SQLiteDateTime? = null): DaoVat? {
            if (idVat == 0) return forId("0")
            val mod = idVat % 3
            val d = vatDate?.toISOString() ?: SQLiteDateTime.nowISOString()
            // Newest rate of the same kind valid before the date
            EntityQuery.from("tblVat")
                .where("DC<? order by DC desc", d)
                .selectDaoList(DaoVat::class.java)
                .forEach { if (it.mIDVAT.toInt() % 3 == mod) return it }
            // Otherwise the newest rate of the same kind at all
            EntityQuery.from("tblVat")
                .orderBy("DC desc")
                .selectDaoList(DaoVat::class.java)
                .forEach { if (it.mIDVAT.toInt() % 3 == mod) return it }
            return null
        }

        const val IDVAT = "IDVAT"
        const val PercentVAT = "PercentVAT"
        const val Comment = "Comment"
    }

    /**
     * A text shorter than two characters gets a leading space, so "5" becomes " 5%" and lines up
     * with two-digit rates.
     */
    val asPercent get() = (Str.fmtDoubleUI0(mPercentVAT).let { if (it.count() < 2) " $it" else it }) + "%"

    fun getVatFromPrice(price: Double?, inclVat: Boolean): Double {
        val percent = mPercentVAT
        if (price != null) {
            if (inclVat) { //Price includes VAT
                // For a gross price, the VAT share is percent/(100+percent). At 22 that is about
                // 0.18032787, so 122.0 gives roughly 22.0.
                val multiplier = (percent / (100.0 + percent)).round8
                return (price * multiplier).round8
            } else {
                // For a net price, VAT is the price times the rate, and this result is not
                // rounded.
                return (price * percent / 100.0)
            }
        }
        return 0.0
    }

    /**
     * Only a switch between net and gross scales the price, and null gives 0.0. At 22 %, 100.0 net
     * becomes 122.0 gross, and 122.0 gross becomes 100.0 net.
     */
    fun convertPrice(price: Double?, fInclVatFrom: Boolean, fInclVatTo: Boolean): Double {
        if (price == null) return 0.0 else
        if (fInclVatFrom xor fInclVatTo) {
            val percent = 100.0 + mPercentVAT
            return price * (if (fInclVatTo) (percent/100) else (100.0/percent))
        } else {
            return price
        }
    }


}
