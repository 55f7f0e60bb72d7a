/*
 * Lets Grouping operations aggregate channels per category by pulling elements through
 * sourceIterator and bucketing each one with keyOf.
 */
package com.garsanix.ataktv

import app.browse.PanelChannel

/**
 * Groups [PanelChannel]s by their `category` field.
 */
class CategoryGrouping(
    private val channels: Iterable<PanelChannel>,
) : Grouping<PanelChannel, String> {
    /**
     * Delegates to the wrapped iterable on each call, with no copying or caching here.
     */
    override fun sourceIterator(): Iterator<PanelChannel> = channels.iterator()
    override fun keyOf(element: PanelChannel): String = element.category
}
