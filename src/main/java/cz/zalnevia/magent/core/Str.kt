package cz.zalnevia.magent.core

import cz.zalnevia.magent.Config
import cz.zalnevia.magent.ifnull
import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.extensions.isInteger
import cz.zalnevia.magent.sql.SQLiteDateTime
import java.text.Normalizer
import java.util.Formatter
import java.util.Locale

/** Práce s textovými řetězci. */
object Str {

	// === KONSTANTY =============================================================================

	const val empty = ""
	const val none = "(žádný)"
	const val nonef = "(žádná)"
	const val threeQuestionMarks = "???"
	const val lf = "\n"
	const val crlf = "\r\n"
	const val nbsp = "\u00A0"


	// === METODY ================================================================================

	/** Přidá příznak `flag` do řetězce `flags`. */
	fun addFlag(flags: String?, flag: String): String =
		if (flags == null)
			flag
		else if (flags.contains(flag))
			/**
			 * Matching is by substring, so the flag is never appended twice.
			 */
			flags
		else
			flags + flag

	/** Odstraní příznak `flag` z řetězce `flags`. */
	fun removeFlag(flags: String?, flag: String?): String? =
		if (flags == null)
			null
		else if (flags.contains(flag!!))
			/**
			 * Removes every occurrence of the flag. A null flag throws here when flags is not
			 * null.
			 */
			flags.replace(flag, Str.empty)
		else
			flags


	fun isNumeric(str: String): Boolean {
		return try {
			// Accepts anything Double parsing accepts, including "1e3" and "NaN".
			str.toDouble()
			true
		} catch (e: NumberFormatException) {
			false
		}
	}


	/** Kontroluje, jestli `str` obsahuje některý z řetězců `strings`.
	 * Vrací index první shody nebo -1 pro neshodu.
	 */
	@JvmStatic fun containsAny(str: String?, vararg strings: String?): Int {
		if (str != null)
			for ((i, item) in strings.withIndex())
				// A null item throws. An empty item matches any non-null str.
				if (str.contains(item!!))
					return i
		return -1
	}

	/** Kontroluje, jestli `str` se rovná některému z řetězců `strings`.
	 * Vrací index první shody nebo -1 pro neshodu.
	 */
	@JvmStatic fun equalsToAny(str: String, vararg strings: String): Int {
		for ((i, item) in strings.withIndex())
			if (str == item)
				return i
		return -1
	}

	/** Kontroluje, jestli `str` začíná některým z řetězců `strings`.
	 * Vrací index první shody nebo -1 pro neshodu.
	 */
	fun startsWithAny(str: String, vararg strings: String?): Int {
		for ((i, item) in strings.withIndex())
			if (str.startsWith(item!!))
				return i
		return -1
	}

	/** Převede text na celé číslo; pokud to nejde, vrátí 0. */
	@JvmStatic fun getIntNotNull(str: String?): Int { return getInt(str) ?: 0 }

	/** Převede text na celé číslo; pokud to nejde, vrátí null. */
	fun getInt(str: String?): Int? {
		return try {
			// A null str yields null without an exception; "12.5" also yields null.
			str?.toInt()
		} catch (e: Exception) {
			null
		}
	}

	/** Odstraní z řetězce všechna diakritická znaménka. */
	fun removeAccents(text: String?): String? {
		if (text == null) return null
		// NFD splits a letter like "č" into "c" plus a combining mark, which the regex then
		// removes.
		val regex = Regex("\\p{InCombiningDiacriticalMarks}+")
		val temp = Normalizer.normalize(text, Normalizer.Form.NFD)
		return temp.replace(regex, "")
	}

	/** Převede text na desetinné číslo; pokud to nejde, vrátí 0.0. */
	@JvmStatic fun getDoubleNotNull(str: String?): Double = getDouble(str) ?: 0.0

	/** Převede text na desetinné číslo (čárku bere jako tečku, ostatní nečíselné znaky vynechá); pokud to nejde, vrátí null. */
	@JvmStatic fun getDouble(str: String?): Double? {
		return try {
			// Comma becomes a dot, then everything except digits, minus and dots is dropped: "1
			// 234,5 Kč" gives 1234.5. Input with nothing left, or with two dots such as "1.234,5",
			// fails to parse and yields null. The money dash of whole amounts ("79,-", as
			// Utils.formatMoneyUI writes them) reads as 79.
			str?.replace(',', '.')
				?.replace(Regex("[^-0123456789.]"), empty)
				?.removeSuffix(".-")
				?.toDouble()
		} catch (e: Exception) {
			null
		}
	}

	@Suppress("unused")	// TODO - používá se?
	@JvmStatic fun getBoolean(value: String?): Boolean {
		return (value != null && ( value == "1" || value.lowercase(Locale.getDefault()) == "true" ))
	}

	/** Formátuje celé číslo do textu se standardními parametry UI. */
	fun fmtInt(integer: Int?): String {
		return integer?.toString() ?: Str.empty
	}

	/** Formátuje desetinné číslo do textu se standardními parametry UI. */
	fun fmtDoubleUI0(value: Double?): String =
		if (value == null) Str.empty else
			String.format(Locale.getDefault(), "%.0f", value)

	/** Formátuje desetinné číslo do textu se standardními parametry UI. */
	fun fmtDoubleUIn(value: Double?, n: Int): String =
		if (value == null) Str.empty else
			String.format(Locale.getDefault(), "%${".0%df".format(n)}", value)

