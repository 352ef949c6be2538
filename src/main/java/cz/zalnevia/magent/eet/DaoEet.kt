/*
 * Stores one EET record per document id and cancel flag in tblEet and fills an EetRequest.Builder
 * from it. getForCash and getForOrder first look for an existing row through getForId. Only when
 * none is found do they build a new record with a fresh GUID, the first-send flag and the current
 * time. Every amount goes through income, which converts it to CZK when a currency and rate tables
 * exist and flips its sign for outgoing money. prepareEetRequest then copies the stored figures
 * into the builder and writes the identifiers it sends back onto the record.
 */
package cz.zalnevia.magent.eet

import android.content.ContentValues
import cz.zalnevia.magent.Cfg
import cz.zalnevia.magent.cash.DaoCashDetail
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.currency.DaoCurrencyRate
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.data.DaoRowid
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.order.DaoOrder
import cz.zalnevia.magent.sql.SQLiteDateTime
import cz.zalnevia.magent.vat.DaoVat

/**
 * A row of tblEet; cv, when given, supplies existing column values to DaoLiveData.
 */
class DaoEet(cv: ContentValues? = null) : DaoLiveData(TABLE_NAME, cv)
{
    companion object
    {
        private const val TABLE_NAME = "tblEet"

        const val IDOrder = "IDOrder"
        const val Cancel = "Cancel"

        fun getForId(idOrder: String?, fCancel: Boolean): DaoEet?
        {
            // The two query columns and the two arguments must stay in the same order. A null
            // idOrder throws at the !! before any query runs.
            return getWhere(DaoEet::class.java, TABLE_NAME,
                EntityQuery.builder(IDOrder).and(Cancel),
                idOrder!!, DaoRowid.argOf(fCancel))
        }

        // Converts the amount to CZK and makes it negative for outgoing payments
        fun income(amount: Double, fIncome: Boolean, idCurrency: String?): Double
        {
            // Example: 100.0 with no currency and fIncome false gives -100.0. With a currency and
            // rate tables present, the value is converted first and then negated.
            var res = amount
            if (idCurrency != null && DaoCurrencyRate.currencyTablesExists())
                res = DaoCurrencyRate.convertToCZK(res, idCurrency)
            // The zero check keeps a zero amount as 0.0 instead of turning it into -0.0.
            if (!fIncome && res != 0.0)
                res = -res
            return res
        }

        fun getForCash(daoCashDetail: DaoCashDetail, fCancel: Boolean, fCashIn: Boolean): DaoEet
        {
            // An existing row for this document and cancel flag is returned as stored, so nothing
            // in this branch recalculates it.
            var res = getForId(daoCashDetail.mIDDoc, fCancel)
            if (res == null)
            {
                val idCurrency = daoCashDetail.daoCash.mIDCurrency
                // The new record is only built here; this method does not store it.
                res = DaoEet()
                res.mUuidZpravy = Db.createGuid()
                res.mPrvniZaslani = true
                // Both the cancel and non-cancel variants take their mode from EetService at
                // creation time.
                res.mRezim = EetService.eetRezim
                res.mPoradCis = daoCashDetail.mIDDoc
                res.mIDOrder = daoCashDetail.mIDDoc
                res.mCancel = fCancel
                // Sale time and send time get the same value when the record is created.
                res.mDatTrzby = SQLiteDateTime.nowDateTime
                res.mDatOdesl = SQLiteDateTime.nowDateTime
                // The cash amount is treated as the full total, and the direction flag decides its
                // sign.
                res.mCelkTrzba = income(daoCashDetail.mAmount, fCashIn, idCurrency)
                // Cash entries report no split across tax slots 1 and 2 and no untaxed base; the
                // whole amount goes into slot 3.
                res.mZaklNepdlDph = 0.0
                res.mZaklDan1 = 0.0
                res.mDan1 = 0.0
                res.mZaklDan2 = 0.0
                res.mDan2 = 0.0
                // The VAT record is fetched with id 3. If it is null, the base and tax in slot 3
                // become 0.0, while the total still holds the full amount.
                val daoVat = DaoVat.forIDVatDate(3)
                // The base and the tax are both derived from the same gross amount. They are
                // converted and signed the same way as the total, so all three share one currency
                // and sign.
                res.mZaklDan3 = income(daoVat?.convertPrice(daoCashDetail.mAmount, true, false) ?: 0.0, fCashIn, idCurrency)
                res.mDan3 = income(daoVat?.getVatFromPrice(daoCashDetail.mAmount, true) ?: 0.0, fCashIn, idCurrency)
            }
            return res
        }

        fun getForOrder(order: DaoOrder, fCancel: Boolean, fCashIn: Boolean): DaoEet
        {
            // This follows the same lookup-or-create pattern as getForCash, keyed by the order id.
            var res = getForId(order.mIDOrder, fCancel)
            if (res == null)
            {
                res = DaoEet()
                res.mUuidZpravy = Db.createGuid()
                res.mPrvniZaslani = true
                res.mRezim = EetService.eetRezim
                res.mPoradCis = order.mIDOrder
                res.mIDOrder = order.mIDOrder
                res.mCancel = fCancel
                res.mDatTrzby = SQLiteDateTime.nowDateTime
                res.mDatOdesl = SQLiteDateTime.nowDateTime
                // The order's own currency is used for every amount, so all the figures in one
                // record are converted alike.
                res.mCelkTrzba = income(order.totalWithVat, fCashIn, order.mIDCurrency)
                res.mZaklNepdlDph = 0.0
                // The order's VAT3 figures go to slot 1, VAT1 to slot 2 and VAT2 to slot 3. Keep
                // this mapping if slots or rates change.
                res.mZaklDan1 = income(order.mBaseVAT3, fCashIn, order.mIDCurrency)
                res.mDan1 = income(order.mTotalVAT3, fCashIn, order.mIDCurrency)
                res.mZaklDan2 = income(order.mBaseVAT1, fCashIn, order.mIDCurrency)
                res.mDan2 = income(order.mTotalVAT1, fCashIn, order.mIDCurrency)
                res.mZaklDan3 = income(order.mBaseVAT2, fCashIn, order.mIDCurrency)
                res.mDan3 = income(order.mTotalVAT2, fCashIn, order.mIDCurrency)
            }
            return res
        }

        // Each constant equals a property name below without its m prefix.
        const val UuidZpravy         = "UuidZpravy"
        const val DatOdesl           = "DatOdesl"
        const val PrvniZaslani       = "PrvniZaslani"
        const val Overeni            = "Overeni"

        const val DicPopl            = "DicPopl"
        const val DicPoverujiciho    = "DicPoverujiciho"
        const val IdProvoz           = "IdProvoz"
        const val IdPokl             = "IdPokl"
        const val PoradCis           = "PoradCis"
        const val DatTrzby           = "DatTrzby"
        const val CelkTrzba          = "CelkTrzba"
        const val ZaklNepdlDph       = "ZaklNepdlDph"
        const val ZaklDan1           = "ZaklDan1"
        const val Dan1               = "Dan1"
        const val ZaklDan2           = "ZaklDan2"
        const val Dan2               = "Dan2"
        const val ZaklDan3           = "ZaklDan3"
        const val Dan3               = "Dan3"
        const val CestSluz           = "CestSluz"
        const val PouzitZboz1        = "PouzitZboz1"
        const val PouzitZboz2        = "PouzitZboz2"
        const val PouzitZboz3        = "PouzitZboz3"
        const val UrcenoCerpZust     = "UrcenoCerpZust"
        const val CerpZust           = "CerpZust"
        const val Rezim              = "Rezim"

        const val urlProduct     = "https://prod.eet.cz:443/eet/services/EETServiceSOAP/v3"
        const val urlPlayground  = "https://pg.eet.cz:443/eet/services/EETServiceSOAP/v3"

        // These name the stored request results and flags held in mPkp through mReference. The
        // methods shown here do not set those properties.
        const val Pkp = "Pkp"
        const val Bkp = "Bkp"
        const val Fik = "Fik"
        const val Test = "Test"
        const val Reference = "Reference"
    }

