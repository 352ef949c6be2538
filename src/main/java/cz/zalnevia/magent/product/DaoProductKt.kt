/*
 * Handles a scanned code in a product list. The code is looked up among bar codes, then among
 * product codes. The match is shown and its row selected in the list, with a sound for the result
 * and a toast when no row is found. Bundle extensions carry a product id and an EAN under fixed
 * keys.
 */
package cz.zalnevia.magent.product

import android.os.Bundle
import android.widget.Toast

import cz.zalnevia.magent.barcode.showScannedProduct
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.fragment.FragmentRecyclerView
import cz.zalnevia.magent.sql.MAQueryController

fun <DATA : MAQueryController<*>> FragmentRecyclerView<DATA>.handleOnScannerDataForProduct(ean: String, sqlidProductField: String = "_id"): Pair<Long?, Int> {
    val sqlBarCode = """SELECT p.sqlite_rowid,b.Code, p.IDProduct, p.IDUnit, p.Name, b.Pcs
FROM tblBarCode b
INNER JOIN tblProduct p ON p.IDProduct=b.IDProduct WHERE b.Code like ?"""
    val sqlProductCode = """SELECT p.sqlite_rowid, p.IDProduct,p.Code,p.IDUnit, p.Name, p.AddOrderPcs
FROM tblProduct p
WHERE p.Code like ?"""
    // The bar code table is searched first, so a code present in both tables resolves through
    // tblBarCode.
    var resProduct = EntityQuery.selectContentValues(sqlBarCode, ean)
    if (resProduct == null)
        resProduct = EntityQuery.selectContentValues(sqlProductCode, ean)
    this.showScannedProduct(resProduct, ean)
    val sqlRowId = resProduct?.getAsString("sqlite_rowid")
    // A miss yields id 0 rather than null, so callers should judge success by the returned
    // position.
    val sqlidProduct = if (resProduct != null) resProduct.getAsLong("sqlite_rowid") else 0L
    val pos = this.setSelectionById(sqlRowId, sqlidProductField)
    if (pos >= 0) {
        MAgentApp.playSound(MAgentApp.snd_scan_ok)
    } else {
        MAgentApp.playSound(MAgentApp.snd_scan_not_found)
        Toast.makeText(this.activity, "Čárový kód $ean nenalezen.", Toast.LENGTH_SHORT).show()
    }
    return Pair(sqlidProduct, pos)
}

var Bundle.argsIDProduct: String?
    get() = getString("ARGS_IDProduct")
    set(value) = putString("ARGS_IDProduct", value)
var Bundle.argsEan: String?
    get() = getString("ARGS_Ean")
    set(value) = putString("ARGS_Ean", value)
