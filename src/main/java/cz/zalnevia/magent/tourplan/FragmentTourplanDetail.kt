/*
 * Shows one visit plan record as a tabbed screen with four pages: basic fields, repetition rules,
 * the clients on the tour and a map. The outer fragment loads the record through DS and writes its
 * row id into the argument bundle that every tab receives. The repetition tab adds and removes
 * cells at runtime: the chosen repetition type sets the cycle-length list, which in turn drives
 * the position list and the day checkboxes, all kept in parts of ROptions. The client tab lists
 * tblVisitPlanDetail rows joined to tblClient and reorders them by shifting OrderNr in SQL.
 */
package cz.zalnevia.magent.tourplan

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.LifecycleOwner

import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.argsIdVisitPlan
import cz.zalnevia.magent.client.FragmentClientDetail
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.fragment.FragmentData
import cz.zalnevia.magent.fragment.FragmentDetailLayout
import cz.zalnevia.magent.fragment.FragmentListView
import cz.zalnevia.magent.fragment.FragmentRecyclerViewBase
import cz.zalnevia.magent.fragment.FragmentViewPager
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.MAQueryController

class FragmentTourplanDetail: FragmentViewPager.ScrollableTabLayout<FragmentTourplanDetail.DS>() {
    override var mCommands: IntArray? = FragmentBase.stdCommandsEditDelete
    override var mDataClass: Class<DS>? = DS::class.java

    override fun updateUI(enabled: Boolean) {
        mTitle = "Okruh '${mData.getDao()?.mName.ifnull()}'"
        mSubTitle = mData.getDao()?.mDescription

        super.updateUI(enabled)
    }

    override fun onAddTabs() {
        // V rámci celé tabulace je sdílen rowID záznamu
        if (!mArgs.containsKey(ARGS_IDVisitPlan))
            // The id is filled in only when the caller did not pass one. The same mArgs bundle
            // goes to all four tabs, so it must be set before setTabs. The client list filters on
            // this key. It stays null when no record is loaded.
            mArgs.argsIdVisitPlan = mData.getDao()?.mRowid
        mAdapter.setTabs(arrayListOf(
            FragmentViewPager.TabInfo("Detail", FragmentDetail::class.java, mArgs),
            FragmentViewPager.TabInfo("Opakování", FragmentRepetition::class.java, mArgs),
            FragmentViewPager.TabInfo("Klienti", FragmentClients::class.java, mArgs),
            FragmentViewPager.TabInfo("Mapa", FragmentTourplanMap::class.java, mArgs)
        ))
    }

    /**
     * Binds tblVisitPlan rows to DaoVisitPlan and turns on transactions for edits.
     */
    class DS : MADataSet<DaoVisitPlan>() {
        override var mTable: String = "tblVisitPlan"
        override val mDaoClass = DaoVisitPlan::class.java
        override var mfUseTransactionOnEdit: Boolean = true
    }

    /**
     * Each semicolon-separated entry is one cell, written as type:prompt:column, with extra
     * options after further colons.
     */
    class FragmentDetail : FragmentDetailLayout<DS>("edit:Název:Name;date:Počátek cyklu:Start;edit:Popis:Description::lines 4;")

    /**
     * Only the repetition-type list is declared here. The length, position and day-check cells are
     * appended later, depending on the chosen code (N, D, W, M or O).
     */
    class FragmentRepetition : FragmentDetailLayout<DS>(listfn_Repetition +":Opakování:RPattern:Typ opakování:N Neopakovat,D Denně,W Týdně,M Měsíčně,O Měsíčně v týdnech;") {
        /**
         * Stays null for daily repetition and for no repetition, and buildCheckBoxes then adds no
         * day checkboxes. mLimit is a string because it is pasted into the SQL LIMIT.
         */
        var mDayNames: Array<String>? = null
        lateinit var mLimit: String
        lateinit var mNames: Array<String>
        lateinit var mPositionNames: Array<String>

        override fun bindObservers(owner: LifecycleOwner) {
            super.bindObservers(owner)
            // Builds the cells for the stored pattern first. After that, a change of the type
            // removes every cell from index 1 on, keeping only the type list, and rebuilds them.
            buildLayout(mData.getDao()?.mRPattern)
            buildLength()
            getCell(listfn_Repetition)?.afterChanged { _, value ->
                removeFrom(1, this@FragmentRepetition)
                buildLayout(value)
                buildLength()
                false
            }
        }

