package cz.zalnevia.magent.price

/**
 * Form options key name for action lists, alongside the client and discount keys.
 */
const val actionOptions = "ActionOptions"
