/*
 * Common view of a product record. The enums map product kinds and types to their stored short
 * codes, and each type also carries an image name. fullName joins the id and name: id 123 with
 * name Pen gives 123:Pen, and a null name gives just 123.
 */
package cz.zalnevia.magent.product

interface DaoProductInterface {
    enum class eProductKind(val value: String) {
        Product("P"), Category("C"), Service("V"), Set("T"), MacroCard("M"), Related("R"),
        SerialNr("S"), SerialNrIgnoreStock("SI"), Batch("B"), BatchIgnoreStock("BI"),
        BatchExpiration("BX"), BatchExpirationIgnoreStock("BIX")
    }
    enum class eProductType(val value: Char, val imgName:String) {
        New('n', "pt_new"), Clearance('c', "pt_clearance"), Action('a', "pt_action"),
        Recommend('e', "pt_recommend"), Discount('d', "pt_discount"), Prepare('p', "pt_prepare");
    }

    val mIDProduct: String
    val mName: String?

    val fullName get() = mIDProduct + if(mName!=null) ":$mName" else ""

    val group1Hierarchy: String?
    val group2Hierarchy: String?
    val group3Hierarchy: String?
    val group4Hierarchy: String?
}
