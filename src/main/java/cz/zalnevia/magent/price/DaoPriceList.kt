/*
 * DaoPriceList maps rows of tblPriceList and works out the unit price of a product for a client
 * and an order type. getPrice starts with getProductPrice, which reads the list's detail row. If
 * there is none, it tries the product's base unit scaled by PcsPerUnit, then climbs
 * IDPriceListBase and applies each parent's Coefficient and Offset; set products add up their
 * component prices instead. The base price then passes, in a fixed order, through the client-list
 * shortcut, the list discount, the action prices valid at mPriceDate, the product-list discount
 * and the packaging conversion. The companion looks lists up by ID and type, and getPricesFor
 * gathers one candidate price per matching list.
 */
package cz.zalnevia.magent.price

import android.content.ContentValues
import cz.zalnevia.magent.client.DaoClient
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.MAgentException
import cz.zalnevia.magent.core.Metadata
import cz.zalnevia.magent.currency.DaoCurrency
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.data.DaoRowid
import cz.zalnevia.magent.order.DaoOrderType
import cz.zalnevia.magent.product.DaoProduct
import cz.zalnevia.magent.product.DaoProductList
import cz.zalnevia.magent.settings.ActivitySettings
import cz.zalnevia.magent.sql.SQLiteDateTime
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull
import java.util.ArrayList

open class DaoPriceList(cv: ContentValues? = null) : DaoLiveData("tblPriceList", cv) {
	companion object {
		internal fun <T : DaoPriceList> forIdPriceListIdType(c: Class<out DaoPriceList>, idPriceList: String?, idPriceListType: ePriceListType): T? {
			return forIdPriceListIdTypes(c, idPriceList, arrayOf(idPriceListType))
		}

		/**
		 * Returns null for a null ID. Otherwise it matches IDPriceList and requires IDType to be
		 * one of the given codes; for example, [PRICE_LIST, ACTION] gives the arguments "P" and
		 * "A". The loop fills every slot, so requireNoNulls does not throw.
		 */
		internal fun <T : DaoPriceList> forIdPriceListIdTypes(c: Class<out DaoPriceList>, idPriceList: String?, arrPriceListTypes: Array<ePriceListType>): T? {
			if (idPriceList == null)
				return null

			val sqlBuilder = EntityQuery.builder("IDPriceList")
			var args = arrayOfNulls<String>(arrPriceListTypes.size)
			for (i in arrPriceListTypes.indices)
				args[i] = arrPriceListTypes[i].value.toString()
			return DaoRowid.getWhere(c, "tblPriceList", sqlBuilder.andIn("IDType", args.requireNoNulls()), idPriceList) as T?
		}

		/**
		 * Loads every list whose IDType equals the code of idType, cast to the caller's element
		 * type.
		 */
		internal fun <T : DaoPriceList> getListOfIdType(c: Class<out DaoPriceList>, idType: ePriceListType): ArrayList<T> {
			val sqlBuilder = EntityQuery.builder("IDType")
			return DaoRowid.getListWhere(c, "tblPriceList", sqlBuilder, idType.value.toString()) as ArrayList<T>
		}

		/**
		 * Only P, U and A lists are accepted, so the ID of a discount (D) list gives null.
		 */
		fun forIdPriceList(idPriceList: String?): DaoPriceList? {
			return forIdPriceListIdTypes(DaoPriceList::class.java, idPriceList, arrayOf(ePriceListType.PRICE_LIST,ePriceListType.CLIENT_ACTION, ePriceListType.ACTION))
		}

		/**
		 * These string codes are the same characters as the values of ePriceListType.
		 */
		const val TypePriceList = "P"
		const val TypeDiscount = "D"
		const val TypeAction = "A"
		const val TypeUserAction = "U"

		const val IDPriceList = "IDPriceList"
		const val IDPriceListBase = "IDPriceListBase"
		const val IDType = "IDType"
		const val Coefficient = "Coefficient"
		const val Offset = "Offset"
		const val IDCurrency = "IDCurrency"
		const val DateStart = "DateStart"
		const val DateEnd = "DateEnd"
		const val Name = "Name"
		const val Comment = "Comment"

		const val ARGS_IDPriceList = "ARGS_IDPriceList"

		/**
		 * Runs getPrice with no item ID on each P, U or A list that has a detail row for the
		 * product. The join yields one row per matching detail row, and lists whose price is null
		 * are skipped. The end-user price, when asked for and set, is added last with only a name,
		 * unit price and VAT.
		 */
		fun getPricesFor(client: DaoClient?, orderType: DaoOrderType?, product: DaoProduct, packaging: String?, pcs: Double?, fAddEuPrice: Boolean): ArrayList<DaoPrice> {
			val arr = EntityQuery.selectDaoList(DaoPriceList::class.java, Db.mDb!!, """
				select * from tblPriceList p
				inner join tblPriceListDetail d on p.IDPriceList=d.IDPriceList
				where p.IDType in ('P','U','A') and d.IDProduct=?
			""".trimIndent(), product.mIDProduct)
			val prices = ArrayList<DaoPrice>(arr.size)

			for (dao in arr) {
				val p: DaoPrice? = dao.getPrice(client, orderType, product, packaging, pcs, null)
				if (p != null) prices.add(p)
			}

			if (fAddEuPrice && !product.mEUPrice.isnull()) {
				val p = DaoPrice()
				p.mName = "Koncová cena"
				p.mPriceUnit = product.mEUPrice
				p.mIDVat = product.mIDVAT
				prices.add(p)
			}

			return prices
		}
	}

