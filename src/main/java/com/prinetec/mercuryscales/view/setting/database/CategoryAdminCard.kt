/*
 * Row data for the admin category table; countEntries is already text, and the class is
 * parcelable.
 */
package com.prinetec.mercuryscales.view.setting.database

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class CategoryAdminCard(
    val cat_id: Long = 0,
    val category_name: String,
    val countEntries: String
) : Parcelable
