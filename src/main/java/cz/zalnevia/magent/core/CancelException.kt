/*
 * Signals a cancelled operation; CancelInterface.checkCancel throws it.
 */
package cz.zalnevia.magent.core

class CancelException : Exception()
