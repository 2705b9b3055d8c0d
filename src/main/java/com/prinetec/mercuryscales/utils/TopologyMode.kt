package com.prinetec.mercuryscales.utils

/**
 *  Network topology
 */
enum class TopologyMode
{
    IBSS,    // Independent Basic Service Set (ad hoc).
    BSS,    // Basic Service Set (AP).
    ESS    // Extended Service Set
}
