package jp.obdeTia;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses the own ad to show next.
 */
class AdPicker {
    /**
     * placement is "banner" + size. Only entries with an image for that size (and the targetTag
     * app, when one is given) take part; countA + countB turns through them.
     */
    static AdEntry pick(AdHost host, List<AdEntry> list, int countA, int countB, String placement, String targetTag) {
        int size = NetHelper.toInt(placement.replace("banner", ""));
        ArrayList<AdEntry> fits = new ArrayList<>();
        for (AdEntry e : list) {
            if (e.getExt(size) == null) continue;
            if (targetTag != null && !targetTag.equals(e.appId)) continue;
            fits.add(e);
        }
        if (fits.isEmpty()) return null;
        return fits.get((countA + countB) % fits.size());
    }
}
