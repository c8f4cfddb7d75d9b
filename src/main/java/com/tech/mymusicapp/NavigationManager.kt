/*
 * Opens detail and list screens by stacking fragments in R.id.fragment_container. Every method
 * builds one transaction the same way: it sets fade animations for both the forward change and its
 * pop, and hides the fragment that findFragmentById returns for the container. It then adds a new
 * fragment, records the step on the back stack and commits. Hiding instead of replacing keeps the
 * previous fragment and its view alive. The back stack entry lets Back remove the new fragment and
 * show the hidden one again.
 */
package com.tech.mymusicapp

import androidx.appcompat.app.AppCompatActivity

import com.tech.mymusicapp.fragment.AlbumDetailFragment
import com.tech.mymusicapp.fragment.Me.AllMvSongFragment
import com.tech.mymusicapp.fragment.Me.AllSongFragment
import com.tech.mymusicapp.fragment.Me.ArtistDetailFragment
import com.tech.mymusicapp.fragment.Me.FavSongFragment
import com.tech.mymusicapp.fragment.Me.OfflineMvSongFragment
import com.tech.mymusicapp.fragment.Me.OfflineSongFragment
import com.tech.mymusicapp.fragment.MvAlbumDetailFragment

object NavigationManager {
    /**
     * The !! on findFragmentById throws if the container holds no fragment, so a first screen must
     * already be there.
     */
    fun navigateToAlbum(context: AppCompatActivity, albumId: Int) {
        var fr = context.supportFragmentManager.beginTransaction()
        fr.setCustomAnimations(
            R.anim.activity_fade_in,
            R.anim.activity_fade_out,
            R.anim.activity_fade_in,
            R.anim.activity_fade_out
        )
        fr.hide(context.supportFragmentManager.findFragmentById(R.id.fragment_container)!!)
        fr.add(R.id.fragment_container, AlbumDetailFragment.newInstance(albumId))
        fr.addToBackStack(null)
        fr.commit()
    }

    /**
     * Same steps as navigateToAlbum with an artist screen; the id goes to
     * ArtistDetailFragment.newInstance unchanged.
     */
    fun navigateToArtistDetail(context: AppCompatActivity, artistId: Int) {

        var fr = context.supportFragmentManager.beginTransaction()
        fr.setCustomAnimations(
            R.anim.activity_fade_in,
            R.anim.activity_fade_out,
            R.anim.activity_fade_in,
            R.anim.activity_fade_out
        )
        fr.hide(context.supportFragmentManager.findFragmentById(R.id.fragment_container)!!)
        fr.add(R.id.fragment_container, ArtistDetailFragment.newInstance(artistId))
        fr.addToBackStack(null)
        fr.commit()
    }

    fun navigateToMVAlbum(context: AppCompatActivity, albumId: Int) {
        var fr = context.supportFragmentManager.beginTransaction()
        // The four arguments are enter, exit, pop enter and pop exit, so Back fades the same way
        // as the forward step.
        fr.setCustomAnimations(
            R.anim.activity_fade_in,
            R.anim.activity_fade_out,
            R.anim.activity_fade_in,
            R.anim.activity_fade_out
        )
        fr.hide(context.supportFragmentManager.findFragmentById(R.id.fragment_container)!!)
        fr.add(R.id.fragment_container, MvAlbumDetailFragment.newInstance(albumId))
        fr.addToBackStack(null)
        fr.commit()
    }

    /**
     * commit schedules the transaction rather than running it now, so the new fragment is not yet
     * attached when this returns.
     */
    fun navigateToOfflineSongs(context: AppCompatActivity) {
        var fr = context.supportFragmentManager.beginTransaction()
        fr.setCustomAnimations(
            R.anim.activity_fade_in,
            R.anim.activity_fade_out,
            R.anim.activity_fade_in,
            R.anim.activity_fade_out
        )
        fr.hide(context.supportFragmentManager.findFragmentById(R.id.fragment_container)!!)
        fr.add(R.id.fragment_container, OfflineSongFragment.create())
        fr.addToBackStack(null)
        fr.commit()
    }

    /**
     * Each call adds a new AllSongFragment even if one is already stacked, so repeated calls stack
     * duplicates.
     */
    fun navigateToAllSongs(context: AppCompatActivity) {
        var fr = context.supportFragmentManager.beginTransaction()
        fr.setCustomAnimations(
            R.anim.activity_fade_in,
            R.anim.activity_fade_out,
            R.anim.activity_fade_in,
            R.anim.activity_fade_out
        )
        fr.hide(context.supportFragmentManager.findFragmentById(R.id.fragment_container)!!)
        fr.add(R.id.fragment_container, AllSongFragment.create())
        fr.addToBackStack(null)
        fr.commit()
    }

    /**
     * addToBackStack(null) gives the entry no name, so it can be popped only by position, not by
     * name.
     */
    fun navigateToFavSongs(context: AppCompatActivity) {
        var fr = context.supportFragmentManager.beginTransaction()
        fr.setCustomAnimations(
            R.anim.activity_fade_in,
            R.anim.activity_fade_out,
            R.anim.activity_fade_in,
            R.anim.activity_fade_out
        )
        fr.hide(context.supportFragmentManager.findFragmentById(R.id.fragment_container)!!)
        fr.add(R.id.fragment_container, FavSongFragment.create())
        fr.addToBackStack(null)
        fr.commit()
    }

    /**
     * Screens without parameters use create(), while album and artist screens use newInstance with
     * an id.
     */
    fun navigateToAllMVSongs(context: AppCompatActivity) {
        var fr = context.supportFragmentManager.beginTransaction()
        fr.setCustomAnimations(
            R.anim.activity_fade_in,
            R.anim.activity_fade_out,
            R.anim.activity_fade_in,
            R.anim.activity_fade_out
        )
        fr.hide(context.supportFragmentManager.findFragmentById(R.id.fragment_container)!!)
        fr.add(R.id.fragment_container, AllMvSongFragment.create())
        fr.addToBackStack(null)
        fr.commit()
    }

    /**
     * Hidden fragments stay added, so each call grows the set of live fragments in the container
     * until Back pops them.
     */
    fun navigateToOfflineMVSongs(context: AppCompatActivity) {
        var fr = context.supportFragmentManager.beginTransaction()
        fr.setCustomAnimations(
            R.anim.activity_fade_in,
            R.anim.activity_fade_out,
            R.anim.activity_fade_in,
            R.anim.activity_fade_out
        )
        fr.hide(context.supportFragmentManager.findFragmentById(R.id.fragment_container)!!)
        fr.add(R.id.fragment_container, OfflineMvSongFragment.create())
        fr.addToBackStack(null)
        fr.commit()
    }

}
