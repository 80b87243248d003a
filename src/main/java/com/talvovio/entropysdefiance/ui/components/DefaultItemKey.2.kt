package com.talvovio.entropysdefiance.ui.components

// Default content type for list items: none.
internal object DefaultItemKey : (Any?) -> Nothing? {
    /**
     * Every item gets the same null type, so none are told apart.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
