package cz.zalnevia.magent.printnew

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import cz.zalnevia.magent.core.MAgentApp
import cz.zalnevia.magent.print.Print2Text
import cz.zalnevia.magent.xml.XMLTemplateProcessor
import java.util.Collections
import java.util.WeakHashMap

//
// What a printable document supplies to PrintTraits: its title, text form, HTML template, and the
// value list that fills the template.
//

interface PrintExtensions {

    // Document title (print job, file names, e-mail subject)
    val title: String

    // Assign print2text form instance
    suspend fun getPrint2Text(activity: AppCompatActivity, args: Bundle): Print2Text

    // Get printing XML HTML template
    suspend fun getPrintingTemplate(activity: AppCompatActivity, suffix: String): String?

    // Fills a template with the document's values and keeps the result until the next fill.
    class ValueList {
        private var processor: XMLTemplateProcessor? = null

        fun printTemplate(template: String, args: Bundle?) {
            val p = XMLTemplateProcessor(MAgentApp.inst, args, null)
            p.processFile(template)
            processor = p
        }

        fun printBuffer(): String = processor?.html ?: ""
    }

    // The value list of this document: every call returns the same instance.
    fun valueListFactory(): ValueList = valueLists.getOrPut(this) { ValueList() }

    companion object {
        private val valueLists: MutableMap<PrintExtensions, ValueList> = Collections.synchronizedMap(WeakHashMap())
    }
}
