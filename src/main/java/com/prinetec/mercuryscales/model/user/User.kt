/*
 * Declares an empty User class with no fields or behaviour.
 */
package com.prinetec.mercuryscales.model.user

class User