	var mIDType by StringNullDelegate()

	var mIDPriceList by StringNullDelegate()

	var mIDPriceListBase by StringNullDelegate()

	var mCoefficient by DoubleNullDelegate()

	var mOffset by DoubleNullDelegate()

	var mIDCurrency by StringNullDelegate()

	var mDateStart by SQLiteDateTimeNullDelegate()

	var mDateEnd by SQLiteDateTimeNullDelegate()

	var mName by StringNullDelegate()

	var mComment by StringNullDelegate()

	/**
	 * Falls back to the list ID when the list has no name.
	 */
	override val title: String? get() = ifnull(mName, mIDPriceList)

	override var mDaoIDTemplate: String? = "IDPriceList:PL#R4#W2#J3;IDType:P;"

	val currencyLocalized: String? by lazy { DaoCurrency.getLocalizedCurrencyCode(mIDCurrency) }

	val type: ePriceListType?
		get() = ePriceListType.forId(mIDType)

	/**
	 * Holds the chain of base lists found by following IDPriceListBase upward from mIDPriceList,
	 * keyed on both ID columns.
	 */
	val setOfParents: String? by lazyOn(arrayOf(IDPriceList, IDPriceListBase)) { Db.fetchParentSetRecursive(daoTable, IDPriceListBase, IDPriceList, mIDPriceList) }

	/**
	 * An immediate delete of a P, A or U list first removes its tblPriceListDetail and
	 * tblPriceListDiscount rows, then the list row through super. It needs mIDPriceList to be
	 * non-null. A non-immediate delete goes straight to super.
	 */
	override fun delete(immediate: Boolean, more: Boolean) {
		if (immediate) {
			val t=ePriceListType.forId(mIDType);
			if ( (t==ePriceListType.PRICE_LIST /*P*/) || (t==ePriceListType.ACTION /*A*/) || (t==ePriceListType.CLIENT_ACTION) /*U*/) {
				Db.delete("tblPriceListDetail", DaoRowid.whereID(DaoPriceListDetail.IDPriceList), mIDPriceList!!);
				Db.delete("tblPriceListDiscount", DaoRowid.whereID(IDPriceList), mIDPriceList!!);
				MAgentApp.nop();
			} else {
				MAgentApp.nop();
			}
		}
		super.delete(immediate, more);
	}

	fun containsProduct(idProduct: String?): Boolean {
		return getDetailFor(idProduct)!=null;
	}

