package cz.zalnevia.magent.product

import android.content.ContentValues

/**
 * Binds the shared product group fields to table tblProductGroup3.
 */
class DaoProductGroup3(cv: ContentValues? = null) : DaoProductGroup("tblProductGroup3", cv)
