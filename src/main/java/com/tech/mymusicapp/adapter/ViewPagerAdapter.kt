/*
 * Supplies the five fixed tabs of a FragmentPagerAdapter-backed pager. getCount fixes the page
 * count at 5, getItem builds the fragment for each position and getPageTitle labels it.
 * FragmentPagerAdapter calls getItem only when its FragmentManager has no fragment for that
 * position yet, so each create() runs once per page while that fragment is kept.
 */
package com.tech.mymusicapp.adapter

import android.content.Context
import android.graphics.drawable.Drawable

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.tech.mymusicapp.activity.artist.ArtistFragment
import com.tech.mymusicapp.activity.entertainment.EntertainmentFragment
import com.tech.mymusicapp.fragment.AlbumFragment
import com.tech.mymusicapp.fragment.MeFragment
import com.tech.mymusicapp.fragment.MvAlbumsFragment

/**
 * The !! throws NullPointerException at construction if a null FragmentManager is passed.
 */
class ViewPagerAdapter(context:Context, fm:FragmentManager?) : FragmentPagerAdapter(fm!!) {
    private val mContext:Context
    private var title:String? = null
    init {
        mContext=context
    }



    /**
     * Positions here must stay in step with getPageTitle and getCount. Any position other than 0
     * to 3, including 4, yields ArtistFragment.
     */
    override fun getItem(position: Int): Fragment {

        return when (position) {
            0 -> {
                MeFragment.create()
            }
            1 -> {
                AlbumFragment.create()
            }
            2 -> {
                MvAlbumsFragment.create()
            }
            3 -> {
                EntertainmentFragment.create()
            }
            else -> {
                ArtistFragment.create()
            }
        }
    }

    override fun getPageTitle(position: Int): CharSequence? {

        return when (position) {
            0 -> {
                "Me"
            }
            1 -> {
                "Album"
            }
            2 -> {
                "Mv Album"
            }
            3 -> {
                "Entertainment"
            }
            4 -> {
                "ARTISTS"
            }


            else -> {
                null
            }
        }
    }
    /**
     * Raising this without new branches in getItem and getPageTitle would give extra
     * ArtistFragment pages with null titles.
     */
    override fun getCount()= 5
    private var myDrawable: Drawable? = null
}
