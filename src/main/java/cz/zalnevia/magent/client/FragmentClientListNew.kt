/*
 * Client list screen that differs from its base only by its persistent key.
 */
package cz.zalnevia.magent.client

open class FragmentClientListNew : FragmentClientListNewBase() {
    override var mPersistentKey = "client_list_position"
}