    var mIDOrder            : String?                   by StringNullDelegate()
    var mCancel             : Boolean?                  by BooleanNullDelegate()
    var mUuidZpravy         : String?                   by StringNullDelegate()
    var mDatOdesl           : SQLiteDateTime            by SQLiteDateTimeDelegate()
    var mPrvniZaslani       : Boolean?                  by BooleanNullDelegate()
    var mOvereni            : Boolean?                  by BooleanNullDelegate()
    var mDicPopl            : String?                   by StringNullDelegate()
    var mDicPoverujiciho    : String?                   by StringNullDelegate()
    var mIdProvoz           : String?                   by StringNullDelegate()
    var mIdPokl             : String?                   by StringNullDelegate()
    var mPoradCis           : String?                   by StringNullDelegate()
    var mDatTrzby           : SQLiteDateTime            by SQLiteDateTimeDelegate()
    var mCelkTrzba          : Double?                   by DoubleNullDelegate()
    var mZaklNepdlDph       : Double?                   by DoubleNullDelegate()
    var mZaklDan1           : Double?                   by DoubleNullDelegate()
    var mDan1               : Double?                   by DoubleNullDelegate()
    var mZaklDan2           : Double?                   by DoubleNullDelegate()
    var mDan2               : Double?                   by DoubleNullDelegate()
    var mZaklDan3           : Double?                   by DoubleNullDelegate()
    var mDan3               : Double?                   by DoubleNullDelegate()
    var mCestSluz           : Double?                   by DoubleNullDelegate()
    var mPouzitZboz1        : String?                   by StringNullDelegate()
    var mPouzitZboz2        : String?                   by StringNullDelegate()
    var mPouzitZboz3        : String?                   by StringNullDelegate()
    var mUrcenoCerpZust     : String?                   by StringNullDelegate()
    var mCerpZust           : Double?                   by DoubleNullDelegate()
    var mRezim              : Boolean?                  by BooleanNullDelegate()

