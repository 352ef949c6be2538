package cz.zalnevia.magent.core

/**
 * Rewrites each "=?" ("!=?") whose argument is null into " IS NULL " (" IS NOT NULL ") and drops that null from the
 * arguments, because a bound null never matches with "=".
 */
class ArgsNotNull {
  var mQuery: String?
  var mArgs: Array<String?>?

  constructor(query: String?, args: Array<out String?>? = null) {
    if (query != null && args != null && args.size > 0) {
      // v teto funkci muzu melit parametry dotazu
      var sql = Db.replaceDateTimeFmt(query)
      val narg2 = args.size
      var narg = args.size
      val dropped = BooleanArray(narg2)
      var ipos = 0
      var i = 0
      while (i < narg2) {
        // kde mam najit dalsi "?"
        ipos = sql.indexOf('?', ipos)
        // "?" inside a quoted literal (e.g. typed search text) is no placeholder
        while (ipos != -1 && sql.substring(0, ipos).count { it == '\'' } % 2 == 1) ipos = sql.indexOf('?', ipos + 1)
        if (ipos == -1) break
        if (args[i] == null && ipos > 0 && sql[ipos - 1] == '=') {
          val prev = if (ipos > 1) sql[ipos - 2] else ' '
          if (prev == '!') {
            sql = sql.substring(0, ipos - 2) + " IS NOT NULL " + sql.substring(ipos + 1)
            dropped[i] = true
            narg--
          } else if (prev != '<' && prev != '>') {
            // pokud je misto ? null, musim to zmenit na " IS NULL"
            sql = sql.substring(0, ipos - 1) + " IS NULL " + sql.substring(ipos + 1)
            dropped[i] = true
            narg-- // vynechame misto argumentu misto s "?"
          }
        }
        ipos++
        i++
      }
      // pokud se nemusely argumenty filtrovat, nic se nedeje
      if (narg == args.size)
        mArgs = arrayOf(*args)
      else {
        // presun vsech zbylych argumentu do duleziteho vysledku
        var iarg2 = 0
        val filtered = arrayOfNulls<String>(narg)
        // The remaining arguments keep their original order.
        for (k in args.indices)
          if (!dropped[k]) filtered[iarg2++] = args[k]
        mArgs = filtered
      }
      mQuery = sql
    } else {
      mArgs = args?.let { arrayOf(*it) }
      mQuery = query
    }
  }
}
