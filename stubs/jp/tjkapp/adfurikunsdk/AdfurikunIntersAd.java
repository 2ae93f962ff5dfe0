// Stand-in for the Adfurikun SDK (not rebuilt here): only the members this library calls.
// Settings are numbered in the order they are added for one activity. showIntersAd opens a
// Dialog with the setting's title and buttons: the custom button (when not empty) reports a
// custom close, the other button a close.
package jp.tjkapp.adfurikunsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;

public class AdfurikunIntersAd {
    private static Activity owner;
    private static final ArrayList<String[]> settings = new ArrayList<>();

    public static void addIntersAdSetting(Activity activity, String appId, String title, int frequency, int max,
                                          String button, String customButton) {
        if (activity != owner) {
            settings.clear();
            owner = activity;
        }
        settings.add(new String[]{title, button, customButton});
    }

    public static boolean isLoadFinished(int index) {
        return index >= 0 && index < settings.size();
    }

    public static void showIntersAd(Activity activity, final int index, final OnAdfurikunIntersAdFinishListener listener) {
        String[] setting = settings.get(index);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(setting[0])
                .setPositiveButton(setting[1], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.onAdfurikunIntersAdClose(index);
                    }
                });
        if (setting[2] != null && !setting[2].isEmpty()) {
            builder.setNegativeButton(setting[2], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) listener.onAdfurikunIntersAdCustomClose(index);
                }
            });
        }
        builder.show();
    }

    public static void adfurikunIntersAdFinalizeAll() {
        settings.clear();
        owner = null;
    }
}
