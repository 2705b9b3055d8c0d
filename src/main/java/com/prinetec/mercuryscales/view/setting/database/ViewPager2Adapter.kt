package com.prinetec.mercuryscales.view.setting.database

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * Same key string the tab fragments read tabPosition from.
 */
private const val ARG_POSITION = "position"

/**
 * Pages of the database screen: categories at position 0, goods at position 1. The tab fragments
 * are created once, so the host can reach them through fragmentInTab before they are shown.
 */
class ViewPager2Adapter(fragment: Fragment) : FragmentStateAdapter(fragment) {

    private val tabs: List<Fragment> = listOf(
        TabCategoriesFragment.newInstance(),
        TabGoodsFragment.newInstance()
    ).onEachIndexed { position, tab ->
        tab.arguments = Bundle().apply { putInt(ARG_POSITION, position) }
    }

    fun fragmentInTab(position: Int): Fragment = tabs[position]

    override fun getItemCount(): Int = tabs.size

    override fun createFragment(position: Int): Fragment = tabs[position]
}
