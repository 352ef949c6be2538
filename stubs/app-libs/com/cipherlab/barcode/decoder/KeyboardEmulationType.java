// Stand-in for the CipherLab barcode reader SDK (not served by any registry here): only the members mAgent calls.
package com.cipherlab.barcode.decoder;

/** How the reader outputs data: None = only to the apps' broadcasts. */
public enum KeyboardEmulationType {
    None, InputMethod
}