	fun getDetailFor(idProduct: String?): DaoPriceListDetail? {
		return DaoPriceListDetail.forIDPriceListIDProduct(mIDPriceList, idProduct);
	}

	fun getVatFor(idProduct: String): String? {
		return Db.fetchString("select IDVAT from tblPriceListDetail where IDPriceList=? and IDProduct=?",mIDPriceList,idProduct);
	}

	fun getDaoBase(): DaoPriceList? {
		return forIdPriceList(mIDPriceListBase)
	}

	/**
	 * Throws MAgentException when the product or its ID is null. The steps run in a set order, and
	 * each one reads the unit price left by the step before: base or set price, client-list
	 * shortcut, list discount, action price, product-list discount, packaging.
	 */
	fun getPrice(daoClient: DaoClient?, daoOrderType: DaoOrderType?, daoProduct: DaoProduct?, packaging:String?, _pcs: Double?, idItem: String?): DaoPrice? {
		if ((daoProduct==null) || (daoProduct.mIDProduct==null))
			throw MAgentException("DaoPriceList", "getPrice:IDProduct is NULL");

		val idProduct:String=daoProduct.mIDProduct!!;
		val pcs:Double=ifnull(_pcs);
		// The depth of 7 caps base-unit hops and parent-list hops together.
		var price:DaoPrice? = getProductPrice(mIDPriceList, idProduct, 7/*recurse*/, true);

		// A set is priced from its components only when it has no detail row of its own, directly
		// or through parents.
		if ((price==null) && daoProduct.isSet) {
			price=getSetPrice(idProduct, daoProduct.mIDVAT, pcs);
		}

		val daoClientPriceList:DaoPriceList?=daoClient?.priceList;
		val idOrderPriceList:String?=daoOrderType?.mIDPriceList;
		// The order type uses a different list from the client's. When the price came from the
		// client's own list and that list holds the product, the price is returned with only
		// packaging applied, skipping discounts and actions.
		if ( (price!=null) && (daoClientPriceList!=null) && (idOrderPriceList!=null)
				&& (daoClientPriceList.mIDPriceList!=idOrderPriceList)
				&& (daoClientPriceList.mIDPriceList==price.mIDPriceList)
				&& daoClientPriceList.containsProduct(idProduct) ) {
			return applyPackagingTo(daoProduct,packaging,price);
		}

		// The discount recomputes the unit price from the current one, the ordered pieces and a
		// multiplier of 1.0. It is skipped when there is no base price.
		val discount: DaoPriceListDiscount?=DaoPriceListDiscount.getProductDiscount(this,daoProduct,8/*recursion*/,true);
		if ((discount!=null) && (price!=null) && !price!!.mPriceUnit.isnull()) {
			price.mPriceUnit = discount!!.getPrice(ifnull(price!!.mPriceUnit), pcs, 1.0);
		}

		// Actions apply only when the order type allows them. With the client-list-over-action
		// setting, they are skipped for products that the client's own price list contains.
		if (ifnull(daoOrderType?.allowAction)) {
			if (ActivitySettings.PreferenceFragmentPricing.clientPriceListOverAction) {
				val b: Boolean? = daoClient?.priceList?.containsProduct(idProduct);
				if (!ifnull(b))
					price = getActionPrice(price, daoProduct, pcs, idItem, daoClient?.mIDClient);
			} else {
				price = getActionPrice(price, daoProduct, pcs, idItem, daoClient?.mIDClient);
			}
		}

		// The product-list discount applies only when no action price was set. Only the first
		// entry is used, and its coefficient is a percentage, so 200 with 10 gives 180. This path
		// applies packaging as well.
		if ((price!=null) && price!!.mActionPrice.isnull()) {
			val arr = DaoProductList.getDiscountArray(idProduct, daoClient)
			if ((arr!=null) && (arr!!.size>0)) {
				val s = arr!![0];
				val pu=price!!.mPriceUnit;
				// The coefficient is recorded on the price even when it is null, though the unit
				// price then stays unchanged.
				price!!.mProductListDiscount=s.mCoefficient;
				if (!s.mCoefficient.isnull()&&!pu.isnull()) {
					price!!.mPriceUnit = pu!!*(100.0-s.mCoefficient!!)/100;
				}

				return applyPackagingTo(daoProduct,packaging,price);
			}
		}

		return applyPackagingTo(daoProduct,packaging,price);
	}

