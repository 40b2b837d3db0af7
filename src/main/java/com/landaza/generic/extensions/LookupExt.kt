/*
 * Sets a dnsjava Lookup to query, over TCP, the first DNS server of the active network's link
 * properties; with no active network, link properties or server, the lookup keeps its resolver.
 */
package com.landaza.generic.extensions

import android.content.Context
import android.net.ConnectivityManager
import org.xbill.DNS.Lookup
import org.xbill.DNS.SimpleResolver

/** Points the lookup at the DNS server of the device's active network, which dnsjava can't read by itself. */
fun Lookup.prepare(context: Context) {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val network = connectivityManager.activeNetwork ?: return
    val server = connectivityManager.getLinkProperties(network)?.dnsServers?.firstOrNull() ?: return
    val resolver = SimpleResolver(server.hostAddress)
    resolver.setTCP(true)
    setResolver(resolver)
}
