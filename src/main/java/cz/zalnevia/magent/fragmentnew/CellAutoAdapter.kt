package cz.zalnevia.magent.fragmentnew

import android.content.Context
import android.database.Cursor
import android.view.View
import android.view.ViewGroup
import android.widget.SimpleCursorAdapter
import android.widget.TextView

import cz.zalnevia.magent.core.MAgentApp

/**
 * Suppresses warnings from the SimpleCursorAdapter API this class extends.
 */
@Suppress("DEPRECATION")
class CellAutoAdapter<out DATA>(private val cell: FragmentDetailBaseNew<DATA>.CellAuto, context: Context, layout: Int, cursor: Cursor?, from: Array<String>, to: IntArray, flags: Int)
    : SimpleCursorAdapter(context, layout, cursor, from, to, flags) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val view: View? = super.getView(position, convertView, parent)
        // The row is scaled after the superclass binds it. The layout must contain
        // android.R.id.text1, or null reaches MAgentApp.scaleView.
        MAgentApp.scaleView(view?.findViewById<TextView>(android.R.id.text1))
        return view
    }
}