	/**
	 * Rescales the price from the product's own packaging to the requested one by the ratio of
	 * their pieces per unit. For example, 1 piece per unit and 12 requested multiplies the price
	 * by 12. Nothing changes when either packaging is missing or they are equal, or when either
	 * pieces-per-unit value is null.
	 */
	private fun applyPackagingTo(daoProduct: DaoProduct, pack: String?,price: DaoPrice?):DaoPrice? {
		if ((price!=null)) {
			val ppack=daoProduct.mPackaging;
			if ((ppack!=null) && (pack!=null) && (ppack!=pack)) {
				val p1 = daoProduct.getPcsPerUnitForPackaging(ppack);
				val p2 = daoProduct.getPcsPerUnitForPackaging(pack);
				if (!p2.isnull()&&!p1.isnull()) {
					price.multiplyBy(p2);
					price.divideBy(p1);
				}
			}
		}
		return price;
	}

	/**
	 * Only lists of type 'P' take part. There are three stages: a direct detail row; the product's
	 * base unit within the same list; then the parent list. Each recursive call lowers recurseCnt,
	 * and 0 or a null list ID returns null.
	 */
	internal fun getProductPrice(idPriceList: String?, idProduct: String, recurseCnt: Int, bRecursePriceList : Boolean): DaoPrice? {
		if (idPriceList.isnull() || recurseCnt==0)
			return null;

        var sql: String = """select d.IDProduct,coalesce(d.IDVAT,p.IDVAT) as IDVat,d.PriceUnit,d.InclVAT,
p.EUPrice,d.IDPriceList,pl.IDPriceListBase,pl.IDType,pl.Name,pl.IDCurrency,
d.IDPriceListPackage,d.IDProductBonus,d.BonusMul,d.BonusPcs
from tblPriceListDetail d
inner join tblPriceList pl on pl.IDPriceList=d.IDPriceList and pl.IDType='P'
inner join tblProduct p on p.IDProduct=d.IDProduct
where d.IDPriceList=? and d.IDProduct=?"""
        var ret: ContentValues? = EntityQuery.selectContentValues(sql, idPriceList, idProduct)
        if (ret != null)
            return DaoPrice(ret)

        sql = "select IDUnit,PcsPerUnit from tblProduct where IDProduct=?";
        ret = EntityQuery.selectContentValues(sql, idProduct);
		if (ret!=null) {
			val retVal=ret!!
			val unit = retVal.getAsString("IDUnit")
			// A product that is its own unit would recurse forever, so it is excluded. For
			// example, with IDUnit U and PcsPerUnit 6, if U costs 10 here, the product costs 60.
			if ((unit!=null)&&(unit != idProduct)) {
				var ppu = retVal.getAsDouble("PcsPerUnit")
				if (ppu.isnull())
					ppu = 1.0
				// Passing false keeps the base-unit search inside this list, so the parent walk
				// happens only at the outer level.
				val price = getProductPrice(idPriceList, unit, recurseCnt - 1, false)
				if (price != null) {
					price.mIDProduct = idProduct
					if (!price.mPriceUnit.isnull())
						price.mPriceUnit = price.mPriceUnit!! * ifnull(ppu)
					return price
				}
			}
		}

		if (!bRecursePriceList)
			return null;

		//recurse up
		if (idPriceList == mIDPriceList) {
			// For this list itself, the in-memory fields are used instead of the stored row, so
			// unsaved edits to the base, coefficient or offset take effect.
			ret = ContentValues()
			ret.put(DaoPriceList.IDPriceListBase, mIDPriceListBase)
			if (mCoefficient!=null)
				ret.put(DaoPriceList.Coefficient, mCoefficient)
			if (mOffset!=null)
				ret.put(DaoPriceList.Offset, mOffset)
		} else {
			sql = """select IDPriceListBase, Coefficient, Offset from tblPriceList
where IDPriceList=? and IDType='P'"""
			ret = EntityQuery.selectContentValues(sql, idPriceList)
		}

		if (ret != null) {
			val curRetVal = ret!!
			val idPlParent = curRetVal.getAsString(IDPriceListBase)
			// A list naming itself as its base is not followed.
			if ((idPlParent !=null) && (idPlParent != idPriceList)) {
				val parentCoeff = ifnull(curRetVal.getAsDouble(Coefficient))
				val parentOffset = ifnull(curRetVal.getAsDouble(Offset))
				val price = getProductPrice(idPlParent, idProduct, recurseCnt - 1, true)
				if ( (price != null) && !price.mPriceUnit.isnull()) {
					price.mIDProduct = idProduct
					val prParent = price.mPriceUnit!!
					// The parent price is first adjusted by Coefficient and then lowered by
					// Offset. An offset of 5 takes 5 off the result, and a null offset counts as
					// 0.
					price.mPriceUnit = DaoDiscount.getPriceWithDiscount(prParent, parentCoeff)
					price.mPriceUnit = ifnull(price.mPriceUnit) - parentOffset
					return price
				}
			}
		}

		return null
    }

