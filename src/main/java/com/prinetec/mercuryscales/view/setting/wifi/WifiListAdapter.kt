/*
 * Shows Wi-Fi scan results in a RecyclerView, with one row per ScanResult showing SSID, BSSID, a
 * signal icon and a lock icon taken from the capabilities. The BSSID in use is stored by setBSSID.
 * Its entry is dropped by removeConnected whenever the list or that BSSID changes. Row clicks go
 * through one shared listener, which reads the position from the view tag and forwards SSID, BSSID
 * and upper-cased capabilities to clickEvent.
 */
package com.prinetec.mercuryscales.view.setting.wifi

import android.content.Context
import android.net.wifi.ScanResult
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.utils.AuthMethod
import com.prinetec.mercuryscales.utils.WifiCapabilityParser

import java.util.Collections
import java.util.Locale

import kotlin.math.abs

class WifiListAdapter(val context: Context, var items : List<ScanResult>
): RecyclerView.Adapter<WifiListAdapter.ItemHolder>(){

    companion object{
        /**
         * Lives in the companion, so one listener is shared by every adapter instance and the last
         * setOnClickListener wins; a click before any call fails on the lateinit.
         */
        lateinit var eventListener : clickEvent
    }

    private val parser = WifiCapabilityParser()
    private var connectedBSSID = ""

    fun setOnClickListener(listener : clickEvent){
        eventListener = listener
    }

    fun setBSSID(bssid : String){
        connectedBSSID = bssid
        removeConnected()
        notifyDataSetChanged()
    }

    fun setArrayItems(newItems : List<ScanResult>){
        items = newItems
        removeConnected()
        notifyDataSetChanged()
    }

    /**
     * Removes only the first entry whose BSSID matches, and builds a new list so the list passed
     * in is left unchanged.
     */
    private fun removeConnected(){
        for ((index,i) in items.withIndex()){
            if(i.BSSID == connectedBSSID) {
                val list = items.toMutableList()
                list.removeAt(index)
                items = list
                break
            }
        }
    }

    /**
     * Swaps rather than shifts, so the former first entry takes the connected entry's old place;
     * items must be a mutable list.
     */
    fun switchToConnected(){
        for ((index ,i) in items.withIndex()){
            if(i.BSSID == connectedBSSID){
                Collections.swap(items,index,0)
                break
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WifiListAdapter.ItemHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.wifi_list_item, parent, false)
        return ItemHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Uses the absolute dBm level, so -55 gives four bars. Ranges are tested in order, so 80
     * matches 61..80 and 90 matches 80..90, and above 100 shows no bars.
     */
    private fun signalImage(level : Int) : Int{
        return when(abs(level)){
            in Int.MIN_VALUE..60 -> R.drawable.ic_signal_wifi_4_bar_black_24dp
            in 61..80 -> R.drawable.ic_signal_wifi_3_bar_black_24dp
            in 80..90 -> R.drawable.ic_signal_wifi_2_bar_black_24dp
            in 90..100 -> R.drawable.ic_signal_wifi_1_bar_black_24dp
            else -> R.drawable.ic_signal_wifi_0_bar_black_24dp
        }
    }

    override fun onBindViewHolder(holder: WifiListAdapter.ItemHolder, position: Int) {
        if(connectedBSSID == items[position].BSSID){
            holder.container.setBackgroundResource(R.drawable.black_border_bottom)
            holder.BSSID.text = "Connected"
        }else{
            holder.container.setBackgroundResource(0)
            holder.BSSID.text = items[position].BSSID
        }
        holder.SSID.text = items[position].SSID

        holder.SIGNAL.setImageResource(signalImage(items[position].level))
        // The item is looked up from items at click time through this tag.
        holder.container.tag = position
        holder.container.setOnClickListener(itemClickListener)

        // Set after the connected border, so an odd row loses that border.
        if(position%2 == 1){
            holder.container.setBackgroundResource(R.color.gray_light)
        }

        val capabilities = items[position].capabilities.uppercase(Locale.ROOT)
        try {
            val res = parser.parseCapabilities(capabilities)
            // Only the first parsed entry decides the icon; if parsing yields nothing or throws,
            // the icon is left unchanged.
            val result = res.firstOrNull()
            result?.let { c ->
                if(c.authScheme == AuthMethod.OPEN){
                    holder.imageIsLock.setImageResource(R.drawable.ic_baseline_lock_open_24)
                }else {
                    holder.imageIsLock.setImageResource(R.drawable.ic_baseline_lock_24)
                }
            }
        }catch (e : Exception){}
    }

    private val itemClickListener = View.OnClickListener { v ->
        val idx = v.tag as Int
        eventListener.onClickItem(items[idx].SSID,items[idx].BSSID,items[idx].capabilities.uppercase(
            Locale.ROOT))
    }

    inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var SSID: TextView = itemView.findViewById(R.id.SSID)
        var BSSID: TextView = itemView.findViewById(R.id.BSSID)
        var SIGNAL: ImageView = itemView.findViewById(R.id.SIGNAL)
        var container: FrameLayout = itemView.findViewById(R.id.container)

        var isLock : LinearLayout = itemView.findViewById(R.id.isLock)
        var imageIsLock : ImageView = itemView.findViewById(R.id.imageIsLock)
        var pointCapabilities : TextView = itemView.findViewById(R.id.pointCapabilities)

    }

    interface clickEvent{
        fun onClickItem(SSID : String,BSSID : String,stringCapabilities : String)
    }
}
