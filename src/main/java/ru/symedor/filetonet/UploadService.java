/*
 * Runs file uploads in the background as a started Android service that does not accept binding.
 * Each start queues an Uploader for the file passed in the intent, if there is one. It also queues
 * an AutoUploader, which queues every file the storage service returns for upload and schedules
 * itself again ten minutes later. Uploaders run one after another on a single-thread executor:
 * each reloads the file record, opens or resumes a server session, and sends the file in parts,
 * saving the offset after each part so a later run resumes from it. Status changes go out as
 * broadcasts and a progress notification; failures either cancel the file or schedule a fresh
 * Uploader after a delay. onDestroy sets a volatile stop flag and shuts the executor down so
 * running and delayed work end.
 */
package ru.symedor.filetonet;

import static ru.symedor.filetonet.utils.ConnectionParamsHolder.ACTION_PARAM;
import static ru.symedor.filetonet.utils.ConnectionParamsHolder.FATAL_ERROR_UPLOAD_ACTION;
import static ru.symedor.filetonet.utils.ConnectionParamsHolder.FINISH_UPLOAD_ACTION;
import static ru.symedor.filetonet.utils.ConnectionParamsHolder.PROGRESS_UPLOAD_ACTION;
import static ru.symedor.filetonet.utils.ConnectionParamsHolder.REPEAT_ERROR_UPLOAD_ACTION;
import static ru.symedor.filetonet.utils.ConnectionParamsHolder.SECONDARY_OBJECT_PARAM;
import static ru.symedor.filetonet.utils.ConnectionParamsHolder.START_UPLOAD_ACTION;
import static ru.symedor.filetonet.utils.ConnectionParamsHolder.UPLOAD_CLIENT_BROADCAST_FILTER;
import static ru.symedor.filetonet.utils.ConnectionParamsHolder.WAITING_UPLOAD_ACTION;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.symedor.filetonet.domain.Session;
import ru.symedor.filetonet.domain.StoredFile;
import ru.symedor.filetonet.domain.UploadStatus;
import ru.symedor.filetonet.exception.RepeatGetSessionException;
import ru.symedor.filetonet.exception.RepeatUploadNetworkException;
import ru.symedor.filetonet.service.FileManagementService;
import ru.symedor.filetonet.service.LocalContext;
import ru.symedor.filetonet.service.NetworkManagementService;
import ru.symedor.filetonet.utils.LogUtil;
import ru.symedor.filetonet.utils.ResultUpload;
import ru.symedor.filetonet.view.MainActivity;
import ru.prpaha.utilcommons.StringUtils;
import ru.prpaha.utilcommons.network.ConnectivityReceiver;

public class UploadService extends Service {
    /**
     * Every upload uses this one notification id, so each start or progress update replaces the
     * previous notification and a single cancel clears it.
     */
    private final static int UPLOAD_NOTIFICATION = 100;

    private FileManagementService fileManagementService;

    private LocalContext lContext;

    private NotificationManager mNotificationManager;

    private ConnectivityReceiver networkConnectivityReceiver;

    private NetworkManagementService networkManagementService;

    private ExecutorService starterExecutor;

    /**
     * Android constructs the service on the main thread, so this Handler posts to the main thread,
     * where the toast below must be shown.
     */
    private Handler mHandler = new Handler();

