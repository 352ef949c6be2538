// Stand-in for the Socket Mobile SocketScan SDK (not served by any registry here): only the members mAgent calls.
package com.socket.scan;

/** Names of the broadcast that the SocketScan service sends for each decoded scan. */
public final class SocketScan {
    public static final String NOTIFY_DATA_ARRIVAL = "com.socket.scan.NOTIFY_DATA_ARRIVAL";
    public static final String EXTRA_SYMBOLOGY_NAME = "com.socket.scan.EXTRA_SYMBOLOGY_NAME";
    public static final String EXTRA_DECODEDDATA = "com.socket.scan.EXTRA_DECODEDDATA";

    private SocketScan() {}
}
