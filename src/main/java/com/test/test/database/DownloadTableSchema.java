/*
 * Holds the CREATE TABLE statement that DatabaseHelper runs in onCreate; DownloadInfoDao uses only
 * its downloadId and status columns.
 */
package com.test.test.database;

public class DownloadTableSchema {
    public static String CREATE_TABLE = "CREATE TABLE videoDownloadInfo(id INTEGER PRIMARY KEY,downloadId INTEGER,status INTEGER,timestamp TEXT, description TEXT, localfilename TEXT, localdownloadUri TEXT, localfinalUri TEXT, mediaproviderui TEXT, mediatype TEXT, reason TEXT, sizeInBytes TEXT, uri TEXT)";
}
