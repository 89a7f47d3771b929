/*
 * Static helpers for the download feature: blank and empty checks, byte-size text, URL and path
 * parsing, MediaStore query columns and sort order, fixed feature switches, and key strings read
 * from the LocalizedLabels singleton. The only state is static fields, and none of the methods
 * change them. Most parsing helpers catch any Throwable and return a fallback (null, an empty
 * string or the input) instead of throwing. containsAnyTerm and the key getters read
 * LocalizedLabels.getInstance() on every call, so that instance must be ready before they run.
 */
package com.test.test.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.test.test.download.model.LocalizedLabels;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

public class DownloadUtils {

    /**
     * Two fixed decimals, so formatSize gives text such as "1.50 KB" or "3.00 MB".
     */
    private static DecimalFormat sizeFormat = new DecimalFormat("0.00");

    /**
     * Float divisors make the division in formatSize floating point, so a long size keeps its
     * fraction instead of being truncated.
     */
    private static float bytesPerKb = 1024F;
    private static float bytesPerMb = 1024F * 1024F;

    /**
     * String.format templates; this one takes three %s arguments and the two below take one and
     * two.
     */
    public static String doneWithSizeFormat = "%s %s done (File Size : %s)";
    public static String plainFormat = "%s";
    public static String doneFormat = "%s %s done";

    /**
     * Image query projection used before Android Q; getColumns picks between this and
     * columnsWithOwner.
     */
    public static String[] legacyColumns = new String[] {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.TITLE,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.SIZE
    };

    /**
     * Same projection plus OWNER_PACKAGE_NAME, a column that exists only from API 29, so it must
     * not be queried on older devices.
     */
    public static String[] columnsWithOwner = new String[] {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.TITLE,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.OWNER_PACKAGE_NAME
    };

    /**
     * ORDER BY clause that lists the newest row ids first.
     */
    private static String sortOrder = "_id desc";

    public static final Pattern ipAddressPattern = Pattern.compile(
            "^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$");

    /**
     * Check if the string is blank or no
     * @param stringToTest as the text to test
     * @return boolean as result
     */
    public static boolean isBlank(String stringToTest){
        // trim() makes whitespace-only text, such as "   ", count as blank.
        return stringToTest == null || stringToTest.trim().length() <= 0;
    }

    /**
     * Check if the collection is empty or no
     * @param collectionToTest as the collection object
     * @return boolean as result
     */
    public static boolean isEmptyCollection(Collection<?> collectionToTest){
        return collectionToTest == null || collectionToTest.size() <= 0;
    }

    /**
     * Checks if the text contains any identification term
     * @param stringToTest as the text to test
     * @return boolean as the result
     */
    public static boolean containsAnyTerm(String stringToTest){
        // stringToTest must not be null. Each of the nine keys is fetched again on every call, and
        // the first substring hit returns true.
        return stringToTest.contains(getHostKeyA()) || stringToTest.contains(getHostKeyB())
                || stringToTest.contains(getHostKeyC()) || stringToTest.contains(getHostKeyD())
                || stringToTest.contains(getHostKeyE()) || stringToTest.contains(getHostKeyF())
                || stringToTest.contains(getSizeKey()) || stringToTest.contains(getPathKey())
                || stringToTest.contains(getNameKey());
    }

    public static boolean isDisabled(){
        return false;
    }

    /**
     * Downloads go to the app's own engine; the system DownloadManager path is the external mode.
     */
    public static boolean isExternalDownloadMode(){
        return false;
    }

    public static boolean isAdsEnabled(){
        return true;
    }

    /**
     * Videos of the blocked site are never downloaded.
     */
    public static boolean isDownloadAllowed(String url){
        // A null URL is never allowed. Otherwise the URL is allowed unless it contains,
        // case-sensitively, a domain listed in SupportedSite.
        return url != null && !SupportedSite.containsSiteName(url);
    }

    public static String formatSize(long size) {
        String retSize = "";
        // Anything under 1 MB is shown in KB: 1536 gives 1.5, so "1.50 KB"; 3145728 gives "3.00
        // MB"; 0 gives "0.00 KB".
        if ( size < bytesPerMb ) {
            retSize = sizeFormat.format(size / bytesPerKb) + " KB";
        } else {
            retSize = sizeFormat.format(size / bytesPerMb) + " MB";
        }
        return retSize;
    }

