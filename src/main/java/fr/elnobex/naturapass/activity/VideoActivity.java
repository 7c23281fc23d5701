/*
 * Plays one video full screen, with a MediaController for play, pause and seek. The "url" extra
 * chooses the source: text starting with "http" is streamed as a Uri, and anything else is read as
 * a file path. The position is kept across pauses and recreation under the "position" key, and the
 * prepared listener seeks to it before starting, so after a rotation playback resumes where it
 * stopped.
 */
package fr.elnobex.naturapass.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import fr.elnobex.naturapass.R;

import java.io.File;

/**
 * Full-screen player for the video given by the "url" extra: a server url or a local file path.
 */
public class VideoActivity extends Activity {

    private VideoView videoView;
    /**
     * Milliseconds into the video; 0 plays from the beginning.
     */
    private int position = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or requestWindowFeature throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.video_activity);

        videoView = (VideoView) findViewById(R.id.video_view);
        final ProgressBar progress = (ProgressBar) findViewById(R.id.video_progress);

        String url = getIntent().getStringExtra("url");
        // With no url there is nothing to play, so the activity closes at once.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("position", 0);
        }

        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                progress.setVisibility(View.GONE);
                videoView.seekTo(position);
                videoView.start();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                progress.setVisibility(View.GONE);
                Toast.makeText(VideoActivity.this, R.string.common_request_error, Toast.LENGTH_SHORT).show();
                finish();
                // Returning true marks the error as handled, so VideoView shows no dialog of its
                // own.
                return true;
            }
        });
        // For example, "https" urls also match the "http" prefix and are parsed as is, while a
        // path such as /storage/movie.mp4 becomes a file Uri.
        videoView.setVideoURI(url.startsWith("http") ? Uri.parse(url) : Uri.fromFile(new File(url)));
        videoView.requestFocus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null) {
            // Kept in position, which onSaveInstanceState stores and onPrepared seeks to.
            position = videoView.getCurrentPosition();
            videoView.pause();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", position);
    }
}
