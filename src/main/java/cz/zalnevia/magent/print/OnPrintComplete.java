/*
 * Single-method callback taking three strings: an abort value, HTML and a message.
 */
package cz.zalnevia.magent.print;

public interface OnPrintComplete {
    void onPrintComplete(String abort, String html, String message);
}
