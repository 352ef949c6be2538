/*
 * Holds an option named by key whose value reads def until it is set. Assigning null restores def.
 */
package cz.zalnevia.magent

class OptionValue<T>(val key: String, val def: T? = null)
{
    private var current: T? = null

    public var value: T?
        get()
        {
            return current ?: def
        }
        set(value)
        {
            current = value
        }
}
