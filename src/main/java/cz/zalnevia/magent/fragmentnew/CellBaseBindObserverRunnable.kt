/*
 * A Runnable that closes the given cell data when it is run.
 */
package cz.zalnevia.magent.fragmentnew

import cz.zalnevia.magent.data.DaoLiveData

class CellBaseBindObserverRunnable(private val cellData: DaoLiveData.CellDataBase) : Runnable {

    override fun run() {
        cellData.close()
    }
}
