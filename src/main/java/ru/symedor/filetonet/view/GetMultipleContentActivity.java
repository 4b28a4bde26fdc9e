/*
 * Receives several files shared to the app, lists them so the user can prune the list, and then
 * does one of two things. It either registers each file with FileManagementService and hands over
 * to MainActivity, or packs them all into one zip on a worker thread and uploads that archive.
 * onCreate turns the shared URIs into StoredFile objects held by ShortFilesAdapter, and the public
 * click handlers act on that list. The FilesZipper thread reports back through onPostExecute,
 * which either merges the archive and opens MainActivity or calls uploadFile. uploadFile records
 * the archive in resultFile, registers clientBroadcast and starts UploadService, after which the
 * receiver switches the visible blocks for broadcasts about that one file.
 */
package ru.symedor.filetonet.view;

import static ru.symedor.filetonet.utils.ConnectionParamsHolder.ACTION_PARAM;
import static ru.symedor.filetonet.utils.ConnectionParamsHolder.FATAL_ERROR_UPLOAD_ACTION;
import static ru.symedor.filetonet.utils.ConnectionParamsHolder.FINISH_UPLOAD_ACTION;
import static ru.symedor.filetonet.utils.ConnectionParamsHolder.PROGRESS_UPLOAD_ACTION;
import static ru.symedor.filetonet.utils.ConnectionParamsHolder.SECONDARY_OBJECT_PARAM;
import static ru.symedor.filetonet.utils.ConnectionParamsHolder.START_UPLOAD_ACTION;
import static ru.symedor.filetonet.utils.ConnectionParamsHolder.UPLOAD_CLIENT_BROADCAST_FILTER;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.symedor.filetonet.R;
import ru.symedor.filetonet.UploadService;
import ru.symedor.filetonet.domain.StoredFile;
import ru.symedor.filetonet.domain.UploadStatus;
import ru.symedor.filetonet.service.FileManagementService;
import ru.symedor.filetonet.service.LocalContext;
import ru.symedor.filetonet.utils.LogUtil;
import ru.symedor.filetonet.utils.RandomGenerator;
import ru.symedor.filetonet.utils.Unpacker;
import ru.symedor.filetonet.view.adapter.ShortFilesAdapter;
import ru.prpaha.utilcommons.StringUtils;
import ru.prpaha.utilcommons.Utils;
import ru.prpaha.utilcommons.filesystem.FileOperations;
import ru.prpaha.viewcommons.utils.DisplayUtils;

public class GetMultipleContentActivity extends Activity {