        fun buildLength() {
            // Index 0 matches the ROptions@0 column of the length cell.
            val length = parseValue(mData.getDao()?.mROptions, 0)
            getCell(listn_Length)?.let { cell ->
                buildCheckBoxes(cell, length)
                // Observers are removed and bound again, so that cells just added by
                // buildCheckBoxes are observed as well.
                super.removeObservers(this)
                super.bindObservers(this)
                refreshLayout(true)
            }
        }

        fun buildLayout(repetition_value: String?) {
            when (repetition_value) {
                // Nevybrány typ a skončil cyklus
                "N" -> {
                    refreshLayout()
                    // No repetition clears all repetition options and returns before any length
                    // cell is created.
                    mData.getDao()?.put("ROptions", null as String?)
                    mDayNames = null
                    return
                }
                "D" -> {
                    // With "D", the length list offers 1 to 24.
                    mLimit = "24"; mNames = DaoVisitPlan.dayNames; mDayNames = null
                }
                "W" -> {
                    mLimit = "8"; mNames = DaoVisitPlan.weekNames; mDayNames = dayNamesInWeek
                }
                "O" -> {
                    mLimit = "7"; mNames = DaoVisitPlan.monthNames; mDayNames = dayNamesInWeek
                }
                "M" -> {
                    mLimit = "7"; mNames = DaoVisitPlan.monthNames; mDayNames = dayNamesInMonth
                }
                else -> return
            }

            // The array has a single element, so maxIndex always picks index 0. Every position row
            // then gets the same suffix: the dot followed by names[0].
            mPositionNames = arrayOf(".${mNames[0]}")

            // If the length cell already exists, only its list query is replaced. Once that query
            // is applied, the position list is queried again, using the current length as its
            // limit.
            getCell(listn_Length)?.let { cell ->
                (cell as CellList).setQuery(getQuery(mLimit, mNames)) {
                    cell.getValue()?.let { newValue ->
                        getCell(listn_Position)?.let { reposition ->
                            (reposition as CellList).setQuery(getQuery(newValue, mPositionNames))
                        }
                    }
                }
            } ?: run {
                // The first time, the length cell is added, and it rebuilds the position and day
                // cells whenever its value changes.
                addCells(getDescriptor(listn_Length, "Délka cyklu", "ROptions@0", mLimit, mNames))
                getCell(listn_Length)?.afterChanged { cell, value ->
                    buildCheckBoxes(cell, value)
                    super.removeObservers(this@FragmentRepetition)
                    super.bindObservers(this@FragmentRepetition)
                    refreshLayout(true)
                    false
                }
                super.removeObservers(this)
                super.bindObservers(this)
                refreshLayout(true)
            }
        }

        /**
         * Nothing happens when roptions is null. When the position cell is missing, or the value
         * cannot be parsed, the position cell and the day checkboxes are added. Otherwise the
         * position list is queried again only if the length really changed. That query is posted
         * to the handler, so it runs later, not inside the current callback.
         */
        fun buildCheckBoxes(cell: CellBase<*>, roptions: String?) {
            roptions?.let { rOptions ->
                val newValue = cell.parseValue(rOptions)
                val position = getCell(listn_Position)
                if (position == null || newValue == null) { // musim pripojit
                    addCells(getDescriptor(listn_Position, "Pozice v cyklu", "ROptions@1", mLimit, mPositionNames))
                    getCell(listn_Position)?.apply {
                        bindObserver(this@FragmentRepetition)
                    }
                    // Pripojeni checkboxů jen pro týden a měsíc
                    mDayNames?.let { dayNames ->
                        removeExtraCheckMarksFrom(dayNames.size, cell)
                        addCells(getCheckDescriptor(dayNames))
                    }
                    return
                }
                if (newValue != cell.getValue()) { // Delka opakovani byla zmenena
                    FragmentBase.handler.post {
                        (position as CellList).setQuery(getQuery(newValue, mPositionNames))
                    }
                }
            }
        }

