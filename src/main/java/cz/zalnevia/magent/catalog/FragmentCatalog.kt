/*
 * Shows products as a grid of cards, built on the standard order-edit fragment, with the column
 * count and picture size stored persistently and changed from the options menu. Card width and
 * height are cached and computed only when read, from the recycler width and the settings.
 * Changing the columns or picture size clears both caches through resetCardViewHeight and
 * refreshes the visible items. Each view holder sets its card height before binding. It then shows
 * the product comment as spanned text, raw text or a WebView, and toggles fields per
 * FragmentCatalogSettings. A LiveData observer, added in initFragmentData and removed in
 * onDestroy, drives reloads and toolbar updates.
 */
package cz.zalnevia.magent.catalog

import android.database.Cursor
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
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
import cz.zalnevia.magent.fragment.appCompatActivity
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.extensions.error
import cz.zalnevia.magent.extensions.containsAnyIgnoreCase
import cz.zalnevia.magent.extensions.prepareDescriptor
import cz.zalnevia.magent.fragment.FragmentComment
import cz.zalnevia.magent.fragment.FragmentData
import cz.zalnevia.magent.fragment.FragmentViewPager
import cz.zalnevia.magent.fragment.getAppCompatActivity
import cz.zalnevia.magent.order.FragmentOrderEditSettings
import cz.zalnevia.magent.order.FragmentOrderEditStandard
import cz.zalnevia.magent.order.OrderEditStandardData
import cz.zalnevia.magent.order.QCCatalogEdit
import cz.zalnevia.magent.order.QCOrderEdit
import cz.zalnevia.magent.product.FragmentProductDetail

import java.nio.charset.StandardCharsets

class FragmentCatalog : FragmentOrderEditStandard(){
    companion object {
        val catalogSettings = CatalogConfig()
        /**
         * Base card proportions used to scale pictures: the picture height is pictureSize.size *
         * cardViewWidth / cardBaseWidth, so a 405 px wide Normal card gets 720 px and a 540 px
         * wide one gets 960 px.
         */
        val cardBaseHeight = 720
        val cardBaseWidth = 405
        val catalog_image_descriptor = "image:Picture:IDProduct".prepareDescriptor()
    }

    /**
     * Sizes use integer arithmetic on cardBaseHeight, giving 360, 480, 540, 720, 1080, 1440 and
     * 2160 from Smallest to Huge.
     */
    enum class ePictureSize(val localizedName:String, val size: Int) {
        Smallest("nejmenší", cardBaseHeight/2),
        Small("malá", cardBaseHeight*2/3),
        Smaller("menší", cardBaseHeight*3/4),
        Normal("normální", cardBaseHeight),
        Bigger("větší", cardBaseHeight*3/2),
        Big("velká", cardBaseHeight*2),
        Huge("obrovská", cardBaseHeight*3)
        ;
        companion object {
            /**
             * Indexes entries directly, so an ordinal outside 0..6 throws; the ordinal is what
             * gets persisted, so reordering the entries changes what stored values mean.
             */
            fun fromOrdinal(index: Int): ePictureSize = entries[index]
        }
    }

    override var mRowLayoutRes = R.layout.catalog_sale_card_constr
    override var mPersistentKey: String? = "catalog_position"
    override var meEditMode = FragmentData.eEditMode.NEVER

    /**
     * The cast cannot be checked at runtime and its warning is suppressed; the base fragment
     * receives QCCatalogEdit as its data class.
     */
    @Suppress("UNCHECKED_CAST")
    override var mDataClass: Class<QCOrderEdit> = QCCatalogEdit::class.java as Class<QCOrderEdit>

    var cardViewWidth = 0
        get() {
            // Computed on the first read after a reset, e.g. a 1080 px recycler with 2 columns
            // gives 540; while the recycler still has zero width the result stays 0 and is
            // recomputed on the next read.
            if (field==0) {
                field = mRecyclerView.width / mColumns.value!!
            }
            return field
        }

    /**
     * Each comment row counts as 24 px, so 3 rows reserve 72 px; a hidden comment reserves
     * nothing.
     */
    val commentHeight : Int get() = if (FragmentCatalogSettings.showComment) FragmentCatalogSettings.commentRows * 24 else 0

