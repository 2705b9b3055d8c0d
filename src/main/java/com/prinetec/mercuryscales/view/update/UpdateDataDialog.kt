/*
 * Shows a full-screen popup with a status message chosen by a request code, and closes it on
 * demand. showUpdateDialog builds a new PopupWindow each call and stores it in popupWindow, which
 * closeUpdateDialog later dismisses. The popup's content view gets immersive system UI flags after
 * it is shown.
 */
package com.prinetec.mercuryscales.view.update

import android.content.Context
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.PopupWindow
import android.widget.TextView
import com.prinetec.mercuryscales.R

class UpdateDataDialog constructor(private val ctx: Context, private val parent: View){

    private lateinit var popupWindow: PopupWindow


    public fun showUpdateDialog(what: Int) {
        System.out.println("---showUpdateDialog---")
        // A dialog still open is closed first: popupWindow is replaced below, and an earlier
        // popup would be out of closeUpdateDialog's reach.
        closeUpdateDialog()

        val inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.dialog_update_database, null)

        // Maps the request code to a string resource, for example DATABASE_GET shows
        // popup_title_get_database; any other code falls back to a fixed text.
        val message: String = when(what){
            CHECK_GET -> ctx.resources.getString(R.string.popup_title_get_check)
            CHECK_UPDATE -> ctx.resources.getString(R.string.popup_title_update_check)
            DATABASE_GET -> ctx.resources.getString(R.string.popup_title_get_database)
            DATABASE_UPDATE ->ctx.resources.getString(R.string.popup_title_update_database)
            else -> "Обновление..."
        }


        val textLayout: TextView = layout.findViewById(R.id.messageDialogUpload)
        textLayout.text = message


        // Fills the parent's window in both directions; the last argument makes the popup
        // focusable.
        popupWindow = PopupWindow(
                layout,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true)


        // Shown at the top of the window that holds parent, with no offset.
        popupWindow.showAtLocation(parent, Gravity.TOP, 0, 0)


        fullScreenImmersive(popupWindow.contentView)

        popupWindow.isFocusable = true
        // update applies the focus change to the popup that is already showing.
        popupWindow.update()
    }

    public fun closeUpdateDialog(){
        System.out.println("---closeUpdateDialog---")

        // Guards the case where no dialog was ever shown, since reading an uninitialized lateinit
        // property throws.
        if (::popupWindow.isInitialized) {
            if (popupWindow.isShowing) {
                popupWindow.dismiss()
            }
        }

    }



    /**
     * Forwards the window's decor view to the View overload; a null window is ignored.
     */
    fun fullScreenImmersive(window: Window?) {
        window?.let {
            val view = window.decorView
            fullScreenImmersive(view)
        }
    }


    fun fullScreenImmersive(view: View) {
        // Below KitKat the view is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    companion object{

        /**
         * Request codes compared only in showUpdateDialog's when to pick the message.
         */
        const val CHECK_GET = 1150
        const val CHECK_UPDATE = 1155

        const val DATABASE_GET = 1170
        const val DATABASE_UPDATE = 1177


    }



}
