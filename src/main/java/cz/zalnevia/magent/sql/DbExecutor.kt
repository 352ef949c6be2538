package cz.zalnevia.magent.sql

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.viewModelScope
import cz.zalnevia.magent.core.Db
import cz.zalnevia.magent.core.MAgentException
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.dialog.MtProgressDialog
import cz.zalnevia.magent.extensions.messageOk
import cz.zalnevia.magent.fragment.FragmentData
import cz.zalnevia.magent.fragment.appCompatActivity
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

const val dbWriterName = "DB-Writer"
/**
 * One daemon thread serializes all database writes and does not keep the process alive.
 * runOnWriter recognizes this thread by its name.
 */
val dbDispatcher: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor { runnable ->
	Thread(runnable, dbWriterName).apply { isDaemon = true }
}.asCoroutineDispatcher()
val dispatcherScope = CoroutineScope(dbDispatcher)


/**
 * Work already on the writer thread runs inline. Otherwise runBlockingOnWriter called from that
 * thread would block the only thread that withContext could switch to, and it would wait forever.
 */
suspend fun <T> runOnWriter(block: suspend () -> T): T = when {
	// The minimalistic nature of this function requires a check for nested calls:
	Thread.currentThread().name == dbWriterName -> block()
	else -> withContext(dbDispatcher) { block() }
}

/**
 * blockingly executes the given function on the DB thread
 */
fun <T> runBlockingOnWriter(block: suspend () -> T): Result<T> = runCatching {
	// Any exception from the block, including transaction errors, comes back as a failed Result
	// instead of being thrown.
	runBlocking { runOnWriter { block() } }
}

/**
 * blockingly executes the given function on the DB thread in a transaction
 */
fun <T> runBlockingOnWriterWithTransaction(block: suspend () -> T): Result<T> = runBlockingOnWriter {
	try {
		Db.getDb().beginTransaction()
		// The transaction is marked successful only if the block returns normally. endTransaction
		// then commits, or rolls back if the block threw.
		block().also {
			Db.getDb().setTransactionSuccessful()
		}
	} finally {
		Db.getDb().endTransaction()
	}
}

/**
 * Spustí databázovou operaci na pozadí s volitelným zobrazením progress dialogu
 * Typické použití pro dlouhotrvající operace jako je vytvoření výkazu
 * @param progressMsg - show a message in a progress dialog, if null nothing will be shown
 * @param finalizer - optional finalizer with the caught result from block
 * @param progressStyle - default is STYLE_SPINNER, but may use ProgressDialog.STYLE_HORIZONTAL
 * @param progressDelay - default is 1437 ms
 */
fun <T, DATA: MADataSet<out DaoLiveData>> FragmentData<DATA>.execOnWriterWithProgressAndTransaction(
	progressMsg : String? = null,
	finalizer: ((Result<T>) -> Unit)? = null,
	progressStyle: Int = ProgressDialog.STYLE_SPINNER,
	progressDelay: Long = 1437L,
	block: suspend MtProgressDialog?.() -> T
) {
	val progress: MtProgressDialog?
	val jobProgress: Job?
	if (progressMsg != null) { // do we have to show a progress dialog?
		progress = MtProgressDialog(appCompatActivity)
		progress.setTitle(progressMsg)
		progress.setProgressStyle(progressStyle)
		progress.setCancelable(false)
		// The dialog appears only after progressDelay, so work that finishes sooner never shows
		// it. The endless delay keeps a shown dialog open until this job is cancelled, and the
		// finally then dismisses it.
		jobProgress =  mData.viewModelScope.launch(Dispatchers.Main) {
			delay(progressDelay)
			progress.show()
			try {
				delay(Long.MAX_VALUE) // přeruší se při dojití práce, to abychom progres dialog schovali v každém případě
            } finally {
                progress.dismiss()
            }
		}
	}
	else {
		jobProgress = null
		progress = null
	}

	@Suppress("DeferredResultUnused")
	dispatcherScope.launch {
		// The outer catch also turns a failing endTransaction into a failed Result. Only Exception
		// is caught, so an Error escapes the launch and the finalizer never runs.
		val result = try {
			try {
				Db.getDb().beginTransaction()
				block(progress).toSuccessResult().also{
					Db.getDb().setTransactionSuccessful()
				}
			} catch (e: Exception) {
				e.toFailedResult() // finalizer v rámci bloku try ne
			} finally {
				Db.getDb().endTransaction()
			}
		} catch (e: Exception) {
			e.toFailedResult()
		}

		withContext(Dispatchers.Main) { // finalizer je vždy na Main mimo transakci a vždy synchronně
			jobProgress?.cancel() // progres dialog zrušíme synchronizovaně s finalizerem, abychom se mezitím rozsvítili
			finalizer?.invoke(result) // přednost má vlastní owner-specific finalizer
			// Failures always get an error dialog after the finalizer. The title falls back to the
			// exception class name and the message to the stack trace.
			result.exceptionOrNull()?.let {
				appCompatActivity.messageOk((if (it is MAgentException)it.title else it::class.java.simpleName)!!, it.message ?: it.stackTraceToString())
			}
		}
	}
}

