/*
 * Supplies a list widget with Bluetooth devices, one row per device showing its name and hardware
 * address. The inflater is fetched once in init. Each getView call reads the device at that
 * position from the list the adapter was built with.
 */
package com.prinetec.mercuryscales.view.setting.ble

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.prinetec.mercuryscales.R
import java.util.ArrayList

class BtListAdapter(
    context: Context,
    private var bluetoothDevices: ArrayList<BluetoothDevice>,
    private val iconType: Int) : BaseAdapter() {
    private val inflater: LayoutInflater

    override fun getCount(): Int {
        return bluetoothDevices.size
    }

    override fun getItem(position: Int): Any {
        return bluetoothDevices[position]
    }

    override fun getItemId(position: Int): Long {
        // Ids are plain positions, so they stay stable only while the list order stays the same.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // convertView is ignored, so every call inflates a fresh row.
        val view = inflater.inflate(RESOURCE_LAYOUT, parent, false)
        val device = bluetoothDevices[position]
        val name = view.findViewById<TextView>(R.id.textItemName)
        val station = view.findViewById<TextView>(R.id.textItemAddress)
        // name can be null for a device that never reported one, and the row's name text is then
        // empty.
        name.text = device.name
        station.text = device.address

        return view
    }

    companion object {
        private val RESOURCE_LAYOUT = R.layout.item_list
    }

    init {
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }
}
