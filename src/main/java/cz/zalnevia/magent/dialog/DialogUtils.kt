package cz.zalnevia.magent.dialog

import android.graphics.Rect
import android.view.View
import android.view.Window
import androidx.fragment.app.DialogFragment

object DialogUtils {

    fun setRectangle(fragment: DialogFragment, root: View, dimX: Float, dimY: Float) {
        // requireActivity throws if the fragment is not attached.
        setRectangle(fragment.requireActivity().window, root, dimX, dimY)
    }

    fun setRectangle(window: Window, root: View, dimX: Float, dimY: Float) {
        val rect = Rect()
        window.decorView.getWindowVisibleDisplayFrame(rect)
        // Sets minimums only; for example, a 1080x1920 frame with dimX 0.6 and dimY 0.9 gives 648
        // by 1728.
        root.minimumHeight = (rect.height() * dimY).toInt()  // výměra jako procento výšky viditelné části okna
        root.minimumWidth = (rect.width() * dimX).toInt()    // výměra jako procento šířky viditelné části okna
    }
}
