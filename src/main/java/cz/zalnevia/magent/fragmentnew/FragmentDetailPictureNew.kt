/*
 * Shows one picture filling the fragment's ImageView. setData takes a relative path from the
 * observed column, which defaults to "Picture", and resolves it under TS.EXTERNAL_SYNC_PATH. When
 * no path is given, it falls back to the file XMLTemplateProcessor finds for the record's
 * IDProduct.
 */
package cz.zalnevia.magent.fragmentnew

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import cz.zalnevia.magent.core.TS
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.xml.XMLTemplateProcessor

import java.io.File

open class FragmentDetailPictureNew<DS:MADataSet<out DaoLiveData>>(col:String="Picture"):FragmentObserverBaseNew<DS>(col) {
    protected lateinit var mImageView:ImageView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            super.onCreateView(inflater, container, savedInstanceState)
            mImageView = ImageView(appCompatActivity)
            mImageView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)
            return mImageView
    }

    override fun setData(data: String?) {
            // Backslashes become slashes, so "img\a.jpg" resolves as "img/a.jpg". If both sources
            // give null, the current image is left unchanged.
            val file = data?.let{ File(TS.EXTERNAL_SYNC_PATH, it.replace('\\', '/'))} ?: mData.dao?.getAsString("IDProduct")?.let{ XMLTemplateProcessor.existsPicture(it) }
            // BitmapFactory.decodeFile returns null for an unreadable file, which clears the
            // image.
            file?.run{ mImageView.setImageBitmap(BitmapFactory.decodeFile(absolutePath)) }
}
}
