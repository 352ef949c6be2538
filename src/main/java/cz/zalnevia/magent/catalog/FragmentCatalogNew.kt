/*
 * Shows products as a grid of cards sized from the persisted column count and picture-size
 * setting, and renders each product's comment as plain text, styled text or HTML. The card width
 * is the RecyclerView width split across the columns. The card height adds a row for each enabled
 * group, the picture or base height, and the comment area. Both are cached until
 * resetCardViewHeight clears them and the visible items are refreshed. The column and picture-size
 * menu commands change the persisted values and reset that cache, and a master LiveData observer
 * reloads the content and updates the toolbar.
 */
package cz.zalnevia.magent.catalog

import android.database.Cursor
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cz.zalnevia.magent.R
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.extensions.containsAnyIgnoreCase
import cz.zalnevia.magent.extensions.error
import cz.zalnevia.magent.extensions.prepareDescriptor
import cz.zalnevia.magent.fragment.FragmentComment
import cz.zalnevia.magent.fragment.FragmentData
import cz.zalnevia.magent.fragment.FragmentViewPager
import cz.zalnevia.magent.fragment.getAppCompatActivity
import cz.zalnevia.magent.order.FragmentOrderEditStandard
import cz.zalnevia.magent.order.FragmentOrderEditStandardNew
import cz.zalnevia.magent.order.OrderEditStandardData
import cz.zalnevia.magent.order.QCCatalogEdit
import cz.zalnevia.magent.order.QCOrderEdit
import cz.zalnevia.magent.product.FragmentProductDetail

import java.nio.charset.StandardCharsets

class FragmentCatalogNew : FragmentOrderEditStandardNew() {
    companion object {
        val catalogSettings = CatalogConfig()
        val catalog_image_descriptor = prepareDescriptor("image:Picture:IDProduct")
        /**
         * Base card dimensions that the picture sizes below are derived from.
         */
        val cardBaseWidth = 405
        val cardBaseHeight = 720
    }

    /**
     * Card layout inflated for each grid item.
     */
    override var mRowLayoutRes: Int = R.layout.catalog_sale_card_constr
    override var mPersistentKey: String = "catalog_position"
    /**
     * The catalog view is never switched into edit mode.
     */
    override var meEditMode: FragmentData.eEditMode = FragmentData.eEditMode.NEVER
    override var mDataClass: Class<QCOrderEdit> = QCCatalogEdit::class.java as Class<QCOrderEdit>

    @JvmField
    val mColumns = PersistentValue("columns", 2)
    @JvmField
    val mPictureSize = PersistentValue("picture_size", FragmentCatalog.ePictureSize.Normal.ordinal)

    /**
     * Gives the comment area height, 24 per configured row, for example 3 rows give 72, or 0 when
     * comments are hidden.
     */
    val commentHeight: Int
        get() =  if(FragmentCatalogSettings.showComment)
                    FragmentCatalogSettings.commentRows*24 else 0
    var cardViewHeight : Int = 0
        get() {
            // A cached value of 0 means the height must be recomputed, so resetting to 0 forces a
            // fresh calculation on the next read.
            if (field == 0) {
                var height = 0
                for (group in FragmentOrderEditStandard.groupItems) {
                    if (group.second.get())
                        // Each enabled group adds one 24-high row to the card.
                        height += 24
                }
                val width = cardViewWidth
                // The multiplication happens before the integer division, so the picture height is
                // rounded only once. The result scales the picture size by the card width relative
                // to the base width.
                height += if((mData as QCOrderEdit).mfShowPictures) pictureSize.size*width/FragmentCatalog.cardBaseWidth else FragmentCatalog.cardBaseHeight
                field = height + commentHeight
            }
            return field
        }
    var cardViewWidth : Int = 0
        get() {
            // If the RecyclerView has not been laid out yet, its width is 0, the result stays 0
            // and is recomputed on the next read. For example, 1080 / 2 columns gives 540.
            if (field == 0) {
                field = mRecyclerView.width / mColumns.value!!
            }
            return field
        }

    fun resetCardViewHeight() {
        // Width is cleared as well as height because the height formula reads the width.
        cardViewWidth = 0
        cardViewHeight = 0
        // Rebinding the visible cards applies the new height in bindTo.
        notifyVisibleItemsChanged()
    }

    /**
     * Sizes are fractions of cardBaseHeight 720: Smallest 360, Small 480, Smaller 540, Normal 720,
     * Bigger 1080, Big 1440, Huge 2160.
     */
    enum class ePictureSize(val localizedName: String, val size: Int) {
        Smallest("nejmenší", cardBaseHeight/2),
        Small("malá", cardBaseHeight*2/3),
        Smaller("menší", cardBaseHeight*3/4),
        Normal("normální", cardBaseHeight),
        Bigger("větší", cardBaseHeight*3/2),
        Big("velká", cardBaseHeight*2),
        Huge("obrovská", cardBaseHeight*3);

