package cz.zalnevia.magent.product

import android.content.ContentValues

/**
 * Binds the shared product group fields to table tblProductGroup2.
 */
class DaoProductGroup2(cv: ContentValues? = null) : DaoProductGroup("tblProductGroup2", cv)
