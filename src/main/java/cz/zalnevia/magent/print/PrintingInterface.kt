/*
 * Holds, in the interface's companion object, shared string constants, most of whose values are
 * names beginning with "ARG_". The interface declares no members of its own, so it serves only as
 * a namespace that other code reaches through PrintingInterface.ARG_ names.
 */
package cz.zalnevia.magent.print

interface PrintingInterface
{
    companion object {
        const val ARG_ID_ORDER: String = "ARG_IDOrder"
        const val ARG_ID_CASH: String = "ARG_IDCash"
        const val ARG_ID_DOC: String = "ARG_IDDoc"
        const val ARG_ID_SUPPLIER: String = "ARG_IDSupplier"
        const val ARG_WHERE: String = "ARG_Where"
        const val ARG_ORDER_TEXT: String = "ARG_OrderText"

        const val ARG_SIGN: String = "ARG_Sign"
        const val ARG_Header: String = "ARG_Header"
        const val ARG_FOOTER: String = "ARG_Footer"
        const val ARG_HEADER_ROW2: String = "ARG_HeaderRow2"
        const val ARG_HEADER2: String = "ARG_Header2"
        const val ARG_TABLE: String = "ARG_Table"
        const val ARG_CURRENT_DATE: String = "ARG_CurrentDate"
        /**
         * The value drops the "ID" that appears in the constant's name, as the next constant also
         * does, so code matching on text must use the value, not the name.
         */
        const val ARG_ID_AMOUNT_LITERAL: String = "ARG_AmountLiteral"
        const val ARG_ID_AMOUNT: String = "ARG_Amount"
        const val ARG_ID_CURRENCY: String = "ARG_IDCurrency"
        const val ARG_CON_SYM: String = "ARG_ConSym"
        const val ARG_STATE: String = "ARG_State"
        const val ARG_CASH_TEXT: String = "ARG_CashText"
        /**
         * Unlike most neighbours, this value is an HTML style attribute that hides an element, not
         * an "ARG_" name.
         */
        const val ARG_QR_StyleHidden: String = "style=\"display:none;\""
        const val ARG_QR_Style: String = "ARG_QR_Style"
        /**
         * The value carries a "NoBreak" suffix that the constant's name lacks.
         */
        const val ARG_QR_Code: String = "ARG_QR_CodeNoBreak"
        /**
         * Same hiding attribute text as ARG_QR_StyleHidden, kept under the EET names.
         */
        const val ARG_EET_DisplayHiden: String = "style=\"display:none;\""
        const val ARG_EET_Display: String = "ARG_EET_Display"
        const val ARG_EET_PkpFik: String = "ARG_EET_PkpFik"
        const val ARG_EET_RezimTrzby: String = "ARG_EET_Rezim"
        const val ARG_EET_DatTrzby: String = "ARG_EET_DatTrzby"
        const val ARG_EET_IdProvoz: String = "ARG_EET_IdProvoz"
        const val ARG_EET_IdPokl: String = "ARG_EET_IdPokl"
        const val ARG_EET_Bkp: String = "ARG_EET_Bkp"
        const val ARG_EET_DIC: String = "ARG_EET_Dic"
    }
}