    // cached card height, recalculated after resetCardViewHeight()
    var cardViewHeight = 0
        get() {
            if (field==0) {
                // 24 px per checked group item, plus the scaled picture or the fixed base height,
                // plus the comment; e.g. 2 checked groups, Normal size, 540 px width and 3 comment
                // rows give 48 + 960 + 72 = 1080.
                field = 24 * groupItems.count { (_,cb) -> cb.get() } +
                        (if (FragmentOrderEditSettings.showPictures) pictureSize.size * cardViewWidth / cardBaseWidth else cardBaseHeight) +
                        commentHeight
            }
            return field
        }

    fun resetCardViewHeight() {
        // Width is cleared too because it depends on the column count; zero makes both getters
        // recompute, and notifying visible items gets them bound again with the new height.
        cardViewWidth = 0
        cardViewHeight = 0
        notifyVisibleItemsChanged()
    }

    val mColumns = PersistentValue("columns", 2)
    val mPictureSize = PersistentValue("picture_size", ePictureSize.Normal.ordinal)
    val pictureSize: ePictureSize
        get() {
            return ePictureSize.fromOrdinal(mPictureSize.value?:ePictureSize.Normal.ordinal)
        }

    fun setPictureSize(size: ePictureSize): Boolean {
        // The caches are reset even when the size is unchanged, but content is only reloaded on a
        // real change; returning true reports the menu command as handled.
        resetCardViewHeight()
        if (mPictureSize.value!=size.ordinal) {
            mPictureSize.value = size.ordinal
            reloadContentAndPreservePosition()
        }
        return true
    }

    init {
        // The submenu title lambdas read the current column count and picture size, so the titles
        // show the active choice.
        settings = catalogSettings
        commands(
            CommandSubMenu("Sloupce", MenuItem.SHOW_AS_ACTION_NEVER, 0, 0,
                { menuItem ->
                    menuItem.title="Sloupce - ${mColumns.value}" },
                *arrayOf(
                    Command("1") { _, _ -> setColumns(1); true },
                    Command("2") { _, _ -> setColumns(2); true },
                    Command("3") { _, _ -> setColumns(3); true },
                    Command("4") { _, _ -> setColumns(4); true },
                    Command("5") { _, _ -> setColumns(5); true },
                )
            ),
            CommandSubMenu("Velikost obrázku", MenuItem.SHOW_AS_ACTION_NEVER, 0, 0,
                { menuItem ->
                    menuItem.title="Velikost karty - ${pictureSize.localizedName}" },
                *arrayOf(
                    Command(ePictureSize.Smallest.localizedName) { _, _ -> setPictureSize(ePictureSize.Smallest) },
                    Command(ePictureSize.Small.localizedName) { _, _ -> setPictureSize(ePictureSize.Small) },
                    Command(ePictureSize.Smaller.localizedName) { _, _ -> setPictureSize(ePictureSize.Smaller) },
                    Command(ePictureSize.Normal.localizedName) { _, _ -> setPictureSize(ePictureSize.Normal) },
                    Command(ePictureSize.Bigger.localizedName) { _, _ -> setPictureSize(ePictureSize.Bigger) },
                    Command(ePictureSize.Big.localizedName) { _, _ -> setPictureSize(ePictureSize.Big) },
                    Command(ePictureSize.Huge.localizedName) { _, _ -> setPictureSize(ePictureSize.Huge) },
                )
            ),
            Command(MAgentApp.CMD_SETTINGS, "Nastavení...") { _, _ ->
                ActivityFragmentHost.startActivity(appCompatActivity, FragmentCatalogSettings::class.java)
                true
            }
        )
    }

    fun setColumns(columns : Int) : Boolean {
        resetCardViewHeight()
        mColumns.value = columns
        (mLayoutManager as? GridLayoutManager)?.spanCount = columns
        return true
    }

    override fun <VH : RecyclerView.ViewHolder>createViewHolder(layout: View): VH {
        // The cast to the caller's VH type cannot be checked at runtime.
        return CatalogNewViewHolder(layout) as VH
    }

