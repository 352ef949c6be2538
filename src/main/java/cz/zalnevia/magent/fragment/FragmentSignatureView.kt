package cz.zalnevia.magent.fragment

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import cz.zalnevia.magent.order.FragmentOrderDetail
import cz.zalnevia.magent.sql.MADataSetLiveData

/**
 * Tab of the order detail showing the signature file of the open order; empty while none was
 * taken. The picture is read again on each resume, so a signature taken meanwhile appears.
 */
class FragmentSignatureView : FragmentBase<MADataSetLiveData>()
{
    override val isDetailVisible = false

    override var mDataClass = MADataSetLiveData::class.java

    lateinit var mImageView: ImageView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        mImageView = ImageView(appCompatActivity)
        mImageView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return mImageView
    }

    override fun onResume()
    {
        super.onResume()
        val file = FragmentOrderDetail.mOrder?.signatureFile
        if (file != null && file.exists())
            mImageView.setImageBitmap(BitmapFactory.decodeFile(file.absolutePath))
        else
            mImageView.setImageDrawable(null)
    }
}
