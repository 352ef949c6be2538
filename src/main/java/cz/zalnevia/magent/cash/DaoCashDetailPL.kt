/*
 * Cash detail variant whose ID template is fixed to Type:PL.
 */
package cz.zalnevia.magent.cash

import android.content.ContentValues

class DaoCashDetailPL(cv: ContentValues? = null) : DaoCashDetail(cv) {
    override var mDaoIDTemplate: String? = "Type:PL"
}
