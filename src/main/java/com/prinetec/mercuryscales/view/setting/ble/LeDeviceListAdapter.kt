package com.prinetec.mercuryscales.view.setting.ble

import android.bluetooth.BluetoothDevice
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prinetec.mercuryscales.R

/**
 * Found Bluetooth devices for a RecyclerView, one row per address, in the row layout of
 * BtListAdapter. A tap on a row hands its device to onSelect.
 */
class LeDeviceListAdapter(
    private val onSelect: (BluetoothDevice) -> Unit) : RecyclerView.Adapter<LeDeviceListAdapter.DeviceHolder>() {

    private val devices = ArrayList<BluetoothDevice>()
    private val names = ArrayList<String>()

    /**
     * A scan reports the same device again and again, so a known address is not added twice.
     * possibleName is shown for a device that reports no name.
     */
    fun add(device: BluetoothDevice, possibleName: String) {
        if (devices.any { it.address == device.address }) return
        devices.add(device)
        names.add(device.name ?: possibleName)
        notifyItemInserted(devices.size - 1)
    }

    fun clear() {
        devices.clear()
        names.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_list, parent, false)
        return DeviceHolder(view)
    }

    override fun onBindViewHolder(holder: DeviceHolder, position: Int) {
        val device = devices[position]
        holder.name.text = names[position]
        holder.address.text = device.address
        holder.itemView.setOnClickListener { onSelect(device) }
    }

    override fun getItemCount(): Int {
        return devices.size
    }

    class DeviceHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.textItemName)
        val address: TextView = view.findViewById(R.id.textItemAddress)
    }
}
