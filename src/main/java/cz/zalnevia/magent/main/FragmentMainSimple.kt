/*
 * A simplified home screen of six labelled buttons from one layout. Each button opens a screen
 * through ActivityFragmentHost. Every button except the last does nothing until
 * syncTraits.isReady() is true. The new-document button asks DaoOrder for open orders, then either
 * starts a fresh order in the wizard or offers a dialog to resume one. Lifecycle and options-menu
 * handling go through the same SyncTraits delegation as FragmentMain: init then onViewCreated,
 * helper destroyed before super, and helper menu calls first.
 */
package cz.zalnevia.magent.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import cz.zalnevia.magent.R
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.Opts
import cz.zalnevia.magent.order.DaoOrder
import cz.zalnevia.magent.order.FragmentOrderList
import cz.zalnevia.magent.order.FragmentOrderWizzard
import cz.zalnevia.magent.product.FragmentProductList
import cz.zalnevia.magent.client.FragmentClientList
import cz.zalnevia.magent.reports.FragmentClosureList
import cz.zalnevia.magent.sql.MADataSetLiveData
import cz.zalnevia.magent.stock.FragmentStockAmountEanLookup
import cz.zalnevia.magent.sync.SyncTraits
import cz.zalnevia.magent.sync.SyncTraitsImpl

