/*
 * Downloads videos that come as segmented m3u8 playlists, running as a started service. Each start
 * request either begins a download from a URL and directory or resumes a stored record, on its own
 * AsyncTask pool thread. A SegmentDownloader loads the chunk plan and stores a record. It then
 * fetches each segment into its own file, joins them into one output file and deletes the pieces,
 * reporting progress to the DAO, a local broadcast and a notification keyed by the start id. Start
 * ids are tracked only on a background HandlerThread: postUpdate marks an id running or finished,
 * and ServiceHandler releases finished ids lowest first. Finished files are handed to the media
 * scanner.
 */
package com.test.test.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.snowwhiteapps.downloader.R;
import com.test.test.database.DownloadComponent;
import com.test.test.database.DownloadDao;
import com.test.test.download.DownloadUtils;
import com.test.test.download.model.DownloadFile;
import com.test.test.download.model.DownloadInfo;
import com.test.test.download.model.DownloadStatus;
import com.test.test.download.model.VideoFormat;
import com.test.test.media.download.model.chunk.ChunkPlan;
import com.test.test.media.download.model.chunk.ChunkSource;
import com.test.test.media.download.model.chunk.ChunkUtils;
import com.test.test.model.download.DownloadRecordFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class VideoDownloadService extends Service {

    private static final String CHANNEL_ID = "com.test.test.service.segments";

    /**
     * Maps each start id to whether its request has finished: false while in progress, true once
     * done. The TreeMap keeps ids in ascending order, and only the handler thread reads or writes
     * it.
     */
    private Map<Integer, Boolean> runningIds;
    private NotificationManager notificationManager;

    private ServiceHandler handler;
    private static Map<Long, DownloadAsyncTask> activeTasks = new HashMap<Long, DownloadAsyncTask>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Callers on several threads hand a start id's state to the handler thread instead of touching
     * runningIds themselves. arg1 is 0 for running and 1 for finished, matching the two cases in
     * ServiceHandler.
     */
    private void postUpdate(final int startId, final boolean isRunning){
        Message message = handler.obtainMessage();
        message.arg1 = isRunning ? 0 : 1 ;
        message.arg2 = startId;
        handler.sendMessage(message);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From Android 8 a notification shows only on a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW));
        }

        runningIds = new TreeMap<Integer, Boolean>();

        // This one background looper thread makes all start id bookkeeping sequential; onDestroy
        // quits it.
        HandlerThread thread = new HandlerThread("StartIdHandler",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        handler = new ServiceHandler(thread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        try{
            // The id is marked running first, so a later finished message has an entry to flip.
            postUpdate(startId, true);

            // A null intent, which a START_STICKY restart can deliver, or an intent without extras
            // releases the id at once.
            if(intent != null && intent.getExtras() != null){
                String action = intent.getExtras().getString("com.test.test.service.action");

                if(action != null) {
                    if (action.equals("new")) {
                        String url = intent.getExtras().getString("com.test.test.service.url");
                        String dirName = intent.getExtras().getString("com.test.test.service.path");

                        // When the URL has no last path segment, the notification title is the
                        // whole URL.
                        String title = DownloadUtils.lastPathSegment(url);
                        if (title == null) {
                            title = url;
                        }

                        NotificationCompat.Builder builder = buildNotification(title);

                        // The start id doubles as the notification id, so each request gets its
                        // own notification and the handler can cancel it by id.
                        notificationManager.notify(startId, builder.build());
                        // THREAD_POOL_EXECUTOR rather than the serial default lets several
                        // downloads run at once; the two arguments are the URL and the target
                        // directory.
                        new DownloadAsyncTask(builder, startId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, dirName);
                    }else if(action.equals("resume")){//resume
                        long id = intent.getExtras().getLong("com.test.test.service.download.id");
                        // Resume passes no URL or directory, because the task reads both from the
                        // stored record and builds its own notification.
                        new DownloadAsyncTask(startId, id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);
                    }
                }
            }else{
                postUpdate(startId, false);
            }
        }catch(Exception e){

        }
        return START_STICKY;
    }

    /**
     * The notification starts with an indeterminate bar and the running label; SegmentDownloader
     * later replaces the text with chunk counts and, on success, fills the bar.
     */
    public NotificationCompat.Builder buildNotification(String message){
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(message)
                .setOngoing(false)
                .setContentText(DownloadStatus.STATUS_RUNNING.getLabel());

        builder.setProgress(100, 0, true);

        return builder;
    }

    @Override
    public void onDestroy() {

        DownloadComponent.getInstance(getApplicationContext()).getDao().close();

        notificationManager.cancelAll();
        // quitSafely lets messages that are already due run before the handler thread stops.
        handler.getLooper().quitSafely();
        super.onDestroy();
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            switch(msg.arg1){
                case 0:
                    runningIds.put(msg.arg2, false);
                    break;
                case 1:
                    // Finished ids are released in ascending order, but only up to the first id
                    // still running. Example: 3 is running and 4 finishes, so the loop stops at 3;
                    // when 3 finishes, 3 is released and then 4.
                    runningIds.put(msg.arg2, true);
                    List<Integer> keys = new ArrayList<Integer>();
                    keys.addAll(runningIds.keySet());
                    for(int key : keys){
                        if(!runningIds.containsKey(key))
                            continue;
                        if(runningIds.get(key).equals(false))
                            break;
                        // Releasing an id also cancels its notification, including the success or
                        // paused text last shown on it.
                        notificationManager.cancel(key);
                        runningIds.remove(key);
                        // stopSelf(int) stops the service only when the id is the latest start id.
                        // In the example above, stopSelf(3) leaves the service running and
                        // stopSelf(4) stops it.
                        stopSelf(key);
                        if(runningIds.isEmpty())
                            stopForeground(true);
                    }
                    keys.clear();
                    break;
            }
        }
    }

    /**
     * Holds one download's state on a worker thread: the URL, which fetchPlaylist may switch to a
     * variant; the directory; the notification and its id; the record being filled; and the merged
     * output file, which is set when the first segment is reached.
     */
    private class SegmentDownloader{

        private NotificationCompat.Builder notification = null;
        DownloadDao dao = null;

        private URL sourceUrl;
        private String url;
        private String directory;
        private int notificationId;

        private DownloadInfo info;

        private File outputFile;

        public SegmentDownloader(String url, String directory, NotificationCompat.Builder builder, int id) throws MalformedURLException{
            sourceUrl = new URL(url);
            this.url = url;

            this.directory = directory;
            this.notification = builder;

            this.notificationId = id;
        }

        public void setRecord(DownloadInfo record){
            this.info = record;
        }

        public String getOutputPath(){
            return this.outputFile != null ? this.outputFile.getAbsolutePath() : null;
        }

        public File getOutputFile(){
            return this.outputFile;
        }

        /**
         * The DAO is fetched from DownloadComponent on first use and then kept.
         */
        public DownloadDao getDao(){
            if(dao == null){
                dao = DownloadComponent.getInstance(getApplicationContext()).getDao();
            }
            return dao;
        }

        /**
         * Returns true only when the plan has chunks and info is built from it. A null record
         * inserts a new row. A stored record with an id but no segments gets the plan's segments
         * written under its own id. An empty or missing plan shows paused, stores a paused row
         * only for a new download and returns false. Any exception is swallowed and also gives
         * false.
         */
        public boolean prepareDownload(DownloadInfo record) throws IOException {
            boolean success = false;
            try {
                DownloadDao dao = getDao();

                String title = DownloadUtils.lastPathSegment(url);

                ChunkPlan mediaPlaylist = fetchPlaylist();

                //get all segments
                if (mediaPlaylist != null && mediaPlaylist.getChunks().size() > 0) {
                    // url here is the field, which may already point at the variant, so the record
                    // is built from the variant playlist URL. A blank title falls back to the text
                    // after the last slash of sourceUrl's path.
                    info = DownloadRecordFactory.create(mediaPlaylist, url, directory, DownloadUtils.isBlank(title) ? sourceUrl.getPath().substring(sourceUrl.getPath().lastIndexOf("/") + 1) : title);
                    if (record == null) {
                        dao.insert(info);
                    } else if(record.getId() > 0 && (record.getSegments() == null || record.getSegments().isEmpty())){
                        //update the original record with playlist
                        info.setId(record.getId());
                        dao.updateSegments(info.getSegments(), info.getId());
                    }
                    success = true;
                } else {
                    notification.setContentText(DownloadStatus.STATUS_PAUSED.getLabel());
                    notificationManager.notify(notificationId, notification.build());

                    if (record == null) {
                        // mediaPlaylist may be null on this branch and is still passed to the
                        // factory.
                        info = DownloadRecordFactory.create(mediaPlaylist, url, directory, DownloadUtils.isBlank(title) ? sourceUrl.getPath().substring(sourceUrl.getPath().lastIndexOf("/") + 1) : title);
                        info.setStatus(DownloadStatus.STATUS_PAUSED);
                        dao.insert(info);
                    }
                    broadcastStatus(DownloadStatus.STATUS_PAUSED);
                }

            }catch(Exception e){

            }
            return success;
        }

        public void downloadSegments(String url) throws Exception{
            DownloadDao dao = getDao();
            try {
                //do download
                int segmentNum = info.getSegments().size();
                // Successful segments whose files are gone are downgraded first, so the loop below
                // fetches them again instead of skipping them.
                markMissingSegments();

                // count is the 1-based position in the list and advances for skipped and fetched
                // segments alike. Example: with 10 segments and the first 4 already done, the
                // fifth shows as 5 / 10 chunks and stored progress becomes 5.
                int count = 1;
                for (DownloadFile record : info.getSegments()) {
                    URL downloadUrl = resolveUrl(record.getUrl());
                    // The output name comes from the first segment's URL, on the first pass only.
                    // That same pass gives the row its file name, running status and segment
                    // count.
                    if (outputFile == null) {
                        outputFile = new File(directory, buildFileName(downloadUrl, info.getId(), 0, true));//set the output file name
                        info.setFileName(outputFile.getName());

                        dao.updateDownload(info.getId(), outputFile.getName(), DownloadStatus.STATUS_RUNNING, segmentNum);
                        broadcastStatus(DownloadStatus.STATUS_RUNNING);
                    }
                    if(record.getStatus().getCode() == DownloadStatus.STATUS_SUCCESS.getCode()){
                        count++;
                        continue;
                    }

                    notification.setContentText(DownloadStatus.STATUS_RUNNING.getLabel() + "  " + count + " / " + segmentNum + " chunks");
                    notificationManager.notify(notificationId, notification.build());

                    // The file name is set on the record before the copy, so deleteSegmentFiles
                    // and mergeSegments can find it later.
                    String segmentName = buildFileName(downloadUrl, info.getId(), record.getId(), false);
                    record.setFileName(segmentName);

                    // The segment is only marked done in the store after the whole response has
                    // been written, so an interrupted copy is fetched again on resume.
                    copyUrlToFile(downloadUrl, segmentName);

                    dao.updateSegment(record.getId(), segmentName, DownloadStatus.STATUS_SUCCESS);
                    info.setProgress(count);
                    dao.updateProgress(info.getId(), count);
                    broadcastStatus(DownloadStatus.STATUS_RUNNING);
                    count++;
                }
                // With an empty segment list, outputFile is still null here, so the merge throws
                // and the row ends paused. A failed merge also leaves the pieces on disk.
                mergeSegments(info);
                deleteSegmentFiles();

                //finished
                dao.updateStatus(info.getId(), DownloadStatus.STATUS_SUCCESS);
                // The bare M3U8Update action is sent here too; broadcastStatus puts no status in
                // the intent.
                broadcastStatus(DownloadStatus.STATUS_RUNNING);
                notification.setContentText(DownloadStatus.STATUS_SUCCESS.getLabel());
                notification.setProgress(100, 100, false);
                notificationManager.notify(notificationId, notification.build());
            }catch(Exception e){
                // On any failure the row is set to paused and the exception is rethrown so the
                // task reports failure. Segments already done keep their success status and are
                // skipped on resume.
                dao.updateStatus(info.getId(), DownloadStatus.STATUS_PAUSED);
                broadcastStatus(DownloadStatus.STATUS_PAUSED);
                throw e;
            }

        }

        /**
         * Removes each segment piece by the file name stored on its record. Segments skipped in
         * this run use the name they were loaded with.
         */
        private void deleteSegmentFiles(){
            for (DownloadFile record : info.getSegments()) {
                File file = new File(directory, record.getFileName());
                if(file.exists()){
                    file.delete();
                }
            }
        }

        /**
         * Only segments marked successful that have a file name are checked; all others are left
         * as they are.
         */
        private void markMissingSegments() {
            for(DownloadFile segment : info.getSegments()){
                if(segment.getStatus() == null ||
                        segment.getStatus().getCode() != DownloadStatus.STATUS_SUCCESS.getCode() ||
                        segment.getFileName() == null){
                    continue;
                }
                if(!new File(directory, segment.getFileName()).exists()) {
                    segment.setStatus(DownloadStatus.STATUS_REMOVED);
                }
            }
        }

        /**
         * The status argument does not go into the intent, so each call sends the same M3U8Update
         * action with no extras.
         */
        private void broadcastStatus(DownloadStatus status) {
            Intent intent = new Intent("M3U8Update");

            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }

        /**
         * Concatenates the segment files in list order into outputFile, truncating any earlier
         * content, through one 4096-byte buffer. Each input is closed by try-with-resources, and
         * the output is closed on both the success and the failure path.
         */
        private void mergeSegments(DownloadInfo info) throws IOException{
            FileOutputStream outputStream = null;
            try{
                outputStream = new FileOutputStream(outputFile, false);
                byte[] buffer = new byte[4096];

                for(DownloadFile record : info.getSegments()){
                    File file = new File(directory, record.getFileName());
                    try (FileInputStream inputStream = new FileInputStream(file)) {
                        int len;
                        while ((len = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, len);
                        }
                    }

                }
            }catch(Throwable e){
                // a failed merge is passed on, so the download is not marked finished
                if(outputStream != null){
                    outputStream.close();
                }
                throw e;
            }
            outputStream.close();
        }

        /**
         * Example for record id 7: a first segment at /v/seg1.ts gives a raw name of 7_seg1.ts
         * plus a dot and the mp4 extension, and segment 3 at /v/seg3.ts gives
         * 7_3_seg3.ts.download. A num of 0 adds no number.
         */
        private String buildFileName(URL url, long id, long num, boolean rawName){
            String path = url.getPath();
            String filename = path.substring(path.lastIndexOf('/') + 1);
            StringBuilder builder = new StringBuilder()
                    .append(id).append("_");
            if(num > 0){
                builder.append(num).append("_");
            }
            builder.append(filename);
            if(rawName){
                if(filename.endsWith("ts")){
                    builder.append(".").append(VideoFormat.mp4.getExtension());
                }
            }else {
                // For a name ending in ts, any file with this same prefix plus the mp4 extension
                // is deleted as a side effect.
                if(filename.endsWith("ts")){
                    File outputFile = new File(directory, builder.toString() + "." + VideoFormat.mp4.getExtension());

                    if(outputFile.exists()){
                        //remove the output if there is a partial file there
                        outputFile.delete();
                    }

                }
                builder.append(".download");
            }

            return builder.toString();
        }

        /**
         * Streams the whole response into directory/filename, replacing earlier content, through a
         * 512-byte buffer. The finally block closes the input first, then the output.
         */
        private void copyUrlToFile(URL source, String filename) throws IOException{
            InputStream is = null;
            FileOutputStream os = null;
            try {
                int bufferLen = 512;
                byte bytes[] = new byte[bufferLen];
                int len;
                is = source.openStream();
                os = new FileOutputStream(new File(directory, filename), false);
                while ((len = is.read(bytes)) >= 0) {
                    os.write(bytes, 0, len);
                }
            } finally {
                //close both streams
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            }
        }

        /**
         * Returns null when url is null. An empty or missing plan is returned as loaded, and
         * prepareDownload treats it as paused.
         */
        private ChunkPlan fetchPlaylist() throws IOException{
            ChunkPlan mediaPlaylist = null;
            if (this.url != null) {
                mediaPlaylist = ChunkUtils.loadPlan(this.url);
                if (mediaPlaylist == null || DownloadUtils.isEmptyCollection(mediaPlaylist.getChunks())) {
                } else {
                    // Only the first entry is checked. If it points at another m3u8, it is treated
                    // as a master playlist and that variant is parsed instead, one level deep.
                    // this.url and sourceUrl switch to the variant, resolved against the master, so
                    // relative segment URIs resolve against the variant.
                    ChunkSource entry = mediaPlaylist.getChunks().get(0);
                    if(entry != null){
                        if(entry.getLocation().contains(VideoFormat.m3u8.getExtension())){
                            this.url = ChunkUtils.resolveChunkUrl(entry.getLocation(), this.url);
                            sourceUrl = new URL(this.url);
                            mediaPlaylist = ChunkUtils.loadPlan(this.url);
                        }
                    }

                }
            }
            return mediaPlaylist;
        }

        /**
         * Locations not starting with http, a test that also passes https, are resolved against
         * url. On a resume with stored segments fetchPlaylist is not called, so url is the
         * record's URL, which prepareDownload stored from the possibly switched field.
         */
        private URL resolveUrl(String url) throws MalformedURLException{
            if(!url.startsWith("http")){
                url = ChunkUtils.resolveChunkUrl(url, this.url);
            }
            return new URL(url);
        }

    }

    /**
     * Runs one start request on a pool thread. A recordId of -1, the default, means a new download
     * from the URL and directory arguments; any other value resumes that stored record.
     */
    private class DownloadAsyncTask extends AsyncTask<String, Boolean, Boolean>{
        private NotificationCompat.Builder notification = null;
        private int notificationId;

        private long recordId = -1;

        public DownloadAsyncTask(int id, long recordId){
            this.notificationId = id;
            this.recordId = recordId;
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            return download(urls);
        }

        public DownloadAsyncTask(NotificationCompat.Builder builder, int id){
            notification = builder;
            this.notificationId = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Boolean download(String... args)  {
            try{
                SegmentDownloader downloader = null;

                if(recordId == -1){
                    downloader = new SegmentDownloader(args[0], args[1], notification, notificationId);
                    if(!downloader.prepareDownload(null)){
                        return failed();
                    }
                }else{
                    // A missing record fails with no notification, because none has been built
                    // yet; only the start id is released.
                    DownloadInfo record = DownloadComponent.getInstance(getApplicationContext()).getDao().findById(recordId);
                    if(record == null){
                        return failed();
                    }

                    // The resume notification is built here but first shown when downloadSegments
                    // posts its first progress text.
                    notification = buildNotification(record.getTitle());

                    downloader = new SegmentDownloader(record.getUrl(), record.getDirectory(), notification, notificationId);

                    // A record that already has segments is used as is and shows its stored
                    // progress. One without segments reloads the playlist into the same row.
                    if(record.getSegments() != null && !record.getSegments().isEmpty()) {
                        downloader.setRecord(record);
                        notification.setContentText(record.getStatus().getLabel() + " " + record.getProgress() + " / " + record.getSegmentCount() + " chunks");
                    }else{
                        if(!downloader.prepareDownload(record)){
                            return failed();
                        }
                    }
                }

                // On failure this throws after setting the row to paused, and the catches below
                // turn that into failed().
                downloader.downloadSegments(null);

                // The id is copied into a local so the anonymous scanner listener can capture it.
                int id = notificationId;

                // From API 12 the id is released at once, and the scan callback posts it as
                // finished once more.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ) {
                    postUpdate(id, false);

                    // Tell the media scanner about the new file so that it is
                    // immediately available to the user.
                    MediaScannerConnection.scanFile(getApplicationContext(),
                            new String[] { downloader.getOutputPath() }, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    postUpdate(id, false);
                                }
                            });
                }else{
                    // Older versions ask for a scan by broadcasting the file URI instead.
                    Uri uri = Uri.fromFile(downloader.getOutputFile());
                    Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                    sendBroadcast(scanFileIntent);

                    postUpdate(notificationId, false);
                }

                return true;
            }
            catch(MalformedURLException e){
            } catch (IOException e) {
            }catch (Throwable e) {
            }

            return failed();
        }

        /**
         * Every way out that did not finish ends here: the notification, when one was built, shows
         * paused, and the start id is released.
         */
        private Boolean failed() {
            if (notification != null) {
                notification.setContentText(DownloadStatus.STATUS_PAUSED.getLabel());
                notificationManager.notify(notificationId, notification.build());
            }

            postUpdate(notificationId, false);

            return false;
        }

    }
}
