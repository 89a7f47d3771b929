/*
 * Fixed download folder under the public Movies directory, given as an absolute path and as a path
 * relative to the storage root, both computed once at class load.
 */
package com.test.test.download.model;

import android.os.Environment;

public class StoragePaths {
    public static final String absoluteDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/mediavault";
    public static final String relativeDirectory = Environment.DIRECTORY_MOVIES + "/mediavault";
}
