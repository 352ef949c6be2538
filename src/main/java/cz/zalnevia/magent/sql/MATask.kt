package cz.zalnevia.magent.sql

import android.content.SharedPreferences
import android.os.Bundle
import android.os.CancellationSignal
import android.os.OperationCanceledException
import android.os.SystemClock
import android.util.Log
import android.view.Menu
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.ifnull
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.job

// ***********************************************************************************************
open class MATask: ViewModel() {

    companion object {
        val dummyTaskState: MATaskState = MATaskState()     // empty task state as an non-delegate switch value
    }

    var mDbVersion     : Int = 0
    /**
     * mDbVersion stays 0 until a run completes, and is then compared with the current Db.mVersion.
     */
    val isObsolete: Boolean
        get() = mDbVersion != Db.mVersion
    open var mfUseTransaction: Boolean = false
    open val isRunning: Boolean                 // true if coroutine is active
        get() = mJob != null
    var mException  : Exception? = null         // exception fired in doInBackground()
    var mJob: Job? = null                       // running coroutine job
    var mCancellationSignal: CancellationSignal? = null     // on-the-fly task cancellation
    val mBlockOnComplete = ArrayList<() -> Unit>(1)  // callbacks executed in onPostExecute(), rewritable (but cause concurrency problems)

    // getter for main/ui switch values (observed LiveData)
    val mLiveDataSet = MutableLiveData<MATaskState>()

    fun addObserver(owner: LifecycleOwner, observer: Observer<in MATaskState>) {
        mLiveDataSet.observe(owner, observer)
    }

    fun removeObserver(observer: Observer<in MATaskState>) {
        mLiveDataSet.removeObserver(observer)
    }

    enum class eExecState { DISABLED, NOT_EXECUTED, EXECUTED }

    open var meExecuted: eExecState = eExecState.NOT_EXECUTED

    var mArgs: Bundle = Bundle()

    open fun initFromArgs(args: Bundle) {
        // Other arguments make the results stale; after a rotation the kept results still hold.
        if ((meExecuted == eExecState.EXECUTED) && mArgs != args && !args.containsKey(FragmentBase.AFTER_CONFIGURATION_CHANGE))
            meExecuted = eExecState.NOT_EXECUTED
        mArgs.clear()
        mArgs.putAll(args)
    }

    // ***********************************************************************************************
    // Activity Task List persistent data load/save overrides
    open fun loadPersistentData(prefs: SharedPreferences) {}
    open fun savePersistentData(editor: SharedPreferences.Editor) {}

    fun addOnComplete(block: () -> Unit) {
        // Callbacks are queued only before the first completed run. Otherwise, including DISABLED,
        // they run at once on the caller's thread.
        if (meExecuted == eExecState.NOT_EXECUTED) {
            mBlockOnComplete.add(block) // must be in one-thread operation
            return
        }
        block()
    }

    /**
     * Replaces any queued callbacks instead of adding to them.
     */
    fun setOnComplete(block: () -> Unit) {
        if (meExecuted == eExecState.NOT_EXECUTED) {
            if (mBlockOnComplete.size > 0)
                mBlockOnComplete.clear()    // must be in one-thread operation
            mBlockOnComplete.add(block) // must be in one-thread operation
            return
        }
        block()
    }

    // ***********************************************************************************************
    // overridables of the AsyncTask class (new for coroutines)
    open fun createMenuItem(fragment: FragmentBase<*>, menu: Menu, itemId: Int): Boolean {
        return false
    }

    open fun isActionEnabled(id: Int): Boolean {
        return true
    }


    open fun isChanged(): Boolean {
        return false
    }



    // called when doInBackground() is cancelled
    open suspend fun onCancelled(ex: Exception) {}

    open suspend fun doInBackground(): MATaskState? { return null }

    // runs doInBackground() on a background dispatcher and publishes the result on the main thread
    open fun execAsync(postExecBlock: (() -> Unit)? = null): Job {

        // CANCEL and clear Task for safety
        if (mJob != null) {
            mJob?.cancel()
            mCancellationSignal?.cancel()   // on-the-fly task cancellation
            mJob = null
        }

        // launch new coroutine
        val job = viewModelScope.launch {
            withContext(Dispatchers.Default) {

                // Start time for the elapsed time logged at completion.
                val dtUcto = SystemClock.elapsedRealtime()
                // clear previous Task result
                var execMATaskState: MATaskState? = null
                // Reset so that a failure from an earlier run is not reported for this one.
                mException = null

                try {
                    try {
                        // on-the-fly task cancellation
                        mCancellationSignal = CancellationSignal()
                        // !!! DOIN BACKGROUND !!!
                        execMATaskState = doInBackground()
                    } catch (ex: OperationCanceledException) {
                        Log.d("MATask OpCancEx", ifnull(ex.message))
                        // Cancellations go to onCancelled() and leave mException null, so they are
                        // not reported as failures.
                        onCancelled(ex)
                    } catch (ex: CancellationException) {
                        Log.d("MATask CancEx", ifnull(ex.message))
                        onCancelled(ex)
                    } catch (ex: Exception) {
                        Log.d("MATask Ex", ifnull(ex.message))
                        mException = ex
                    }
                } finally {
                    // onPostExecute by dispatcher
                    withContext(Dispatchers.Main) {
                        // Only a run that was not cancelled clears mJob and marks itself executed,
                        // so a cancelled run cannot clear the job of a newer run started by
                        // execAsync().
                        if (!coroutineContext.job.isCancelled) {
                            mJob = null
                            mCancellationSignal = null
                            meExecuted = eExecState.EXECUTED
                            mDbVersion = Db.mVersion
                            Log.d("ExecAsync", "time ${SystemClock.elapsedRealtime() - dtUcto}")
                            // A null result is published as dummyTaskState, so observers always
                            // receive a non-null state.
                            setOnChanged(execMATaskState ?: dummyTaskState)
                            postExecBlock?.invoke()
                            // onPostExecute/onPanic by dispatcher:
                            for (block in mBlockOnComplete)
                                block()
                            mBlockOnComplete.clear()
                        } else {
                            setOnChanged(execMATaskState ?: dummyTaskState)
                        }
                    }
                }
            }
        }
        mJob = job
        return job
    }

    // asynchronous immediate cancel
    fun cancel() {
        // CANCEL and clear Task for safety
        mJob?.cancel()
        mJob = null
    }

    open fun setOnChanged(taskState: MATaskState? = null) {
        // LiveData.setValue must be called on the main thread.
        mLiveDataSet.value = taskState ?: dummyTaskState
    }

}
