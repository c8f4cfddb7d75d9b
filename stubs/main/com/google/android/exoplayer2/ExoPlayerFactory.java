// Stands for ExoPlayer 2.11's ExoPlayerFactory, which the served 2.14.2 no longer has: each call
// builds the player with SimpleExoPlayer.Builder.
package com.google.android.exoplayer2;

import android.content.Context;
import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {

  public static SimpleExoPlayer newSimpleInstance(Context context) {
    return new SimpleExoPlayer.Builder(context).build();
  }

  public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector) {
    return new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build();
  }

  public static SimpleExoPlayer newSimpleInstance(
      Context context, TrackSelector trackSelector, LoadControl loadControl) {
    return new SimpleExoPlayer.Builder(context)
        .setTrackSelector(trackSelector)
        .setLoadControl(loadControl)
        .build();
  }
}
