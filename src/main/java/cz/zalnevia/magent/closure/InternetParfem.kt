/*
 * Turns a parsed XML shop feed into semicolon-separated CSV import files for brands, products and
 * categories. exportBrands goes through the children of the SHOP node and writes one row per
 * manufacturer name not already in mBrands. exportProductsAndCategories reads mBrands, so running
 * exportBrands first changes which manufacturer some products get. For each item with a URL, it
 * loads the product page from a temp-file cache or over HTTP, reads attributes and a category path
 * from the page, writes one product row and extends an XmlNode tree with the path. That tree is
 * then written depth-first as category rows, and failed fetches are logged to
 * missing_products.csv.
 */
package cz.zalnevia.magent.closure

import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.core.TS
import cz.zalnevia.magent.sync.XmlNode
import cz.zalnevia.magent.sync.XmlParser
import org.xmlpull.v1.XmlPullParserException
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * Holds the export routines together with the object-wide lists mBrands and mCategories. No method
 * of this object clears those lists, so later exports in the same process still see names added by
 * earlier ones.
 */
object InternetParfem
{
    // Writes brands.csv with one row per distinct manufacturer, compared case-insensitively
    // through the default-locale lowercase form. IDs start at 10 and grow only when a new row is
    // written, so manufacturers "Dior", "dior", "Chanel" give the rows 10;1;Dior and 11;1;Chanel.
    @Throws(IOException::class, XmlPullParserException::class)
    fun exportBrands(
        parser : XmlParser)
    {
        val brndWriter = PrintWriter(TS.getFile("brands.csv"), "utf-8")
        val lklpNode = XmlNode()
        // Brand row IDs start at 10.
        var brndId = 10

        // The header has nine columns, and the last one has no trailing separator, to match the
        // nine fields written for each brand row.
        brndWriter.write("Manufacturer ID;"); // A;
        brndWriter.write("Active (0/1);"); // 1;
        brndWriter.write("Name *;"); //Mobile cases;
        brndWriter.write("Description;"); //Grey mobile phone cases;
        brndWriter.write("Short Description;"); //Grey mobile phone cases;
        brndWriter.write("Meta title;"); //Grey mobile phones cases;
        brndWriter.write("Meta keywords;"); //Grey mobile phones cases, ipod, phone;
        brndWriter.write("Meta description;"); //Grey mobile phones cases for most mobile phones;
        brndWriter.write("Image URL");
        brndWriter.write("\n");

        parser.mDocument.getNode("SHOP")?.let {
            for(itemNode in it)
            {
                // Items with no MANUFACTURER text are skipped, and trimText turns line breaks into
                // spaces so a name cannot split a CSV row.
                itemNode.getText("MANUFACTURER")?.let { term ->

                    trimText(term)?.let { tgtBrnd ->
                        val heapTerm = tgtBrnd.lowercase(Locale.getDefault())
                        // The lowercase key stops case variants from making duplicate rows, and
                        // brands stored in an earlier call are not written again.
                        if(!mBrands.contains(heapTerm)) {
                            // A row holds the ID, active flag 1 and the name as first seen, then
                            // empty fields for the remaining six columns.
                            brndWriter.write("$brndId;");
                            brndWriter.write("1;");
                            brndWriter.write("$tgtBrnd;");
                            brndWriter.write(";");
                            brndWriter.write(";");
                            brndWriter.write(";");
                            brndWriter.write(";");
                            brndWriter.write(";");
                            brndWriter.write("");
                            brndWriter.write("\n");
                            mBrands.add(heapTerm)

                            brndId++
                        }
                    }
                }
            }
        }
        brndWriter.close()
    }

    // Newlines become spaces, carriage returns and tabs are dropped, then the ends are trimmed;
    // null gives null. Example: " Eau\r\nde\tToilette " becomes "Eau deToilette".
    fun trimText(text : String?) : String?
    {
        text?.let {
            return it.replace("\n", " ")
                .replace("\r", "")
                .replace("\t","")
                .trim()
        }
        return null
    }

    // XORs the hash codes of all category names and renders the result in hex with a leading
    // underscore; a null list gives "". XOR ignores order, so the same names in any order give the
    // same suffix, and a name that appears twice cancels itself out. An empty list gives "_0", and
    // a negative hash keeps its minus sign, so -1 becomes "_-1".
    fun getCatSuffix(catList : List<String>?) : String
    {
        var catSuffix = ""
        catList?.let {catListIt ->
            var hash = 0
            catListIt.forEach {
                hash = hash xor it.hashCode()
            }
            val hashTerm = hash.toString(16)
            if(hashTerm.contains("51328"))
            {
                MAgentApp.nop()
            }
            if(hashTerm.contains(""))
            {
                MAgentApp.nop()
            }
            catSuffix="_$hashTerm"
        }
        return catSuffix
    }

