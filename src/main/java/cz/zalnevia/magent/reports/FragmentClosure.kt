/*
 * Defines the form of the document closure report. Its field string maps the two check boxes to
 * Arg1 and Arg2, and query turns those flags into SQL from FragmentClosureList.getQuery.
 */
package cz.zalnevia.magent.reports

import cz.zalnevia.magent.activity.ModuleConfig
import cz.zalnevia.magent.core.Str

class FragmentClosure : FragmentReportBase(
    "closure",
    "chkdate_from:Od:DateStart;chkdate_to:Do:DateEnd;check_documents:Zahrnout doklady:Arg1;check_cash:Zahrnout pokladní doklady:Arg2;"
) {

    companion object {
        val closureConfig = ModuleConfig(FragmentClosure::class.java)
    }

    init {
        mTitle = "Soupiska dokladů"
        mCtxDetailEditor = FragmentClosureList::class.java
    }

    override val query: String get() {
        val args = super.getArgs()

        // Arg1 comes from the documents box and Arg2 from the cash box.
        val fOrders = Str.getBoolean(args?.getString("ARGS_Arg1"))
        val fCash = Str.getBoolean(args?.getString("ARGS_Arg2"))

        return FragmentClosureList.getQuery(fOrders, fCash)
    }


}
