package cz.zalnevia.magent.sql

import cz.zalnevia.magent.R
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.data.DaoLiveData

/**
 * Extends checkable behavior with third state : undefined, no and yes
 * -- implies changing default to checkboxes 3state and ActionMode reloading
 */
abstract class MAQueryController3StateActionMode<DATA: DaoLiveData>: MAQueryController<DATA>() {
    /**
     * Three-state checkboxes become the default, so every item starts in the undefined state until
     * set to no or yes.
     */
    override var meDefaultCheckableState: MAQueryController.eCheckableState = MAQueryController.eCheckableState.CHECKBOX3STATE
    /**
     * Computed on each access, so the icon follows the theme in use at that moment.
     */
    override fun getActionModeActionIcon(): Int = if (MAgentApp.isThemeLight) R.drawable.ic_done_black_32dp else R.drawable.ic_done_white_32dp
    override val actionModeReloadContent: Boolean = true
}