class FragmentMainSimple(val syncTraits: SyncTraits = SyncTraitsImpl())
	: FragmentBase<MADataSetLiveData>(R.layout.fragment_main_simple23) , SyncTraits by syncTraits {

    /**
     * This is the data-set class handed to FragmentBase, and it matches the generic argument.
     */
    override var mDataClass: Class<MADataSetLiveData>? = MADataSetLiveData::class.java
    
    override var mCommands: IntArray? = FragmentBase.stdCommandsEmpty
    
    /**
     * The cast is evaluated at each use, so it throws if the fragment is detached or the host is
     * not an AppCompatActivity.
     */
    val appCompatActivity: AppCompatActivity
        get() = activity as AppCompatActivity
    
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The base class inflates fragment_main_simple23. The cast requires that layout's root to
        // be a ViewGroup, and the code below requires it to contain btn0 through btn5.
        val view = super.onCreateView(inflater, container, savedInstanceState) as ViewGroup
        
        view.findViewById<Button>(R.id.btn0).also{
	        btn ->
	        btn.text = "Zboží"
	        btn.setOnClickListener {
		        // The readiness check happens at tap time, not when the view is built, so a tap
		        // before sync is ready is silently ignored.
		        if (syncTraits.isReady())
			    ActivityFragmentHost.startActivity(
	                appCompatActivity,
	                FragmentProductList::class.java
	            )
	        }
        }
        
        view.findViewById<Button>(R.id.btn1).also{
	        btn ->
	        btn.text = "Zákazníci"
            btn.setOnClickListener {
		        if (syncTraits.isReady())
		            ActivityFragmentHost.startActivity(
			            appCompatActivity,
			            FragmentClientList::class.java)
            }
        
        }
        view.findViewById<Button>(R.id.btn2).also{
	        btn ->
	        btn.text = "Doklady"
	        btn.setOnClickListener {
		        if (syncTraits.isReady())
			        ActivityFragmentHost.startActivity(
				        appCompatActivity,
				        FragmentOrderList::class.java
		        )
	        }
        }
	
	    view.findViewById<Button>(R.id.btn3).also{
			btn ->
		    btn.text = "+ Nový doklad"
		    btn.setOnClickListener {
         // When sync is not ready this listener does nothing, and no database lookup for open
         // orders is made.
         if (syncTraits.isReady()) {
                val listOfOrders =
                    DaoOrder.getListOfOpenOrders()

                // An empty list skips the dialog and starts a new order in the wizard with all
                // optional arguments null.
                if (listOfOrders.size <= 0)
                    FragmentOrderList.startNewOrder(
                        this, null, null, null, null, null, null, null,
                        FragmentOrderWizzard::class.java
                    )
                else
                    with(
                        ActivityFragmentHost.MyAlertDialogLockedOrientationBuilder(
                            appCompatActivity
                        )
                            .setTitle("Neuzavřené doklady")
                            .setSingleChoiceItems(
                                Array(listOfOrders.size) { listOfOrders[it].mIDOrderType + " " + listOfOrders[it].mIDOrder + " " },
                                0
                            ,null)
                            .setNeutralButton(R.string.cancel, null)
                    ) {
	                    // The `if` without braces guards only setNegativeButton. With
	                    // onlyOneOpenDocument set, the user can resume an order or cancel but not
	                    // create another, while the OK button is always added.
	                    if (!Opts.onlyOneOpenDocument)
                        // Inside `with`, `this` is the builder, so the fragment must be named as
                        // this@FragmentMainSimple.
                        setNegativeButton("+ Nový doklad") { _, _ ->
                            FragmentOrderList.startNewOrder(
                                this@FragmentMainSimple,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                FragmentOrderWizzard::class.java
                            )
                        }
                        // Because index 0 is preselected, checkedItemPosition always points at a
                        // real order. For example, with three open orders where the user picks the
                        // second, position 1 gives listOfOrders[1].mSqlid to the wizard.
                        setPositiveButton(R.string.ok) { di, _ ->
                            ActivityFragmentHost.startActivity(
                                appCompatActivity,
                                FragmentOrderWizzard::class.java,
                                listOfOrders[(di as AlertDialog).listView.checkedItemPosition].mSqlid
                            )
                        }
                    }.create().show()
            }
			}
	    }
	
	    view.findViewById<Button>(R.id.btn4).also{
		    btn ->
		    btn.text = "Uzávěrka dne"
		    btn.setOnClickListener {
			    if (syncTraits.isReady())
			       // The day-closure flow is started through FragmentClosureList rather than
			       // through ActivityFragmentHost directly.
			       FragmentClosureList.startClosure( appCompatActivity )
		    }
	    }
        view.findViewById<Button>(R.id.btn5).also{
			    btn ->
	        btn.text = "Vše ostatní"
			    btn.setOnClickListener {
		        // This button has no readiness check, so the full icon menu opens even before sync
		        // is ready. That FragmentMain gets its own SyncTraitsImpl instance.
		        ActivityFragmentHost.startActivity(
				        appCompatActivity,
				        FragmentMain::class.java)
			    }
		    }
	      
        return view
    }
	
	private fun startEanLookup( b: View ) {
		if (syncTraits.isReady())
			ActivityFragmentHost.startActivity(
				appCompatActivity,
				FragmentStockAmountEanLookup::class.java)
	}
	
	   
//------------------------------------------------------------------------------------------------------------------------------------------------------
	
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// The helper receives the fragment first, and only then handles the created view.
		syncTraits.init(this)
		syncTraits.onViewCreated( view, savedInstanceState )
	}
	
	override fun onResume() {
		super.onResume()
		MAgentApp.getLocation()
	}
	
	override fun onDestroy() {
		// The sync helper is released before the base fragment is destroyed.
		syncTraits.onDestroy()
		super.onDestroy()
	}
	
//------------------------------------------------------------------------------------------------------------------------------------------------------
	
	override fun onCreateOptionsMenu( menu: Menu, inflater: MenuInflater ) {
		syncTraits.onCreateOptionsMenu( menu, inflater )
		super.onCreateOptionsMenu( menu, inflater )
	}
	
	override fun onPrepareOptionsMenu( menu: Menu ) {
		syncTraits.onPrepareOptionsMenu( menu )
		super.onPrepareOptionsMenu( menu )
	}
	
	/**
	 * When the sync helper claims the item, the base class's handling is skipped.
	 */
	override fun onOptionsItemSelected(item: MenuItem): Boolean =
		syncTraits.onOptionsItemSelected( item ) || super.onOptionsItemSelected( item )
	
	
}