/**
 * Spustí databázovou operaci na pozadí s volitelným zobrazením progress dialogu
 * Typické použití pro dlouhotrvající operace jako je vytvoření výkazu
 * @param progressMsg - show a message in a progress dialog, if null nothing will be shown
 * @param finalizer - optional finalizer with the caught result from block
 * @param progressStyle - default is STYLE_SPINNER, but may use ProgressDialog.STYLE_HORIZONTAL
 * @param progressDelay - default is 1437 ms
 */
fun <T> Activity.execOnWriterWithProgressAndTransaction(
	progressMsg : String? = null,
	finalizer: ((Result<T>) -> Unit)? = null,
	progressStyle: Int = ProgressDialog.STYLE_SPINNER,
	progressDelay: Long = 1437L,
	block: suspend MtProgressDialog?.() -> T
) {
	val progress: MtProgressDialog?
	val jobProgress: Job?
	if (progressMsg != null) { // do we have to show a progress dialog?
		progress = MtProgressDialog(this)
		progress.setTitle(progressMsg)
		progress.setProgressStyle(progressStyle)
		progress.setCancelable(false)
		// An Activity has no viewModelScope, so this job is not tied to any lifecycle and ends
		// only through the cancel after the work.
		jobProgress =  @OptIn(DelicateCoroutinesApi::class) GlobalScope.launch(Dispatchers.Main) {
			delay(progressDelay)
			progress.show()
			try {
				delay(Long.MAX_VALUE) // přeruší se při dojití práce, to abychom progres dialog schovali v každém případě
            } finally {
                progress.dismiss()
            }
		}
	}
	else {
		jobProgress = null
		progress = null
	}

	dispatcherScope.launch {
		val result = try {
			try {
				Db.getDb().beginTransaction()
				block(progress).toSuccessResult().also{
					Db.getDb().setTransactionSuccessful()
				}
			} catch (e: Exception) {
				e.toFailedResult()
			} finally {
				Db.getDb().endTransaction()
			}
		} catch (e: Exception) {
			e.toFailedResult()
		}

		withContext(Dispatchers.Main) { // finalizer je vždy na Main mimo transakci a vždy synchronně
			jobProgress?.cancel() // progres dialog zrušíme synchronizovaně s finalizerem, abychom se mezitím rozsvítili
			finalizer?.invoke(result) // přednost má vlastní owner-specific finalizer
			result.exceptionOrNull()?.let {
				AlertDialog.Builder(this@execOnWriterWithProgressAndTransaction)
					.setTitle(if (it is MAgentException)it.title else it::class.java.simpleName)
					.setMessage(it.message ?: it.stackTraceToString())
					.create()
					.show()
			}
		}
	}
}

/**
 * Launches the given code on the DB writer dispatcher without a transaction.
 * @param finalizer - run synchronously on the main thread after work is done
 */
fun <T, DATA: MADataSet<out DaoLiveData>> FragmentData<DATA>.execOnWriterWithoutTransaction(
	finalizer: ((Result<T>) -> Unit)? = null,
	block: suspend () -> T
) {
	@Suppress("DeferredResultUnused")
	dispatcherScope.launch {
		val result = try {
			block().toSuccessResult()
		} catch (e: Exception) {
			e.toFailedResult()
		}

		withContext(Dispatchers.Main) { // finalizer je vždy na Main mimo transakci a vždy synchronně
			finalizer?.invoke(result)
			result.exceptionOrNull()?.let {
				appCompatActivity.messageOk((if (it is MAgentException)it.title else it::class.java.simpleName)!!, it.message ?: it.stackTraceToString())
			}
		}
	}
}

/**
 * Runs the block on the DB writer in a transaction; errors are shown on the given activity, if any.
 */
fun <T> execOnWriterWithTransaction(
	appCompatActivity: AppCompatActivity? = null,
	finalizer: ((Result<T>) -> Unit)? = null,
	block: suspend () -> T
) {
	// With no activity given, failures reach the caller only through the finalizer.
	dispatcherScope.launch {
		val result = try {
			try {
				Db.getDb().beginTransaction()
				block().toSuccessResult().also {
					Db.getDb().setTransactionSuccessful()
				}
			} catch (e: Exception) {
				e.toFailedResult()
			} finally {
				Db.getDb().endTransaction()
			}
		} catch (e: Exception) {
			e.toFailedResult()
		}

		withContext(Dispatchers.Main) { // finalizer je vždy na Main mimo transakci a vždy synchronně
			finalizer?.invoke(result)
			result.exceptionOrNull()?.let {
				if (appCompatActivity != null) appCompatActivity.messageOk((if (it is MAgentException)it.title else it::class.java.simpleName)!!, it.message ?: it.stackTraceToString())
			}
		}
	}
}


/**
 * A failure is passed on without calling block. Only a success value reaches block, and block's
 * Result becomes the outcome.
 */
fun <T, R> Result<T>.andThen(block: (T) -> Result<R>): Result<R> = exceptionOrNull()?.toFailedResult() ?: block(getOrThrow())

fun <T> T.toSuccessResult(): Result<T> = Result.success(this)

fun <T> Throwable.toFailedResult(): Result<T> = Result.failure(this)
