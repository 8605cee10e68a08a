/*
 * Orders episodes by ascending episodeNum; compareValues sorts any null number before the others.
 */
package com.melmeno.app.net

class EpisodeNumComparator :
    Comparator<PanelApi.Episode> {
    override fun compare(
        a: PanelApi.Episode,
        b: PanelApi.Episode
    ): Int = compareValues(a.episodeNum, b.episodeNum)
}
