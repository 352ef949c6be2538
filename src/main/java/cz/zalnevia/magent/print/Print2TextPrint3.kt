package cz.zalnevia.magent.print

// Passes the collected print data, response and error to the finalizer.
internal inline fun Print2Text.printFinal(finalizer: (String, String, String) -> Unit) {
    // Inline, so the finalizer lambda may return from the caller.
    finalizer(mData, mResponse, mError)
}
