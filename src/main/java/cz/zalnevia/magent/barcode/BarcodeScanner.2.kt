package cz.zalnevia.magent.barcode

import android.content.ContentValues
import android.widget.Toast
import cz.zalnevia.magent.fragment.FragmentBase
import cz.zalnevia.magent.settings.ActivitySettings

fun FragmentBase<*>.showScannedProduct(data: ContentValues?, ean: String) {
    if (ActivitySettings.PreferenceFragmentBarcode.barcodeShowScannedProduct && data != null) {
        // The label carries the code length before the code, e.g. "EAN13:" for a 13-digit code.
        Toast.makeText(activity, "ID:${data.getAsString("IDProduct")},EAN${ean.length}:$ean\n${data.getAsString("Name")}", Toast.LENGTH_SHORT).show()
    }
}
