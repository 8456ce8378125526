/*
 * Plays the file through a new MediaPlayer, prepared synchronously on the calling thread, and
 * releases the player when playback completes or when any step throws.
 */
package com.dorlebex.sdk.api.general.utils;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.File;

/**
 * Plays a short sound file once; a missing file plays nothing.
 */
public class SoundPlayer
{
    private static final String TAG = SoundPlayer.class.getSimpleName();

    public static void play(Context context, String path)
    {
        // A null path or missing file returns before a player exists, so nothing needs releasing.
        if (path == null || !new File(path).exists())
            return;
        MediaPlayer player = new MediaPlayer();
        try
        {
            player.setDataSource(path);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    mp.release();
                }
            });
            player.prepare();
            player.start();
        }
        catch (Exception ex)
        {
            // No completion callback follows a failure, so the player is freed here.
            player.release();
            Logger.error(TAG, "Could not play " + path + ": " + ex.getMessage());
        }
    }
}
