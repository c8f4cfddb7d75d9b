// Stands for the R of com.github.dhaval2404:imagepicker, which is not served. The app names a
// toolbar id through it (FavSongFragment, in the app's own fragment_fav_song layout), so its
// toolbar is the app's toolbar id.
package com.github.dhaval2404.imagepicker;

public final class R {
  public static final class id {
    public static final int toolbar = com.tech.mymusicapp.R.id.toolbar;
  }
}