    public static String formatSizeString(String sizeString) {
        String retSize = "";
        if(DownloadUtils.isBlank(sizeString)){
            return retSize;
        }

        try {
            // Text that is not an int, or is out of int range, throws and ends with ""; zero or
            // negative also gives "", while "2048" gives "2.00 KB".
            int size = Integer.parseInt(sizeString);

            if(size <= 0){
                return retSize;
            }

            return formatSize(size);
        } catch (Throwable e) {
            // silent fail
        }

        return retSize;
    }

    public static String getHost(String urlString) {
        String host = null;
        try {
            Uri fileUri = Uri.parse(urlString);
            // getHost is null for a URL without an authority, such as a bare path.
            host = fileUri.getHost();
        } catch (Throwable e) {

        }
        return host;
    }

    public static String stripIdPrefix(String input) {
        String output = input;
        try {
            // Takes the last path name, then drops everything up to and including the first
            // underscore: "/a/b/12_clip.mp4" gives "clip.mp4". With no underscore, indexOf returns
            // -1 and the whole name is kept. A null input throws inside the try, so null is
            // returned.
            File urlFile = new File(input);
            output = urlFile.getName();
            output = output.substring(output.indexOf('_') + 1);
        } catch (Throwable e) {
            // Silent fail
        }
        return output;
    }

    public static String[] getColumns() {
        String[] columns = legacyColumns;
        // Q is API 29, the first level with OWNER_PACKAGE_NAME.
        if (android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
            columns = columnsWithOwner;
        }
        return columns;
    }

    public static String getSortOrder(){
        return sortOrder;
    }

    public static String lastPathSegment(String urlString) {
        String lastPathSegment = null;
        try {
            Uri fileUri = Uri.parse(urlString);
            if(fileUri != null){
                lastPathSegment = fileUri.getLastPathSegment();
            }
        } catch (Throwable e) {
            // silent fail
        }
        return lastPathSegment;
    }

    /**
     * Each key getter below returns a fixed numbered label from LocalizedLabels; the mapping is
     * known only through these methods.
     */
    public static String getPrimaryIdKey(){
        return LocalizedLabels.getInstance().getLabel13();
    }

    public static String getSecondaryIdKey(){
        return LocalizedLabels.getInstance().getLabel1();
    }

    public static String getDurationKey(){
        return LocalizedLabels.getInstance().getLabel10();
    }

    public static String getTitleKey(){
        return LocalizedLabels.getInstance().getLabel11();
    }

    public static String getSizeKey(){
        return LocalizedLabels.getInstance().getLabel12();
    }

    public static String getPathKey(){
        return LocalizedLabels.getInstance().getLabel16();
    }

    public static String getNameKey(){
        return LocalizedLabels.getInstance().getLabel17();
    }

    public static String getHostKeyA(){
        return LocalizedLabels.getInstance().getLabel2();
    }

    public static String getHostKeyB(){
        return LocalizedLabels.getInstance().getLabel3();
    }

    public static String getHostKeyC(){
        return LocalizedLabels.getInstance().getLabel4();
    }

    public static String getHostKeyD(){
        return LocalizedLabels.getInstance().getLabel5();
    }

    public static String getHostKeyE(){
        return LocalizedLabels.getInstance().getLabel6();
    }

    public static String getHostKeyF(){
        return LocalizedLabels.getInstance().getLabel7();
    }

    public static String getAudioKey(){
        return LocalizedLabels.getInstance().getLabel8();
    }

    public static String getMimeKey(){
        return LocalizedLabels.getInstance().getLabel9();
    }

    public static boolean isNougatOrLater(){
        // N is API 24.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N;
    }

    public static boolean isActivityAlive(Activity activity){
        boolean isAlive = activity != null && !activity.isFinishing();
        // Activity.isDestroyed() exists only from API 17, so older devices rely on isFinishing()
        // alone.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            isAlive = isAlive && !activity.isDestroyed();
        }

        return isAlive;
    }

    public static boolean isHttpUrl(String url){
        boolean isUrl = false;

        if(url == null){
            return isUrl;
        }

        isUrl = url.startsWith("http") || url.startsWith("https") || url.startsWith("HTTPS")
                || url.startsWith("HTTP");
        return isUrl;
    }

    public static boolean canResolveIntent(Context context, Intent intent){
        boolean canResolve = false;
        try {
            PackageManager packageManager = context.getPackageManager();
            // MATCH_DEFAULT_ONLY keeps only activities with CATEGORY_DEFAULT, the ones an implicit
            // startActivity can reach. A null context or any other failure yields false.
            List<ResolveInfo> list = packageManager.queryIntentActivities(
                    intent, PackageManager.MATCH_DEFAULT_ONLY);
            canResolve = list.size() > 0;
        } catch (Throwable e) {
            // silent fallback
        }
        return canResolve;
    }
}
