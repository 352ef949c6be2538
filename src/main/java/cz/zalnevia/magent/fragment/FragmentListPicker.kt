/*
 * Lets the caller pick a record and returns its key through a callback. A name registered in
 * sPickerMap starts a dedicated client or product picker. Any other string is used as a query for
 * a generic list, shown by ActivityFragmentHost. That list is driven by the QC controller,
 * configured from the "table", "query" and "search" arguments. Registrators add themselves to the
 * map when the companion object is initialized, so they are available on the first call to
 * startPicker.
 */
package cz.zalnevia.magent.fragment

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.client.FragmentClientListBase
import cz.zalnevia.magent.core.MAgentException
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.product.FragmentProductListBase
import cz.zalnevia.magent.sql.MAQueryController

class FragmentListPicker : FragmentListView<FragmentListPicker.QC>() {

    override var mDataClass = QC::class.java

    /**
     * Fills table, query and search descriptor from the arguments before the base initialization
     * runs. mQuery and mSearchByDescriptor are lateinit and throw if read while still unassigned.
     */
    class QC : MAQueryController<DaoLiveData>() {

        override var mTable = ""
        override lateinit var mQuery: String
        override lateinit var mSearchByDescriptor: String

        override fun initFromArgs(args: Bundle) {
            if (args.containsKey("table"))  mTable = args.getString("table").ifnull()
            if (args.containsKey("query"))  mQuery = args.getString("query").ifnull()
            if (args.containsKey("search")) mSearchByDescriptor = args.getString("search").ifnull()

            super.initFromArgs(args)
        }

    }

    /**
     * Creating an instance registers it under its name, and a later instance with the same name
     * replaces the earlier one.
     */
    abstract class Registrator(val name: String) {
        init { sPickerMap[name] = this }
        abstract fun startPicker(appCompatActivity: AppCompatActivity, title: String?, onResult: (id: String) -> Unit)
    }

    companion object {

        /**
         * Declared before the registrators, because their init blocks write into it while the
         * companion is being initialized.
         */
        val sPickerMap = HashMap<String, Registrator>(3)

        /**
         * The client registrators differ only in the boolean and the code string they pass to
         * selectClient.
         */
        val registratorClientAll = object : Registrator("ClientListAll") {
            override fun startPicker(appCompatActivity: AppCompatActivity, title: String?, onResult: (id: String) -> Unit) {
                FragmentClientListBase.selectClient(appCompatActivity, title, false, null, null, null,  onResult)
            }
        }

        val registratorClientListDelivery = object : Registrator("ClientListDelivery") {
            override fun startPicker(appCompatActivity: AppCompatActivity, title: String?, onResult: (id: String) -> Unit) {
                FragmentClientListBase.selectClient(appCompatActivity, title, false, "D", null, null,  onResult)
            }
        }

        val registratorClientListDeliveryChoice = object : Registrator("ClientListDeliveryChoice") {
            override fun startPicker(appCompatActivity: AppCompatActivity, title: String?, onResult: (id: String) -> Unit) {
                FragmentClientListBase.selectClient(appCompatActivity, title, true, "D", null, null,  onResult)
            }
        }

        val registratorClientListBilling = object : Registrator("ClientListBilling") {
            override fun startPicker(appCompatActivity: AppCompatActivity, title: String?, onResult: (id: String) -> Unit) {
                FragmentClientListBase.selectClient(appCompatActivity, title, false, "F", null, null,  onResult)
            }
        }

        val registratorClientListBillingChoice = object : Registrator("ClientListBillingChoice") {
            override fun startPicker(appCompatActivity: AppCompatActivity, title: String?, onResult: (id: String) -> Unit) {
                FragmentClientListBase.selectClient(appCompatActivity, title, true, "F", null, null,  onResult)
            }
        }

        val registratorProductList = object : Registrator("ProductList") {
            override fun startPicker(appCompatActivity: AppCompatActivity, title: String?, onResult: (id: String) -> Unit) {
                FragmentProductListBase.selectProduct(appCompatActivity, title, null, onResult)
            }
        }

        /**
         * The extras "query" and "search" use the same keys that QC.initFromArgs reads.
         */
        fun startPicker(appCompatActivity: AppCompatActivity, title: String, pickerOrQuery: String, search: String, onResult: (id: String) -> Unit) {

            val pickerRegistrator = sPickerMap[pickerOrQuery]
            if (pickerRegistrator != null) {
                pickerRegistrator.startPicker(appCompatActivity, title, onResult)
            } else {
                val intent = Intent(appCompatActivity, ActivityFragmentHost::class.java).putExtra(ActivityFragmentHost.CLASS_MASTER, FragmentListPicker::class.java.name).apply {
                    putExtra("title", title)
                    putExtra("query", pickerOrQuery)
                    putExtra("search", search)
                }
                // The result intent's "id" extra names another extra that holds the key. Example:
                // id "X" with extra "X" set to "42" calls onResult("42"). A null intent or a
                // missing key is ignored, a missing id throws MAgentException, and resultCode is
                // not checked.
                ActivityFragmentHost.startActivityForResult(appCompatActivity, intent) {
                    resultCode, intent ->
                    if (intent != null) {
                        val id = intent.getStringExtra("id") ?: throw MAgentException(title, "ID must be not null")
                        val key = intent.getStringExtra(id)
                        if (key != null) onResult(key)
                    }
                }
            }

        }

    }

}
