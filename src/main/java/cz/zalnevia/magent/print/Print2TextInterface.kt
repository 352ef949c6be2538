/*
 * Declares the data setup and rendering steps of a text print renderer.
 */
package cz.zalnevia.magent.print

interface Print2TextInterface {

    fun initData()
    fun renderDocument()
    fun renderHeader()
    fun renderTitle()
    fun renderBody()
    fun renderFooter()

}
