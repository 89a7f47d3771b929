/*
 * Lists domains whose URLs isDownloadAllowed refuses; containsSiteName matches case-sensitive
 * substrings and throws on null.
 */
package com.test.test.download;

public enum  SupportedSite {

    YOU_TUBE("youtube"),


    ;

    private String domain;

    SupportedSite(String domain) {
        this.domain = domain;
    }

    public static boolean containsSiteName(String name) {
        for (SupportedSite ext : values()) {
            if (name.contains(ext.domain)) {
                return true;
            }
        }

        return false;
    }
}