    inner class CatalogNewViewHolder(layout: View) : OrderEditStandardViewHolder(layout) {

        var mScrollView : ScrollView = layout.findViewById(R.id.scrollView)
        var mWebViewProductComment : WebView = layout.findViewById(R.id.commentHtml)

        var mAlertImage: ImageView = layout.findViewById(R.id.alert)
        val mPricePcsDiscount: TextView? = layout.findViewById(R.id.pricePcsDiscount)

        override fun bindTo(cursor: Cursor) {
            (mLayout as CardView).layoutParams.apply {
                // The height is written into the existing layout params before the base binding
                // runs, so every card takes the shared cached height.
                height = cardViewHeight
            }
            super.bindTo(cursor)
        }

        override fun updateViewHolderUi(data : OrderEditStandardData) {
            super.updateViewHolderUi(data)

            val productComment = data.product.mComment
            // Html.fromHtml output is used only if it carries at least one span: "<b>x</b>" yields
            // a style span and is shown formatted, while "abc" has none and the raw string is
            // shown.
            val htmlComment = productComment?.let { Html.fromHtml(it) }
            val hasAnyHtml = htmlComment?.let { it.getSpans( 0, it.length, Any::class.java).isNotEmpty() } ?: false
            mTextProductComment.text = if (hasAnyHtml)  htmlComment else productComment

            // The bitmap comes from the first product type; the drawable is cleared otherwise so a
            // recycled holder does not keep the previous product's image.
            data.product.productTypesWithBitmaps?.get(0)?.second?.let { mAlertImage.setImageBitmap(it) }
                ?: mAlertImage.setImageDrawable(null)

            mTextEtc?.visibility = if (FragmentCatalogSettings.showEtc) VISIBLE else GONE

            if (!FragmentCatalogSettings.showComment) {
                mScrollView.visibility = GONE
                mTextProductComment.visibility = GONE
            } else if (productComment != null && productComment.containsAnyIgnoreCase("<UL","<LI") >= 0) {  // comment contains HTML lists
                mTextProductComment.visibility = GONE
                // The WebView's scroll container gets the same reserved comment height, and
                // reassigning the params makes the new height take effect.
                mScrollView.layoutParams.apply {
                    height = commentHeight
                }.let {
                    mScrollView.layoutParams = it
                }
                mScrollView.visibility = VISIBLE
                // Loaded with an empty base URL and history URL.
                mWebViewProductComment.loadDataWithBaseURL("", productComment, "text/html", StandardCharsets.UTF_8.toString(),"")
            }
            else {
                mTextProductComment.height = commentHeight
                mTextProductComment.visibility = VISIBLE
                mScrollView.visibility = GONE
            }

            if (!FragmentCatalogSettings.showIDProduct) {
                mTextIdProductNarrow?.visibility = GONE
                mTextIdProductWide.visibility = GONE
            } else if(cardViewWidth >= 1200) {
                mTextIdProductWide.visibility = VISIBLE
                mTextIdProductNarrow?.visibility = GONE
            } else {
                mTextIdProductWide.visibility = GONE
                mTextIdProductNarrow?.visibility = VISIBLE
            }

            mTextProductName.visibility = if (FragmentCatalogSettings.showProductName) VISIBLE else GONE

            reEnableLayout(37L)
        }

        override fun onClick(view: View) {
            // Any exception from opening the detail or from the base handler is reported through
            // error instead of propagating.
            try {
                when(view.id) {
                    // A tap on the comment opens the product detail with the comment tab selected
                    // for this holder's product.
                    R.id.productComment-> {
                        ActivityFragmentHost.startActivity(
                            appCompatActivity,
                            FragmentProductDetail::class.java,
                            FragmentViewPager.getArgsAndSelectTab(
                                mViewHolderData.mSqlidProduct,
                                FragmentComment::class.java
                            )
                        )
                    }
                    else -> super.onClick(view)
                }
            } catch (e: Exception) {
                appCompatActivity.error(e)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The span count comes from the persisted columns; a null stored value makes !! throw
        // here.
        mLayoutManager = GridLayoutManager(appCompatActivity,mColumns.value!!)

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // remove all item decorations, the cards are laid out without dividers
        mRecyclerView.run {
            // The count is read once at the start and index 0 is removed each time, since each
            // removal shifts the remaining decorations down.
            for (i in 0..itemDecorationCount - 1)
                removeItemDecorationAt(0)
        }
    }

    override fun initFragmentData() {
        super.initFragmentData()
        // Observing with this fragment as owner ties delivery to its lifecycle; onDestroy also
        // removes the observer explicitly.
        mData.mOrderModel.masterLiveData.observe(this, masterObserver)
    }
    
    override fun onDestroy() {
        mData.mOrderModel.masterLiveData.removeObserver(masterObserver)
        super.onDestroy()
    }

    /**
     * A true value reloads the content, and the toolbar is refreshed on every emission either way.
     */
    val masterObserver = Observer<Boolean> {  fReload ->
        MAgentApp.nop()
        if (fReload)
            reloadContent(null)
        updateToolbar()
    }
}
