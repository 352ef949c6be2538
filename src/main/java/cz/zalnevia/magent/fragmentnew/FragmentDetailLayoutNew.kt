/*
 * Builds the detail screen as a padded TableLayout or a vertical LinearLayout inside mScrollView,
 * with one TableRow per cell holding that cell's views. onCreateView calls createCells, then
 * refreshLayout, and only then attaches the layout, so mCells must be filled before the first
 * layout pass. refreshLayout either rebuilds every row or, when adding, appends rows only for
 * cells not yet placed, continuing view ids from mLastId. removeFrom detaches the views of
 * trailing cells before delegating to the base removeFrom.
 */
package cz.zalnevia.magent.fragmentnew

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow

import androidx.lifecycle.LifecycleOwner

import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.sql.MADataSet

abstract class FragmentDetailLayoutNew<DATA:MADataSet<out DaoLiveData>>(descriptor:String,val fTableLayout:Boolean=true) : FragmentDetailBaseNew<DATA>(descriptor) {
    lateinit var mLayout:LinearLayout                       // TableLayout | LinearLayout
    var mLastId:Int = 0
    var descriptor = descriptor

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            super.onCreateView(inflater, container, savedInstanceState)

            // The field is typed LinearLayout because TableLayout extends it, so either variant
            // fits. TableLayout is already vertical, so only the plain LinearLayout needs its
            // orientation set below.
            mLayout = if (fTableLayout) TableLayout(appCompatActivity) else LinearLayout(appCompatActivity)
            mLayout.setPadding(4,4,4,4)
            if (!fTableLayout) mLayout.orientation = LinearLayout.VERTICAL

            createCells()
            refreshLayout()
            mScrollView.addView(mLayout)
            return mScrollView
    }

    override fun removeFrom(index:Int,owner:LifecycleOwner){
        // Walks from the last cell down to index inclusive; when index is at or past the end the
        // loop does nothing.
        for (i in mCells.size-1 downTo index){
            for(view in mCells[i].mViews){
                (view.parent as? ViewGroup)?.removeView(view)
            }
        }
        super.removeFrom(index,owner)
    }

    override fun refreshLayout(fAdd:Boolean){
        // The id seed comes from mLastId in add mode. Otherwise every placed view is first
        // detached, because Android refuses to add a view that still has a parent. Then numbering
        // restarts from the layout's own id.
        var id = if (fAdd) mLastId else {
            for (cell in mCells) {
                if (cell.mfAddedInLayout) {
                    for (view in cell.mViews){
                        (view.parent as ViewGroup?)?.removeView(view)
                    }
                    cell.mfAddedInLayout = false
                }
            }
            mLayout.removeAllViews()
            mLayout.id
        }
        // Incrementing first keeps the layout's id off every view. With layout id 100 and two
        // cells of two views, the views get 101 to 104 and mLastId becomes 105. A later add then
        // starts at 106.
        id++
        for (cell in mCells) {
            // In add mode, cells already placed are skipped. In a full rebuild every cell gets a
            // new row.
            if (!(fAdd && cell.mfAddedInLayout)) {
                val row = TableRow(appCompatActivity)
                cell.alignTitleRight(true)
                for (view in cell.mViews) {
                    view.id = id++
                    row.addView(view)
                }
                mLayout.addView(row)
                cell.mfAddedInLayout = true
            }
        }
        mLastId = id
    }
}
