/*
 * Owns the system NotificationManager that MediaPlayerHolder uses to repost the notification, and
 * builds that notification from the service's current song and player state. Each
 * createNotification call makes a new builder and keeps it, so getNotificationBuilder returns the
 * builder of the latest call, or null before the first. The button intents are limited to this
 * package and carry the action strings that MediaPlayerHolder's receiver filters on.
 */
package com.tech.mymusicapp.playback;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.tech.mymusicapp.R;

/**
 * Builds the player notification: current title and artist with previous, play/pause and next
 * buttons, whose broadcasts MediaPlayerHolder's receiver handles.
 */
public class MusicNotificationManager {

    public static final int NOTIFICATION_ID = 101;
    /**
     * Package-private so that MediaPlayerHolder's IntentFilter and the PendingIntents built here
     * share the same strings.
     */
    static final String PREV_ACTION = "com.tech.mymusicapp.PREV";
    static final String PLAY_PAUSE_ACTION = "com.tech.mymusicapp.PLAYPAUSE";
    static final String NEXT_ACTION = "com.tech.mymusicapp.NEXT";
    private static final String CHANNEL_ID = "com.tech.mymusicapp.PLAYER";

    private final MyPlayMusicService mMusicService;
    private final NotificationManager mNotificationManager;
    private NotificationCompat.Builder mNotificationBuilder;

    MusicNotificationManager(MyPlayMusicService musicService) {
        mMusicService = musicService;
        mNotificationManager = (NotificationManager) musicService.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public NotificationManager getNotificationManager() {
        return mNotificationManager;
    }

    public NotificationCompat.Builder getNotificationBuilder() {
        return mNotificationBuilder;
    }

    /**
     * All three actions use request code 0, but their intents differ in action, so each gets its
     * own PendingIntent. FLAG_UPDATE_CURRENT reuses a matching PendingIntent and FLAG_IMMUTABLE is
     * required from API 31.
     */
    private PendingIntent playerAction(String action) {
        Intent intent = new Intent(action).setPackage(mMusicService.getPackageName());
        return PendingIntent.getBroadcast(mMusicService, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public Notification createNotification() {
        PlayerAdapter player = mMusicService.getMediaPlayerHolder();
        // A current song must be set, since its title and artist are read below without a null
        // check.
        PlayerSong song = player.getCurrentSong();
        // Creating a channel whose id already exists only updates its name, so repeating this on
        // every build keeps a single channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Music player", NotificationManager.IMPORTANCE_LOW));
        }
        // Same rule as the screens: state 1 (paused) offers play, any other offers pause.
        int playPauseIcon = player.getState() == PlaybackInfoListener.State.PAUSED ? R.drawable.ic_play : R.drawable.ic_pause;
        // Each call replaces the stored builder. VISIBILITY_PUBLIC shows the title and artist on
        // the lock screen as well.
        mNotificationBuilder = new NotificationCompat.Builder(mMusicService, CHANNEL_ID)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(song.getTitle())
                .setContentText(song.getArtist_name())
                .setShowWhen(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(android.R.drawable.ic_media_previous, "Previous", playerAction(PREV_ACTION))
                .addAction(playPauseIcon, "Play/Pause", playerAction(PLAY_PAUSE_ACTION))
                .addAction(android.R.drawable.ic_media_next, "Next", playerAction(NEXT_ACTION));
        return mNotificationBuilder.build();
    }
}
