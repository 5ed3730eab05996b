/*
 * Caches rendered page parts and thumbnails for the view, building on BitmapPool's lock, queues,
 * entries and findEqual. Page parts are guarded by lock and thumbnails by the entries list itself,
 * so each method takes only the monitor of what it touches. newSet demotes every current part, and
 * upPartIfContained promotes any part asked for again, so after a render pass secondaryQueue holds
 * only the parts the new set did not need.
 */
package app.pdf;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * The view's cache of rendered parts. primaryQueue holds the parts of the current set, and
 * secondaryQueue those of earlier sets, which are recycled first. entries holds the thumbnails.
 */
public class TileCache extends BitmapPool {

    /**
     * Starts a new set: every current part becomes an earlier one until it is asked for again.
     */
    public void newSet() {
        synchronized (lock) {
            secondaryQueue.addAll(primaryQueue);
            primaryQueue.clear();
        }
    }

    /**
     * True when the part is cached. An earlier part moves back into the current set with the new
     * usage.
     */
    public boolean upPartIfContained(int page, RectF bounds, int usage) {
        // The probe has no bitmap; it is built only to be matched by findEqual against the stored
        // entries.
        PagePart part = new PagePart(page, null, bounds, false, 0);
        synchronized (lock) {
            BitmapCache.BitmapEntry found = findEqual(secondaryQueue, part);
            if (found != null) {
                secondaryQueue.remove(found);
                found.usage = usage;
                primaryQueue.offer(found);
                return true;
            }
            // A part already in the current set keeps its old usage; only a promoted part takes
            // the new one.
            return findEqual(primaryQueue, part) != null;
        }
    }

    public boolean containsThumbnail(int page, RectF bounds) {
        // The probe has the thumbnail flag set, and the match is decided by contains, that is, by
        // equals between the stored entries and this probe.
        PagePart part = new PagePart(page, null, bounds, true, 0);
        synchronized (entries) {
            return entries.contains(part);
        }
    }

    /**
     * Earlier parts come first, so current ones are drawn over them.
     */
    public List<BitmapCache.BitmapEntry> getPageParts() {
        synchronized (lock) {
            // A copy is returned, so callers can iterate it while other threads change the queues.
            List<BitmapCache.BitmapEntry> parts = new ArrayList<>(secondaryQueue);
            parts.addAll(primaryQueue);
            return parts;
        }
    }

    public List<BitmapCache.BitmapEntry> getThumbnails() {
        synchronized (entries) {
            return new ArrayList<>(entries);
        }
    }

    public void recycle() {
        synchronized (lock) {
            // getPageParts takes lock again; Java monitors are reentrant, so this nested call does
            // not block.
            for (BitmapCache.BitmapEntry part : getPageParts()) {
                part.bitmap.recycle();
            }
            // The queues are cleared only after every bitmap has been recycled, so no entry is
            // left behind holding a recycled bitmap.
            primaryQueue.clear();
            secondaryQueue.clear();
        }
        // Thumbnails are released under their own monitor, after the page-part lock has been let
        // go.
        synchronized (entries) {
            for (BitmapCache.BitmapEntry part : entries) {
                part.bitmap.recycle();
            }
            entries.clear();
        }
    }
}