    /**
     * Adds up the prices of the components listed in tblProductSet for this set. Each component
     * price goes through this list's discount, if any, and is multiplied by its piece count: A at
     * 2 pcs × 10 plus B at 1 pc × 5 gives 25. Components without a product or price add nothing.
     */
    internal fun getSetPrice(idProduct: String, idvat:String, pcs:Double): DaoPrice? {
        val cursor=Db.getCursor("select IDProduct,Pcs from tblProductSet where IDSet=?",idProduct);
		cursor ?: return null
        var SetPrice=0.0;

        // The loop reads the row the cursor is on before advancing it.
        do {
			val   daoProduct = DaoProduct.forIdProduct(cursor.getString(0));
			if (daoProduct != null) {
				val spcs:Double=cursor.getDouble(1).ifnull(1.0);
				val daoPrice: DaoPrice? = getProductPrice(mIDPriceList, daoProduct.mIDProduct, 8, true)
				val daoDiscount: DaoPriceListDiscount? = DaoPriceListDiscount.getProductDiscount(this, daoProduct, 8, true)
				if ((daoPrice!=null) && !daoPrice.mPriceUnit.isnull()) {
					val discPrice =
						if (daoDiscount != null) daoDiscount!!.getPrice(daoPrice.mPriceUnit!!, pcs, spcs) else ifnull(daoPrice.mPriceUnit)
					SetPrice += discPrice * spcs
				}
			}
		} while (cursor.moveToNext())

        cursor.close();
		// An empty price carrying the set's VAT and the summed total is returned even when the
		// total is 0.
		val p = DaoPrice.getEmptyFor(idProduct,idvat)
		p.mPriceUnit=SetPrice
		return p;
    }

