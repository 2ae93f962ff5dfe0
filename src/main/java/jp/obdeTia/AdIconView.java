package jp.obdeTia;

import android.view.MotionEvent;
import android.view.View;

/**
 * A transparent view over an icon ad: it logs a tap and lets it through to the icon below.
 */
class AdIconView extends View {
    private final AdHost host;
    private final String type, title, name;

    AdIconView(AdHost host, String type, String title, String name) {
        super(host.activity);
        this.host = host;
        this.type = type;
        this.title = title;
        this.name = name;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            host.net.logEvent(type, title, name);
        }
        return false;
    }
}
