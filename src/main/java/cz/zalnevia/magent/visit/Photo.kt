/*
 * Holds five string constants, each equal to its own name.
 */
package cz.zalnevia.magent.visit

object Photo {

    const val IDClient = "IDClient"
    const val IDVisit = "IDVisit"
    const val Name = "Name"
    const val Comment = "Comment"
    const val IDResearch = "IDResearch"
}
