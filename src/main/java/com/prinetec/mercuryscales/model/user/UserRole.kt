/*
 * Sealed role type with two singleton cases, buyer and seller.
 */
package com.prinetec.mercuryscales.model.user

sealed class UserRole {
    object BuyerRole : UserRole()
    object SellerRole : UserRole()
}
