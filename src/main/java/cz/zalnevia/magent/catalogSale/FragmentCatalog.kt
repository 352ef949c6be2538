/*
 * Shows the product catalogue as a grid of cards in a RecyclerView, reusing the order-edit
 * fragment's data and row binding with editing set to never. The column count and picture size are
 * persisted and picked from toolbar submenus. Changing either clears the cached card width and
 * height, so both are recomputed from the recycler width on the next bind. Each CatalogViewHolder
 * sets its card height from that cache before the base binding, then shows or hides the comment,
 * ID and name views by FragmentCatalogSettings flags. A master live-data observer is registered in
 * initFragmentData and removed in onDestroy, and it reloads content when it reports true.
 */
package cz.zalnevia.magent.catalogSale

import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ScrollView
import androidx.cardview.widget.CardView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cz.zalnevia.magent.R
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.extensions.containsAnyIgnoreCase
import cz.zalnevia.magent.extensions.prepareDescriptor
import cz.zalnevia.magent.fragment.FragmentData
import cz.zalnevia.magent.fragment.getAppCompatActivity
import cz.zalnevia.magent.order.FragmentOrderEdit
import cz.zalnevia.magent.order.QCCatalogEdit
import cz.zalnevia.magent.order.QCOrderEdit
import java.nio.charset.StandardCharsets

