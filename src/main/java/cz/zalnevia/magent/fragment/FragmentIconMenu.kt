/*
 * Hosts the icon list child fragment, hands it the modules, and registers itself as its ready
 * listener. The menu has no commands and no detail pane, and it always reports itself ready for
 * sync.
 */
package cz.zalnevia.magent.fragment

import android.os.Bundle
import android.view.View
import cz.zalnevia.magent.R
import cz.zalnevia.magent.sql.MADataSetLiveData

open class FragmentIconMenu(val modules: Array<FragmentListIconBase.Module>) :
    FragmentBase<MADataSetLiveData>(R.layout.fragment_icon_list), FragmentListIconBase.IsReadyListener
{
    override fun isSyncReady(): Boolean = true

    override val isDetailVisible = false

    override var mCommands: IntArray? = stdCommandsEmpty
    lateinit var mFragmentIconList: FragmentListIconBase

    override var mDataClass = MADataSetLiveData::class.java

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        // The layout must contain a FragmentListIconBase with id icon_list; otherwise
        // onViewCreated throws an IllegalStateException.
        val f = childFragmentManager.findFragmentById(R.id.icon_list)
        mFragmentIconList = f as? FragmentListIconBase ?: throw IllegalStateException("layout must contain icon_list")
        mFragmentIconList.mModules = modules
        mFragmentIconList.mIsReadyListener = this
    }

}