    // Mutates the given list in place and returns that same list, or null for null. The first pass
    // trims every entry. The second pass rewrites entries by prefix, so "osmetika a zdraví /
    // Parfémy" becomes "Kosmetika a zdraví / Parfémy" and "4711 Echt" becomes "Muelhens Echt".
    // Entries are only replaced by index, so the list size stays the same while it is being
    // iterated.
    fun patchCatList(catList : MutableList<String>?) : MutableList<String>?
    {
        catList?.forEachIndexed {i,it ->
            val catTerm = trimText(it) ?: ""
            catList.set(i, catTerm)
        }

        catList?.forEachIndexed{i,it ->
            if(it.startsWith("osmetika a zdraví")){
                catList.set(i, it.replace("osmetika a zdraví", "Kosmetika a zdraví"))
            }
            if(it.startsWith("4711")){
                catList.set(i, it.replace("4711", "Muelhens"))
            }
        }
        return catList
    }

    // Returns the response body, or null on any exception or when url is null. A null url writes
    // nothing to missingWriter. readLine drops line terminators, so the lines are joined with no
    // separators between them. The stream is decoded with the platform default charset.
    fun fetchGET(url : String?, missingWriter : PrintWriter? = null) : String?
    {
        try
        {
            url?.let { urlStr ->
                val requestUrl = URL(urlStr)
                val con = requestUrl.openConnection() as HttpURLConnection
                con.requestMethod = "GET"
                val capacity = 4096
                val builder = StringBuilder(capacity)
                // HttpURLConnection.getInputStream throws for error status codes, so a 404 page
                // ends up in the catch block instead of being returned as text.
                BufferedReader(InputStreamReader(con.inputStream)).let { input ->

                    var readLn = input.readLine()
                    while(readLn != null)
                    {
                        builder.append(readLn)
                        readLn = input.readLine()
                    }
                }
                con.disconnect()
                return builder.toString()
            }
        }
        catch(e : Exception)
        {
            // Each failure becomes one row of the form "url;exception text".
            missingWriter?.let {
                it.write(url)
                it.write(";")
                it.write(e.toString())
                it.write("\n")
            }
        }
        return null
    }

