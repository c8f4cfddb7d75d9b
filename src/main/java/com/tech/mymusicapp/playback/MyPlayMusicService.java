package com.tech.mymusicapp.playback;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Started (so playback outlives the screens) and bound (LocalBinder) service that owns the player
 * and its notification. Java, so callers may use both the getter and the property forms.
 */
public class MyPlayMusicService extends Service {

    private final IBinder mIBinder = new LocalBinder();
    private MediaPlayerHolder mMediaPlayerHolder;
    private MusicNotificationManager mMusicNotificationManager;
    // True while the service has left the foreground for a pause, keeping its notification.
    private boolean mRestoredFromPause = false;

    public boolean isRestoredFromPause() {
        return mRestoredFromPause;
    }

    public void setRestoredFromPause(boolean restoredFromPause) {
        mRestoredFromPause = restoredFromPause;
    }

    public PlayerAdapter getMediaPlayerHolder() {
        return mMediaPlayerHolder;
    }

    public MusicNotificationManager getMusicNotificationManager() {
        return mMusicNotificationManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mMediaPlayerHolder = new MediaPlayerHolder(this);
        mMusicNotificationManager = new MusicNotificationManager(this);
        mMediaPlayerHolder.registerNotificationActionsReceiver(true);
    }

    @Override
    public void onDestroy() {
        mMediaPlayerHolder.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mIBinder;
    }

    public class LocalBinder extends Binder {
        public MyPlayMusicService getInstance() {
            return MyPlayMusicService.this;
        }
    }
}