    /**
     * When mPriceDate is null the input price is returned unchanged. Otherwise the candidates are
     * the A lists based on this list or on none, plus the U lists assigned to the client. Each
     * must be valid on the price date, and a missing start or end date leaves that side open. The
     * ID set is inserted straight after IN in the later queries.
     */
    @Throws(MAgentException::class)
    private fun getActionPrice(_price: DaoPrice?, daoProduct: DaoProduct, pcs:Double, idItem:String?, idClient:String?): DaoPrice? {
		if (mPriceDate.isNull())
			return _price;

		val s_pricedate = mPriceDate.toISOString()!!
		val idPriceLists: String?
		if ((idClient!=null)&&Metadata.existsTable("tblClientPriceList"))
			// A null DateStart or DateEnd falls back to the price date, so it counts as open-ended.
			idPriceLists = Db.fetchStringSet("""select IDPriceList from tblPriceList where IDType ='A' and (IDPriceListBase=? or ifnull(IDPriceListBase,'')='')
and date(?) between date(coalesce(DateStart,?)) and date(coalesce(DateEnd,?))
union
select pl.IDPriceList
from tblPriceList pl
inner join tblClientPriceList cpl on cpl.IDPriceList=pl.IDPriceList
where pl.IDType='U' and cpl.IDClient=? and date(?) between date(coalesce(pl.DateStart,?)) and date(coalesce(pl.DateEnd,?))
""", mIDPriceList!!, s_pricedate, s_pricedate, s_pricedate, idClient, s_pricedate, s_pricedate, s_pricedate)
		else
			idPriceLists = Db.fetchStringSet("""select IDPriceList from tblPriceList where IDType='A' and (IDPriceListBase=? or ifnull(IDPriceListBase,'')='')
and date(?) between date(coalesce(DateStart,?)) and date(coalesce(DateEnd,?))""",
                mIDPriceList!!, s_pricedate, s_pricedate, s_pricedate)

		if (idPriceLists==null)
			return _price;

        var daoPriceItem: ContentValues? = null
        var idProductLoaded:String?=daoProduct.mIDProduct;
		var recCount = 1.0
		var recCountLimit = 8
		while (true) {

			// An item-specific row is tried before any row for the product. Sorting IDType
			// descending puts 'U' rows before 'A' rows, and within a type the lowest PriceUnit
			// wins.
			daoPriceItem = EntityQuery.selectContentValues("""select d.IDPriceList,d.PriceUnit,d.InclVAT,coalesce(d.IDVAT,p.IDVAT) as ${DaoPriceListDetail.IDVAT} FROM tblPriceListDetail d
inner join tblProduct p on p.IDProduct=d.IDProduct
inner join tblPriceList pl on pl.IDPriceList=d.IDPriceList
where d.IDPriceList in ${idPriceLists} AND d.IDProduct=? AND d.IDItem=? order by pl.IDType desc,PriceUnit asc""",
				idProductLoaded, idItem)

			if (daoPriceItem == null)
				daoPriceItem = EntityQuery.selectContentValues("""select d.IDPriceList,d.PriceUnit,d.InclVAT,coalesce(d.IDVAT,p.IDVAT) as ${DaoPriceListDetail.IDVAT}
FROM tblPriceListDetail d 
inner join tblProduct p on p.IDProduct=d.IDProduct
inner join tblPriceList pl on pl.IDPriceList=d.IDPriceList
where d.IDPriceList IN ${idPriceLists} and d.IDProduct=? order by pl.IDType desc,PriceUnit asc""",
					idProductLoaded)

			if (daoPriceItem != null)
				break

			val sqlUnit = "select IDUnit,PcsPerUnit from tblProduct where IDProduct=?"
			val cvUnit: ContentValues? = EntityQuery.selectContentValues(sqlUnit, idProductLoaded)

			// fall back to the product's base unit
			if ((cvUnit != null)) {
				val idUnit = cvUnit.getAsString("IDUnit")
				// Up to 8 base-unit hops are made, and recCount gathers the pieces per unit. For
				// example, a box of 12 whose piece has an action price of 2 gets 24.
				if (!idUnit.isnull() && (idProductLoaded != idUnit)) {
					val pcsPerUnit = cvUnit.getAsDouble("PcsPerUnit").ifnull(1.0)
					recCount *= pcsPerUnit!!
					if (--recCountLimit > 0) {
						idProductLoaded = idUnit
						if (!idProductLoaded.isnull())
							continue
					}
				}
			}

			break
		}

		// When an action row exists but there was no base price, an empty price is made using the
		// action row's VAT, or the product's VAT.
		val daoPrice = if (daoPriceItem != null) _price ?: DaoPrice.getEmptyFor(daoProduct.mIDProduct, daoPriceItem.getAsString(DaoPriceListDetail.IDVAT) ?: daoProduct.mIDVAT) else _price
		if (daoPrice != null) {
			// The action's InclVAT defaults to the base price's, so the consistency check passes
			// when no action row was found.
			daoPrice.mActionInclVat = daoPrice.mInclVAT
			if (daoPriceItem != null) {
				daoPrice.mIDAction = daoPriceItem.getAsString("IDPriceList");
				daoPrice.mActionPrice=daoPriceItem.getAsDouble(DaoPriceListDetail.PriceUnit) *ifnull(recCount,1.0)
				daoPrice.mActionInclVat = daoPriceItem.getAsBoolean(DaoPriceListDetail.InclVAT)
			}

			// With no action row, the A list with the highest Coefficient supplies a
			// percentage-style action price computed from the base unit price.
			if (daoPriceItem == null) {
				val cv: ContentValues? = EntityQuery.selectContentValues("select Coefficient,IDPriceList from tblPriceList where IDPriceList in "+idPriceLists+" and IDType='A' order by ifnull(Coefficient,0.0) desc")
				if ((cv != null)) {
					val discCoeff = cv.getAsDouble("Coefficient")
					if (!discCoeff.isnull()) {
						daoPrice.mIDAction = cv.getAsString("IDPriceList")
						daoPrice.mActionPrice = DaoDiscount.getPriceWithDiscount(daoPrice.mPriceUnit!!, discCoeff!!)
					}
				}
			}

			//look for discount of this product or item
			var pcs2 = 1.0;

			idProductLoaded=daoProduct.mIDProduct;
			recCountLimit = 8
			while (true) {
				val cv: ContentValues? = EntityQuery.selectContentValues("select * from tblPriceListDiscount where IDPriceList in "+idPriceLists+" and IDProduct=? and IDItem=? order by IDPriceList", idProductLoaded, idItem)

				if (cv != null) {
					daoPrice.setProductDiscount(DaoPriceListDiscount(cv), pcs, pcs2);
					break;
				}

				val sqlUnit = "select IDUnit,PcsPerUnit from tblProduct where IDProduct=?"
				val cvUnit: ContentValues? = EntityQuery.selectContentValues(sqlUnit, idProductLoaded)

				// fall back to the product's base unit
				if ((cvUnit != null)) {
					val idUnit = cvUnit.getAsString("IDUnit")
					var pcsPerUnit = cvUnit.getAsDouble("PcsPerUnit")
					if (!idUnit.isnull() && (idProductLoaded != idUnit)) {
						if (pcsPerUnit.isnull())
							pcsPerUnit = 1.0
						pcs2 *= pcsPerUnit as Double
						idProductLoaded = idUnit
						if (--recCountLimit > 0) {
							if (!idProductLoaded.isnull())
								continue
						}
					}
				}

				break;
			}


			// Throws when the base price and the action price disagree on whether VAT is included,
			// since the two could not be compared.
			if (ifnull(daoPrice.mInclVAT) != ifnull(daoPrice.mActionInclVat)) {
				val inclVat = daoPrice.mInclVAT;
				val actionInclVat = daoPrice.mActionInclVat
				val message = "IDProduct(${idProductLoaded}),InclVAT(${inclVat}),ActionInclVAT(${actionInclVat})"
				throw MAgentException("DaoPriceList.Different InclVAT and ActionInclVAT", message);
			}

			return daoPrice
		}

		return _price
    }

	/**
	 * Defaults to the current date and time when the object is created; action lists are chosen
	 * for this date.
	 */
	var mPriceDate=SQLiteDateTime.nowDateTime;

	// Single-character codes stored in tblPriceList.IDType
	enum class ePriceListType(val value:Char) {

		PRICE_LIST('P'),
		DISCOUNT('D'),
		ACTION('A'),
		CLIENT_ACTION('U'),
		;

		companion object {
			/**
			 * Maps each code character to its constant.
			 */
			private val types = entries.associateBy { it.value };

			/**
			 * Only one-character strings are looked up, so null, "" or "PA" give null, as does an
			 * unknown code.
			 */
			fun forId(type: String?): ePriceListType? {
				if ((type!=null)&&(type.length==1))
					return types.get(type[0]);
				return null;
			}

		}	//companion
	}
}
