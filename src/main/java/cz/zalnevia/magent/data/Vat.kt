package cz.zalnevia.magent.data

import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.extensions.round8
import cz.zalnevia.magent.sql.SQLiteDateTime
import cz.zalnevia.magent.vat.DaoVat

/**
 * Sazba DPH (id a procento) pro objednávky a ceny; sazby se čtou z tblVat přes DaoVat a přepočty
 * cen jsou stejné jako v DaoVat.
 */
class Vat() {
    @JvmField var mIDVat: String? = null
    @JvmField var mPercentVat: Double = 0.0

    constructor(daoVat: DaoVat) : this() {
        mIDVat = daoVat.mIDVAT
        mPercentVat = daoVat.mPercentVAT
    }

    /**
     * Converts only when the flags differ, as DaoVat.convertPrice. A null price gives 0.0.
     */
    fun getPrice(price: Double?, fInclVatFrom: Boolean, fInclVatTo: Boolean): Double {
        if (price == null) return 0.0
        if (fInclVatFrom xor fInclVatTo) {
            val percent = 100.0 + mPercentVat
            return price * (if (fInclVatTo) (percent / 100) else (100.0 / percent))
        }
        return price
    }

    /**
     * The VAT part of price, as DaoVat.getVatFromPrice. A null price gives 0.0.
     */
    fun getVat(price: Double?, inclVat: Boolean): Double {
        if (price == null) return 0.0
        return if (inclVat)
            (price * (mPercentVat / (100.0 + mPercentVat)).round8).round8
        else
            price * mPercentVat / 100.0
    }

    companion object {
        /**
         * The rate of idVat; an unknown id falls back as in DaoVat.forIdNotNull.
         */
        @JvmStatic
        fun getVat(idVat: String?): Vat = Vat(DaoVat.forIdNotNull(idVat))

        /**
         * The rate of the kind iVat (IDVAT modulo 3) valid on date (ISO text, null for now): the
         * newest one before the date, otherwise the newest one of that kind; with no rate of that
         * kind the fallback of DaoVat.forIdNotNull.
         */
        @JvmStatic
        fun getVatForDate(date: String?, iVat: Int): Vat {
            val mod = iVat % 3
            val d = date ?: SQLiteDateTime.nowISOString()
            val rate = EntityQuery.from("tblVat").where("DC<? order by DC desc", d)
                    .selectDaoList(DaoVat::class.java).firstOrNull { it.mIDVAT.toInt() % 3 == mod }
                ?: EntityQuery.from("tblVat").orderBy("DC desc")
                    .selectDaoList(DaoVat::class.java).firstOrNull { it.mIDVAT.toInt() % 3 == mod }
                ?: DaoVat.forIdNotNull(iVat.toString())
            return Vat(rate)
        }
    }
}
