/*
 * Shows the settings tools panel by inflating its layout and, once the activity is created,
 * attaching click handlers to the undo, save, cancel and exit controls.
 */
package com.prinetec.mercuryscales.view.setting.toolbar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView

import com.prinetec.mercuryscales.R
import com.prinetec.mercuryscales.view.base.BaseFragment

class ToolsPanelFragment : BaseFragment() {

    companion object {
        const val TAG = "ToolsPanelFragment"

        fun newInstance() = ToolsPanelFragment().apply {
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_tools_panel, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        initUi()
    }

    private fun initUi() {

        requireView().findViewById<ImageButton>(R.id.buttonUndoEditTool).setOnClickListener {  }
        requireView().findViewById<ImageButton>(R.id.buttonSaveEditTool).setOnClickListener {  }
        requireView().findViewById<ImageButton>(R.id.buttonCancelEditTool).setOnClickListener {  }
        // The exit control is looked up as an ImageView, not an ImageButton; the type must match
        // the layout or the cast fails.
        requireView().findViewById<ImageView>(R.id.buttonExitSettings).setOnClickListener {  }
    }


}
