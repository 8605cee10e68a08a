package com.melmeno.app.net

import kotlin.comparisons.compareValues

class EpisodeNumComparator :
    java.util.Comparator<PanelApi.Episode> {
    /**
     * Sorts episodes by episodeNum in ascending order.
     */
    override fun compare(
        a: PanelApi.Episode,
        b: PanelApi.Episode
    ): Int = compareValues(a.episodeNum, b.episodeNum)
}
