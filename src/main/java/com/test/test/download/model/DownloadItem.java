/*
 * Mutable model for one downloadable entry, held by DownloadRegistry under its title. Equality and
 * hash code come from the title alone, while natural ordering comes from sortOrder, which the
 * registry assigns on insertion. Some setters cascade: setting a source URL fills a missing
 * display name, and setting a parent copies its display name and source URL over the item's own.
 */
package com.test.test.download.model;

import com.test.test.download.DownloadUtils;

public class DownloadItem implements Comparable<DownloadItem> {

    private String title;
    private String uri;
    private String fileName;
    private String description = "";
    private String sourceUrl;
    private String displayName;
    private String savePath;
    private String mimeType;

    /**
     * 0 until the registry assigns a positive counter value; compareTo sorts ascending on it.
     */
    private Integer sortOrder = 0;
    /**
     * Starts at 100 and changes only through setProgress.
     */
    private Integer progress = 100;
    private Integer index;

    private boolean playable = false;
    private boolean paused = false;
    private boolean favorite = false;
    private boolean deleted = false;

    private DownloadItem parent;

    public DownloadItem(String displayName, String savePath) {
        this.displayName = displayName;
        this.savePath = savePath;
    }

    public void setProgress(Integer progress) {
        this.progress = progress;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public DownloadItem() {
    }

    @Override
    public int compareTo(DownloadItem o) {
        return sortOrder.compareTo(o.getSortOrder());
    }

    public String getTitle() {
        return title;
    }

    /**
     * A uri that DownloadUtils.isBlank reports blank reads back as the empty string.
     */
    public String getUri() {
        return DownloadUtils.isBlank(uri) ? "" : uri;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public boolean equals(Object obj) {
        // Two items are equal when their titles match, so title must be set first or
        // getTitle().equals throws; any other argument type falls back to identity comparison.
        return obj instanceof DownloadItem ? getTitle().equals(((DownloadItem) obj).getTitle()) : super.equals(obj);
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public boolean hasSourceUrl() {
        return !DownloadUtils.isBlank(sourceUrl);
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public DownloadItem getParent() {
        return parent;
    }

    @Override
    public int hashCode() {
        // Hashes the title to agree with equals; a null title throws here as well.
        return getTitle().hashCode();
    }

    public Integer getProgress() {
        return progress;
    }

    public Integer getIndex() {
        return index;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getSavePath() {
        return savePath;
    }

    public String getMimeType() {
        return mimeType;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isPlayable() {
        return playable;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public String toString() {
        // StringBuilder rejects a null displayName, so one must be set before printing; a null
        // title prints as the text null.
        return new StringBuilder(displayName).append("\n").append(title).toString();
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;

        // Only a missing display name is filled: new DownloadItem() then setSourceUrl("a.mp4")
        // gives displayName a.mp4, while an existing name stays.
        if (displayName == null)
            displayName = sourceUrl;
    }

    public void setPlayable(boolean playable) {
        this.playable = playable;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setParent(DownloadItem parent) {
        this.parent = parent;

        // A null parent leaves displayName and sourceUrl as they were; a non-null one overwrites
        // both, bypassing setSourceUrl.
        if (parent != null) {
            displayName = parent.getDisplayName();
            sourceUrl = parent.getSourceUrl();
        }
    }
}
