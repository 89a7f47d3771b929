/*
 * Hands a file to another app to view or share it, either as a given Uri or as a path turned into
 * a content Uri through a FileProvider. Each route grants read permission on the Uri, sets the
 * MIME type reported by the ContentResolver, and checks that some activity can handle the intent
 * before starting it. When none can, or any step throws, a short toast is shown instead and
 * nothing propagates.
 */
package com.test.test.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import java.io.File;

public class FileIntents {

    public static void openFile(Context context, Uri fileUri) {
        openUriWithAction(Intent.ACTION_VIEW, context, fileUri);
    }

    public static void openFileFromPath(Context context, String fullPath) {
        openPathWithAction(Intent.ACTION_VIEW, context, fullPath);
    }

    private static void openUriWithAction(String action, Context context, Uri fileUri) {
        try {
            Intent viewIntent = new Intent(action);
            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // getType can return null for a Uri the resolver does not know, leaving the intent
            // without a MIME type.
            viewIntent.setDataAndType(fileUri, context.getContentResolver().getType(fileUri));
            // Checking resolution first avoids ActivityNotFoundException when no app handles the
            // type.
            if (viewIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(viewIntent);
            } else {
                Toast.makeText(context, "Unable to open file",
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception exception) {
            Toast.makeText(context, "Unable to open file", Toast.LENGTH_SHORT).show();
        }
    }

    private static void openPathWithAction(String action, Context context, String fullPath) {
        try {
            Intent viewIntent = new Intent(action);
            // getUriForFile throws IllegalArgumentException when the path is outside the roots
            // configured for this authority; that is caught below and shown as a toast.
            Uri uri = FileProvider.getUriForFile(context, "com.snowwhiteapps.downloader.provider", new File(fullPath));
            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            viewIntent.setDataAndType(uri, context.getContentResolver().getType(uri));
            if (viewIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(viewIntent);
            } else {
                Toast.makeText(context, "Unable to open file",
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception exception) {
            Toast.makeText(context, "Unable to open file", Toast.LENGTH_SHORT).show();
        }
    }

    public static void shareUri(Activity activity, Uri uri){
        try {
            // ShareCompat builds a send intent carrying the Uri as its stream; the next line adds
            // the MIME type.
            Intent i = ShareCompat.IntentBuilder.from(activity).setStream(uri).getIntent();
            i.setDataAndType(uri, activity.getContentResolver().getType(uri));
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (i.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(i);
            } else {
                Toast.makeText(activity, "Unable to share file",
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception exception) {
            Toast.makeText(activity, "Unable to share file", Toast.LENGTH_SHORT).show();
        }
    }

    public static void sharePath(Activity activity, String path){
        try {
            Uri uri = FileProvider.getUriForFile(activity, "com.snowwhiteapps.downloader.provider", new File(path));
            // shareUri handles its own failures, so this catch only covers building the Uri.
            shareUri(activity, uri);
        } catch (Exception exception) {
            Toast.makeText(activity, "Unable to share file", Toast.LENGTH_SHORT).show();
        }
    }

}
