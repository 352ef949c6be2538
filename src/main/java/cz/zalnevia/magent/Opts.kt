/*
 * Exposes app options as typed properties: integer flags read from Settings by path-like keys, and
 * string or boolean preferences held by delegates with defaults. The getter-based flags query
 * Settings on every access. Each string option has a companion enum property that maps the stored
 * text through forId and falls back to a fixed entry when the text matches no entry.
 */
package cz.zalnevia.magent

import cz.zalnevia.magent.data.Settings
import cz.zalnevia.magent.order.FragmentOrderEditSettings
import cz.zalnevia.magent.settings.GlobalPreferenceValue
import cz.zalnevia.magent.settings.GlobalSettingsPreferenceValue

object Opts
{
	// Returns the stored int for key, or 0 when Settings.getInt gives null, so an absent key reads
	// as off.
	fun intValue(key: String) : Int
	{
        val dbValue = Settings.getInt(key)

		return if (dbValue != null)
			dbValue
		else
			0
	}


    // Any positive stored value turns this on; 0, a negative value or an absent key gives false.
    val printDraft: Boolean
        get() = intValue("Forms\\form_order_detail\\PrintDraft") > 0

    val selectOnlyBranches: Boolean
        get() = intValue("Forms\\form_client_list\\SelectOnlyBranches") > 0

    val onlyOneOpenDocument: Boolean
        get() = intValue("Forms\\form_order_detail\\OnlyOneOpenOrder") > 0

    val defMAgentOrderType: String?
        get() = Settings.getString("Forms\\form_order_detail\\DefOrderType")

    val displayPriceFormat: String  by GlobalSettingsPreferenceValue("DisplayPriceFormat", "all")
	// Text that matches no entry, such as "gross", maps to ALL rather than null.
	val enumDisplayPriceFormat: eDisplayPriceFormat get() = eDisplayPriceFormat.forId(displayPriceFormat) ?: eDisplayPriceFormat.ALL
	// Compares the raw string, so this is true only for exactly "wvat", case included.
	val displayPriceFormatIsWVAT: Boolean get() = displayPriceFormat == eDisplayPriceFormat.WVAT.value

    val detailPriceFormat: String  by GlobalPreferenceValue(FragmentOrderEditSettings.DetailPriceFormat, "unit")
	val enumDetailPriceFormat: eDetailPriceFormat get()  = eDetailPriceFormat.forId(detailPriceFormat) ?: eDetailPriceFormat.UNIT;

    val documentCopy: String  by GlobalPreferenceValue("DocumentCopy", "prices")
	val enumDocumentCopy: eDocumentCopy get() = eDocumentCopy.forId(documentCopy) ?: eDocumentCopy.PRICES

    var syncFiles: Boolean   by GlobalPreferenceValue("SyncFiles", true)

    // Declared var, so assigning writes through the delegate, and enumOrderEditStyle then maps the
    // new text.
    var orderEditStyle: String   by GlobalPreferenceValue("OrderEditStyle", eOrderEditStyle.STANDARD.value)
    val enumOrderEditStyle: eOrderEditStyle get() = eOrderEditStyle.forId(orderEditStyle) ?: eOrderEditStyle.STANDARD


	//	enums

	enum class eDisplayPriceFormat(val value: String)
	{
		BASE("base"),
		WVAT("wvat"),
        ALL("all");

		companion object
		{
			// Lookup table from stored text to entry, built once per enum; forId returns null for
			// text not in it.
			private val types = entries.associateBy { it.value }
			fun forId(id: String)  =  types[id]
		}
	}

	enum class eDetailPriceFormat(val value: String)
	{
		UNIT("unit"),
		TOTAL("total")
		;

		companion object
		{
			private val types = entries.associateBy { it.value }
			fun forId(id: String)  =  types[id]
		}
	}

	enum class eDocumentCopy(val value: String)
	{
		PRICES("prices"),
		COPY("copy")
		;


		companion object
		{
			private val types = entries.associateBy { it.value }
			fun forId(id: String)  =  types[id]
		}
	}

	enum class eOrderEditStyle(val value: String)
	{
		SINGLE("single"),
		STANDARD("standard"),
		CATALOG("catalog")
		;

        companion object
        {
            private val types = entries.associateBy { it.value }
            fun forId(id: String)  =  types[id]
        }
    }
}