        /**
         * @param limit  první index, od kterého se příznaky z hodnoty odstraní
         * @param cell   buňka, jejíž hodnota na indexu 2 se upraví
         */
        fun removeExtraCheckMarksFrom(limit: Int, cell: CellBase<*>)  {
            // Index 32 maps to the letter 'W', so flags beyond the 31 month days are removed too.
            var value: String? = cell.getValueAtIndex(2)
            for (i in limit..32)
                value = value?.replace(checkboxFlagAtIndex(i), "")
            cell.putValue(value, 2)
        }

        // Podle indexu vraci jednu z 10 cislic, od indexu 10 pismeno A-Z
        fun checkboxFlagAtIndex(index: Int): String = (if (index < 10) '0'.code + index else 'A'.code + (index - 10)).toChar().toString()

        // Vrátí query z rekurzivního selectu pro získání list položek podle daného limitu
        fun getQuery(limit: String, names: Array<String>): String {
            // Vrátí index, pokud je menší než počet položek pole names, jinak vrátí 0
            fun maxIndex(names: Array<String>, index: Int): Int =
                if (names.count() > index) index else 0
            // The recursive CTE counts from 1 to limit. Each row's Name is x plus a suffix:
            // names[0] for 1, names[1] for 2 to 4, and names[2] from 5 on. When the array is
            // shorter, maxIndex falls back to names[0]. Example: limit "7" gives rows 1 to 7.
            return "WITH RECURSIVE\n" +
                    "  cnt(x) AS (\n" +
                    "     SELECT 1\n" +
                    "     UNION ALL\n" +
                    "     SELECT x+1 FROM cnt\n" +
                    "      LIMIT $limit\n" +
                    "  )\n" +
                    "SELECT x as _id, x||case when x=1 then '${names[0]}' when x<5 then '${names[maxIndex(names, 1)]}' else '${names[maxIndex(names, 2)]}' end as Name FROM cnt ;"
        }

        // Vrátí popisovač celé list položky
        fun getDescriptor(cellName: String, prompt: String, column: String, limit: String, names: Array<String>): String =
            "%s:%s:%s:%s:%s".format(cellName, prompt, column, prompt, getQuery(limit, names))

        /**
         * Each entry has the form label@flag, so Sunday is stored as flag 0. The month days have
         * no @, so their flag comes from checkboxFlagAtIndex. Day 12, at index 11, gets 'B'.
         */
        val dayNamesInWeek = arrayOf("Pondělí@1", "Úterý@2", "Středa@3", "Čtvrtek@4", "Pátek@5", "Sobota@6", "Neděle@0")
        val dayNamesInMonth = Array(31) { "${it + 1} den" }

        fun getCheckDescriptor(names: Array<String>): String {
            return buildString {
                names.forEachIndexed { dayIndex, dayName ->
                    val splitDay = dayName.split("@")
                    val day      = splitDay[0]
                    val charcode = if (splitDay.count() > 1) splitDay[1] else checkboxFlagAtIndex(dayIndex)
                    // All checkboxes share column ROptions@2. Each one adds its own flag character
                    // to that part of the value.
                    append ("check_$dayIndex:${day ?: dayIndex + 1}:ROptions@2::$charcode;")
                }
            }
        }

        companion object {
            /**
             * These names are the keys that getCell uses to find the cells added at runtime.
             */
            const val listfn_Repetition = "listfn_Repetition"
            const val listn_Length = "listn_Length"
            const val listn_Position = "listn_Position"
        }
    }

    /**
     * Rows are never edited in place. New rows open FragmentTourplanClientAdd, and a row's detail
     * opens the client detail. Rows have a drag handle for reordering.
     */
    class FragmentClients : FragmentListView<FragmentClients.QC>() {
        override var mCommands: IntArray? = FragmentRecyclerViewBase.stdCommandsSearchNewDelete
        override var mDataClass: Class<QC>? = QC::class.java
        override var mCtxAppendEditor: Class<*>? = FragmentTourplanClientAdd::class.java
        override var mCtxDetailEditor: Class<*>? = FragmentClientDetail::class.java
        override var meEditMode: FragmentData.eEditMode = FragmentData.eEditMode.NEVER
        override var mfHasDraggingHandle = true