    // Writes products.csv, missing_products.csv and categories.csv in that order. The product loop
    // builds the category tree, which is then written out, so categories come only from products
    // whose page was loaded and that have a manufacturer. Reads mBrands and appends to
    // mCategories.
    @Throws(IOException::class, XmlPullParserException::class)
    fun exportProductsAndCategories(
        parser : XmlParser)
    {
        // 1. (html) findAttr()
        fun findAttr(lklData : String, attrName : String) : String?
        {
            // Two class prefixes are tried in turn, and the first match wins.
            val desc = arrayOf("", "even")
            for(i in 0 .. 1)
            {
                val findTerm = "<dd class=\"${desc[i]} pv-text $attrName\">"
                // indexOf returns -1 when the marker is missing, which makes extryPos one less
                // than the marker length. The check below rejects that case and also a marker
                // found at position 0. A 30-character marker found at 100 gives extryPos 130.
                val extryPos = lklData.indexOf(findTerm) + findTerm.length
                if(extryPos > findTerm.length) {
                    val exitPos = lklData.indexOf("", extryPos)
                    if (exitPos > extryPos) {
                        return lklData.substring(extryPos, exitPos)
                    }
                }
            }
            return null
        }

        // 2. (internal) mergeAttrs()
        fun mergeAttrs(head : String?, heart : String?, base : String?) : String
        {
            var result = ""
            var pos = 0
            head?.let {
                result =   "Hlava:${it.replace(';', ',')}:$pos:1"
                pos++
            }
            heart?.let {
                if(result.length > 0){
                    result += "|"
                }
                result +=   "Srdce:${it.replace(';', ',')}:$pos:1"
                pos++
            }
            base?.let {
                if(result.length > 0){
                    result += "|"
                }
                result +=   "Základ:${it.replace(';', ',')}:$pos:1"
            }
            return result
        }

        val prodWriter = PrintWriter(TS.getFile("products.csv"), "utf-8")
        prodWriter.write("Product ID;"); // 15478;
        prodWriter.write("Active (0/1);"); // 1;
        prodWriter.write("Name *;"); // CBD - smes 4 druhů konopných květů 4x1g;
        prodWriter.write("Categories (x,y,z...);"); // 22;
        prodWriter.write("Price tax included;"); // 163,19751;
        prodWriter.write("Tax rules ID;"); // 1;
        prodWriter.write("Wholesale price;"); // 5,35;
        prodWriter.write("On sale (0/1);"); // 0;
        prodWriter.write("Discount amount;"); // 0;
        prodWriter.write("Discount percent;"); // 0;
        prodWriter.write("Discount from (yyyy-mm-dd);"); //;
        prodWriter.write("Discount to (yyyy-mm-dd);"); //;
        prodWriter.write("Reference #;"); // 202111120754;
        prodWriter.write("Supplier reference #;"); //;
        prodWriter.write("Supplier;"); //;
        prodWriter.write("Manufacturer;"); //;
        prodWriter.write("");
        prodWriter.write("");
        prodWriter.write("Ecotax;"); // 0;
        prodWriter.write("Width;"); //;
        prodWriter.write("Height;"); //;
        prodWriter.write("Depth;"); //;
        prodWriter.write("Weight;"); // 0;
        prodWriter.write("Delivery time of in-stock products;");             // 3;
        prodWriter.write("Delivery time of out-of-stock products with allowed orders;"); // 1;
        prodWriter.write("Quantity;"); // 3;
        prodWriter.write("Minimal quantity;"); //;
        prodWriter.write("Low stock level;"); //;
        prodWriter.write("Send me an email when the quantity is under this level;"); //;
        prodWriter.write("Visibility;"); // both;
        prodWriter.write("Additional shipping cost;"); //;
        prodWriter.write("Unit for base price;"); //;
        prodWriter.write("Base price;"); //;
        prodWriter.write("Short description;"); // Tratime v České republice a na Slovensku a přepravu zajištujeme vždy výhradně s Českou poštou.;
        prodWriter.write("Description;"); //;
        prodWriter.write("Tags (x,y,z...);"); //;
        prodWriter.write("Meta title;"); //;
        prodWriter.write("Meta keywords;"); //;
        prodWriter.write("Meta description;"); //;
        prodWriter.write("URL rewritten;");
        prodWriter.write("Text when in stock;");               // Skladem;
        prodWriter.write("Text when backorder allowed;");
        prodWriter.write("Available for order (0 = No, 1 = Yes);"); // 1;
        prodWriter.write("Product available date;"); //;
        prodWriter.write("Product creation date;"); //;
        prodWriter.write("Show price (0 = No, 1 = Yes);");              // 1;
        prodWriter.write("");
        prodWriter.write("Image alt texts (x,y,z...);"); //;
        prodWriter.write("Delete existing images (0 = No, 1 = Yes);");  // 0;
        prodWriter.write("Feature(Name:Value:Position);");      // Hlava:Cherry, Strawberry:0:1|Srdce:Rose, Jasmine, Gardenias:0,5;Obal EDP mužské;Základ:Tvrdý pryskyřičný základ:1,5
        prodWriter.write("Available online only (0 = No, 1 = Yes);"); // 0;
        prodWriter.write("Condition;");                       // new;
        prodWriter.write("Customizable (0 = No, 1 = Yes);"); // 0;
        prodWriter.write("Uploadable files (0 = No, 1 = Yes);"); // 0;
        prodWriter.write("Text fields (0 = No, 1 = Yes);");            // 0;
        prodWriter.write("Out of stock;");                                // 0;
        prodWriter.write("ID / Name of shop;");                         // 1;
        prodWriter.write("Advanced stock management;");               // 0;
        prodWriter.write("Depends On DaoStock;");                           // 0;
        prodWriter.write("Warehouse");                                // 0;
        prodWriter.write("\n");

        // Collects "url;exception" rows from fetchGET for products whose pages could not be
        // loaded. It stays open until the categories have been written.
        val missingWriter = PrintWriter(TS.getFile("missing_products.csv"), "utf-8")

        // Root of the category tree that the product loop extends and writeCategories walks
        // afterwards.
        val lklpNode = XmlNode()
        // products
        parser.mDocument.getNode("SHOP")?.let {
            for(itemNode in it)
            {
                // Writes one field separator; it is used to end empty fields and fields written
                // without their own separator.
                var wrtSemicolonEq : () -> Unit = {prodWriter.write(";")}
                // writes the trimmed item value with semicolons replaced by commas, cut to maxLen when maxLen > 0
                fun writeProdValue(term : String, maxLen : Int = 0)
                {
                    // With maxLen 128, a 200-character name keeps its first 128 characters; a
                    // missing tag still writes an empty field so the columns stay aligned.
                    var tgtTerm = trimText(itemNode.getText(term))?.replace(";",",")
                    if(maxLen > 0){
                        tgtTerm?.let {
                            if (it.length > maxLen) {
                                tgtTerm = it.substring(0, maxLen)
                            }
                        }
                    }
                    prodWriter.write(tgtTerm ?: "")
                    wrtSemicolonEq()
                }

                fun trimStr(term : String) = trimText(itemNode.getText(term))

                // writes the item value without semicolons, cut before the first html tag
                fun writeHtmlExp(term : String)
                {
                    // Writes no separator of its own; the caller's next wrtSemicolonEq ends the
                    // field. Semicolons become colons here, not commas. A "<" at position 0 does
                    // not count as a cut point, so text starting with a tag is kept whole, while
                    // "Fresh scent<br>more" is cut to "Fresh scent".
                    var tgtStr = trimStr(term)
                    tgtStr?.let {
                        if(it.contains(";"))
                            tgtStr = it.replace(";", ":")
                    }
                    tgtStr?.let {
                        val tagPos = it.indexOf("<")
                        if(tagPos > 0){
                            tgtStr = it.substring(0, tagPos)
                        }
                    }
                    prodWriter.write("")
                    prodWriter.write(tgtStr ?: "")
                    prodWriter.write("")
                }

                // Items with no URL produce no product row and add nothing to the category tree.
                trimStr("URL")?.let { prodUrl ->
                    // product pages are cached in temp files named by the url hash
                    val cacheFile = TS.getExternalTempFile(prodUrl.hashCode().toString())
                    // A cached page is read without any network access. A failed fetch returns
                    // null, so the item is skipped and its URL shows up only in
                    // missing_products.csv.
                    val pageSrc = if(cacheFile.exists()) cacheFile.readText() else fetchGET(prodUrl, missingWriter)
                    pageSrc?.let { urlSrc ->
                        if(!cacheFile.exists()) {
                            cacheFile.writeText(urlSrc)
                        }
                        val shortDesc = findAttr(urlSrc, "") ?: ""
                        val headAttr = findAttr(urlSrc, "Hlava")
                        var heartAttr = findAttr(urlSrc, "Srdce")
                        if(heartAttr != null && heartAttr.startsWith("")) {
                            heartAttr = null
                        }
                        val attrsStr = mergeAttrs(headAttr, heartAttr, findAttr(urlSrc, "Zaklad"))
                        // If the item has no manufacturer but the last category on the page
                        // matches a brand from mBrands, ignoring case, that category name is used
                        // as the manufacturer. This only works after exportBrands has filled
                        // mBrands.
                        var brndStr = trimStr("MANUFACTURER")
                        val prodCatList = getCatList(urlSrc)
                        if(brndStr == null && prodCatList.isNotEmpty() && mBrands.contains(prodCatList.last().lowercase(Locale.getDefault()))) {
                            brndStr = prodCatList.last()
                        }

                        // The suffix is computed from the path before the brand is added, so the
                        // same brand under different paths gets different category names. For the
                        // path ["Parfémy", "Dámské", "Dior"] with brand "Dior", the last entry
                        // becomes "Dior_" plus the hex hash of the three names. If the last entry
                        // is not exactly the brand, the suffixed name is appended instead.
                        brndStr?.let { brnd ->
                            val catSuffix = getCatSuffix(prodCatList)
                            val brndTerm = "${trimText(brnd)}$catSuffix"
                            if(prodCatList.lastOrNull() != brnd){
                                prodCatList.add(brndTerm)
                            } else {
                                prodCatList[prodCatList.lastIndex] = brndTerm
                            }
                            lklpNode.mkNodes(prodCatList.toTypedArray(), 0)
                        }
                        MAgentApp.nop()

                        // Fields must follow the header's column order, since adding or removing a
                        // write shifts every later column of the row.
                        writeProdValue("ITEM_ID")                        // Product ID;"); // 15478;
                        prodWriter.write("1;")                                    // Active (0/1);"); // 1;
                        writeProdValue("PRODUCTNAME", maxLen = 128)    // Name *;"); // CBD - smes 4 druhů konopných květů 4x1g
                        // After the brand handling, this is the suffixed brand name; it is empty
                        // when the page gives no path and there is no manufacturer.
                        prodWriter.write("${prodCatList.lastOrNull() ?: ""};")         // Categories (x,y,z...);"); // 22;
                        writeProdValue("PRICE_VAT")                      // Price tax included;"); // 163,19751;
                        prodWriter.write("1;")                                    // Tax rules ID;"); // 1;
                        // The wholesale price column is filled with the same PRICE_VAT value as
                        // the retail price.
                        writeProdValue("PRICE_VAT")                      // Wholesale price;"); // 5,35;
                        prodWriter.write("1;")                                    // On sale (0/1);"); // 0;
                        wrtSemicolonEq()                                         // Discount amount;"); // 0;
                        wrtSemicolonEq()                                         // Discount percent;"); // 0;
                        wrtSemicolonEq()                                         // Discount from (yyyy-mm-dd);"); // 0;
                        wrtSemicolonEq()                                         // Discount to (yyyy-mm-dd);"); // 0;
                        writeProdValue("ITEM_ID")                        // Reference #;"); // 202111120754;
                        wrtSemicolonEq()                                         // Supplier reference #;");
                        wrtSemicolonEq()                                         // Supplier;");
                        prodWriter.write("${brndStr ?: ""};")                      // Manufacturer;");
                        writeProdValue("", 13)
                        wrtSemicolonEq()
                        wrtSemicolonEq()
                        wrtSemicolonEq()
                        wrtSemicolonEq()
                        wrtSemicolonEq()
                        wrtSemicolonEq()
                        wrtSemicolonEq()
                        wrtSemicolonEq()
                        prodWriter.write("0;")
                        prodWriter.write("0;")
                        prodWriter.write("3;")
                        prodWriter.write("1;")
                        prodWriter.write("both;")
                        wrtSemicolonEq();
                        wrtSemicolonEq();
                        wrtSemicolonEq()
                        // Short description is capped at 800 characters; minOf keeps substring
                        // inside the bounds for shorter text.
                        prodWriter.write("${shortDesc.substring(0, minOf(800, shortDesc.length))};")
                        writeHtmlExp("DESCRIPTION")
                        // Ends the description field written by writeHtmlExp.
                        wrtSemicolonEq()
                        prodWriter.write("1;")
                        prodWriter.write("1;")
                        prodWriter.write("1;")
                        wrtSemicolonEq()
                        prodWriter.write("Skladem;")
                        prodWriter.write("")
                        prodWriter.write("1;")
                        wrtSemicolonEq()
                        wrtSemicolonEq()
                        prodWriter.write("1;")
                        writeProdValue("");
                        wrtSemicolonEq()
                        prodWriter.write("1;")
                        prodWriter.write("$attrsStr;")
                        prodWriter.write("0;")
                        prodWriter.write("new;")
                        prodWriter.write("0;")
                        prodWriter.write("0;")
                        prodWriter.write("0;")
                        prodWriter.write("0;")
                        prodWriter.write("0;")
                        prodWriter.write("1;")
                        prodWriter.write("0;")
                        // The last column ends the row with a newline instead of a separator.
                        prodWriter.write("0\n")
                    }
                }
            }
        }
        // The product file is closed before the category file is opened.
        prodWriter.close()

        // categories
        val catWriter = PrintWriter(TS.getFile("categories.csv"), "utf-8")
        // Category IDs also start at 10 but are counted separately from brand IDs.
        var catId     = 10
        catWriter.write("Category ID;");
        catWriter.write("Active (0/1);");
        catWriter.write("Name *;");
        catWriter.write("Parent category;");
        catWriter.write("Root category (0/1);");
        catWriter.write("Description;");
        catWriter.write("Meta title;");
        catWriter.write("Meta keywords;");
        catWriter.write("Meta description;");
        catWriter.write("URL rewritten;");
        catWriter.write("Image URL");
        catWriter.write("\n");

        // 3. (internal) writeCatTerm()
        fun writeCatTerm(term : String, maxLen : Int = 0)
        {
            var tgtTerm = trimText(term)
            if(maxLen > 0) {
                tgtTerm?.let {
                    if (it.length > maxLen) {
                        tgtTerm = it.substring(0, maxLen)
                    }
                }
            }
            catWriter.write(tgtTerm ?: ""); catWriter.write(";")
        }

        // 4. (internal) writeCategories()
        fun writeCategories(lklpNode : XmlNode)
        {
            for(lineNode in lklpNode)
            {
                val tagName = lineNode.mTagName
                if(tagName != null && tagName.length > 0)
                {
                    catWriter.write("${catId++};")          // Category ID;
                    catWriter.write("1;")                     // Active (0/1);
                    val catTerm = mCategories.firstOrNull { it == lineNode.mTagName}
                    catTerm?.let { MAgentApp.nop() }
                    // Every written name is appended, duplicates included.
                    mCategories.add(tagName)
                    writeCatTerm(tagName)          // Name *;
                    // The parent is referenced by name, not by ID, and it falls back to Home when
                    // the parent or its tag name is null.
                    val prntName = "${lineNode.mParent?.mTagName ?: "Home" };"
                    catWriter.write(prntName)                 // Parent category;
                    catWriter.write("0;")                     // Root category (0/1)
                    catWriter.write(";")                        // Description;
                    catWriter.write(";")                        // Meta title;
                    catWriter.write(";")                        // Meta keywords;
                    catWriter.write(";")                        // Meta description;
                    catWriter.write(";")                        // URL rewritten;
                    catWriter.write(";")                        // Image URL;
                    catWriter.write("\n")

                    writeCategories(lineNode)
                }
            }
        }

        // Only the root's children and their descendants become rows; the root itself is not
        // written.
        writeCategories(lklpNode);

        catWriter.close()
        missingWriter.close()
    }

