package jp.obdeTia;

import java.util.HashMap;
import java.util.List;

/**
 * One of the maker's own apps to advertise, with an image for each banner size it has.
 */
public class AdEntry {
    public final String appId;
    public final String link;
    private final HashMap<Integer, String> exts = new HashMap<>();
    private final HashMap<Integer, Integer> sizes = new HashMap<>();
    private final HashMap<Integer, String> labels = new HashMap<>();

    public AdEntry(String appId, String link) {
        this.appId = appId;
        this.link = link;
    }

    /**
     * ext is "png" or "gif"; a cacheSize of -1 means the image is not kept in the file cache.
     */
    public AdEntry setImage(int bannerSize, String ext, int cacheSize, String label) {
        exts.put(bannerSize, ext);
        sizes.put(bannerSize, cacheSize);
        labels.put(bannerSize, label);
        return this;
    }

    public String getExt(int bannerSize) {
        return exts.get(bannerSize);
    }

    public int getSize(int bannerSize) {
        return sizes.containsKey(bannerSize) ? sizes.get(bannerSize) : -1;
    }

    public String getLabel(int bannerSize) {
        return labels.get(bannerSize);
    }

    public static AdEntry findByAppId(List<AdEntry> list, String appId) {
        for (AdEntry e : list) {
            if (e.appId.equals(appId)) return e;
        }
        return null;
    }
}
