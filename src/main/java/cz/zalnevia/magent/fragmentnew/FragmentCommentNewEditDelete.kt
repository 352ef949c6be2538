/*
 * A comment editor like FragmentCommentNew that offers the stdCommandsEditDelete command set.
 */
package cz.zalnevia.magent.fragmentnew

import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.sql.MADataSet

open class FragmentCommentNewEditDelete<DS : MADataSet<out DaoLiveData>> @JvmOverloads constructor(col: String = "Comment") :
   FragmentCommentNew<DS> (col, stdCommandsEditDelete)
