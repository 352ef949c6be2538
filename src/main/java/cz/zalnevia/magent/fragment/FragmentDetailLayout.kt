/*
 * Shows the cells of a detail record as table rows inside the container with id R.id.layout, and
 * the constructor flag picks the table or linear layout resource. onCreateView inflates through
 * the base class, finds that container, creates the cells and lays them out. refreshLayout either
 * rebuilds every row from scratch or appends rows only for cells not placed yet, and it numbers
 * the views in sequence from mLastId. removeFrom detaches the views of the trailing cells before
 * the base class drops those cells.
 */
package cz.zalnevia.magent.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TableRow
import androidx.lifecycle.LifecycleOwner
import cz.zalnevia.magent.R
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.sql.MADataSet

abstract class FragmentDetailLayout<DATA: MADataSet<out DaoLiveData>>(var descriptor: String, fTableLayout: Boolean = true) : FragmentDetailBase<DATA>(descriptor, if (fTableLayout) R.layout.fragment_detail_table_layout else R.layout.fragment_detail_linear_layout)
{
    /**
     * Assigned in onCreateView, so it must not be read before the view exists.
     */
    lateinit var mLayout: LinearLayout
    /**
     * Holds the counter value after the last refresh; an appending refresh numbers its views from
     * mLastId + 1.
     */
    @JvmField
    var mLastId = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val rc = super.onCreateView(inflater, container, savedInstanceState)
            ?: throw IllegalStateException("FragmentDetailLayout must return a view")
        mLayout = rc.findViewById(R.id.layout) ?: throw IllegalStateException("FragmentDetailLayout must contain R.id.layout")
        // Cells have to exist before refreshLayout, which reads mCells.
        createCells()
        refreshLayout()
        return rc
    }

    override fun removeFrom(index: Int, owner: LifecycleOwner)
    {
        // Walks from the last cell down to index. With 5 cells and index 3, it detaches the views
        // of cells 4 and 3, then super.removeFrom runs.
        var i = mCells.lastIndex
        while (i >= index)
        {
            for (view in mCells[i].mViews)
            {
                (view.parent as? ViewGroup)?.removeView(view)
            }
            i--
        }
        super.removeFrom(index, owner)
    }

    override fun refreshLayout(fAdd: Boolean)
    {
        var lastId = mLastId
        // A full rebuild detaches every placed cell from its old TableRow, because a view can have
        // only one parent and adding it to a new row would throw. Numbering then restarts from the
        // container's own id.
        if (!fAdd)
        {
            for (cell in mCells)
            {
                if (cell.mfAddedInLayout)
                {
                    // Remove views from the existing parent (=LinearLayout)
                    for (view in cell.mViews)
                    {
                        (view.parent as ViewGroup?)?.removeView(view)
                    }
                    cell.mfAddedInLayout = false
                }
            }
            mLayout.removeAllViews()
            lastId = mLayout.id
        }
        // For example, if mLayout.id is 100 and there are two cells with two views each, the views
        // get ids 101 to 104 and mLastId becomes 105.
        var i = lastId + 1;
        for (cell in mCells)
        {
            // In append mode, cells already marked as placed are skipped, so repeated appends do
            // not duplicate rows.
            if (shouldAddToLayout(cell) && (!fAdd || !cell.mfAddedInLayout))
            {
                val row = TableRow(appCompatActivity)
                cell.alignTitleRight(true)
                for (view in cell.mViews)
                {
                    view.id = i++
                    row.addView(view)
                }
                mLayout.addView(row)
                cell.mfAddedInLayout = true
            }
        }
        mLastId = i
    }
}
