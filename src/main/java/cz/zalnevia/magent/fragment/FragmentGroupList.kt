/*
 * Lists the groups stored in a base table whose name is passed in the arguments under
 * ARGS_BaseTable. QC queries that table under the alias gl and maps the name, parent, group id and
 * value to the _text0 to _text3 columns. It also supplies the sort and search descriptors over the
 * same columns. FragmentDetail edits the group id and name through a dataset over the same table.
 */
package cz.zalnevia.magent.fragment

import android.os.Bundle
import cz.zalnevia.magent.data.DaoLiveData
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.MAQueryController

open class FragmentGroupList : FragmentListView<FragmentGroupList.QC>()
{
    companion object
    {
        const val ARGS_BaseTable = "ARGS_BaseTable"
    }

    class QC : MAQueryController<DaoLiveData>()
    {
        override val mOrderByDescriptor = "Název:gl.Name:gl.Name:upper(substr(gl.Name,1,1)):upper(substr(gl.Name,1,1));ID:gl.IDGroup:gl.IDGroup:gl.IDGroup;Pořadí:gl.Value:gl.Value:gl.Value"
        override var mSearchByDescriptor = "Název:gl.Name;ID Skupiny:gl.IDGroup;Pořadí:gl.Value;"

        /**
         * Maps the alias gl used in the query and the descriptors to the actual table name.
         */
        override val mAliasMap: Map<String?, String>?
            get() = mapOf("gl" to mTable)

        override fun initFromArgs(args: Bundle)
        {
            // Set before super.initFromArgs, so mTable is already assigned during that call. A
            // missing argument throws a NullPointerException.
            mTable = args.getString(ARGS_BaseTable)!!
            super.initFromArgs(args)
        }

        override lateinit var mTable: String
        override val mQuery: String
            get() =
                "select gl.sqlite_rowid as _id,\n" +
                "gl.Name as _text0,\n" +
                "gl.IDParent as _text1,\n" +
                "gl.IDGroup as _text2,\n" +
                "gl.Value as _text3\n" +
                "from $mTable as gl "
    }

    class FragmentDetail : FragmentDetailLayout<FragmentDetail.DS>("edit:ID:IDGroup;edit:Název:Name;")
    {
        class DS : MADataSet<DaoLiveData>()
        {
            override lateinit var mTable: String

            override fun initFromArgs(args: Bundle)
            {
                mTable = args.getString(ARGS_BaseTable)!!
                super.initFromArgs(args)
            }
        }
    }

    override var mDataClass = QC::class.java

    /**
     * Opening a group for editing uses the nested FragmentDetail.
     */
    override var mCtxDetailEditor: Class<*>? = FragmentDetail::class.java
}
