/*
 * Scans the device's own IPv4 /24 subnet for hosts that accept a TCP connection on port 6969.
 * startSearch takes the first three octets and splits the last-octet range among ten worker
 * threads. Each worker posts per-host results and its own completion to a Handler, so count,
 * devList and workers change only on that Handler's looper thread. The SearchProgress callback
 * gets a percentage after each probed host. When the last worker finishes without a stop request,
 * it also gets the list of responding addresses.
 */
package com.prinetec.mercuryscales.view.setting.wifi

import android.os.Handler
import android.util.Log

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.SocketAddress
import java.util.Collections
import java.util.Locale

class SearchNetworkDevice(private val callback: SearchProgress){

    var thList = ArrayList<searchThread>()
    var devList = ArrayList<String>()
    /**
     * Created with no looper argument, so it binds to the looper of the thread that constructs
     * this object, and that thread must have one.
     */
    var handler : Handler = Handler()
    /**
     * Blocks a second startSearch while workers run; it is cleared only when the last worker
     * completes.
     */
    var isSearchEnable = false
    /**
     * Counts live workers; it goes down only in threadComplete, and reaching zero ends the search.
     */
    var workers = 0
    var count = 0
    var isStopWorkers = false

    interface SearchProgress{
        fun onProgress(percent : Int,size : Int)
        fun onComplete(size : Int,list : ArrayList<String>)
    }

    fun startSearch(){
        if(isSearchEnable) return

        thList.clear()
        devList.clear()
        count = 0
        // A stop that came after the last scan ended must not end this one.
        isStopWorkers = false
        isSearchEnable = true

        val current = getIPAddress(true)
        // Without an IPv4 address there is no subnet to probe, so the search ends at once.
        if (current.isEmpty()) {
            isSearchEnable = false
            callback.onComplete(0, devList)
            return
        }
        val nip = createSubAddress(current)
        var from = 0
        var to = 24

        // Ranges start at 0..24 and then move up by 24, so the ten workers cover last octets 0
        // through 240; the second worker gets 25..48 and the last gets 217..240.
        for (i in 0 until 10){
            thList.add(searchThread(nip,current,from,to))
            thList[i].start()
            workers++
            from = to+1
            to += 24
        }
    }

    /**
     * Workers check isStopWorkers before every connect attempt, so they exit after at most their
     * current attempt, and the final threadComplete then skips onComplete.
     */
    fun terminateSearch(){
        if(thList.isNotEmpty()){
            for (t in thList){
                println(t)
                if(t.isAlive) {
                    println("TERMINATE")
                    t.interrupt()
                }
            }
            isStopWorkers = true
        }
    }

    /**
     * Called once per probed host, with an empty string for a host that never answered, so count
     * tracks hosts probed rather than hosts found.
     */
    fun onProgress(found_ip : String){
        count++
        if(found_ip.isNotEmpty()) devList.add(found_ip)
        // Each host adds about 100/240 percent, so 120 probed hosts report roughly 50; toInt
        // truncates the fraction.
        val p = (0.41666666f * count).toInt()
        callback.onProgress(p,devList.size)
    }

    fun threadComplete(){
        workers--
        println("threadCompleate:$workers")
        if(workers == 0){
            isSearchEnable = false
            if(!isStopWorkers) callback.onComplete(devList.size,devList)
            isStopWorkers = false
        }
    }

    fun createSubAddress(ip : String) : String{
        Log.e("QWE",ip)
        val e = ip.split(".")
        return "${e[0]}.${e[1]}.${e[2]}."
    }

    inner class searchThread(val mask : String,val devIp : String,val from : Int,val to : Int) : Thread(){
        private val port = 6969
        override fun run() {
            for (i in from..to){
                val host = mask + i
                // The device's own address is skipped and produces no onProgress call.
                if(host != devIp){
                    var isConnect = false
                    val socketAddress: SocketAddress = InetSocketAddress(host, port)
                    // Makes up to six attempts per host, each with a 1300 ms timeout; the first
                    // success ends the retries.
                    for (t in 0..5){
                        try {
                            // The early return still posts threadComplete, so the worker count can
                            // reach zero.
                            if(isStopWorkers){
                                handler.post { threadComplete() }
                                return
                            }
                            val ss = Socket()
                            ss.connect(socketAddress,1300)
                            println("SERVER_AVIABLE:$host")
                            handler.post { onProgress(host) }
                            ss.close()
                            isConnect = true
                            break
                        }catch (e : Exception){
                            println("SERVER_NOT_AVIABLE $t :$host")
                        }
                    }
                    if(!isConnect) handler.post { onProgress("") }
                }
            }
            handler.post { threadComplete() }
        }
    }

    companion object {
        /**
         * Returns the first non-loopback address of the requested family, in interface enumeration
         * order; text without a colon counts as IPv4. IPv6 results lose any %zone suffix and are
         * upper-cased. Any exception, or no match, yields an empty string.
         */
        fun getIPAddress(useIPv4: Boolean): String {
            try {
                val interfaces: List<NetworkInterface> =
                    Collections.list(NetworkInterface.getNetworkInterfaces())
                for (intf in interfaces) {
                    val addrs: List<InetAddress> = Collections.list(intf.inetAddresses)
                    for (addr in addrs) {
                        if (!addr.isLoopbackAddress) {
                            val sAddr = addr.hostAddress
                            val isIPv4 = sAddr.indexOf(':') < 0
                            if (useIPv4) {
                                if (isIPv4) return sAddr
                            } else {
                                if (!isIPv4) {
                                    val delim = sAddr.indexOf('%') // drop ip6 zone suffix
                                    return if (delim < 0) sAddr.uppercase(Locale.getDefault()) else sAddr.substring(
                                        0,
                                        delim
                                    ).uppercase(Locale.getDefault())
                                }
                            }
                        }
                    }
                }
            } catch (_: Exception) {
            } // eat exceptions
            return ""
        }
    }
}
