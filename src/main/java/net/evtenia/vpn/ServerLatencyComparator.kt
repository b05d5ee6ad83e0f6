package net.evtenia.vpn

import kotlin.comparisons.compareValues
import net.evtenia.vpn.data.Server

/** Orders servers by latency; servers without a measured latency go last. */
class ServerLatencyComparator : Comparator<Server> {
    /**
     * Zero or negative latency counts as Int.MAX_VALUE, sorting unmeasured servers last.
     */
    override fun compare(a: Server, b: Server) =
        compareValues(if (a.latency > 0) a.latency else Int.MAX_VALUE,
                      if (b.latency > 0) b.latency else Int.MAX_VALUE)
}
