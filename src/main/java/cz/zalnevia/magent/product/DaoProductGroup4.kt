package cz.zalnevia.magent.product

import android.content.ContentValues

/**
 * Binds the shared product group fields to table tblProductGroup4.
 */
class DaoProductGroup4(cv: ContentValues? = null) : DaoProductGroup("tblProductGroup4", cv)