        companion object {
            /**
             * Looks up by the stored ordinal, and the values array is cached so the lookup does
             * not copy it on each call.
             */
            fun fromOrdinal(index: Int) = vals[index]
            val vals = values()
        }
    }

    val pictureSize : FragmentCatalog.ePictureSize
        get() = FragmentCatalog.ePictureSize.fromOrdinal(mPictureSize.value ?: FragmentCatalog.ePictureSize.Normal.ordinal)

    val masterObserver =
            Observer<Boolean> { fReload ->
                MAgentApp.nop()
                // Content is reloaded only when the emitted flag is true, but the toolbar is
                // refreshed on every emission.
                if (fReload) {
                    reloadContent()
                }
                updateToolbar()
            }

    init {
        settings = FragmentCatalog.catalogSettings
        // The submenu title lambdas rebuild the title from the current setting each time, so the
        // menu shows the active column count and size.
        commands(
                CommandSubMenu("Sloupce", { item ->
                    item.title = "Sloupce - ${mColumns.value}"
                },
                        Command("1", { _, _ -> setColumns(1) }),
                        Command("2", { _, _ -> setColumns(2) }),
                        Command("3", { _, _ -> setColumns(3) }),
                        Command("4", { _, _ -> setColumns(4) }),
                        Command("5", { _, _ -> setColumns(5) })
                ),
                CommandSubMenu("Velikost obrázku", { item ->
                    item.title = "Velikost karty - ${pictureSize.localizedName}" },
                        Command(FragmentCatalog.ePictureSize.Smallest.localizedName, { _, _ -> setPictureSize(ePictureSize.Smallest) }),
                        Command(FragmentCatalog.ePictureSize.Small.localizedName, { _, _ -> setPictureSize(ePictureSize.Small) }),
                        Command(FragmentCatalog.ePictureSize.Smaller.localizedName, { _, _ -> setPictureSize(ePictureSize.Smaller) }),
                        Command(FragmentCatalog.ePictureSize.Normal.localizedName, { _, _ -> setPictureSize(ePictureSize.Normal) }),
                        Command(FragmentCatalog.ePictureSize.Bigger.localizedName, { _, _ -> setPictureSize(ePictureSize.Bigger) }),
                        Command(FragmentCatalog.ePictureSize.Big.localizedName, { _, _ -> setPictureSize(ePictureSize.Big) }),
                        Command(FragmentCatalog.ePictureSize.Huge.localizedName, { _, _ -> setPictureSize(ePictureSize.Huge) })
                ),
                Command(52, "Nastavení...", { _, _ ->
                    ActivityFragmentHost.startActivity(getAppCompatActivity(this@FragmentCatalogNew),
                            FragmentCatalogSettings::class.java)
                    true
                }))
    }

    override fun onDestroy() {
        // Unregisters the observer attached in initFragmentData.
        mData.mOrderModel.masterLiveData.removeObserver(masterObserver)
        super.onDestroy()
    }

    override fun initFragmentData() {
        super.initFragmentData()
        // The observer is tied to this fragment's lifecycle, so emissions are delivered only while
        // the fragment is active.
        mData.mOrderModel.masterLiveData.observe(this, masterObserver)
    }

    fun setPictureSize(size: ePictureSize): Boolean {
        // The cache is reset even when the size is unchanged, but the content is reloaded only on
        // a real change, and the scroll position is kept.
        resetCardViewHeight()
        if (mPictureSize.value != size.ordinal) {
            mPictureSize.value = size.ordinal
            reloadContentAndPreservePosition()
        }
        // Returns true, and the menu command lambdas pass that on as their result.
        return true
    }

    fun setColumns(columns: Int): Boolean {
        resetCardViewHeight()
        // The value is persisted, and a grid layout manager gets the new span count right away
        // without a content reload.
        mColumns.value = columns
        (mLayoutManager as? GridLayoutManager)?.spanCount = columns
        return true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The grid manager is assigned before super.onCreateView so it is already in place during
        // that call.
        mLayoutManager = GridLayoutManager(getAppCompatActivity(this), mColumns.value!!)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Remove all RecyclerView item decorators
        mRecyclerView.apply {
            // The decoration count is read once, and index 0 is removed each time because the
            // remaining decorations shift down after every removal.
            repeat(itemDecorationCount) {
                removeItemDecorationAt(0)
            }
        }
    }

    // *** Override this function to create desired InternalViewHolder ***
    override fun <VH : RecyclerView.ViewHolder?> createViewHolder(view: View): VH {
        // Unchecked cast, so callers receive this holder type whatever VH they request.
        return CatalogNewViewHolder(view) as VH
    }

