/*
 * Sends remove and retry commands for a download id to DownloadService as start intents, putting
 * the id and action under the keys that handleIntent reads. On Android O and later it uses
 * startForegroundService, which the service answers by calling startForeground in onCreate.
 */
package com.test.test.v1.downloader.service;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class DownloadServiceController {
  public static void removeDownload(Context context, long id) {
    Intent intent = new Intent(context, DownloadService.class);
    intent.putExtra("swa.vds.service.param.id", id);
    intent.putExtra(DownloadService.ACTION_KEY, DownloadService.ACTION_REMOVE);
    startServiceCommand(context, intent);
  }

  public static void retryDownload(Context context, long id) {
    Intent intent = new Intent(context, DownloadService.class);
    intent.putExtra("swa.vds.service.param.id", id);
    intent.putExtra(DownloadService.ACTION_KEY, DownloadService.ACTION_RETRY);
    startServiceCommand(context, intent);
  }

  private static void startServiceCommand(Context context, Intent intent) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.startForegroundService(intent);
    } else {
      context.startService(intent);
    }
  }
}
