/*
 * Adds four product-group filter buttons to a product selection screen, each backed by one of the
 * tables tblProductGroup1 to tblProductGroup4 and one selected-group property on mData.
 * onViewCreatedImpl must run first: it finds the buttons, wires their listeners and stores them in
 * the button properties that updateUIImpl later reads. A click or long click opens a popup menu of
 * the group tree. Picking an item writes the group id into mData, relabels the button and reloads
 * the content through the implementer's reloadContent.
 */
package cz.zalnevia.magent.product

import android.database.Cursor
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.PopupMenu

import androidx.fragment.app.FragmentActivity

import cz.zalnevia.magent.R
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.sql.MAQueryController

import kotlinx.coroutines.Job

import kotlin.reflect.KMutableProperty

/**
 * Implemented by a screen that supplies the data controller, the list position and the buttons,
 * plus reloadContent and requireActivity.
 */
interface InterfaceProductSelect<DATA> : View.OnClickListener, View.OnLongClickListener
        where DATA : MAQueryController<out DaoLiveData>, DATA : InterfaceProductSelectQC
{
    var mData: DATA
    var mPosition: Int
    var mGroup1Button: Button
    var mGroup2Button: Button
    var mGroup3Button: Button
    var mGroup4Button: Button

    // Assigns each button through its mutable property reference, so the mGroupNButton properties
    // are only usable after this call.
    fun onViewCreatedImpl(view: View) {
        groupButtons.forEach {
            view.findViewById<Button>(it.third).run {
                setOnClickListener(this@InterfaceProductSelect)
                setOnLongClickListener(this@InterfaceProductSelect)
                it.second.set(this@InterfaceProductSelect, this)
            }
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.group1 -> {
                showGroupPopupMenu(view, false, "tblProductGroup1", mData::mSelectedIdGroup1)
            }

            R.id.group2 -> {
                showGroupPopupMenu(view, false, "tblProductGroup2", mData::mSelectedIdGroup2)
            }

            R.id.group3 -> {
                showGroupPopupMenu(view, false, "tblProductGroup3", mData::mSelectedIdGroup3)
            }

            R.id.group4 -> {
                showGroupPopupMenu(view, false, "tblProductGroup4", mData::mSelectedIdGroup4)
            }
        }
    }

    // Long click opens the whole tree from the root, while a short click starts at the current
    // selection. Unknown views return false so the event is not consumed.
    override fun onLongClick(view: View): Boolean {
        when (view.id) {
            R.id.group1 -> {
                showGroupPopupMenu(view, true, "tblProductGroup1", mData::mSelectedIdGroup1)
            }

            R.id.group2 -> {
                showGroupPopupMenu(view, true, "tblProductGroup2", mData::mSelectedIdGroup2)
            }

            R.id.group3 -> {
                showGroupPopupMenu(view, true, "tblProductGroup3", mData::mSelectedIdGroup3)
            }

            R.id.group4 -> {
                showGroupPopupMenu(view, true, "tblProductGroup4", mData::mSelectedIdGroup4)
            }

            else -> return false
        }

        return true
    }

    // Item ids are group sqlite_rowid values cast to Int, and the listener maps them back to rows
    // with that id. The id 0 means no filter.
    fun showGroupPopupMenu(
        view: View,
        full: Boolean,
        table: String,
        property: KMutableProperty<String?>
    ) {
        // A null cursor is treated as a level without children, and the search moves to the
        // parent. Example: the selected leaf B under A has no children, so idParent becomes A and
        // B's siblings are listed. The climb stops at a null parent.
        fun buildSubMenu(tableName: String, menu: Menu, parent: String?) {
            var idParent = parent
            var cursor: Cursor?
            // climb up the group hierarchy until a level with children is found
            do {
                cursor =
                    Db.getCursor(
                        "select g.sqlite_rowid, g.IDGroup, g.Name,(select count(*) from $tableName pg where g.IDGroup = pg.IDParent)\n" +
                        "from $tableName g\n" +
                        "where g.IDParent=?\n" +
                        "order by coalesce(Value,g.IDGroup)",
                        idParent
                    )

                if (cursor != null || idParent == null)
                    break

                idParent.let {
                    idParent = Db.fetchString("select IDParent from $tableName where IDGroup=?", it)
                }
            } while (true)

            if (cursor != null) {
                try {
                // Row id of the parent of the level's owner. Choosing the back item therefore
                // selects one level higher. If the owner is top-level and this yields 0, the
                // listener clears the filter.
                val rowIdPG = Db.fetchIntNotNull(
                    "select p.sqlite_rowid from $tableName p " +
                    "inner join $tableName g on g.IDParent=p.IDGroup " +
                    "where g.IDGroup=?", idParent
                )

                // The test uses the original parent, not the climbed one. Recursive calls pass a
                // non-null group, so every nested submenu also gets a back item.
                if (parent != null)
                    menu.add(Menu.NONE, rowIdPG, Menu.NONE, titleBack)

                if (cursor.moveToFirst())
                    do
                    {
                        val rowId = cursor.getLong(0)
                        val idGroup = cursor.getString(1)
                        val name = cursor.getString(2)
                        // The fourth column counts child groups. Zero makes a plain item; anything
                        // else becomes a submenu filled recursively.
                        val isLeaf = cursor.getInt(3) == 0

                        if (isLeaf)
                            menu.add(Menu.NONE, rowId.toInt(), Menu.NONE,name)
                        else
                        {
                            val sub = menu.addSubMenu(Menu.NONE,rowId.toInt(),Menu.NONE, name)
                            buildSubMenu(tableName, sub, idGroup)
                        }
                    }
                    while (cursor.moveToNext())
                } finally {
                    cursor.close()
                }
            }
        }

        val ctx = requireActivity()
        val popup = PopupMenu(ctx, view)
        val menu = popup.menu
        // A null parent lists the top-level groups. Otherwise the tree starts under the current
        // selection.
        buildSubMenu(table, menu,
            if (full) null else property.getter.call() as String?)

        popup.setOnMenuItemClickListener { item ->
            val button = view as Button
            val sqliteRowId = item.itemId.toLong()
            var newGroup: String?
            var newGroupText: String? = titleAll
            // Item id 0 clears the filter and labels the button titleAll. Any other id loads the
            // group's IDGroup and Name, using "nenastaveno" when the name is null.
            if (sqliteRowId != 0L) {
                newGroup = Db.fetchString("select IDGroup from $table where sqlite_rowid=?", *EntityQuery.sqlidArgs(sqliteRowId))
                newGroupText = ifnull (
                    Db.fetchString("select Name from $table where sqlite_rowid=?", *EntityQuery.sqlidArgs(sqliteRowId)),
                    "nenastaveno"
                )
            } else
                newGroup = null

            property.setter.call(newGroup)
            button.setText(newGroupText)
            // After reloading, the position goes to the first row, or to -1 when the result is
            // empty.
            reloadContent { mPosition = if (mData.mCursorCnt > 0) 0 else -1 }

            true
        }
        popup.show()
    }

    fun reloadContent(finalizer: (() -> Unit)?) : Job
    fun requireActivity() : FragmentActivity

    fun updateUIImpl(data: InterfaceProductSelectQC) {
        // The index plus one gives the table suffix, so groupButtons must stay in group-number
        // order. A null id shows titleAll, and an id with no matching row shows "???(id)".
        groupButtons.forEachIndexed { index, it ->
            it.second.get(this).text =
                it.first.get(data).let { id -> if (id == null) titleAll else ifnull (Db.fetchString("select Name from tblProductGroup${index + 1} where IDGroup=?", id),
                    "???($id)"
                ) }
        }
    }

    companion object {
        val titleBack = "◀◀◀"
        val titleAll = "(Vše)"
        /**
         * Each triple links the selected-id property, the button property and the layout id for
         * one group level.
         */
        val groupButtons = arrayOf(
            Triple(InterfaceProductSelectQC::mSelectedIdGroup1, InterfaceProductSelect<*>::mGroup1Button, R.id.group1),
            Triple(InterfaceProductSelectQC::mSelectedIdGroup2, InterfaceProductSelect<*>::mGroup2Button, R.id.group2),
            Triple(InterfaceProductSelectQC::mSelectedIdGroup3, InterfaceProductSelect<*>::mGroup3Button, R.id.group3),
            Triple(InterfaceProductSelectQC::mSelectedIdGroup4, InterfaceProductSelect<*>::mGroup4Button, R.id.group4)
        )
    }
}