	/** Formátuje desetinné číslo do textu se standardními parametry SQL. */
	fun fmtDoubleUSn(value: Double?, n: Int): String =
		if (value == null) Str.empty else
			String.format(Locale.US, "%${".0%df".format(n)}", value)

	/** Formátuje desetinné číslo do textu se standardními parametry SQL. */
	fun fmtDoubleUS4(value: Double?): String =
		if (value == null) Str.empty else
			String.format(Locale.US,"%.4f", value)

	/** Formátuje desetinné číslo do textu se standardními parametry UI. */
	fun fmtDoubleUIdef(value: Double?): String =
		fmtDoubleUIn(value, Config.decimalWidth)

	/** Formátuje nenulové desetinné číslo do textu se standardními parametry UI. */
	fun fmtDoubleUI2Z(value: Double?): String =
		String.format(Locale.getDefault(), "%.02f", value.ifnull)

	/** Formátuje desetinné číslo do textu se standardními parametry UI. */
	@JvmStatic fun fmtDoubleUI(value: Double?): String {
		return if (value == null)
			empty
		else
			if (value.isInteger) {
				Str.fmtDoubleUI0(value)
			} else {
				Str.fmtDoubleUIdef(value)
			}
	}

	/** Formátuje nenulové desetinné číslo do textu se standardními parametry SQL. */
	fun fmtDoubleSQL4NotNull(value: Double?): Double {
		// Formatting with Locale.US keeps a dot separator so the text parses back; 1.23456 becomes
		// 1.2346 and null becomes the ifnull value.
		return String.format(Locale.US, "%.4f", value.ifnull).toDouble()
	}

	@Suppress("unused")	// TODO - používá se?
	/** Vynechá v textu všechny nečíslicové znaky. */
	fun stripCharsFrom(string: String): String {
		val l = string.length
		val sb = StringBuilder(l)
		for (i in 0 until l) {
			val c = string[i]
			if (c.isDigit()) {
				sb.append(c)
			}
		}
		return sb.toString()
	}

	@Suppress("unused")	// TODO - používá se?
	/** Formátuje velikost souboru v bajtech do textu kB, MB nebo GB. */
	fun fmtFileSize(size: Long): String {
		val dsize = size.toDouble()
		val unit: String
		val num: Double
		// Sizes below 1 MB are always shown in kB, so 512 bytes gives "0.5kB". No space separates
		// the number from the unit.
		if (dsize < (1024 * 1024).toDouble()) {
			num = dsize / 1024.0
			unit = "kB"
		} else if (dsize < (1024 * 1024 * 1024).toDouble()) {
			num = dsize / (1024 * 1024).toDouble()
			unit = "MB"
		} else {
			num = dsize / (1024 * 1024 * 1024).toDouble()
			unit = "GB"
		}
		return fmtDoubleUI(num) + unit
	}

	/** Formátuje datum-čas do textového řetězce se standardními parametry UI. */
	fun fmtDate(sqlDateTime: String?): String {
		return SQLiteDateTime(sqlDateTime).dateFormat
	}

	/** Formátuje datum-čas do textového řetězce se standardními parametry UI. */
	fun fmtTime(sqlDateTime: String?): String {
		return SQLiteDateTime(sqlDateTime).timeFormat
	}


	/** Skládá `strings` do nového textu s oddělovačem `delimiter`.
	 * Nenulové hodnoty jsou zachovány, nulové hodnoty jsou přeskočeny.
	 */
	fun concat(delimiter: String?, vararg strings: String?): String {
		val sb = StringBuilder(256)
		var first = true
		for (str in strings) {
			if (!str.isnull) {
				if (first)
					first = false
				else
					sb.append(delimiter)
				sb.append(str)
			}
		}
		return sb.toString()
	}


	/** Opakuje `str` v novém textu `n` krát. */
	fun repeat(str: String, n: Int): String {
		val sb = StringBuilder(str.length * n)
		for (i in 0 until n) sb.append(str)
		return sb.toString()
	}

	/** Vytvoří nový text z `value` s hvězdičkami (\*). */
	fun starsFromText(value: String?): String? {
		if (value == null) return null
		val l = value.length
		val sb = StringBuilder(l)
		// Writes one star per character, so the result has the same length as value.
		for (i in 0 until l) sb.append('*')
		return sb.toString()
	}


	/** Vrátí posledních `n` znaků z `str`. */
	fun right(str: String, n: Int): String =
		str.substring(str.length - n, str.length)


	/** Převede část pole bajtů do šestnáctkové reprezentace v řetězci. */
	fun byteToHex(hash: ByteArray, offset: Int, length: Int): String {
		val fmt = Formatter()
		var p = offset
		// %02x formats a negative byte as its two's complement, so -1 gives "ff". Offset plus
		// length must stay within the array, otherwise it throws.
		for (i in 0 until length) fmt.format("%02x", hash[p++])
		val s = fmt.toString()
		fmt.close()
		return s
	}

	/** Převede pole bajtů do šestnáctkové reprezentace v řetězci. */
	fun byteToHex(hash: ByteArray): String {
		val fmt = Formatter()
		for (b in hash) fmt.format("%02x", b)
		val s = fmt.toString()
		fmt.close()
		return s
	}
}
