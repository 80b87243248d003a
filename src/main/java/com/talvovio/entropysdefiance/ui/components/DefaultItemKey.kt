package com.talvovio.entropysdefiance.ui.components

/**
 * Gives a null key for every item, so no item gets an explicit key.
 */
object DefaultItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}

// Default content type for list items: none.
internal object DefaultItemContentType : (Any?) -> Nothing? {
    /**
     * Every item gets the same null type, so none are told apart.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
