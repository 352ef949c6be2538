/*
 * A cursor adapter for a list cell's rows. SimpleCursorAdapter builds and binds each row first,
 * and the row's android.R.id.text1 TextView is then passed to MAgentApp.scaleView.
 */
package cz.zalnevia.magent.fragmentnew

import android.content.Context
import android.database.Cursor
import android.view.View
import android.view.ViewGroup
import android.widget.SimpleCursorAdapter
import android.widget.TextView

import cz.zalnevia.magent.core.MAgentApp

/**
 * Suppressed because android.widget.SimpleCursorAdapter is deprecated.
 */
@Suppress("DEPRECATION")
class CellListAdapter<out DATA>(private val cell: FragmentDetailBaseNew<DATA>.CellList, context: Context, layout: Int, cursor: Cursor?, from: Array<String>, to: IntArray, flags: Int) :
        SimpleCursorAdapter(context, layout, cursor, from, to, flags) {


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        // A row layout without android.R.id.text1 gives scaleView a null argument.
        MAgentApp.scaleView(view?.findViewById<TextView>(android.R.id.text1))
        return view
    }
}
