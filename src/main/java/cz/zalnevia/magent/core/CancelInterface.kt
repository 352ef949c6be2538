/*
 * cancel sets mfCancel; later checkCancel calls then throw CancelException while mfCancel stays
 * true.
 */
package cz.zalnevia.magent.core

interface CancelInterface {
  var mfCancel: Boolean

  val isCancelled: Boolean
    get() = mfCancel

  fun cancel() {
    mfCancel = true
  }

  @Throws(CancelException::class)
  fun checkCancel() {
    if (mfCancel) throw CancelException()
  }
}
