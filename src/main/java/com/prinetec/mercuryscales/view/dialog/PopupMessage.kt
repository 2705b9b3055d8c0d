/*
 * Declares a popup dialog that inherits all the behavior of PopupBase unchanged.
 */
package com.prinetec.mercuryscales.view.dialog

class PopupMessage : PopupBase()
