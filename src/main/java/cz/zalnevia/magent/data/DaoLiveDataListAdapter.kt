/*
 * Presents a fixed list of DaoLiveData rows as a ListAdapter whose items are the text of one
 * column and whose ids are each row's mSqlid. Every position is enabled, there is a single view
 * type, and ids are declared stable.
 */
package cz.zalnevia.magent.data

import android.database.DataSetObserver
import android.view.View
import android.view.ViewGroup
import android.widget.Adapter
import android.widget.ListAdapter

class DaoLiveDataListAdapter(val list: ArrayList<out DaoLiveData>, val column: String) : ListAdapter {

    override fun isEmpty(): Boolean {
        return list.size <= 0
    }

    override fun areAllItemsEnabled(): Boolean {
        return true
    }

    override fun isEnabled(position: Int): Boolean {
        return true
    }

    override fun unregisterDataSetObserver(observer: DataSetObserver?) {
    }

    override fun getAutofillOptions(): Array<CharSequence>? {
        return null
    }

    override fun getCount(): Int {
        return list.size
    }

    /**
     * A null column value is returned as an empty string; positions outside the list throw
     * IndexOutOfBoundsException, as in getItemId.
     */
    override fun getItem(position: Int): Any {
        if (position < 0 || position >= list.size)
            throw IndexOutOfBoundsException()
        return list[position].getAsString(column) ?: ""
    }

    override fun getItemId(position: Int): Long {
        if (position < 0 || position >= list.size)
            throw IndexOutOfBoundsException()
        return list[position].mSqlid
    }

    override fun getItemViewType(position: Int): Int {
        // Row views are not recycled.
        return Adapter.IGNORE_ITEM_VIEW_TYPE
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        throw NotImplementedError("An operation is not implemented: not implemented")
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun registerDataSetObserver(observer: DataSetObserver?) {
        // Do nothing: observer is never notified
    }
}
