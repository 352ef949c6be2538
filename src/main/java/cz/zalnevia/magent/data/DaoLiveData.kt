package cz.zalnevia.magent.data

/**
 * Dotted paths go through mDaoMap: "HEAD.Jmeno" reads Jmeno from the dao under key HEAD, and
 * longer paths recurse on the remainder. An unknown key gives null. Without a map, the whole
 * column name is read from this dao.
 */
fun DaoLiveData.recurseDaoMap(column: String): DaoLiveData.LiveString? {
    if (mDaoMap != null && column.contains('.')) {
        val keyField = column.split('.')       // HEAD.Jmeno...
        val keyDao = mDaoMap?.get(keyField[0])
        if (keyDao != null) {
            if (keyField.size > 2) {              // HEAD.Jmeno.Jmeno...
                val keyField2 = column.substring(column.indexOf('.') + 1)
                return keyDao.recurseDaoMap(keyField2)
            } else if (keyField.size == 2) {      // HEAD.Jmeno
                return DaoLiveData.LiveString(keyDao, keyField[1], keyDao.getAsString(keyField[1]))
            }
        }
        return null
    } else {
        return DaoLiveData.LiveString(this, column, this.getAsString(column))
    }
}