    var mPkp                : String?                   by StringNullDelegate()
    var mBkp                : String?                   by StringNullDelegate()
    var mFik                : String?                   by StringNullDelegate()
    var mTest               : Boolean?                  by BooleanNullDelegate()
    var mReference          : String?                   by StringNullDelegate()

    fun prepareEetRequest(builder: EetRequest.Builder)
    {
        // The certificate alias and password are set first, so the builder has what it needs to
        // sign the request.
        builder.pkcs12alias(Cfg.getString("eet_cert_alias"))
        builder.pkcs12password(EetService.eetCertificatePassword)

        // also passes each value to the builder and copies it onto this record in the same step.
        // As a result, the record keeps the identifiers that were actually sent.
        builder.dic_popl(EetService.eetDicPoplatnika.also { mDicPopl = it })
        builder.id_provoz(EetService.eetIdProvozovny.also { mIdProvoz = it })
        builder.id_pokl(EetService.eetIdPokladny.also { mIdPokl = it })
        builder.overeni(Cfg.getBoolean("eet_overeni").also { mOvereni = it })
        builder.context(MAgentApp.inst)

        // These values come from the stored record rather than from configuration, so a resend
        // repeats the original figures.
        builder.porad_cis(mPoradCis)
            .dat_trzby(mDatTrzby!!.toISOStringTZ())
            .celk_trzba(mCelkTrzba)
            .zakl_nepodl_dph(mZaklNepdlDph)
            .zakl_dan1(mZaklDan1)
            .zakl_dan2(mZaklDan2)
            .zakl_dan3(mZaklDan3)
            .dan1(mDan1)
            .dan2(mDan2)
            .dan3(mDan3)
            .prvni_zaslani(mPrvniZaslani ?: true)
            .rezim(if (mRezim.ifnull()) 1 else 0)
    }
}
