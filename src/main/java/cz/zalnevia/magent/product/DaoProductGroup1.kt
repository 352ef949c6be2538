package cz.zalnevia.magent.product

import android.content.ContentValues

/**
 * Binds the shared product group fields to table tblProductGroup1.
 */
class DaoProductGroup1(cv: ContentValues? = null) : DaoProductGroup("tblProductGroup1", cv)
