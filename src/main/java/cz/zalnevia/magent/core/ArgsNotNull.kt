package cz.zalnevia.magent.core

/**
 * Rewrites each "=?" whose argument is null into " IS NULL " and drops that null from the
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
      var ipos = 0
      var i = 0
      while (i < narg2) {
        // kde mam najit dalsi "=?"
        ipos = sql.indexOf("=?", ipos)
        if (ipos == -1) break
        if (args[i] == null) {
          // pokud je misto ? null, musim to zmenit na " IS NULL"
          sql = sql.substring(0, ipos) + " IS NULL " + sql.substring(ipos + 2)
          narg-- // vynechame misto argumentu misto s "?"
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
        // The remaining non-null arguments keep their original order.
        for (arg in args)
          if (arg != null) filtered[iarg2++] = arg
        mArgs = filtered
      }
      mQuery = sql
    } else {
      mArgs = args?.let { arrayOf(*it) }
      mQuery = query
    }
  }
}
