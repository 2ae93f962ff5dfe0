/*
 * Shows one own ad either as a drawable stretched over the view or as an animated Movie drawn
 * frame by frame, and opens its link with an ACTION_VIEW intent when clicked. Both constructors
 * attach the same click listener; appId, placement and host are set afterwards and feed the click
 * log.
 */
package jp.obdeTia;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

/**
 * The own-ad view: a still image or a GIF, and a tap opens the app's link.
 */
public class AdImageView extends ImageView {
    String appId;
    String placement;
    AdHost host;
    private final String link;
    private Movie movie;
    private int movieWidth, movieHeight;
    private long movieStart = 0;
    private boolean interactive = true;

    AdImageView(Context context, Drawable drawable, String link) {
        super(context);
        this.link = link;
        setImageDrawable(drawable);
        setScaleType(ScaleType.FIT_XY);
        listen();
    }

    AdImageView(Context context, Movie movie, String link) {
        super(context);
        this.link = link;
        this.movie = movie;
        listen();
    }

    private void listen() {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-interactive view ignores clicks; with host null the link still opens, just
                // without a log entry.
                if (!interactive) return;
                if (host != null) host.net.logEvent("adClick", placement, appId);
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            }
        });
    }

    void setMovieSize(int width, int height) {
        movieWidth = width;
        movieHeight = height;
    }

    void setInteractive(boolean interactive) {
        this.interactive = interactive;
        setClickable(interactive);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Without a movie, or with one of zero size, the drawable path draws instead, which also
        // avoids dividing by zero below.
        if (movie == null || movie.width() == 0 || movie.height() == 0) {
            super.onDraw(canvas);
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0) movieStart = now;
        // Elapsed time wraps at the duration so the animation loops, and a movie with no duration
        // loops every 1000 ms. Example: 2500 ms after the first frame with duration 1000, frame
        // 500 is drawn.
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        movie.setTime((int) ((now - movieStart) % duration));
        canvas.save();
        // Scales the movie's own size to the size from setMovieSize; before that call both targets
        // are 0 and the frame is drawn at zero size.
        canvas.scale((float) movieWidth / movie.width(), (float) movieHeight / movie.height());
        movie.draw(canvas, 0, 0);
        canvas.restore();
        // Asks for another draw at once, which keeps the animation running while the view is on
        // screen.
        invalidate();
    }
}