    private Runnable networkNotAvailableRunner = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(getApplicationContext(), R.string.network_is_not_available_retry, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * AutoUploader replaces this timer on every cycle; onDestroy cancels whichever instance is
     * current.
     */
    private Timer autoUploaderTimer = new Timer();

    /**
     * Volatile because onDestroy sets it on the main thread while an Uploader reads it on the
     * executor thread between parts.
     */
    private volatile boolean needStopFlag = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        fileManagementService = FileManagementService.getFileManagementService(getApplicationContext());
        networkManagementService = NetworkManagementService.getNetworkManagementService();
        lContext = LocalContext.getInstance(getApplicationContext());
        // One worker thread, so uploads run strictly in queue order, and delayed retries join the
        // back of the queue.
        starterExecutor = Executors.newSingleThreadExecutor();
        networkConnectivityReceiver = new ConnectivityReceiver(networkManagementService);
        needStopFlag = false;

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkConnectivityReceiver, filter);
        makeNotification();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(networkConnectivityReceiver);
        // shutdownNow drops queued Uploaders and interrupts the running task; the isShutdown
        // checks in the timers then refuse any new work.
        starterExecutor.shutdownNow();
        autoUploaderTimer.cancel();
        needStopFlag = true;
        // Removes any progress notification left by an upload that was cut short.
        mNotificationManager.cancel(UPLOAD_NOTIFICATION);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        printDebug("Start service");
        // The system passes a null intent when it restarts the sticky service after killing it;
        // nothing is queued in that case.
        if (intent == null) {
            return START_STICKY;
        }
        // The file to upload arrives as a Parcelable under EXTRA_SUBJECT; without it only the
        // pending-file scan runs.
        StoredFile file = intent.getParcelableExtra(Intent.EXTRA_SUBJECT);
        if (file != null) {
            Uploader uploader = new Uploader(file);
            starterExecutor.execute(uploader);
        }
        // The scan is queued after the explicit upload, so if the scan finds the same file, that
        // Uploader sees UPLOADED and only reports a finish.
        starterExecutor.execute(new AutoUploader());
        // Asks the system to redeliver this intent if the process is killed, so the explicit
        // upload is queued again.
        return START_REDELIVER_INTENT;
    }

    // functions - addaptators
    private Intent getClientBroadcastIntent() {
        return new Intent(UPLOAD_CLIENT_BROADCAST_FILTER);
    }

    private void makeNotification() {
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    private void printDebug(Object obj) {
        LogUtil.logDebug(obj, this);
    }

    private void sendFatalError(StoredFile file, String fileName) {
        Intent intent = getClientBroadcastIntent();
        intent.putExtra(ACTION_PARAM, FATAL_ERROR_UPLOAD_ACTION);
        intent.putExtra(Intent.EXTRA_SUBJECT, (Parcelable) file);
        sendBroadcast(intent);
    }

    private void sendFinishUpload(StoredFile file, String fileName) {
        Intent intent = getClientBroadcastIntent();
        intent.putExtra(ACTION_PARAM, FINISH_UPLOAD_ACTION);
        intent.putExtra(Intent.EXTRA_SUBJECT, (Parcelable) file);
        sendBroadcast(intent);
        mNotificationManager.cancel(UPLOAD_NOTIFICATION);
    }

    private void sendProgressUpload(Double progress, StoredFile file, String fileName) {
        Intent intent = getClientBroadcastIntent();
        intent.putExtra(ACTION_PARAM, PROGRESS_UPLOAD_ACTION);
        // Unlike the other events, progress carries the percentage in EXTRA_SUBJECT and the file
        // in SECONDARY_OBJECT_PARAM.
        intent.putExtra(Intent.EXTRA_SUBJECT, progress);
        intent.putExtra(SECONDARY_OBJECT_PARAM, (Parcelable) file);
        sendBroadcast(intent);
        // After a stop request the notification is not redrawn, so the one cancelled in onDestroy
        // does not reappear.
        if (!needStopFlag) {
            uploadNotify(fileName, progress.intValue());
        }
    }

    private void sendRepeatError(StoredFile file, String fileName) {
        Intent intent = getClientBroadcastIntent();
        intent.putExtra(ACTION_PARAM, REPEAT_ERROR_UPLOAD_ACTION);
        intent.putExtra(Intent.EXTRA_SUBJECT, (Parcelable) file);
        sendBroadcast(intent);
    }

    private void sendStartUpload(StoredFile file, String fileName) {
        Intent intent = getClientBroadcastIntent();
        intent.putExtra(ACTION_PARAM, START_UPLOAD_ACTION);
        intent.putExtra(Intent.EXTRA_SUBJECT, (Parcelable) file);
        sendBroadcast(intent);
        uploadNotify(fileName, 0);
    }

    private void sendWaitingUpload(StoredFile file, String fileName) {
        Intent intent = getClientBroadcastIntent();
        intent.putExtra(ACTION_PARAM, WAITING_UPLOAD_ACTION);
        intent.putExtra(Intent.EXTRA_SUBJECT, (Parcelable) file);
        sendBroadcast(intent);
    }

    private void uploadNotify(String fileName, int percent) {
        // With no file name no notification is shown; Uploader sets the name only once it has the
        // file on disk.
        if (!StringUtils.isEmpty(fileName)) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                    this).setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(getString(R.string.upload_file_title))
                    .setContentText(fileName);
            // Determinate bar with a maximum of 100, so percent runs from 0 to 100; for example,
            // 50.7 from sendProgressUpload shows as 50 after intValue.
            mBuilder.setProgress(100, percent, false);

            Intent resultIntent = new Intent(this, MainActivity.class);

            // FLAG_CANCEL_CURRENT drops the earlier pending intent and makes a new one, so a tap
            // opens MainActivity through the latest notification.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this,
                    0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            mBuilder.setContentIntent(resultPendingIntent);
            mNotificationManager.notify(UPLOAD_NOTIFICATION, mBuilder.build());
        }
    }

    private class AutoUploader implements Runnable {
        @Override
        public void run() {
            printDebug("check not sended files");
            List<StoredFile> files = fileManagementService.getFilesForUpload(null);
            for (StoredFile file : files) {
                Uploader uploader = new Uploader(file);
                starterExecutor.execute(uploader);
            }

            // restart self through 10 min
            autoUploaderTimer.purge();
            // The old timer is cancelled and replaced so that only one rescan stays scheduled even
            // when onStartCommand starts AutoUploader again; none is scheduled once onDestroy has
            // shut the executor down.
            autoUploaderTimer.cancel();
            if (starterExecutor.isShutdown()) {
                return;
            }
            autoUploaderTimer = new Timer();
            autoUploaderTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The scan runs directly on the timer thread here, while the Uploaders it
                    // finds still go to the executor.
                    new AutoUploader().run();
                }
            }, 10 * 60 * 1000);
        }
    }

    /**
     * Makes one attempt at uploading one file; every exit goes through onPostExecute, whose code
     * picks the broadcast and whether a new Uploader is scheduled.
     */
    private class Uploader implements Runnable {
        private String fileName;
        private StoredFile file;

        public Uploader(StoredFile file) {
            this.file = file;
        }

        @Override
        public void run() {
            // A null availability means the state is unknown and the upload goes ahead; only a
            // definite false leads to the one-second network retry.
            if (networkManagementService.isNetworkAvailable() != null
                    && !networkManagementService.isNetworkAvailable()) {
                onPostExecute(0);
                return;
            }
            // Reloads the stored record because the passed copy may be stale; a removed record or
            // an already uploaded file counts as finished.
            file = fileManagementService.getFileById(file.getId());
            if (file == null || file.getStatus().equals(UploadStatus.UPLOADED)) {
                onPostExecute(1);
                return;
            }
            printDebug("start upload file " + file.getUri().toString());
            // A file in repeat-error state is given up after more than nine retries or once its
            // session has expired; for example, countReps 10 cancels while 9 tries again.
            if (file.getStatus().equals(UploadStatus.ERROR_REPEATE) && (file.getCountReps() > 9 || file.getExpiryDate().getTime() < new Date().getTime())) {
                file.setStatus(UploadStatus.ERROR_CANCELED);
                fileManagementService.merge(file);
                onPostExecute(-2);
                return;
            }
            // An interrupted upload whose session has expired cannot be resumed, so it is
            // cancelled.
            if (file.getStatus().equals(UploadStatus.UPLOADING) && file.getExpiryDate().getTime() < new Date().getTime()) {
                file.setStatus(UploadStatus.ERROR_CANCELED);
                fileManagementService.merge(file);
                onPostExecute(-2);
                return;
            }
            // A record with no file behind it is reported as fatal, but its stored status is left
            // unchanged.
            if (file.getFile() == null) {
                onPostExecute(-2);
                return;
            }
            long fileLength = file.getFile().length();
            fileName = file.getFile().getName();
            Session session;
            // An uploaded size at or past the file length cannot be resumed, so every upload field
            // is reset and the file starts over as NOT_UPLOADED with a new session.
            if (file.getUploadedSize() >= fileLength) {
                file.setCountReps(0);
                file.setEndDate(null);
                file.setExpiryDate(null);
                file.setLink(null);
                file.setPartSize(0);
                file.setSecretKey(null);
                file.setServerUrl(null);
                file.setSessionId(null);
                file.setStatus(UploadStatus.NOT_UPLOADED);
                file.setUploadedSize(0);
                file = fileManagementService.merge(file);
            }
            // A new upload asks the server for a session sized to the file; the session fields are
            // kept on the record so a later run can resume with them.
            if (file.getStatus().equals(UploadStatus.NOT_UPLOADED)) {
                try {
                    session = networkManagementService.getServerForUpload(fileLength);
                    file.setServerUrl(session.getServer());
                    file.setSessionId(session.getSessionId());
                    file.setExpiryDate(session.getExpiryDate());
                    file.setPartSize(session.getPartSize());
                } catch (RepeatUploadNetworkException e) {
                    e.printStackTrace();
                    // Failing to get a session is handled like a network outage: a retry in one
                    // second with a toast, and no retry counted.
                    onPostExecute(0);
                    return;
                }
            } else {
                // Resumes the session stored by an earlier run, including its part size and
                // expiry.
                session = new Session(file.getServerUrl(), file.getSessionId(), file.getPartSize(), file.getExpiryDate());
            }

            ResultUpload resultUpload = null;
            // Set in memory only here; it is saved together with the first part's progress.
            file.setStatus(UploadStatus.UPLOADING);
            sendStartUpload(file, fileName);
            while (true) {
                // A FILE_SUCCESS result means the server accepted the whole file; the loop keeps
                // sending parts until then, a stop request, or the file being removed from
                // storage.
                if (resultUpload != null && resultUpload.getStatus() == ResultUpload.FILE_SUCCESS) {
                    file.setEndDate(new Date());
                    file.setLink(resultUpload.getLink());
                    file.setSecretKey(resultUpload.getKey());
                    file.setServerUrl(resultUpload.getServer());
                    file.setStatus(UploadStatus.UPLOADED);
                    fileManagementService.merge(file);
                    onPostExecute(1);
                    return;
                } else if (needStopFlag) {
                    // On a stop request a repeat error is broadcast, but the delayed retry is not
                    // queued because the executor is already shut down.
                    onPostExecute(-1);
                    return;
                } else if (fileManagementService.getFileById(file.getId()) == null) {
                    onPostExecute(1);
                    return;
                }
                // Remaining bytes, capped to the session part size below before the part's array is
                // made. E.g. 2500000 remaining with a part size of 1048576 sends 1048576.
                long thisSize = fileLength - file.getUploadedSize();
                if (thisSize > session.getPartSize()) {
                    thisSize = session.getPartSize();
                }
                byte[] content = new byte[(int) thisSize];
                try {
                    FileInputStream fileInputStream = new FileInputStream(file.getFile());
                    try {
                        // Skips to the saved offset so each part continues where the last saved
                        // part ended.
                        fileInputStream.skip(file.getUploadedSize());
                        fileInputStream.read(content);
                    } finally {
                        fileInputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    file.setEndDate(new Date());
                    file.setStatus(UploadStatus.ERROR_CANCELED);
                    fileManagementService.merge(file);
                    onPostExecute(-2);
                    return;
                }
                // The range holds the first byte, the inclusive last byte and the total; for
                // example, offset 1048576 with a part of 1048576 out of 2500000 gives
                // 1048576-2097151/2500000.
                StringBuilder contentRange = new StringBuilder();
                contentRange.append(file.getUploadedSize());
                contentRange.append('-');
                contentRange.append((file.getUploadedSize() + thisSize - 1));
                contentRange.append('/');
                contentRange.append(fileLength);
                try {
                    resultUpload = networkManagementService.uploadFile(session.getServer(),
                            lContext.getUserId(), session.getSessionId(),
                            file.getFile().getName(), contentRange.toString(),
                            content);
                    // The offset advances only after the server call returns without an exception.
                    long uploadedSize = file.getUploadedSize() + thisSize;
                    file.setUploadedSize(uploadedSize);
                    file.setStatus(UploadStatus.UPLOADING);
                    // Percentage of bytes sent; for example, 1048576 of 2097152 gives 1048576 /
                    // 20971.52 = 50.0.
                    double percent = uploadedSize / (fileLength / 100.0);
                    sendProgressUpload(percent, file, fileName);
                    // Saving after each part lets a later Uploader resume from this offset after a
                    // failure or a stop.
                    fileManagementService.merge(file);
                    printDebug("upload " + uploadedSize + " "
                            + contentRange.toString());
                } catch (RepeatUploadNetworkException e) {
                    e.printStackTrace();
                    // Each failed part adds one to the retry count; once it passes nine, the next
                    // run cancels the file.
                    int count = file.getCountReps() + 1;
                    file.setCountReps(count);
                    file.setStatus(UploadStatus.ERROR_REPEATE);
                    fileManagementService.merge(file);
                    onPostExecute(-1);
                    return;
                } catch (RepeatGetSessionException repeatGetSessionException) {
                    repeatGetSessionException.printStackTrace();
                    // Retries in one second without changing the stored status or retry count.
                    onPostExecute(0);
                    return;
                }
            }
        }

        /**
         * -2 is fatal, -1 retries after five seconds, 0 retries after one second with a network
         * toast, 1 is finished, and any other value does nothing.
         */
        private void onPostExecute(Integer result) {
            switch (result) {
                case -2:
                    sendFatalError(file, fileName);
                    break;
                case -1:
                    sendRepeatError(file, fileName);
                    // Each retry gets its own Timer; the new Uploader reloads the file by id, so
                    // it sees the status and count saved before this call.
                    final Timer repeatTimer = new Timer();
                    repeatTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // No new work is queued once onDestroy has shut the executor down.
                            if (!starterExecutor.isShutdown()) {
                                starterExecutor.execute(new Uploader(file));
                            }
                            // The one-shot timer's thread ends here instead of idling on.
                            repeatTimer.cancel();
                        }
                    }, 5000);
                    break;
                case 0:
                    final Timer networkTimer = new Timer();
                    networkTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The toast is posted to the main thread through mHandler before the
                            // retry is queued.
                            mHandler.post(networkNotAvailableRunner);
                            if (!starterExecutor.isShutdown()) {
                                starterExecutor.execute(new Uploader(file));
                            }
                            networkTimer.cancel();
                        }
                    }, 1 * 1000);
                    break;
                case 1:
                    // Also reached when the record was removed or already uploaded, so the client
                    // hears a finish in those cases too.
                    sendFinishUpload(file, fileName);
                    break;
                default:
                    break;
            }
        }
    }
}
