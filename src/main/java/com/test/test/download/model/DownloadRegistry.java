/*
 * Process-wide registry of DownloadItems keyed by title, with a live map, a map of removed items
 * and a map of favorites keyed by MIME type. Items enter through addItem, which fills a missing
 * source URL and display name and stamps a rising sort order; removeItem and moveAllToRemoved
 * shift them into the removed map, which addItem consults before accepting a title. Mutators
 * synchronize on the instance, while containsItem, findFavoriteIn and the two size getters read
 * without the lock.
 */
package com.test.test.download.model;

import com.test.test.download.DownloadUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DownloadRegistry {
    private static DownloadRegistry instance = new DownloadRegistry();

    /**
     * Only addItem changes this and nothing resets it, not even clearAll, so each accepted item
     * gets a new number; the first gets 1.
     */
    private int sortCounter = 0;
    private Map<String, DownloadItem> items = new HashMap<>();
    private Map<String, DownloadItem> removedItems = new HashMap<>();
    private Map<String, DownloadItem> favorites = new HashMap<>();

    private DownloadRegistry() {
    }

    /**
     * Null titles count as absent; includePurged widens the check to removedItems.
     */
    private boolean hasItem(String title, boolean includePurged) {
        return title != null && (items.containsKey(title) || (includePurged && removedItems.containsKey(title)));
    }

    public static DownloadRegistry getInstance() {
        return instance;
    }

    private void clearRemoved() {
        removedItems.clear();
    }

    public int getCount() {
        return items.size();
    }

    /**
     * The argument is looked up as a title key in both the live and removed maps.
     */
    public boolean containsItem(String uri) {
        return hasItem(uri, true);
    }

    /**
     * Rejects a title that is live, and for non-deleted items also one in removedItems. Accepting
     * a non-deleted item empties removedItems; a rejected one leaves it as it was.
     */
    public synchronized boolean addItem(String title, DownloadItem downloadItem) {
        if (downloadItem == null) return false;
        if (hasItem(downloadItem.getTitle(), !downloadItem.isDeleted())) return false;

        // With no source URL, one is derived from the title's last path segment; if that is blank
        // too the item is refused, though setSourceUrl has already written the derived value, and
        // possibly displayName, onto it.
        if (DownloadUtils.isBlank(downloadItem.getSourceUrl())) {
            downloadItem.setSourceUrl(DownloadUtils.lastPathSegment(downloadItem.getTitle()));
            if (DownloadUtils.isBlank(downloadItem.getSourceUrl())) {
                return false;
            }
        }
        if (!downloadItem.isDeleted()) clearRemoved();

        if (downloadItem.getDisplayName() == null) downloadItem.setDisplayName(downloadItem.getSourceUrl());
        // Pre-increment: with sortCounter at 4, this item gets 5.
        downloadItem.setSortOrder(++sortCounter);
        items.put(downloadItem.getTitle(), downloadItem);

        // Keyed by MIME type, so a later favorite of the same type replaces the earlier one;
        // removeItem and clearAll leave this map alone.
        if (downloadItem.isFavorite() && downloadItem.getMimeType() != null) {
            favorites.put(downloadItem.getMimeType(), downloadItem);
        }
        return true;
    }

    public synchronized boolean removeItem(DownloadItem item) {
        // Lookup is by title, so any instance with the same title removes the stored one, which is
        // then parked in removedItems.
        if (item != null && items.containsKey(item.getTitle())) {
            DownloadItem removed = items.remove(item.getTitle());

            removedItems.put(removed.getTitle(), removed);
            return true;
        }

        return false;
    }

    public synchronized Collection<DownloadItem> getItems() {
        // Snapshot copy in hash order; sort with the items' compareTo to get insertion order.
        return new ArrayList<>(items.values());
    }

    public synchronized void clearAll() {
        items.clear();
        removedItems.clear();
    }

    public synchronized void moveAllToRemoved() {
        if (!items.isEmpty()) {
            // Removed entries with the same title are overwritten by the live ones.
            removedItems.putAll(items);
            items.clear();
        }
    }

    public DownloadItem findFavoriteIn(String delimitedString) {
        Set<String> mimeTypes = favorites.keySet();
        String match = null;

        if (mimeTypes != null) {
            for (String mime : mimeTypes) {
                // Plain substring test: favorite video/mp4 matches text/html,video/mp4. With
                // several matches the winner depends on hash-map order, and a null argument throws
                // once any favorite exists.
                if (delimitedString.contains(mime)) {
                    match = mime;
                    break;
                }
            }
        }

        return match != null ? favorites.get(match) : null;
    }

    public int getSize() {
        return items.size();
    }

    /**
     * Linear scan of live items; null or a number not assigned returns null.
     */
    public synchronized DownloadItem findBySortOrder(Integer sortOrder) {
        Collection<DownloadItem> items = this.items.values();

        if (!DownloadUtils.isEmptyCollection(items)) {
            for (DownloadItem item : items) {
                if (item.getSortOrder().equals(sortOrder))
                    return item;
            }
        }

        return null;
    }
}