        class QC: MAQueryController<DaoLiveData>() {
            override val mDaoClass: Class<DaoVisitPlanDetail> = DaoVisitPlanDetail::class.java
            override var mTable: String = "tblVisitPlanDetail"

            /**
             * _id is the row id of the visit plan detail, and _id_detail is the row id of the
             * client. _text0 prefixes the name with "#n " only when OrderNr is set. The
             * $ARGS_IDVisitPlan$ placeholder uses the key that the outer fragment puts into the
             * shared arguments.
             */
            override val mQuery: String = "select l.sqlite_rowid as _id,c.sqlite_rowid as _id_detail,c.IDClient as id,\n" +
                    "coalesce('#'||l.OrderNr||' ','')||c.Name as _text0,\n" +
                    "coalesce(c.City,'') || coalesce(', ' || c.Street,'') as _text1,\n" +
                    "l.IDClient as _text2,\n" +
                    "l.Comment as _text3\n" +
                    "from tblVisitPlanDetail l left join tblClient c on l.IDClient=c.IDClient\n" +
                    "where l.IDVisitPlan=\$ARGS_IDVisitPlan\$ \$AND_EXP\$ order by OrderNr"

            override val mOrderByDescriptor: String? = null
            /**
             * Each entry is a search label followed by the column it searches.
             */
            override var mSearchByDescriptor: String = "ID Zákazníka:l.IDClient;Název:c.Name;Ulice:c.Street;Město:c.City;IČO:c.ICO;Poznámka:l.Comment"

            override fun onCheckedItemChanged(sqlid: Long, state: MAQueryController.CheckedState, args: Bundle?, more: Boolean) {
                super.onCheckedItemChanged(sqlid, state, args, more)
                // Renumbering runs once, at the end of a batch of check changes, not once for
                // every item.
                if (!more) // Probehne jen na konci seznamu!
                    mArgs.getString(ARGS_IDVisitPlan)?.let { DaoVisitPlanDetail.renumberOrderNr(it) }
            }

            /**
             * Example: moving OrderNr 2 to 5 decrements rows 3 to 5 to 2 to 4, then gives the
             * moved row 5. Moving 5 to 2 increments rows 2 to 4, then gives the moved row 2. The
             * moved row itself is never inside the shifted range. The method returns false for the
             * same position or when a dao or an OrderNr is missing.
             */
            override fun moveItem(from: Int, to: Int): Boolean {
                // Nutno prejmenovat OrderNr (nebo holt sqlite_id ?)
                if (from != to) {
                    val daoFrom = daoForPosition(from, "_id") as DaoVisitPlanDetail?
                    val daoTo = daoForPosition(to, "_id") as DaoVisitPlanDetail?
                    if (daoFrom != null && daoTo != null) {
                        val fromOrdNr = daoFrom.mOrderNr
                        val toOrdNr = daoTo.mOrderNr
                        if (fromOrdNr != null && toOrdNr != null) {
                            val tourplanID = daoFrom.mIDVisitPlan
                            if (fromOrdNr < toOrdNr) Db.execSQL(
                                "update tblVisitPlanDetail set OrderNr = OrderNr-1 where IDVisitPlan=? and OrderNr between ?+1 and ?"
                                , *arrayOf(tourplanID, fromOrdNr, toOrdNr))
                            else Db.execSQL(
                                "update tblVisitPlanDetail set OrderNr = OrderNr+1 where IDVisitPlan=? and OrderNr between ? and ?-1"
                                , *arrayOf(tourplanID, toOrdNr, fromOrdNr))
                            // daoTo still holds its number from before the shift, which is the
                            // target position.
                            daoFrom.mOrderNr = daoTo.mOrderNr
                            daoFrom.update()
                            return true
                        }
                    }
                }
                return false
            }
        }
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            // The touch helper is attached once the RecyclerView exists, so dragging can reach
            // moveItem.
            return super.onCreateView(inflater, container, savedInstanceState).also { itemTouchHelper.attachToRecyclerView(mRecyclerView) }
        }

    }

    companion object {
        /**
         * The argument key that all tabs share for the visit plan row id.
         */
        const val ARGS_IDVisitPlan = "ARGS_IDVisitPlan"
    }
}
