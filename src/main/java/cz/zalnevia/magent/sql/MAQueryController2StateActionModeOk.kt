/*
 * Query controller base that picks a done icon to match the light or dark theme and sets
 * actionModeReloadContent to true.
 */
package cz.zalnevia.magent.sql

import cz.zalnevia.magent.R
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.data.DaoLiveData

abstract class MAQueryController2StateActionModeOk<DATA: DaoLiveData>: MAQueryController<DATA>() {
    override fun getActionModeActionIcon(): Int = if (MAgentApp.isThemeLight) R.drawable.ic_done_black_32dp else R.drawable.ic_done_white_32dp
    override val actionModeReloadContent: Boolean = true
}
