/*
 * Exposes rows of the tblTables table through DaoLiveData, with typed properties backed by DaoBase
 * delegates and column-name constants kept in the companion object.
 */
package cz.zalnevia.magent.tables

import android.content.ContentValues
import cz.zalnevia.magent.core.EntityQuery
import cz.zalnevia.magent.data.DaoBase
import cz.zalnevia.magent.data.DaoLiveData

class DaoTblTables constructor(cv: ContentValues? = null ) : DaoLiveData( "tblTables", cv ) {
	var mAging        : Int    by DaoBase.IntDelegate()
	var mClear        : String by DaoBase.StringDelegate()
	var mExport       : String by DaoBase.StringDelegate()
	var mImport       : String by DaoBase.StringDelegate()
	var mInitSyncStat : String by DaoBase.StringDelegate()
	var mReplace      : String by DaoBase.StringDelegate()

	companion object {
		// STATIC Column names

		const val Aging        = "Aging"
		const val Clear        = "Clear"
		const val Export       = "Export"
		const val Import       = "Import"
		const val InitSyncStat = "InitSyncStat"
		const val Name         = "Name"
		const val Nickname     = "Nickname"
		const val Replace      = "Replace"

		// STATIC Methods

		fun tableNameForNick(nick: String) : String {
			// Finds the Name of the tblTables row whose Nickname equals nick; selectStringNotNull
			// gives the non-null String that the return type requires.
			return EntityQuery.from("tblTables").where(EntityQuery.builder(Nickname), nick).selectStringNotNull(Name)
		}
	}

	// PROPERTIES
	var mName : String
		by DaoBase.StringDelegate()
	var mNickname : String
		by DaoBase.StringDelegate()
}
