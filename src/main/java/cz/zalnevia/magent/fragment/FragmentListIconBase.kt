/*
 * Shows a list of modules with an icon on each row, ordered by priorities from Settings, and opens
 * the chosen module's screen. Each onResume calls AddModules, which works out a priority for every
 * entry of mModules and sorts a copy into mModulesSorted. It then drops hidden entries and hands
 * what is left to ArrayAdapterHook. A click reads the same mModulesSorted, so the row position
 * matches the module launched. mModules and mIsReadyListener must be assigned before the fragment
 * resumes or a row is clicked.
 */
package cz.zalnevia.magent.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.ListFragment

import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.activity.ModuleConfig
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.data.Settings

import java.util.Arrays

class FragmentListIconBase : ListFragment() {

    /**
     * toString returns the name because the ArrayAdapter uses it for the row text.
     */
    class Module constructor(var icon: Int, var name: String, val config: ModuleConfig) {
        var priority = 0
        override fun toString() = name
    }

    lateinit var mModules: Array<Module>
    internal lateinit var mModulesSorted: Array<Module?>

    /**
     * Sorts in ascending order of priority, with null entries treated as 0.
     */
    inner class ModulePriorityComparator : Comparator<Module?> {
        override fun compare(a: Module?, b: Module?): Int {
            return (a?.priority ?: 0) - (b?.priority ?: 0)
        }
    }

    interface IsReadyListener { fun isSyncReady(): Boolean }

    lateinit var mIsReadyListener: IsReadyListener

    /**
     * Keeps its own reference to the array it shows, so getView can find the module for a
     * position.
     */
    private inner class ArrayAdapterHook : ArrayAdapter<Module> {
        internal var mModules: Array<Module?>
        constructor(context: Context, resource: Int, textViewResourceId: Int, objects: Array<Module?>) : super(context, resource, textViewResourceId, objects) { mModules = objects }
        constructor(context: Context, resource: Int, objects: Array<Module?>) : super(context, resource, objects) { mModules = objects }
        /**
         * Puts the module's icon to the left of the text1 view of simple_list_item_1, with 10 px
         * between icon and text.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getView(position, convertView, parent)
            val textView = view.findViewById<TextView>(android.R.id.text1)
            val module = mModules[position]
            textView.setCompoundDrawablesWithIntrinsicBounds(module!!.icon, 0, 0, 0)
            textView.compoundDrawablePadding = 10
            return view
        }
    }

    /**
     * Priority rules: "hide" gives -1, otherwise the Settings value is used when present, 0
     * becomes index*10, and anything above 1000 loses 1000 (1050 becomes 50). Example: three
     * modules with no setting, no setting and "hide" get 0, 10 and -1. Sorting gives -1, 0, 10,
     * and the first entry is then skipped.
     */
    fun AddModules() {
        mModulesSorted = arrayOfNulls<Module>(mModules.size)
        for (i in mModules.indices) {
            val str = mModules[i].config.priorityKey
            val value = if (str == "hide") -1 else Settings.getInt(str)
            // When Settings has no value, the priority set by an earlier call is kept.
            if (value != null) mModules[i].priority = value
            if (mModules[i].priority == 0) mModules[i].priority = i * 10
            if (mModules[i].priority > 1000) mModules[i].priority -= 1000
            mModulesSorted[i] = mModules[i]
        }
        Arrays.sort(mModulesSorted, ModulePriorityComparator())
        // Hidden modules (negative priority) are sorted to the front; skip them
        var i = 0
        while (i < mModulesSorted.size) {
            val module = mModulesSorted[i]!!
            if (module.priority >= 0) break
            i++
        }
        // Copies only the non-hidden tail, so list positions index straight into mModulesSorted.
        if (i > 0) {
            val len = mModulesSorted.size - i
            val newArr = arrayOfNulls<Module>(len)
            System.arraycopy(mModulesSorted, i, newArr, 0, len)
            mModulesSorted = newArr
        }
        super.setListAdapter(ArrayAdapterHook(appCompatActivity, android.R.layout.simple_list_item_1, mModulesSorted))
    }

    val appCompatActivity: AppCompatActivity get() = super.getActivity() as AppCompatActivity

    override fun onResume() {
        super.onResume()
        AddModules()
    }

    /**
     * ArrayAdapter uses the position as the item id, so id indexes mModulesSorted. Nothing happens
     * until the listener reports that sync is ready.
     */
    override fun onListItemClick(parent: ListView, view: View, position: Int, id: Long) {
        if (mIsReadyListener.isSyncReady()) {
            val dataClass = mModulesSorted[id.toInt()]?.config?.classMaster
            val modelClass = mModulesSorted[id.toInt()]?.config?.classViewModel
            ActivityFragmentHost.lockOrientation(appCompatActivity, true)
            if (dataClass != null) {
                // A class that is not an Activity is passed by name to ActivityFragmentHost, along
                // with an optional view model. An Activity class is started directly.
                val intent = if (!Activity::class.java.isAssignableFrom(dataClass)) {
                    Intent(MAgentApp.inst, ActivityFragmentHost::class.java).apply {
                        putExtra("class", dataClass.name)
                        if (modelClass != null)
                            putExtra("class_view_model", modelClass.name)
                    }
                } else {
                    Intent(MAgentApp.inst, dataClass)
                }
                startActivity(intent)
            } else {
                // With no class set, a long toast says the function is not implemented yet.
                Toast.makeText(appCompatActivity, "Funkce zatím není implementována", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Always returns true, so the home button always finishes the activity.
     */
    fun onBackPressed(activity: AppCompatActivity): Boolean {
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            val activity = appCompatActivity
            if (onBackPressed(activity)) {
                activity.finish()
            }
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

}
