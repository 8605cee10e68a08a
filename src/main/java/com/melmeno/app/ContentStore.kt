package com.melmeno.app

import com.melmeno.app.net.PanelApi

/**
 * Repositorio en memoria del catálogo IPTV, compartido por toda la app.
 */
object ContentStore {
    /** Items por tipo. */
    var items: Map<PanelApi.ContentType, List<PanelApi.ContentItem>> = emptyMap()

    /** Categorías por tipo. */
    var categories: Map<PanelApi.ContentType, List<PanelApi.Category>> = emptyMap()

    /** Estado de cuenta. */
    var accountInfo: PanelApi.AccountInfo? = null

    /**
     * This is also true for an empty map, even when categories are loaded.
     */
    val isEmpty: Boolean get() = items.values.all { it.isEmpty() }
}
