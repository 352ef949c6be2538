/*
 * Shows a single picture that fills the fragment, and registers gallery and camera commands at
 * construction. setData resolves a file in one of three ways. A path that starts with TS.PICTURES
 * is taken under the sync path with backslashes turned into slashes. Any other path is taken under
 * the pictures folder. With no path, the picture is looked up by the current record's product code
 * or product id. The file is decoded with BitmapFactory, and the image is cleared when no file is
 * found.
 */
package cz.zalnevia.magent.fragment

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import cz.zalnevia.magent.core.TS
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.product.FragmentProductListBase
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.visit.DaoPhotoInterface
import cz.zalnevia.magent.xml.XMLTemplateProcessor
import java.io.File

open class FragmentDetailPicture<DS>(col: String = "Picture") : FragmentObserverBase<DS>(col) where DS: MADataSet<out DaoLiveData>, DS: DaoPhotoInterface
{
    init
    {
        commands(CommandGalleryPickImage<DS>("Galerie"), CommandCameraTakePicture<DS>("Kamera"))
    }

    protected lateinit var mImageView: ImageView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        // The base view is ignored; the ImageView alone becomes the fragment's root.
        super.onCreateView(inflater, container, savedInstanceState)

        mImageView = ImageView(appCompatActivity)
        mImageView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return mImageView
    }

    override fun setData(data: String?)
    {
        var file: File?

        if (data != null)
        {
            file = if (data.startsWith(TS.PICTURES))
            {
                File(TS.EXTERNAL_SYNC_PATH, data.replace('\\', '/'))
            }
            else
            {
                File(TS.PICTURES_PATH, data)
            }
        }
        else
        {
            // A global switch decides whether pictures are named by the code column or by the
            // product id.
            val column = if (FragmentProductListBase.useEanAsPictureName) "Code" else "IDProduct"
            val key = mData.getDao()?.getAsString(column)
            // A record without a value in that column shows no picture.
            file = if (key != null) XMLTemplateProcessor.existsPicture(key) else null
        }
        if (file != null)
        {
            // decodeFile returns null for an undecodable file, and setImageBitmap(null) then
            // leaves the view empty.
            val bitmap = BitmapFactory.decodeFile(file.absolutePath)
            mImageView.setImageBitmap(bitmap)
        }
        else
        {
            mImageView.setImageDrawable(null)
        }
    }
}
