package com.example.ui.dialogs

// Default content type for list items: every item maps to null.
object RaceSelectorNullContentType : Function1<Any?, Nothing?> {
    /**
     * Ignores the item, so every item shares one null content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
