/*
 * Turns a per-item content-type function into an index lookup over items.
 */
package com.example.ui.dialogs

class RaceSelectorItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