    /**
     * Set by onGoMainClick before it runs the upload path; when true, a finished zip is only
     * merged and MainActivity opened, instead of being uploaded from this screen.
     */
    private boolean needGoToMain = false;
    private FileManagementService fileManagementService;
    private ShortFilesAdapter adapter;
    private TextView linkTextView;
    private TextView statusTextView;
    private TextView infoTextView;
    /**
     * The archive currently being uploaded; clientBroadcast ignores every broadcast whose
     * StoredFile is not equal to it. Stays null until uploadFile runs.
     */
    private StoredFile resultFile;
    private ProgressBar progressBar;
    private LinearLayout progressBlock;
    private LinearLayout infoBlock;
    private LinearLayout titlesBlock;
    private CheckBox needArchive;
    private LinearLayout uploadSuccessBlock;
    private LinearLayout uploadFailBlock;
    private LocalContext lContext;
    /**
     * init sets only one of the two clipboard managers, chosen by API level; onCopyClick makes the
     * same API check, so it always uses the one that was set.
     */
    private ClipboardManager newClipboardManager;
    private android.text.ClipboardManager oldClipboardManager;
    private LinearLayout bottomButtons;
    /**
     * Updates the dialog for upload broadcasts sent under UPLOAD_CLIENT_BROADCAST_FILTER. The
     * action name is read from the ACTION_PARAM extra, not from the intent's own action; an empty
     * or missing one is ignored.
     */
    private BroadcastReceiver clientBroadcast = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getStringExtra(ACTION_PARAM);
                if (!StringUtils.isEmpty(action)) {
                    if (action.equals(START_UPLOAD_ACTION)) {
                        // Start: switch from the file list to the progress view and show the name
                        // of the file being sent.
                        StoredFile file = intent
                                .getParcelableExtra(Intent.EXTRA_SUBJECT);
                        if(file.equals(resultFile)) {
                            statusTextView.setText(R.string.upload_status_process);
                            progressBar.setIndeterminate(false);
                            uploadFailBlock.setVisibility(View.GONE);
                            uploadSuccessBlock.setVisibility(View.GONE);
                            titlesBlock.setVisibility(View.GONE);
                            progressBlock.setVisibility(View.VISIBLE);
                            infoBlock.setVisibility(View.VISIBLE);
                            infoTextView.setText(getString(R.string.upload_file_label_action,file.getFile().getName()));
                        }
                    }
                    // Finish: show the download link and the success block; onCopyClick and
                    // onShareClick later read the link back from linkTextView.
                    if(action.equals(FINISH_UPLOAD_ACTION)) {
                        StoredFile file = intent
                                .getParcelableExtra(Intent.EXTRA_SUBJECT);
                        if(file.equals(resultFile)) {
                            linkTextView.setText(file.getLink());
                            progressBlock.setVisibility(View.GONE);
                            uploadFailBlock.setVisibility(View.GONE);
                            titlesBlock.setVisibility(View.GONE);
                            infoBlock.setVisibility(View.GONE);
                            uploadSuccessBlock.setVisibility(View.VISIBLE);
                            infoTextView.setText("");
                        }
                    }
                    // Progress uses different keys from the other actions: the file comes under
                    // SECONDARY_OBJECT_PARAM and the percentage, a double, under EXTRA_SUBJECT. It
                    // is cut to an int, so 42.9 shows as 42.
                    if(action.equals(PROGRESS_UPLOAD_ACTION)) {
                        StoredFile file = intent
                                .getParcelableExtra(SECONDARY_OBJECT_PARAM);
                        if(file.equals(resultFile)) {
                            double progress = intent.getDoubleExtra(Intent.EXTRA_SUBJECT,0);
                            statusTextView.setText(R.string.upload_status_process);
                            progressBar.setIndeterminate(false);
                            progressBar.setProgress((int) progress);
                            titlesBlock.setVisibility(View.GONE);
                            uploadFailBlock.setVisibility(View.GONE);
                            uploadSuccessBlock.setVisibility(View.GONE);
                            progressBlock.setVisibility(View.VISIBLE);
                        }
                    }
                    // Fatal error: hide progress and the info text and show only the failure
                    // block.
                    if (action.equals(FATAL_ERROR_UPLOAD_ACTION)) {
                        StoredFile file = intent.getParcelableExtra(Intent.EXTRA_SUBJECT);
                        if(file.equals(resultFile)) {
                            progressBlock.setVisibility(View.GONE);
                            titlesBlock.setVisibility(View.GONE);
                            uploadSuccessBlock.setVisibility(View.GONE);
                            infoBlock.setVisibility(View.GONE);
                            uploadFailBlock.setVisibility(View.VISIBLE);
                            infoTextView.setText("");
                        }
                    }
                }
            }
        }

    };

    @Override
    protected void onDestroy() {
        // The receiver is registered only by uploadFile, so on a screen that never uploaded,
        // unregisterReceiver throws IllegalArgumentException; the catch lets onDestroy carry on in
        // that case.
        try {
            unregisterReceiver(clientBroadcast);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog theme has to be set before setContentView to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setTheme(android.R.style.Theme_Holo_Dialog);
        }
        setContentView(R.layout.confirm_multiple_upload_layout);
        lContext = LocalContext.getInstance(getApplicationContext());
        int programBuild = Utils.getProgramVersion(getApplicationContext());
        // When the stored program version differs from the installed build, Unpacker runs with the
        // old version number and the new build is saved, so later launches skip this step.
        if(lContext.getProgramVersion() != programBuild) {
            // Выполняем копирование файла
            new Unpacker(getApplicationContext(),lContext.getProgramVersion()).unpack();
            lContext.setProgramVersion(programBuild);
        }
        // init sets the service and the clipboard manager that the click handlers rely on.
        init();
        titlesBlock = (LinearLayout) findViewById(R.id.titlesBlock);
        ListView uploadList = (ListView) findViewById(R.id.upload_files);
        progressBlock = (LinearLayout) findViewById(R.id.progressBlock);
        statusTextView = (TextView) findViewById(R.id.status);
        uploadSuccessBlock = (LinearLayout) findViewById(R.id.uploadSuccessBlock);
        linkTextView = (TextView) findViewById(R.id.link);
        infoTextView = (TextView) findViewById(R.id.info);
        infoTextView.setText(R.string.upload_files_label_question);
        infoBlock = (LinearLayout) findViewById(R.id.infoBlock);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        bottomButtons = (LinearLayout) findViewById(R.id.bottomButtons);
        uploadFailBlock = (LinearLayout) findViewById(R.id.uploadFailBlock);
        needArchive = (CheckBox) findViewById(R.id.need_archive);
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // Only ACTION_SEND_MULTIPLE with a MIME type is accepted; anything else shows the error
        // toast and closes the screen.
        if (action.equals(Intent.ACTION_SEND_MULTIPLE) && type != null) {
            List<Uri> filesUri = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if(filesUri == null || filesUri.isEmpty()) {
                Toast.makeText(getApplicationContext(),R.string.error_get_file,Toast.LENGTH_LONG).show();
                finish();
            } else {
                // Доставлены наблоны файлов
                List<StoredFile> files = new ArrayList<StoredFile>();
                // Each URI is resolved to a local File, and files that are missing or zero bytes
                // long are skipped silently. For example, three shared items of which one is empty
                // leave two entries; if none remain, the screen closes with the error toast.
                for(Uri uri : filesUri) {
                    File prFile = FileOperations.getFileFromUri(getApplicationContext(), uri);
                    if(prFile.exists() && prFile.length() != 0) {
                        files.add(new StoredFile(null,uri,UploadStatus.NOT_UPLOADED,new Date(),null,0,prFile,prFile.length(),prFile.getName()));
                    }
                }
                if(files.isEmpty()) {
                    Toast.makeText(getApplicationContext(),R.string.error_get_file,Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    // From here on the adapter holds the list: onRemoveItem removes from it, and
                    // onUploadClick and FilesZipper read it.
                    adapter = new ShortFilesAdapter(getApplicationContext(),getLayoutInflater(),files);
                    uploadList.setAdapter(adapter);
                }
            }
        } else {
            Toast.makeText(getApplicationContext(),R.string.error_get_file,Toast.LENGTH_LONG).show();
            finish();
        }
    }

    public void onCancelClick(View v) {
        finish();
    }

    /**
     * Copies the link shown after a finished upload; while no link is shown it does nothing.
     */
    @SuppressLint("NewApi")
    public void onCopyClick(View v) {
        String link = linkTextView.getText().toString();
        if(!StringUtils.isEmpty(link)) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                oldClipboardManager.setText(link);
            } else {
                ClipData clip = ClipData.newPlainText("download_link", link);
                newClipboardManager.setPrimaryClip(clip);
            }
            Toast.makeText(getApplicationContext(), R.string.copy_to_buffer_info, Toast.LENGTH_SHORT).show();
        }
    }

    public void onGoMainClick(View v) {
        // If any progress or result block is showing, an upload has already begun or ended, so the
        // screen just opens MainActivity with a refresh request.
        if((progressBlock.getVisibility() == View.VISIBLE) || (uploadSuccessBlock.getVisibility() == View.VISIBLE) || (uploadFailBlock.getVisibility() == View.VISIBLE)) {
            Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
            mainIntent.putExtra(MainActivity.NEED_REFRESH_FILES_PARAM, true);
            startActivity(mainIntent);
            finish();
        } else {
            // Otherwise nothing has been sent yet, so the request is flagged and the normal upload
            // path runs. With the archive box unticked, onUploadClick goes to MainActivity anyway;
            // with it ticked, the finished zip is merged instead of uploaded.
            needGoToMain = true;
            onUploadClick(v);
        }
    }

    /**
     * The row view carries its StoredFile as its tag; removing it from the adapter's list also
     * drops it from what will be merged or zipped.
     */
    public void onRemoveItem(View v) {
        StoredFile file = (StoredFile) v.getTag();
        adapter.getFiles().remove(file);
        adapter.notifyDataSetChanged();
    }

    /**
     * Offers the link to other apps through a plain-text ACTION_SEND; nothing happens while the
     * link is empty.
     */
    public void onShareClick(View v) {
        String link = linkTextView.getText().toString();
        if(!StringUtils.isEmpty(link)) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT,link);
            startActivity(share);
        }
    }

    public void onUploadClick(View v) {
        // Every file may have been removed through onRemoveItem; in that case the screen closes
        // with the error toast.
        if(adapter.getFiles().isEmpty()) {
            Toast.makeText(getApplicationContext(),R.string.error_get_file,Toast.LENGTH_LONG).show();
            finish();
        } else {
            DisplayUtils.lockOrientation(this);
            // Without archiving, each file is merged into FileManagementService separately and the
            // screen hands over to MainActivity at once; no upload is started from here.
            if(!needArchive.isChecked()) {
                for(StoredFile file : adapter.getFiles()) {
                    fileManagementService.merge(file);
                }
                Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                mainIntent.putExtra(MainActivity.NEED_REFRESH_FILES_PARAM, true);
                startActivity(mainIntent);
                finish();
            } else {
                // Показываем сообщение о наборе архива
                titlesBlock.setVisibility(View.GONE);
                // Hiding bottomButtons stops another click while the archive is built; the check
                // box becomes INVISIBLE rather than GONE, so it keeps its space in the layout.
                bottomButtons.setVisibility(View.GONE);
                uploadFailBlock.setVisibility(View.GONE);
                uploadSuccessBlock.setVisibility(View.GONE);
                needArchive.setVisibility(View.INVISIBLE);
                progressBlock.setVisibility(View.VISIBLE);
                infoBlock.setVisibility(View.VISIBLE);
                infoTextView.setText(R.string.archive_process_label);
                // The zipper receives the adapter's list itself and runs off the UI thread; it
                // reports back through onPostExecute.
                FilesZipper zipper = new FilesZipper(adapter.getFiles());
                zipper.start();
            }
        }
    }

    private void init() {
        fileManagementService = FileManagementService.getFileManagementService(getApplicationContext());
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            oldClipboardManager = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        } else {
            newClipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        }
    }

    private void printDebug(Object obj) {
        LogUtil.logDebug(obj, this);
    }

    /**
     * Starts the upload of a built archive. resultFile is set before the receiver is registered,
     * so every broadcast is matched against it. UploadService receives the StoredFile returned by
     * merge, not the argument.
     */
    private void uploadFile(StoredFile file) {
        resultFile = file;
        IntentFilter clientIntentFilter = new IntentFilter(
                UPLOAD_CLIENT_BROADCAST_FILTER);
        // A screen closed while its archive was built registers no receiver, which its onDestroy
        // would not unregister; the upload goes on and shows in the main list.
        if (!isFinishing()) {
            registerReceiver(clientBroadcast, clientIntentFilter);
        }
        StoredFile mergedFile = fileManagementService.merge(file);
        // Собираемся выполнить заргузку файла
        Intent intent = new Intent(getApplicationContext(), UploadService.class);
        intent.putExtra(Intent.EXTRA_SUBJECT, (Parcelable) mergedFile);
        startService(intent);
    }

    /**
     * Worker thread that writes every listed file into one zip in the temp directory. Its UI
     * changes go through runOnUiThread, and onPostExecute receives 1 for success, 0 for too little
     * disk space and -1 for an I/O failure.
     */
    private class FilesZipper extends Thread {
        private List<StoredFile> files;
        private File zipFile;

        public FilesZipper(List<StoredFile> files) {
            super();
            this.files = files;
        }

        @SuppressLint("NewApi")
        @Override
        public void run() {
            super.run();
            // onUploadClick already refuses an empty list; an empty list here returns with no
            // callback at all.
            if(!files.isEmpty()) {
                // Задан набор файлов, выполняем обработку
                onPreExecute();
                // The archive gets a random name ending in .zip under LocalContext's temp
                // directory.
                zipFile = new File(lContext.getTempDirectoryPath()+File.separator+RandomGenerator.generateArchName()+".zip");
                FileOutputStream zipFileOut = null;
                ZipOutputStream zOut = null;
                try {
                    zipFile.createNewFile();
                    zipFileOut = new FileOutputStream(zipFile);
                    zOut = new ZipOutputStream(zipFileOut);
                    int zipedFilesCount = 0;
                    // Each finished file adds the same share of 100: with 4 files that is 25.0, so
                    // after the third file the bar shows 75.
                    double percent = (100.0/files.size());
                    Set<String> entryNames = new HashSet<String>();
                    for(StoredFile file : files) {
                        // getFreeSpace needs API 9, so older systems skip the check. Just before
                        // each file is added, its size is compared with the free space left on the
                        // archive's partition, and a larger file stops the run with code 0.
                        // Returning inside try still runs finally, which closes the streams.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                            if(file.getFile().length() > zipFile.getFreeSpace()) {
                                onPostExecute(0);
                                return;
                            }
                        }
                        // Entries are named by file name; a name already in the archive gets a
                        // number in front ("1_name"), so files of one name from two folders both fit.
                        String entryName = file.getFile().getName();
                        // add returns false for a name already taken. Three files called a.jpg
                        // become a.jpg, 1_a.jpg and 2_a.jpg; the third one tries a.jpg and 1_a.jpg
                        // before 2_a.jpg succeeds.
                        for (int i = 1; !entryNames.add(entryName); i++) {
                            entryName = i + "_" + file.getFile().getName();
                        }
                        ZipEntry entry = new ZipEntry(
                                entryName);
                        zOut.putNextEntry(entry);
                        InputStream in = new FileInputStream(
                                file.getFile());
                        try {
                            // Copies in 1 KB chunks until read returns -1; the input stream is
                            // closed in finally even when a write fails.
                            byte[] buffer = new byte[1024];
                            while (true) {
                                int readCount = in.read(buffer);
                                if (readCount < 0) {
                                    break;
                                }
                                zOut.write(buffer, 0, readCount);
                            }
                        } finally {
                            in.close();
                        }
                        zOut.closeEntry();
                        //Обновляем прогресс
                        zipedFilesCount++;
                        double currentStatus = percent*zipedFilesCount;
                        // The count passed along fills the "n of total" status text next to the
                        // bar.
                        updateProgress(currentStatus,zipedFilesCount);
                    }
                    // Write the zip directory so the archive is complete before it is used
                    zOut.finish();
                    printDebug("maked zip");
                    // Success is reported before finally closes the streams; the zip directory has
                    // already been written by finish.
                    onPostExecute(1);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    onPostExecute(-1);
                } catch (IOException e) {
                    e.printStackTrace();
                    onPostExecute(-1);
                } finally {
                    // Closing zOut also closes zipFileOut beneath it, so the second close normally
                    // has no effect; a failure in either one reports -1.
                    if (zOut != null) {
                        try {
                            zOut.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            onPostExecute(-1);
                            return;
                        }
                    }
                    if (zipFileOut != null) {
                        try {
                            zipFileOut.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            onPostExecute(-1);
                            return;
                        }
                    }
                }
            }
        }

        /**
         * Runs on the worker thread. Case 1 builds a StoredFile for the zip, then either merges it
         * and opens MainActivity or hands it to uploadFile, which starts UploadService. Cases 0
         * and -1 move their view changes to the UI thread.
         */
        private void onPostExecute(int errorCode) {
            switch (errorCode) {
                case 1:
                    // Нет ошибок, продолжаем
                    StoredFile file = new StoredFile(null,Uri.fromFile(zipFile),UploadStatus.NOT_UPLOADED,new Date(),null,0,zipFile,zipFile.length(),zipFile.getName());
                    if(needGoToMain) {
                        fileManagementService.merge(file);
                        Intent mainIntent = new Intent(
                                getApplicationContext(), MainActivity.class);
                        mainIntent.putExtra(MainActivity.NEED_REFRESH_FILES_PARAM, true);
                        startActivity(mainIntent);
                        finish();
                    } else {
                        uploadFile(file);
                    }
                    break;
                // Not enough space: restore the selection view and the question text, so the user
                // can untick archiving or shorten the list.
                case 0:
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), R.string.error_free_disk_space, Toast.LENGTH_LONG).show();
                            progressBlock.setVisibility(View.GONE);
                            uploadFailBlock.setVisibility(View.GONE);
                            uploadSuccessBlock.setVisibility(View.GONE);
                            needArchive.setVisibility(View.VISIBLE);
                            titlesBlock.setVisibility(View.VISIBLE);
                            bottomButtons.setVisibility(View.VISIBLE);
                            infoBlock.setVisibility(View.VISIBLE);
                            infoTextView.setText(R.string.upload_files_label_question);
                        }
                    });
                    break;
                // I/O failure: the same restore as for lack of space, with a different toast.
                case -1:
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), R.string.error_ziped, Toast.LENGTH_LONG).show();
                            progressBlock.setVisibility(View.GONE);
                            uploadFailBlock.setVisibility(View.GONE);
                            uploadSuccessBlock.setVisibility(View.GONE);
                            needArchive.setVisibility(View.VISIBLE);
                            titlesBlock.setVisibility(View.VISIBLE);
                            bottomButtons.setVisibility(View.VISIBLE);
                            infoBlock.setVisibility(View.VISIBLE);
                            infoTextView.setText(R.string.upload_files_label_question);
                        }
                    });
                    break;
            }
        }

        /**
         * Shows 0 of the file count and makes the bar determinate before the first entry is
         * written.
         */
        private void onPreExecute() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    statusTextView.setText(getString(R.string.zip_process,0,files.size()));
                    progressBar.setIndeterminate(false);
                }
            });
        }

        /**
         * The parameters are final so the Runnable can read them later on the UI thread.
         */
        private void updateProgress(final double newValue, final int count) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    statusTextView.setText(getString(R.string.zip_process,count,files.size()));
                    progressBar.setProgress((int) newValue);
                }
            });
        }

    }

}