    // *** Internal ViewHolder class ***
    inner class CatalogNewViewHolder(view: View) : FragmentOrderEditStandardNew.OrderEditStandardNewViewHolder(view) {
        @JvmField
        var mScrollView: ScrollView
        @JvmField
        var mTextProductComment: TextView?
        @JvmField
        var mWebViewProductComment: WebView
        @JvmField
        var mAlertImage: ImageView

        init {
            mScrollView = view.findViewById(R.id.scrollView)
            mTextProductComment = view.findViewById(R.id.comment)
            mTextProductComment?.setOnClickListener(this)
            mWebViewProductComment = view.findViewById(R.id.commentHtml)
            mAlertImage = view.findViewById(R.id.alert)
        }

        override fun bindTo(c: Cursor) {
            (mLayout as CardView).layoutParams.height = cardViewHeight
            super.bindTo(c)
        }

        override fun updateViewHolderUi(data: OrderEditStandardData) {
            super.updateViewHolderUi(data)

            val comment = data.product.mComment
            // A null comment leaves both the parsed text and the span count null or 0, so the text
            // is set to null.
            val spanned = if(comment != null) Html.fromHtml(comment) else null
            val styleSpans = spanned?.getSpans(0, spanned.length, Object::class.java)
            val spanCount = styleSpans?.size ?: 0
            // The parsed text is used only if it carries spans, otherwise the raw comment string
            // is shown as it is.
            mTextProductComment?.text = if (spanCount > 0) spanned else comment

            // Alert image
            val bitmap = data.product.getProductTypesWithBitmaps()?.get(0)?.second
            if(bitmap != null) {
                mAlertImage.setImageBitmap(bitmap)
            }
            else {
                // Cleared explicitly so a recycled card does not keep the previous product's alert
                // image.
                mAlertImage.setImageDrawable(null)
            }

            // A null result from containsAnyIgnoreCase is treated as no match, so any non-negative
            // value selects the HTML branch.
            mTextEtc?.visibility = if(FragmentCatalogSettings.showEtc) View.VISIBLE else View.GONE
            if(!FragmentCatalogSettings.showComment) {
                // Don't show comment at all
                mScrollView.visibility = View.GONE
                mTextProductComment?.visibility = View.GONE
            }
            else if(comment != null && comment.containsAnyIgnoreCase("<UL", "<LI") >= 0) {
                // Show fixed height HTML Scroll View with comment fragment
                mTextProductComment?.visibility = View.GONE
                // Show HTML text only when the comment contains a <UL or <LI tag
                mScrollView.visibility = View.VISIBLE
                // The scroll view gets the same fixed height as the plain-text comment, so cards
                // keep a uniform height.
                mScrollView.layoutParams = mScrollView.layoutParams.apply { height = commentHeight }
                mWebViewProductComment.loadDataWithBaseURL("", comment!!, "text/html", StandardCharsets.UTF_8.toString(), "")
            }
            else {
                // Show plain text fixed height comment
                mTextProductComment?.height = commentHeight
                mTextProductComment?.visibility = View.VISIBLE
                // Hide HTML View for product comment
                mScrollView.visibility = View.GONE
            }

            /** Appearance/wideness dependent layout */
            if(!FragmentCatalogSettings.showIDProduct) {
                mTextIdProductNarrow?.visibility = View.GONE
                mTextIdProductWide.visibility = View.GONE
            }
            else {
                // The wide ID view needs a card at least 1200 wide. For example, 2400 / 2 columns
                // gives 1200 and the wide view, while 3 columns give 800 and the narrow view.
                if (cardViewWidth >= 1200) {
                    // Enough space to show wide ID Product version
                    mTextIdProductWide.visibility = View.VISIBLE
                    mTextIdProductNarrow?.visibility = View.GONE
                } else {
                    // Show narrow ID Product version
                    mTextIdProductWide.visibility = View.GONE
                    mTextIdProductNarrow?.visibility = View.VISIBLE
                }
            }
            mTextProductName.visibility = if(FragmentCatalogSettings.showProductName) View.VISIBLE else View.GONE
        }

        override fun onClick(v: View) {
            try {
                // Tapping the comment opens the product detail with the comment tab selected, and
                // other views fall back to the base click handling.
                if (v.id == R.id.comment) {
                    ActivityFragmentHost.startActivity(getAppCompatActivity(this@FragmentCatalogNew),
                            FragmentProductDetail::class.java,
                            FragmentViewPager.getArgsAndSelectTab(mSqlidProduct, FragmentComment::class.java))
                } else {
                    super.onClick(v)
                }
            } catch (e: Exception) {
                // Any failure is reported through the activity's error extension instead of
                // propagating out of the click handler.
                getAppCompatActivity(this@FragmentCatalogNew).error(e)
            }
        }
    }
}
