/*
 * Plays one video full screen from the address given in the intent extras, behind a loading dialog
 * that stays until the player is prepared or fails. Completion finishes the activity, and since an
 * error listener returning false also leads to completion, a failed video closes the screen too.
 * Pausing records the position and releases the player; resuming reopens it and seeks back. Up
 * navigation rebuilds the parent back stack when the activity runs outside the app's task.
 */
package com.test.test;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import com.snowwhiteapps.downloader.R;

import java.io.File;

public class VideoActivity extends Activity
{
    private VideoView videoView = null;

    /**
     * Non-cancelable; only dismissLoading closes it, called from onPrepared, onError and
     * onBackPressed.
     */
    private ProgressDialog loadingDialog;

    /**
     * Playback position in milliseconds; 0 means start from the beginning. It is set only when the
     * video was playing at pause or back.
     */
    private int savedPosition = 0;

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {

        super.onConfigurationChanged(newConfig);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The Up button navigates to the parent activity
                navigateUp();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This method navigates the Up button to the correct activity.
     */
    private void navigateUp()
    {
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        if (NavUtils.shouldUpRecreateTask(this, upIntent))
        {
            // This activity is NOT part of this app's task, so create a new task
            // when navigating up, with a synthesized back stack.
            TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(upIntent)
                    .startActivities();
        }
        else
        {
            // This activity is part of this app's task, so simply
            // navigate up to the logical parent activity.
            upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            NavUtils.navigateUpTo(this, upIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play_downloded_video_view);

        savedPosition = 0;

        videoView = findViewById(R.id.fullscreen_videoview);

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("Loading...");
        loadingDialog.setIndeterminate(false);
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                finish();
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                dismissLoading();
                // Returning false makes VideoView run its default error handling and then the
                // completion listener, which finishes the activity.
                return false;
            }
        });

        Intent vidIntent = getIntent();

        // The intent must carry extras; without them getExtras returns null and this throws.
        setTitle((String) vidIntent.getExtras().get("com.test.test.videotitle"));

        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);

        // "1" in the http extra makes the value a URI as given; anything else, including no extra,
        // treats it as a file path, for example "/sdcard/a.mp4" becomes a file URI.
        if ("1".equals(((String) vidIntent.getExtras().get("com.test.test.http"))))
        {
            videoView.setVideoURI(Uri.parse((String) vidIntent.getExtras().get("com.test.test.videourl")));
        }
        else
        {
            videoView.setVideoURI(Uri.fromFile(new File(((String) vidIntent.getExtras().get("com.test.test.videourl")))));
        }

        videoView.setMediaController(mediaController);
        videoView.requestFocus();

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {

            @Override
            public void onPrepared(MediaPlayer mp)
            {
                dismissLoading();
                videoView.start();
            }
        });
    }

    /**
     * Checks isShowing first, so it can be called from several callbacks without dismissing twice.
     */
    private void dismissLoading()
    {
        if (loadingDialog.isShowing())
        {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed()
    {
        // The dialog is closed before super finishes the activity, so it does not outlive the
        // window.
        dismissLoading();
        super.onBackPressed();
        if (videoView != null && videoView.isPlaying())
        {
            savedPosition = videoView.getCurrentPosition();
            videoView.stopPlayback();
        }

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (videoView.isPlaying())
        {
            // stopPlayback releases the player, which is why onResume calls resume before seeking.
            savedPosition = videoView.getCurrentPosition();
            videoView.stopPlayback();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // A position of 0 means nothing was saved, so the video starts from where the player
        // already is.
        if (savedPosition > 0)
        {
            // onPause released the player: it is opened again, and playback starts where it left.
            videoView.resume();
            videoView.seekTo(savedPosition);
        }
        // Called on every resume; before preparation VideoView only records the request and starts
        // once prepared.
        videoView.start();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

    }
}
