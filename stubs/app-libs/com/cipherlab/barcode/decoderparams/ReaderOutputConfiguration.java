// Stand-in for the CipherLab barcode reader SDK (not served by any registry here): only the members mAgent calls.
package com.cipherlab.barcode.decoderparams;

import com.cipherlab.barcode.decoder.KeyboardEmulationType;

/** The reader's output settings. */
public class ReaderOutputConfiguration {
    public KeyboardEmulationType enableKeyboardEmulation = KeyboardEmulationType.InputMethod;
}
