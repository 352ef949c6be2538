/*
 * Keeps a checkable submenu, filled from a SQL query, in step with a selected id that persists
 * across sessions. The selected id is read from Cfg under the config key when the controller is
 * built, and saveState writes it back. populateSubMenu must run before the selection methods. It
 * records the submenu, its group, the position of its first item and a list of {id, name} pairs in
 * menu order, and the other methods index into that list.
 */
package cz.zalnevia.magent.menu;

import android.database.Cursor;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import cz.zalnevia.magent.Cfg;
import cz.zalnevia.magent.core.Db;

import java.util.ArrayList;

public class MenuController
{   public String        mConfigKey;
    boolean       mfGroupCheckable=true;
    boolean       mfExclusive=true;
    boolean       mfNone;
    public String        mIDKey;
    /**
     * Index into mArray. Item ids start at 1 and follow mArray order, so an item's id is this
     * index plus one.
     */
    public int           mSelectedId;
    public SubMenu       mSubMenu;
    public ArrayList<String[]> mArray;
    int           mFirstItem;
    int           mGroupId;

    public MenuController(String key){ mConfigKey=key; mIDKey=Cfg.getString(key); }

    public void     saveState(){ Cfg.putString(mConfigKey,mIDKey); }

    public String   getCurrentItemName(){ if(mArray!=null && mSelectedId<mArray.size()) return mArray.get(mSelectedId)[1];
                                          return ""; }

    /**
     * Converts a menu item id to its list index; for example, id 3 maps to mArray entry 2, whose
     * id becomes the current key.
     */
    public void setSelectedAndChecked(MenuItem item){ mSelectedId=item.getItemId()-1;
                                                                   mIDKey=mArray.get(mSelectedId)[0]; item.setChecked(true); }

    /**
     * Requires populateSubMenu to have run first, since mArray and mSubMenu are set only there.
     */
    public boolean selectItem(String idKey){  for(int li=0;li<mArray.size();li++) {
                                                if(Db.equals(mArray.get(li)[0],idKey)) {
                                                  mSelectedId=li;
                                                  mIDKey=idKey;
                                                  mSubMenu.getItem(mFirstItem+li).setChecked(true);
                                                  return true;
                                                }
                                              }
                                              // populateSubMenu sets mfNone only when "(žádný)" was
                                              // added, so an unknown key then checks that first item.
                                              if(mfNone){ setSelectedAndChecked(mSubMenu.getItem(mFirstItem)); return true; }
                                              return false; }

    public void selectOrAppendItem(String idKey,String nameKey)
{ for(int li=0;li<mArray.size();li++)
  { if(Db.equals(mArray.get(li)[0],idKey))  // id match -> checked now
    { mSelectedId=li;
      mIDKey=idKey;
      mSubMenu.getItem(mFirstItem+li).setChecked(true);
      return;
    }
  }
  // id not in the menu -> append it
  mSelectedId=mSubMenu.size()-mFirstItem;
  mIDKey=idKey;

  int oid=mSelectedId+1;
  MenuItem mi=mSubMenu.add(mGroupId,oid,Menu.NONE,nameKey);
  if(mfGroupCheckable) { mSubMenu.setGroupCheckable(mGroupId,mfGroupCheckable,mfExclusive);
                         mi.setCheckable(true).setChecked(true); }
  mArray.add(new String[]{idKey,nameKey});
}

  public void populateSubMenu(SubMenu subMenu,boolean addNoneOption,boolean selectNoneIfNotExists,int groupId,String sqlExpr)
  { mArray=new ArrayList<>();
    this.mSubMenu=subMenu;
    mFirstItem=subMenu.size();
    mGroupId=groupId;
    mfNone=addNoneOption;

    int    oid=1;
    MenuItem noneMenuItem=null;
    // The none entry always takes id 1 and mArray index 0, with a null id key.
    if(addNoneOption) { noneMenuItem=subMenu.add(groupId, oid++,Menu.NONE, "(žádný)"); mArray.add(new String[]{null, "(žádný)"}); }

    String idKey,nameKey;
    Cursor cursor=Db.getCursor(sqlExpr);
    boolean mfSelectionMade=false;

    // The loop reads a row before moving, so a non-null cursor is expected to already sit on its
    // first row.
    if(cursor!=null) do {
        idKey   =Db.getCursorString(cursor,"_id");
        nameKey=Db.getCursorString(cursor,"name");

        MenuItem aMenuItem=subMenu.add(groupId,oid++,Menu.NONE,nameKey);
        if(Db.equals(mIDKey,idKey)) {
          // oid has already been advanced past this item, so oid-2 is its mArray index. For
          // example, with the none entry present, the first query row gets id 2, oid becomes 3,
          // and the index is 1.
          mSelectedId=oid-2; aMenuItem.setChecked(true);
          mfSelectionMade=true;
        }
        mArray.add(new String[]{idKey,nameKey});
      } while(cursor.moveToNext());
    if(cursor!=null) cursor.close();

    // Falls back to the none entry only when the caller asked for it and no row matched the stored
    // id; the key is then cleared.
    if(noneMenuItem!=null && selectNoneIfNotExists && !mfSelectionMade){
      noneMenuItem.setChecked(true); mSelectedId=0; mIDKey=null;
    }

    // Checkability is set for the whole group only after every item has been added.
    if(mfGroupCheckable) subMenu.setGroupCheckable(mGroupId,mfGroupCheckable,mfExclusive);

  }


}
