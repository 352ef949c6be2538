/*
 * A home screen that shows nine modules as an icon menu, each pairing a drawable, a label and the
 * config object that module supplies; FragmentIconMenu receives them in array order. Sync
 * behaviour comes from a SyncTraits object: the interface is delegated to it, and the fragment
 * lifecycle and options-menu callbacks are forwarded to it explicitly. On views, init(this) must
 * run before onViewCreated. On teardown, the sync helper is destroyed before the base fragment. On
 * menus, the helper acts before the base class.
 */
package cz.zalnevia.magent.main

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View

import androidx.core.content.ContextCompat

import cz.zalnevia.magent.R
import cz.zalnevia.magent.cash.FragmentCashList
import cz.zalnevia.magent.client.FragmentClientList
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.fragment.FragmentIconMenu
import cz.zalnevia.magent.fragment.FragmentListIconBase
import cz.zalnevia.magent.fragment.getAppCompatActivity
import cz.zalnevia.magent.maps.FragmentClientMap
import cz.zalnevia.magent.order.FragmentOrderList
import cz.zalnevia.magent.price.FragmentPrices
import cz.zalnevia.magent.product.FragmentProductList
import cz.zalnevia.magent.reports.FragmentReports
import cz.zalnevia.magent.stock.FragmentStockModules
import cz.zalnevia.magent.sync.SyncTraits
import cz.zalnevia.magent.sync.SyncTraitsImpl
import cz.zalnevia.magent.visit.FragmentVisit

/**
 * The default builds a new SyncTraitsImpl for each fragment, and a different implementation can be
 * passed in. `SyncTraits by syncTraits` sends every interface member not overridden here to that
 * same instance, so delegated calls and the explicit calls below share one state.
 */
class FragmentMain(val syncTraits: SyncTraits = SyncTraitsImpl()):
	FragmentIconMenu(
    arrayOf(
    	FragmentListIconBase.Module(
    		// Client
    		R.drawable.client,
    		"Zákazníci",
    		FragmentClientList.clientConfig
    	),
	    FragmentListIconBase.Module(
	    	// Stock list
    		R.drawable.stock,
    		"Sklady",
    		FragmentStockModules.stockConfig
    	),
	    FragmentListIconBase.Module(
	    	// Product
    		R.drawable.product,
    		"Produkty",
    		FragmentProductList.productConfig
    	),
    	FragmentListIconBase.Module(
    		// Prices
    		R.drawable.price_list,
    		"Ceníky",
    		FragmentPrices.priceListConfig
    	),
	    FragmentListIconBase.Module(
		    // Order
    		R.drawable.order,
    		"Doklady",
    		FragmentOrderList.orderListConfig
    	),
	    FragmentListIconBase.Module(
		    // Cash
    		R.drawable.cash,
    		"Pokladna",
    		FragmentCashList.cashListConfig
    	),
	    FragmentListIconBase.Module(
	    	// Visit
    		R.drawable.visit,
    		"Návštěvy",
    		FragmentVisit.visitConfig
    	),
    	FragmentListIconBase.Module(
    		// Reports
    		R.drawable.reports,
    		"Reporty",
    		FragmentReports.reportsConfig
    	),
	    FragmentListIconBase.Module(
		    // Clients on map
    		R.drawable.gps,
		    "Mapy",
		    FragmentClientMap.clientMapConfig
	    )
))  , SyncTraits by syncTraits {
	/**
	 * Uses the base class's shared stdCommandsEmpty value instead of an array of its own.
	 */
	override var mCommands: IntArray? = FragmentBase.stdCommandsEmpty
	
	override fun onResume() {
		super.onResume()
		
		if (
			ContextCompat.checkSelfPermission(
				getAppCompatActivity(this),
				Manifest.permission.BLUETOOTH_CONNECT
			) == PackageManager.PERMISSION_GRANTED
		) 	MAgentApp.nop()
		else	MAgentApp.nop()
		
		// Because this runs on every resume, the location request happens again each time the user
		// comes back from a module screen, not only on first display.
		MAgentApp.getLocation()
	}
	
//------------------------------------------------------------------------------------------------------------------------------------------------------
	
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// The helper gets the fragment before it handles the view. Both calls follow super so that
		// the base view setup is already done.
		syncTraits.init(this)
		syncTraits.onViewCreated( view, savedInstanceState )
	}
	
	override fun onDestroy() {
		// Teardown of the helper comes before super.onDestroy, so it runs while the fragment is
		// still in a live state.
		syncTraits.onDestroy()
		super.onDestroy()
	}

//------------------------------------------------------------------------------------------------------------------------------------------------------

	override fun onCreateOptionsMenu( menu: Menu, inflater: MenuInflater ) {
		// The sync helper adds its menu items before the base class adds its own.
		syncTraits.onCreateOptionsMenu( menu, inflater )
		super.onCreateOptionsMenu( menu, inflater )
	}
	
	override fun onPrepareOptionsMenu( menu: Menu ) {
		syncTraits.onPrepareOptionsMenu( menu )
		super.onPrepareOptionsMenu( menu )
	}
	
	/**
	 * This short-circuits: when the sync helper handles the item and returns true, the base class
	 * never sees it.
	 */
	override fun onOptionsItemSelected(item: MenuItem): Boolean =
		syncTraits.onOptionsItemSelected( item ) || super.onOptionsItemSelected( item )

	/**
	 * Readiness is whatever the sync helper reports. The buttons of FragmentMainSimple check the
	 * same isReady() before they open screens.
	 */
	override fun isSyncReady(): Boolean = syncTraits.isReady()
}
