/*
 * Builds the informational text for one order-edit row and sends the row's detail changes back
 * into the order. The nested callback classes take an OrderDetailInterface from a click or a text
 * change, store it on the view holder, register or remove it in mData.ifcOrder under the holder's
 * mId, and then call notifyUpdate with the callback's flag. updateStockText and updatePriceText
 * read their inputs from Ref holders and append to caller-supplied StringBuilders. updatePriceText
 * also reports back through BooleanRefs whether any price and any action price was found. Both
 * read the shared stock from the fragment's mData.
 */
package cz.zalnevia.magent.ordernew

import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.core.Utils
import cz.zalnevia.magent.extensions.plusAssign
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.price.DaoPrice
import cz.zalnevia.magent.price.DaoPriceList
import cz.zalnevia.magent.stock.DaoStock
import cz.zalnevia.magent.stock.DaoStockItem
import cz.zalnevia.magent.vat.DaoVat
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min

class FragmentOrderEdit {

    companion object {
        /**
         * Property references to the holder's four text-group fields, shared through the companion
         * so no holder instance is needed to point at a field.
         */
        val groupItems1 = OrderEditViewHolder::mTextGroup1
        val groupItems3 = OrderEditViewHolder::mTextGroup2
        val groupItems5 = OrderEditViewHolder::mTextGroup3
        val groupItems7 = OrderEditViewHolder::mTextGroup4
    }

    class OrderEditViewHolder {

        /**
         * A null detail is ignored here: nothing is stored, registered or notified.
         */
        private class OnClickRegister(holder:OrderEditViewHolder, edit:FragmentOrderEdit) : (OrderDetailInterface?,Boolean) -> Unit {
            val holder = holder
            val edit = edit
            override fun invoke(odi:OrderDetailInterface?, checked:Boolean) {
                if (null != odi) {
                    holder.detailInterface = odi
                    // The detail is registered under the holder's mId, so a later remove callback
                    // for the same holder drops the same entry.
                    edit.mData.ifcOrder.registerDetailForTag(holder.mId, odi)
                    edit.notifyUpdate(checked)
                }
            }
        }

        private class AfterTextChangedRegister(holder:OrderEditViewHolder,edit:FragmentOrderEdit) : (OrderDetailInterface,Boolean) -> Unit {
            val holder = holder
            val edit = edit
            /**
             * The parameter type is non-null, so unlike OnClickRegister this one registers and
             * notifies on every call.
             */
            override fun invoke(odi: OrderDetailInterface, partial:Boolean)
            {
                holder.detailInterface = odi
                edit.mData.ifcOrder.registerDetailForTag(holder.mId, odi)
                edit.notifyUpdate(partial)
            }
        }

        private class OnClickRemove (holder:OrderEditViewHolder, edit:FragmentOrderEdit) : (OrderDetailInterface?,Boolean) -> Unit {
            val holder = holder
            val edit = edit
            override fun invoke(odi:OrderDetailInterface?, checked:Boolean) {
                // The holder's detail is overwritten even when null, so the holder never keeps a
                // detail that was just removed.
                holder.detailInterface = odi
                if (null == odi) {
                    edit.mData.ifcOrder.removeDetailForTag(holder.mId)
                }
                // notifyUpdate runs on every call, whether or not a removal took place.
                edit.notifyUpdate(checked)
            }
        }

        private class AfterTextChangedRemove (holder:OrderEditViewHolder, edit:FragmentOrderEdit) : (OrderDetailInterface?,Boolean) -> Unit {
            val holder = holder
            val edit = edit
            /**
             * Same as OnClickRemove but driven by text edits, with the flag passed on as partial.
             */
            override fun invoke(odi:OrderDetailInterface?, partial:Boolean) {
                holder.detailInterface = odi
                if (null == odi) {
                    edit.mData.ifcOrder.removeDetailForTag(holder.mId)
                }
                edit.notifyUpdate(partial)
            }
        }

        /**
         * Appends packaging, ordered and in-stock amounts to strPackagingAndStock and returns
         * mData.stock, which may be null or may not exist.
         */
        private fun updateStockText(
                pcsPerUnit:Ref.ObjectRef<Double?>,
                strPackagingAndStock: StringBuilder,
                pcsPerOrder: Ref.ObjectRef<Double?>,
                edit: FragmentOrderEdit,
                holder: OrderEditViewHolder,
                idItem: Ref.ObjectRef<String?>,
                packaging: Ref.ObjectRef<String?>
        ): DaoStock? {

            // pcs per unit
            if (!isnull(pcsPerUnit.element)) {
                plusAssign(strPackagingAndStock, "Bal:\u00A0" + pcsPerUnit.element.toString() + " ")
            }

            // pcs on order
            if (!isnull(pcsPerOrder.element)) {
                plusAssign(strPackagingAndStock, "Obj:\u00A0" + pcsPerOrder.element.toString() + " ")
            }

            val stock = edit.mData.stock;
            // The in-stock segment is added only when a stock is set and exists; the Bal and Obj
            // parts do not depend on it.
            if ((null != stock) && stock.exists) {
                val stockPcs = holder.stockItemPcs
                val total = stockPcs.first
                val batch = stockPcs.second

                var strTotal = Str.fmtDoubleUI(total)
                var strBatch = Str.fmtDoubleUI(batch)
                // When an item id is present, the text shows batch over total. For example, batch
                // 3 and total 12 give "3/12" in fmtDoubleUI format. Otherwise only the total is
                // shown.
                if (!isnull(idItem.element)) {
                    strTotal = strBatch + "/" + strTotal
                }

                plusAssign(strPackagingAndStock, "Skladem:\u00A0" + strTotal)
                // The packaging text is written after a non-breaking space so it stays joined to
                // the amount.
                if (!isnull(packaging.element)) {
                    plusAssign(strPackagingAndStock, "\u00A0"+packaging.element)
                }
            }
            return stock
        }

