/*
 * Fills a menu from the group tree in the given table. Each group under parentId becomes an item,
 * or becomes a submenu filled by recursion when other groups name it as their IDParent. Items use
 * the row's sqlite_rowid as menu id and are ordered by Value, or by IDGroup when Value is null.
 */
package cz.zalnevia.magent.order

import android.view.Menu
import cz.zalnevia.magent.core.Db

class PopupMenuTableBuilder(private val table: String) : Function2<Menu, String?, Unit> {
    override fun invoke(subMenu: Menu, parentId: String?) {
        var cScope = parentId

        while (true) {
            val c = Db.getCursor("" +
                    "select g.sqlite_rowid, g.IDGroup, g.Name," +
                    "(select count(*) from $table pg where g.IDGroup = pg.IDParent)" +
                    "\n" +
                    "from $table g\n" +
                    "where g.IDParent=?\n" +
                    "order by coalesce(Value,g.IDGroup)", cScope)
            // A null cursor for a non-null scope makes the loop retry with that group's IDParent;
            // a null cursor at the null scope ends with no items added.
            if (c != null || cScope == null) {
                if (c != null) {
                    // idp is the rowid of the current scope's parent and serves as the id of the
                    // back entry added below for any non-null scope.
                    val idp: Int = Db.fetchIntNotNull("" +
                            "select p.sqlite_rowid " +
                            "from $table p " +
                            "inner join $table g on g.IDParent=p.IDGroup " +
                            "where g.IDGroup=?", cScope)

                    if (cScope != null) {
                        subMenu.add(0, idp, 0, "****(Zpět)****")
                    }

                    if (c.moveToFirst()) {
                        while (true) {
                            val rowId: Long = c.getLong(0)
                            val id: String? = c.getString(1)
                            val name: String? = c.getString(2)
                            val isLeaf = c.getInt(3) == 0
                            if (isLeaf) {
                                subMenu.add(0, rowId.toInt(), 0, name)
                            } else {
                                val item = subMenu.addSubMenu(0, rowId.toInt(), 0, name)
                                this@PopupMenuTableBuilder.invoke(item, id)
                            }
                            if (!c.moveToNext()) break
                        }
                    }
                    c.close()
                }

                break
            }

            //not found group back by id parent
            cScope = Db.fetchString("select IDParent from $table where IDGroup=?", cScope)
        }
    }
}
