/*
 * Declares an empty class in the debug view package, holding no state.
 */
package com.prinetec.mercuryscales.view.debug

class ScalesEmulator