        /**
         * Appends one price line, or a min..max range, to strPrice. It sets fPriceValid when any
         * lookup gives a price, and ORs the presence of an action price into fActionPrice.
         */
        private fun updatePriceText(
            priceList: DaoPriceList,
            edit: FragmentOrderEdit,
            idProduct: Ref.ObjectRef<String?>,
            idVat: Ref.ObjectRef<String?>,
            packaging: Ref.ObjectRef<String?>,
            orderPcs: Ref.DoubleRef,
            fPriceValid: Ref.BooleanRef,
            strPrice: StringBuilder,
            fActionPrice: Ref.BooleanRef
        ) {
            if (priceList.exists) {
                val stock = edit.mData.stock
                // stock may be null, and then a null stock id is passed to the lookup.
                var itemList = DaoStockItem.getItemListForStockProduct(stock?.mIDStock, idProduct.element)
                val price = Ref.ObjectRef<DaoPrice?>()
                val priceMin = Ref.DoubleRef()
                val priceMax = Ref.DoubleRef()
                // The min and max start at opposite extremes, so the first priced item sets both.
                priceMin.element = Double.MAX_VALUE
                priceMax.element = -Double.MAX_VALUE
                // Action prices are allowed only when an order type exists and its allowAction is
                // exactly true.
                val allowAction = edit.mData.ifcOrder.orderType?.let { true == it.allowAction } ?: false
                var vat = DaoVat.forId(idVat.element)
                // We need this eventually to create default empty noItem if
                // the produce doesn't have any items (batches) attached
                if (null != vat) {
                    // The empty item is appended last, so the final loop pass looks up a price
                    // without a specific item id.
                    itemList.add(Pair(DaoStockItem(), 1.0))

                    // Price could differ for individual lot/batch
                    for ((item, _/*qty*/) in itemList) {
                        price.element = priceList.getPrice(
                                idProduct.element,
                                packaging.element,
                                orderPcs.element,
                                allowAction,
                                item.mIDItem,
                                edit.mData.client
                        )
                        if (null != price.element) {
                            // OR keeps any earlier true, including one set by the caller.
                            fActionPrice.element = fActionPrice.element or
                                    !isnull(price.element!!.mActionPrice)
                            // Each price passes through vat.getPrice with its own mInclVat flag,
                            // which puts every candidate on the same basis before comparing.
                            priceMin.element = min(
                                    priceMin.element,
                                    vat.getPrice(
                                            price.element!!.price,
                                            price.element!!.mInclVat,
                                            false
                                    )
                            )
                            priceMax.element = max(
                                    priceMax.element,
                                    vat.getPrice(
                                            price.element!!.price,
                                            price.element!!.mInclVat,
                                            false
                                    )
                            )
                            fPriceValid.element = true
                        }
                    }

                    // Without any priced item, nothing is appended at all, including the currency.
                    if (fPriceValid.element) {
                        // vat.getPrice is called a second time with the flags the other way round
                        // to get the with-tax figure. The DPH amount shown is that figure minus
                        // the base.
                        val priceIncl = vat.getPrice(
                                priceMin.element, false, true
                        )

                        val priceInclMax = vat.getPrice(
                                priceMax.element, false, true
                        )

                        plusAssign(strPrice, "Základ:\u00A0" + Utils.formatMoneyUI(priceMin.element) +
                                " DPH(" + vat.asPercent + "):\u00A0" +
                                Utils.formatMoneyUI(priceIncl - priceMin.element) +
                                " S\u00A0daní:\u00A0" +
                                Utils.formatMoneyUI(priceIncl)
                        )

                        // The range is shown only when prices differ by at least 0.01. Bases of
                        // 100 and 120 add a "..Základ: 120" segment, while 100 and 100.005 show
                        // one price.
                        if (0.01 <= (priceMax.element - priceMin.element)) {
                            plusAssign(strPrice, "..Základ:\u00A0" + Utils.formatMoneyUI(priceMax.element) +
                                    " DPH(" + vat.asPercent + "):\u00A0" +
                                    Utils.formatMoneyUI(priceInclMax - priceMax.element) +
                                    " S\u00A0daní:\u00A0" +
                                    Utils.formatMoneyUI(priceInclMax)
                            )
                        }

                        // The currency is appended once, after both the single and the range form.
                        plusAssign(strPrice," ${edit.mData.ifcOrder.currencyLocalized}")

                        // price holds the result of the last loop pass, the appended empty item.
                        // The discount line therefore reflects that lookup, and it is skipped if
                        // that lookup returned null.
                        if (null != price.element?.mProductListDiscount) {
                            plusAssign(strPrice, "\nPL. \u00A0Sleva:\u00A0${Str.fmtDoubleUI(price.element!!.mProductListDiscount)}%")
                        }
                    }
                }
            }
        }
    }
}