class FragmentCatalog : FragmentOrderEdit()
  {
  companion object
    {
    // Lives in the companion, so every FragmentCatalog instance passes the same settings object to
    // setSettings in init.
    val catalogSettings = CatalogConfig()

    val cardBaseWidth 	= 405
    val cardBaseHeight 	= 720

    // Prepared once and returned as mViewHolderViewDescriptor for every instance.
    val catalog_image_descriptor = "image:Picture:IDProduct".prepareDescriptor()
    }

  /**
   * Falls back to Normal when no value is persisted. A stored ordinal outside the enum makes
   * fromOrdinal throw.
   */
  val pictureSize : ePictureSize
    get()      	= ePictureSize.fromOrdinal( mPictureSize.value ?: ePictureSize.Normal.ordinal )

  /**
   * Each comment row counts as 24, so three rows give 72, and 0 when comments are hidden.
   */
  val commentHeight : Int
    get() 		= if (FragmentCatalogSettings.showComment) FragmentCatalogSettings.commentRows * 24 else 0

  // recyclerview width split evenly among the columns, computed lazily
  var cardViewWidth	= 0
    get()
      {
      // Zero means not yet computed. If the recycler has not been laid out, its width is 0, so the
      // value stays 0 and is recomputed on the next read. For example, width 1080 with 2 columns
      // gives 540.
      if( field == 0 )
        field = mRecyclerView.width / mColumns.value!!

      return field
      }

  // picture (or base) height plus one row per visible group item plus the comment area
  var cardViewHeight = 0
    get()
      {
      if( field == 0 )
        {
        var group_height = 0

        FragmentOrderEdit.groupItems.forEach { (_, checked) ->

          if( checked.get() )
            group_height += 24
          }

        // Pictures scale the chosen size by the card width, for example Normal 720 * 540 / 405 =
        // 960, plus two checked groups (48) plus three comment rows (72), giving 1080. Without
        // pictures the fixed 720 is used whatever the width.
        field  = group_height + ( if( mData.mfShowPictures ) pictureSize.size * cardViewWidth / cardBaseWidth else cardBaseHeight ) + commentHeight
        }

      return field
      }

  /**
   * Both caches must be cleared, since the height depends on the width. Notifying visible items
   * rebinds them, so bindTo applies the new height.
   */
  fun resetCardViewHeight()
    {
    cardViewWidth   = 0
    cardViewHeight 	= 0
    notifyVisibleItemsChanged()
    }

  override var mRowLayoutRes                         = R.layout.catalog_sale_card_constr
  val mColumns                        = PersistentValue("columns", 2)
  val mPictureSize                    = PersistentValue("picture_size", ePictureSize.Normal.ordinal)

  override var meEditMode = FragmentData.eEditMode.NEVER
  override var mDataClass : Class<QCOrderEdit> = QCCatalogEdit::class.java as Class<QCOrderEdit>
  override var mPersistentKey         = "catalog_position"

  init
    {
    setSettings( catalogSettings )

    // Each submenu's lambda retitles it with the current value, so the title tracks the last
    // selection.
    commands(
      CommandSubMenu("Sloupce", 0, 0, 0, { it.title = "Sloupce - ${mColumns.value}" },
        Command( "1" ) { _, _ -> setColumns(1) },
        Command( "2" ) { _, _ -> setColumns(2) },
        Command( "3" ) { _, _ -> setColumns(3) },
        Command( "4" ) { _, _ -> setColumns(4) },
        Command( "5" ) { _, _ -> setColumns(5) }
        ),
      CommandSubMenu("Velikost obrázku", 0, 0, 0, { it.title = "Velikost karty - ${pictureSize.localizedName}" },
        Command( ePictureSize.Smallest.localizedName ) { _, _ -> setPictureSize( ePictureSize.Smallest ) },
        Command( ePictureSize.Small.localizedName ) { _, _ -> setPictureSize( ePictureSize.Small) },
        Command( ePictureSize.Smaller.localizedName ) { _, _ -> setPictureSize( ePictureSize.Smaller) },
        Command( ePictureSize.Normal.localizedName ) { _, _ -> setPictureSize( ePictureSize.Normal) },
        Command( ePictureSize.Bigger.localizedName ) { _, _ -> setPictureSize( ePictureSize.Bigger) },
        Command( ePictureSize.Big.localizedName ) { _, _ -> setPictureSize( ePictureSize.Big) },
        Command( ePictureSize.Huge.localizedName ) { _, _ -> setPictureSize( ePictureSize.Huge ) }
        ),
      Command( 52, "Nastavení..." ) { _, _ -> ActivityFragmentHost.startActivity( getAppCompatActivity(), FragmentCatalogSettings::class.java ); true }
  		)
    }

  /**
   * The height cache is reset even when the size is unchanged, but content reloads only on a real
   * change. Returning true marks the command as handled.
   */
  fun setPictureSize( size : ePictureSize ) : Boolean
    {
    resetCardViewHeight()

    if( mPictureSize.value != size.ordinal )
      {
      mPictureSize.value = size.ordinal

      reloadContentAndPreservePosition()
      }

    return true
    }

  /**
   * The span count is updated only when the layout manager is a GridLayoutManager. A null or other
   * manager still persists the value.
   */
  fun setColumns( columns : Int )   : Boolean
    {
    resetCardViewHeight()

    mColumns.value = columns
    (mLayoutManager as? GridLayoutManager)?.spanCount = columns

    return true
    }

  override fun initFragmentData()
    {
    super.initFragmentData()

    // Observed with the fragment as lifecycle owner. The explicit removal in onDestroy mirrors
    // this registration.
    mData.mOrderModel.masterLiveData.observe( this, masterObserver )
    }

  override fun onDestroy()
    {
    mData.mOrderModel.masterLiveData.removeObserver( masterObserver )

    super.onDestroy()
    }

  val masterObserver = object: Observer<Boolean>
    {
    override fun onChanged( fReload : Boolean )
      {
      MAgentApp.nop()

      if( fReload )
        reloadContent()

      updateToolbar()
      }
    }

  override fun onCreateView( inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle? ) : View?
    {
    // Built anew on each view creation with the persisted column count, so a restored fragment
    // keeps its grid width.
    mLayoutManager = GridLayoutManager( getAppCompatActivity(), mColumns.value!! )

    return super.onCreateView(inflater, container, savedInstanceState)
    }

  override fun onViewCreated( view: View, savedInstanceState: Bundle? )
    {
    super.onViewCreated( view, savedInstanceState )

    // cards are laid out without the default item decorations
    val itemDecoration = mRecyclerView

    // The count is read once before the loop. Each removal shifts the rest down, so removing index
    // 0 that many times empties the list.
    for( i in 0 until itemDecoration.itemDecorationCount )
      itemDecoration.removeItemDecorationAt(0)
    }

  override val mViewHolderViewDescriptor 	= catalog_image_descriptor

  override fun <VH : RecyclerView.ViewHolder> createViewHolder( layout : View ) : VH
    {
    return CatalogViewHolder( layout ) as VH
    }

  inner class CatalogViewHolder(layout : View ) : OrderEditViewHolder(layout)
    {
    var mScrollView        : ScrollView  = layout.findViewById(R.id.scrollView)
    var mWebViewProductComment            = layout.findViewById(R.id.commentHtml)       as WebView
    var mAlertImage                       = layout.findViewById(R.id.alert)             as ImageView

    /**
     * The height is set before the base binding, so the card takes the cached height computed from
     * the current columns and picture size.
     */
    override fun bindTo( cursor : Cursor )
      {
      (mLayout as CardView).layoutParams.height = cardViewHeight

      super.bindTo(cursor)

      val comment         = product.mComment
      val product_bitmaps = product.getProductTypesWithBitmaps()
      // Uses only the first product type's bitmap. A null list or null bitmap clears the alert
      // image, so a recycled holder does not keep a stale picture.
      val first_bitmap    = product_bitmaps?.get(0)?.second

      if( first_bitmap != null )
        mAlertImage.setImageBitmap( first_bitmap )
      else
        mAlertImage.setImageDrawable( null )

      mTextEtc?.visibility = if( FragmentCatalogSettings.showEtc ) View.VISIBLE else View.GONE

      if( !FragmentCatalogSettings.showComment )
        {
        mScrollView.visibility        = View.GONE
        mTextProductComment?.visibility = View.GONE
        }
      else
      if( comment != null && comment.containsAnyIgnoreCase( "<UL", "<LI" ) >= 0 )
        {
        // html list comments are rendered in the web view
        mTextProductComment?.visibility = View.GONE
        // The scroll view wrapping the web view gets the same height as the plain-text comment
        // would.
        mScrollView.layoutParams        = mScrollView.layoutParams.apply { height = commentHeight }
        mScrollView.visibility          = View.VISIBLE

        // Empty base and history URLs and an explicit UTF-8 encoding let the HTML list render as
        // given.
        mWebViewProductComment.loadDataWithBaseURL( "", comment, "text/html", StandardCharsets.UTF_8.toString(), "" )
        }
      else
        {
				// Plain comments get the same fixed height, so cards with and without HTML stay
				// equal in size.
				mTextProductComment?.height 	= commentHeight
        mTextProductComment?.visibility = View.VISIBLE
        mScrollView.visibility          = View.GONE
        }

      if( !FragmentCatalogSettings.showIDProduct )
        {
        mTextIdProductNarrow?.visibility = View.GONE
        mTextIdProduct.visibility          = View.GONE
        }
      else
        {
        // Wide cards show the full ID view, narrower ones the narrow one. One column on a
        // 1440-wide recycler gives 1440 (full); two columns give 720 (narrow).
        if( cardViewWidth >= 1200 )
          {
          mTextIdProduct.visibility        = View.VISIBLE
          mTextIdProductNarrow?.visibility = View.GONE
          }
        else
          {
          mTextIdProduct.visibility        = View.GONE
          mTextIdProductNarrow?.visibility = View.VISIBLE
          }
        }

      mTextProductName.visibility = if( FragmentCatalogSettings.showProductName ) View.VISIBLE else View.GONE
      }
    }

  /**
   * Sizes use integer division of 720: Smallest 360, Small 480, Smaller 540, Normal 720, Bigger
   * 1080, Big 1440, Huge 2160. The ordinal is what gets persisted, so reordering entries changes
   * stored choices.
   */
  enum class ePictureSize( val localizedName : String, val size : Int )
    {
    Smallest("nejmenší", cardBaseHeight / 2),
    Small("malá", cardBaseHeight * 2 / 3),
    Smaller("menší", cardBaseHeight * 3 / 4),
    Normal("normální", cardBaseHeight),
    Bigger("větší", cardBaseHeight * 3 / 2),
    Big("velká", cardBaseHeight * 2),
    Huge("obrovská", cardBaseHeight * 3);

    companion object
      {
      val vals 	= values()
      // Indexes the cached values array directly, so an out-of-range ordinal throws
      // ArrayIndexOutOfBoundsException.
      fun fromOrdinal( i : Int ) = vals[i]
      }
    }
  }
