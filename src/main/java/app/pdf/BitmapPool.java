/*
 * Keeps two priority queues of bitmap entries ordered by usage, plus an entry list, and caps the
 * queues' combined size at 120. trimPool holds the shared lock while it polls the lowest-usage
 * entries, from the secondary queue first, and recycles each bitmap it removes. findEqual looks up
 * an equal entry in a given queue.
 */
package app.pdf;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

public class BitmapPool {
    public final Object lock = new Object();
    private final int maxCount = 120;
    public final PriorityQueue<BitmapCache.BitmapEntry> primaryQueue;
    public final PriorityQueue<BitmapCache.BitmapEntry> secondaryQueue;
    public final List<BitmapCache.BitmapEntry> entries;
    public final void trimPool() {
        synchronized(lock) {
            // Loops while the total is 120 or more, so 125 entries lose 6 and leave 119. The
            // primary queue is polled only once the secondary queue is empty.
            while(((primaryQueue.size() + secondaryQueue.size()) >= maxCount) && (!secondaryQueue.isEmpty())) {
                BitmapCache.BitmapEntry e = secondaryQueue.poll();
                e.bitmap.recycle();
            }
            while(((primaryQueue.size() + secondaryQueue.size()) >= maxCount) && (!primaryQueue.isEmpty())) {
                BitmapCache.BitmapEntry e = primaryQueue.poll();
                e.bitmap.recycle();
            }
        }
    }

    public BitmapPool() {
        Comparator c = new BitmapEntryComparator();
        primaryQueue = new PriorityQueue<>(maxCount, c);
        secondaryQueue = new PriorityQueue<>(maxCount, c);
        entries = new ArrayList<>();
    }

    /**
     * Iterates in the queue's internal order, not priority order, and returns the first equal
     * entry or null.
     */
    public static BitmapCache.BitmapEntry findEqual(PriorityQueue<BitmapCache.BitmapEntry> bq, BitmapCache.BitmapEntry b) {
        Iterator<BitmapCache.BitmapEntry> it = bq.iterator();
        while(it.hasNext()) {
            BitmapCache.BitmapEntry entry = it.next();
            if(entry.equals(b)) return entry;
        }
        return null;
    }
    public static class BitmapEntryComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            BitmapCache.BitmapEntry b1 = (BitmapCache.BitmapEntry) o1;
            BitmapCache.BitmapEntry b2 = (BitmapCache.BitmapEntry)o2;
            // Orders by ascending usage, so each queue's head is its least-used entry.
            if(b1.usage == b2.usage) {
                return 0;
            } else {
                return (b1.usage > b2.usage)? 1 : -1;
            }
        }
    }
}