    // Receives every category name written by writeCategories.
    val mCategories : MutableList<String> = ArrayList(0)
    // Lowercased brand names added by exportBrands and looked up when a product's manufacturer is
    // taken from its category path.
    val mBrands : MutableList<String> = ArrayList(0)

    fun getHeurekaCatList(categories : String) : List<String>
    {
        // Only this exact string gets the " | " separators inserted; any other string goes through
        // unchanged.
        val workStr = if(categories.equals("Domácí spotřebiče Péče o tělo Holicí strojky, epilátory a zastřihovače Příslušenství k holicím strojkům"))
        {
            "Domácí spotřebiče | Péče o tělo | Holicí strojky, epilátory a zastřihovače | Příslušenství k holicím strojkům"
        }
        else { categories}
        // Splits the run-together "motoIAutokosmetika" into two separated names.
        val trgStr0   = if(workStr.contains("motoIAutokosmetika")) workStr.replace("motoIAutokosmetika", "moto | Autokosmetika") else workStr
        val trgStr1   = if(trgStr0.contains("")) trgStr0.replace("", " | ") else trgStr0
        val trgStr2   = if(trgStr1.contains("")) trgStr1.replace("", "") else trgStr1

        val notHtmStr = trgStr2
        when{
            notHtmStr.contains("|") -> {
                return notHtmStr.split(*charArrayOf()).toMutableList()
            }
            notHtmStr.contains("") -> {
                return notHtmStr.split(*charArrayOf()).toMutableList()
            }
            else -> {
                val gtList = ArrayList<String>(1)
                for(i in 0 until 1)
                {
                    gtList.add(notHtmStr)
                }
                return gtList
            }
        }
    }
    // Collects the text that follows each case-insensitive class="group"> marker on the page and
    // drops entries equal to "Eshop". Null input gives an empty list. The list is returned as a
    // mutable ArrayList because the product export appends to it or replaces its last entry.
    fun getCatList(urlData : String?) : MutableList<String>
    {
        val catList = ArrayList<String>(0)
        urlData?.let {
            var catPos = it.indexOf("class=\"group\">", 0, true)
            // A marker at position 0 is not processed, because the loop needs catPos above 0.
            while(catPos > 0)
            {
                val wrapStr = "";
                val endPos = it.indexOf(wrapStr, catPos, true)
                if(endPos > catPos){
                    // 14 is the length of class="group">, so the name starts right after the
                    // marker.
                    val catStr = it.substring(catPos + 14,endPos)
                    val trgStr = catStr.replace("", "&")
                    if(trgStr != "Eshop")
                    {
                        catList.add(trgStr)
                    }
                }
                catPos = it.indexOf("class=\"group\">", endPos, true)
            }
        }
        return catList
    }

    fun exportAll()
    {
    }
}
