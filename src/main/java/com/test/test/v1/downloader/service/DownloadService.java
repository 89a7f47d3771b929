/*
 * Runs downloads as a foreground service. Each start intent is turned into a numbered action and
 * queued on a ServiceHandler tied to its own HandlerThread, so commands run one at a time in
 * arrival order. The handler stores new requests, starts, pauses and removes tasks through the
 * shared DownloadEnvironment's cache and manager, and it records the latest startId for each
 * download id. The service also listens to manager progress: statuses -900, 902, 903, 904 and 905
 * return as an action-6 message. The handler stops the service once no recorded command is active
 * and the cache has no active requests.
 */
package com.test.test.v1.downloader.service;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.snowwhiteapps.downloader.R;
import com.test.test.MainActivity;
import com.test.test.cache.CacheFileUtils;
import com.test.test.cache.DownloadEnvironment;
import com.test.test.media.download.model.DownloadItem;
import com.test.test.media.download.model.DownloadRequest;
import com.test.test.media.download.model.DownloadType;
import com.test.test.download.thread.DownloadCallable;
import com.test.test.download.thread.ProgressListener;
import com.test.test.v1.downloader.activity.InProgressActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadService extends Service implements ProgressListener {
    /**
     * Serves both as the extra key under which the action string travels and as the prefix of each
     * action value, for example ACTION_KEY plus ".pause".
     */
    public static String ACTION_KEY = "swa.vds.service.action";
    public static String ACTION_DOWNLOAD = ACTION_KEY + ".download";
    public static String ACTION_RESUME = ACTION_KEY + ".resume";
    public static String ACTION_PAUSE = ACTION_KEY + ".pause";
    public static String ACTION_REMOVE = ACTION_KEY + ".remove";
    public static String ACTION_RETRY = ACTION_KEY + ".retry";

    private ServiceHandler serviceHandler;
    private HandlerThread handlerThread;
    private DownloadEnvironment environment;

    private String channelId="swa.vds.service.channel.02";
    private String channelGroupId="swa.vds.service.channel.group.02";
    /**
     * Shared by startForeground and notify, so the end message in stopForegroundNotification
     * replaces the foreground notification instead of adding a second one.
     */
    private int notificationId=1;
    private NotificationManager notificationManager;
    NotificationChannel notificationChannel=null;
    NotificationCompat.Builder notificationBuilder=null;

    /**
     * The channel is created first because on Android O and later a notification needs an existing
     * channel. The builder is kept in a field so stopForegroundNotification can rewrite its text
     * later.
     */
    private void startForegroundNotification(String title,String message){
        createNotificationChannel();
        notificationBuilder=buildNotification(title,message);
        startForeground(notificationId,notificationBuilder.build());
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel(){
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O) return;

        // If the channel already exists, the method returns early, so the group and the channel
        // are created only once per install.
        notificationChannel=notificationManager.getNotificationChannel(channelId);

        if(notificationChannel!=null){
            return;
        }

        notificationChannel = new NotificationChannel(channelId, getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW);
        // Configure the notification channel.
        notificationChannel.setDescription(getString(R.string.channel_description));
        notificationManager.createNotificationChannelGroup(new NotificationChannelGroup(channelGroupId,getString(R.string.group_name)));
        notificationChannel.setGroup(channelGroupId);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    private NotificationCompat.Builder buildNotification(String title,String message){
        NotificationCompat.Builder builder=new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(false);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            builder.setChannelId(channelId);
        }

        // Tapping the notification opens InProgressActivity with MainActivity below it in the back
        // stack.
        PendingIntent contentIntent = buildContentIntent(InProgressActivity.class);
        builder.setContentIntent(contentIntent);

        return builder;
    }

    private PendingIntent buildContentIntent(Class activityClass) {
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Intent activityIntent = new Intent(this, activityClass);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // intents each time a notification is built.
        return PendingIntent.getActivities(this, 0, new Intent[]{mainIntent,activityIntent}, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void handleIntent(final Intent intent,int flags, final int startId) {
        // Parsing runs on the handler thread, and the resulting message joins the same queue
        // behind it, so commands keep the order in which onStartCommand received them.
        serviceHandler.post(new Runnable() {
            @Override
            public void run() {
                if (intent == null || intent.getExtras() == null) {
                    // A null intent, which START_STICKY restarts deliver, becomes action 7 with id
                    // 0.
                    sendTaskMessage(0, startId, 7);
                } else {
                    String action = intent.getExtras().getString(DownloadService.ACTION_KEY);
                    // Without an action string no message is queued, so this startId is never
                    // recorded and plays no part in stopServiceIfIdle.
                    if(action==null) return;

                    if (action.equals(ACTION_DOWNLOAD)) {
                        String url = intent.getExtras().getString("swa.vds.service.param.url");
                        String uri = intent.getExtras().getString("swa.vds.service.param.path");
                        String title = intent.getExtras().getString("swa.vds.service.param.title");
                        String filename = intent.getExtras().getString("swa.vds.service.param.filename");

                        Bundle data = new Bundle();
                        data.putString("swa.vds.service.param.url", url);
                        data.putString("swa.vds.service.param.path", uri);
                        data.putString("swa.vds.service.param.title", title);
                        data.putString("swa.vds.service.param.filename", filename);
                        data.putInt("startId", startId);
                        // The startId is carried in the bundle so the handler can record it
                        // against the new id once the request is inserted.
                        postMessage(1, data);
                    } else if (action.equals(ACTION_RESUME)) {
                        sendTaskMessage(intent.getExtras().getLong("swa.vds.service.param.id"), startId, 3);
                    } else if (action.equals(ACTION_PAUSE)) {
                        sendTaskMessage(intent.getExtras().getLong("swa.vds.service.param.id"), startId, 2);
                    } else if (action.equals(ACTION_REMOVE)) {
                        sendTaskMessage(intent.getExtras().getLong("swa.vds.service.param.id"), startId, 5);
                    } else if (action.equals(ACTION_RETRY)) {
                        sendTaskMessage(intent.getExtras().getLong("swa.vds.service.param.id"), startId, 4);
                    }
                }
            }
        });
    }

    private void handleTaskEvent(long id, int status, int progress, long downloaded, long total, int errorCode, String fileName) {
        switch (status) {
            case -900:
            case 902:
            case 904:
            case 905:
                // These statuses end a task and queue action 6 with startId 0. That value is never
                // recorded, because case 6 does not call recordStartId.
                sendTaskMessage(id, 0, 6);
                break;
            // 903: download complete
            case 903:
                // The file is scanned before the end message is queued, so a completed download is
                // handed to the media scanner even if the service stops right afterwards.
                scanMediaFile(id, fileName);
                sendTaskMessage(id, 0, 6);
                break;
            default:
                break;
        }
    }

    private void sendTaskMessage( long id
                                 ,int startId
                                 ,int action
    ) {
        Bundle data = new Bundle();
        data.putLong("swa.vds.service.param.id", id);
        data.putInt("startId", startId);
        postMessage(action, data);
    }

    private void stopForegroundNotification(){
        String title=getString(R.string.download_service_title);
        String message=getString(R.string.download_service_end_details);
        // If no notification was built yet, one is started with the end text. Otherwise the
        // existing builder is updated and reposted under the same id.
        if(notificationBuilder==null){
            startForegroundNotification(title,message);
        }else{
            notificationBuilder.setContentTitle(title).setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            notificationManager.notify(notificationId, notificationBuilder.build());
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // STOP_FOREGROUND_DETACH on N and later, and false on older versions, both leave
                // the notification on screen after the service leaves the foreground, so the end
                // message stays visible.
                stopForeground(STOP_FOREGROUND_DETACH);
            } else {
                stopForeground(false);
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public void onProgress(final long id, int status, int progress, long downloaded, long total, int errorCode, String fileName) {
        handleTaskEvent(id, status, progress, downloaded, total, errorCode, fileName);
    }

    protected boolean isMediaScanEnabled() {
        return true;
    }

    protected void scanMediaFile(final long id, final String filename) {
        // Always true here. When it returns false, the gallery flag for the id is updated in the
        // cache instead of scanning. The scan passes no MIME types and no callback.
        if (isMediaScanEnabled()) {
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{filename}, null, null);
        } else {
            environment.getCache().updateGallery(id, 0);
        }
    }

    public void postMessage(int what, Bundle data) {
        if (serviceHandler != null) {
            // obtainMessage leaves what at 0 and the action goes in arg1, so every queued message
            // has what 0. That is what hasMessages(0) in stopServiceIfIdle relies on. Messages are
            // dropped while serviceHandler is still null.
            Message msg = serviceHandler.obtainMessage();
            msg.arg1 = what;
            msg.setData(data);
            serviceHandler.sendMessage(msg);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String title=getString(R.string.download_service_title);
        String message=getString(R.string.download_service_start_details);
        // The foreground notification is started before anything else, as a service started
        // through startForegroundService on Android O and later must call startForeground
        // promptly.
        startForegroundNotification(title,message);

        handlerThread = new HandlerThread("swaHandlerThread", 9);
        // The thread must be started before getLooper is called below, or no looper would exist
        // for the handler.
        handlerThread.start();

        environment = DownloadEnvironment.getInstance(getApplicationContext());
        serviceHandler = new ServiceHandler(handlerThread.getLooper(), this, environment);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Registered last, once serviceHandler exists. Before that, postMessage would drop the
        // action-6 messages that progress events produce.
        environment.getManager().addListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is removed before cancelAll, so status events raised by cancelling tasks no
        // longer reach this service's onProgress.
        environment.getManager().removeListener(this);
        environment.getManager().cancelAll();
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread.interrupt();
        }

        stopForegroundNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("startId",String.valueOf(startId));
        // On Android P and later the foreground notification is restarted with the start text on
        // every command, which also replaces an end message left from an earlier run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String title=getString(R.string.download_service_title);
            String message=getString(R.string.download_service_start_details);
            startForegroundNotification(title,message);
        }
        handleIntent(intent, flags, startId);
        // START_STICKY lets the system recreate the service with a null intent, which handleIntent
        // maps to action 7.
        return START_STICKY;
    }

    /**
     * Runs on the HandlerThread's looper, so tasks and taskOrder are only read or changed from
     * that one thread. The service is held weakly; each message is skipped once the service has
     * been collected.
     */
    private static class ServiceHandler extends Handler {

        private static class TaskState {
            private int startId;
            private boolean active;

            TaskState(int startId, boolean active) {
                this.startId = startId;
                this.active = active;
            }
        }

        private WeakReference<DownloadService> serviceRef;
        /**
         * Maps each download id to the startId of its latest command and whether that command is
         * still active.
         */
        private Map<Long, TaskState> tasks = new HashMap<>();
        /**
         * Holds each recorded id once, ordered by its latest command, so the last entry carries
         * the most recently recorded startId.
         */
        private List<Long> taskOrder = new ArrayList<>();
        private DownloadEnvironment environment;

        ServiceHandler(Looper looper, DownloadService service, DownloadEnvironment environment) {
            super(looper);
            this.serviceRef = new WeakReference<>(service);
            this.environment = environment;
        }

        /**
         * Re-recording an id moves it to the end. For example, commands for ids 5, 7 and then 5
         * leave the order [7, 5], with id 5 holding the newest startId and marked active.
         */
        private void recordStartId(long id, int startId) {
            tasks.put(id, new TaskState(startId, true));
            if (taskOrder.contains(id)) {
                taskOrder.remove(Long.valueOf(id));
            }

            taskOrder.add(id);
        }

        /**
         * Marks the given id inactive, then stops only when every recorded id is inactive and the
         * cache reports no active requests. A null id skips the marking step.
         */
        private void stopServiceIfIdle(Long id) {
            if(id!=null){
                if ((taskOrder.contains(id))) {
                    if ((tasks.containsKey(id))) {
                        TaskState task = tasks.get(id);
                        task.active = false;
                    }
                }
            }

            for (Long taskId : taskOrder) {
                if ((tasks.containsKey(taskId))) {
                    TaskState task = tasks.get(taskId);
                    if (task.active)
                        return;
                }
            }

            if (environment.getCache().hasActiveRequests()) {
                return;
            }

            DownloadService service = serviceRef.get();
            if (service == null)
                return;

            // stopSelfResult returns false when a newer start command has arrived since that
            // startId. In that case it falls back to the checks below, unless a command is still
            // queued here: that command's own end runs this check again.
            int lastIndex=taskOrder.size() - 1;
            // An empty order means no command was ever recorded, so the service stops
            // unconditionally.
            if(lastIndex>=0){
                // The startId is taken from the last id in taskOrder, which is the newest one
                // recorded.
                int startId = tasks.get(taskOrder.get(lastIndex)).startId;
                Log.d("startIdStop",String.valueOf(startId));
                boolean result = service.stopSelfResult(startId);
                Log.d("startIdStop",String.valueOf(result));
                if(!result && !hasMessages(0)){
                    if (!environment.getManager().hasTasks()) {
                        service.stopSelf();
                    } else {
                        if(!environment.getCache().hasActiveRequests()){
                            service.stopSelf();
                        }
                    }
                }
            }else{
                service.stopSelf();
            }
        }

        private void deleteTaskFile(DownloadItem item) {
            if (item != null) {
                try {
                    // Files are deleted only when the cache row was removed. For an M3U8 item, its
                    // temp folder goes first, then the file, and then the path is rescanned so
                    // media listings drop it.
                    if (environment.getCache().deleteRequest(item.getId())) {
                        if (item.getType() == DownloadType.M3U8.ordinal()) { // m3u8 downloads also have a temp folder
                            CacheFileUtils.deleteRecursively(CacheFileUtils.tempFileFor(item.getFilePath(), item.getId()));
                        }

                        CacheFileUtils.deleteFile(item.getFilePath());

                        DownloadService service = serviceRef.get();
                        if (service != null) {
                            MediaScannerConnection.scanFile(service.getApplicationContext(), new String[]{item.getFilePath()}, null, null);
                        }
                    }
                } catch (Throwable e) {
                }
                // Status 905 is dispatched even if the cache delete returned false or a step
                // threw. handleTaskEvent maps 905 to an action-6 message, which is how a removal
                // ends.
                environment.getManager().dispatchProgress(item.getId(), 905, 0, 0L, 0L, -1, item.getFilePath());
            }
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                DownloadService service = serviceRef.get();
                if (service == null)
                    return;

                // The action code travels in arg1, while what stays 0 for every message.
                int action = msg.arg1;
                Bundle data = msg.getData();
                long id;

                switch (action) {
                    // pause
                    case 2:
                        id = data.getLong("swa.vds.service.param.id");
                        // The startId is recorded before cancelling. A running task is only
                        // cancelled here, and its later end status clears the active flag through
                        // action 6.
                        recordStartId(id, data.getInt("startId"));
                        if (environment.getManager().isRunning(id)) {
                            environment.getManager().cancelTask(id);
                        } else {
                            stopServiceIfIdle(id);
                        }
                        break;
                    // new download: stored, then started as a retry of its id
                    case 1:
                        // The inserted id is written into the bundle so the shared resume and
                        // retry code below reads it like any other id.
                        data.putLong("swa.vds.service.param.id", environment.getCache().insertRequest(new DownloadRequest(
                                data.getString("swa.vds.service.param.url"), data.getString("swa.vds.service.param.path"),
                                data.getString("swa.vds.service.param.filename"), data.getString("swa.vds.service.param.title")), true));
                    // resume and retry
                    case 3:
                    case 4:
                        id = data.getLong("swa.vds.service.param.id");
                        int startId = data.getInt("startId");
                        DownloadItem item = environment.getCache().getRequest(id);
                        recordStartId(id, startId);
                        if (item == null) {
                            stopServiceIfIdle(id);
                            break;
                        }

                        if (environment.getManager().isRunning(id)) {
                            // A task that is already running is left alone. Its entry stays active
                            // until that task's own end message arrives.
                            break;
                        }

                        DownloadCallable task = new DownloadCallable(service.getApplicationContext(), item, environment.getManager());
                        // The cache and listeners see status 900 before the task is submitted. If
                        // submit refuses it, status 904 is written and dispatched, and the stop
                        // check runs at once.
                        environment.getCache().updateStatus(id, 900, -1);
                        environment.getManager().dispatchProgress(id, 900, item.getProgress(), item.getDownloadedBytes(), item.getTotalBytes(), -1, item.getFilePath());
                        boolean taskScheduled = environment.getManager().submit(item.getId(), task);
                        if (!taskScheduled) {
                            environment.getCache().updateStatus(id, 904, -1);
                            environment.getManager().dispatchProgress(id, 904, item.getProgress(), item.getDownloadedBytes(), item.getTotalBytes(), -1, item.getFilePath());
                            stopServiceIfIdle(id);
                        }
                        break;
                    // remove
                    case 5:
                        id = data.getLong("swa.vds.service.param.id");
                        recordStartId(id, data.getInt("startId"));

                        DownloadItem removedItem = environment.getCache().getRequest(id);
                        if (removedItem != null) {
                            // If the manager does stop the task, the files are left to it, and the
                            // stop check waits for that task's end status.
                            if(!environment.getManager().stopTask(id)){
                                // not cancelled by the manager, so remove the files here
                                deleteTaskFile(removedItem);
                            }
                        }else{
                            stopServiceIfIdle(id);
                        }
                        break;
                    // task has ended
                    case 6:
                        id = data.getLong("swa.vds.service.param.id");
                        // The finished task leaves the manager before the stop check, so the
                        // manager's hasTasks no longer counts it.
                        environment.getManager().removeFinished(id);
                        stopServiceIfIdle(id);
                        break;
                    // service restarted without an intent
                    case 7:
                        id = data.getLong("swa.vds.service.param.id");
                        recordStartId(id, data.getInt("startId"));
                        // All stored requests are paused in the cache. The restart then ends
                        // through the usual stop check, using id 0.
                        environment.getCache().pauseAll();
                        stopServiceIfIdle(id);
                        break;
                    default:
                        break;
                }
            } catch (Throwable throwable) {
            }
        }
    }
}
