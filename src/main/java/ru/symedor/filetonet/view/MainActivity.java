/*
 * Shows the list of stored files and keeps it in step with the upload service, the local store and
 * the servers. Picked files are stored through FileManagementService, sent to UploadService and
 * added to the top of the list. The service's progress broadcasts come back through
 * clientBroadcast, which swaps updated copies into the adapter's list. A per-row popup acts on
 * fileForContextMenuAction: share, copy, remove, retry or cancel. Each onResume restarts the
 * service, reloads the list, checks uploaded files against their servers in FileValidator and may
 * open RateDialog.
 */
package ru.symedor.filetonet.view;

import static ru.symedor.filetonet.utils.ConnectionParamsHolder.ACTION_PARAM;
import static ru.symedor.filetonet.utils.ConnectionParamsHolder.FATAL_ERROR_UPLOAD_ACTION;
import static ru.symedor.filetonet.utils.ConnectionParamsHolder.FINISH_UPLOAD_ACTION;
import static ru.symedor.filetonet.utils.ConnectionParamsHolder.PROGRESS_UPLOAD_ACTION;
import static ru.symedor.filetonet.utils.ConnectionParamsHolder.SECONDARY_OBJECT_PARAM;
import static ru.symedor.filetonet.utils.ConnectionParamsHolder.START_UPLOAD_ACTION;
import static ru.symedor.filetonet.utils.ConnectionParamsHolder.UPLOAD_CLIENT_BROADCAST_FILTER;
import static ru.symedor.filetonet.utils.ConnectionParamsHolder.WAITING_UPLOAD_ACTION;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.symedor.filetonet.R;
import ru.symedor.filetonet.UploadService;
import ru.symedor.filetonet.domain.StoredFile;
import ru.symedor.filetonet.domain.UploadStatus;
import ru.symedor.filetonet.exception.RepeatUploadNetworkException;
import ru.symedor.filetonet.service.FileManagementService;
import ru.symedor.filetonet.service.LocalContext;
import ru.symedor.filetonet.service.NetworkManagementService;
import ru.symedor.filetonet.utils.LogUtil;
import ru.symedor.filetonet.utils.Unpacker;
import ru.symedor.filetonet.view.adapter.FilesAdapter;
import ru.prpaha.utilcommons.StringUtils;
import ru.prpaha.utilcommons.Utils;
import ru.prpaha.utilcommons.filesystem.filedialog.FileDialog;
import ru.prpaha.viewcommons.utils.DisplayUtils;

public class MainActivity extends Activity {
    /**
     * Item ids for the popup built in onContextClick and matched in popupMenuListener, so each one
     * must be distinct.
     */
    private static final int COPY_LINK_TO_BUFFER_ID = 0;
    private static final int SHARE_LINK_ID = 1;
    private static final int REMOVE_CONFIRMATION_ID = 2;
    private static final int REPEAT_UPLOAD_ID = 3;
    private static final int REMOVE_ID = 4;
    private static final int CANCEL_ID = 5;
    public static final String NEED_REFRESH_FILES_PARAM = "need_refresh_files";
    /**
     * Request code that onActivityResult uses to recognise the FileDialog result.
     */
    private static final int PICK_FILE_REQ = 1000;
    /**
     * Dialog id passed to showDialog and matched in onCreateDialog.
     */
    private static final int REMOVE_DLG = 100;
    private FileManagementService fileManagementService;
    private NetworkManagementService networkManagementService;
    /**
     * Only one of the two clipboard managers is set by init, chosen by SDK level; copyToBuffer
     * uses the same SDK test, so it never reaches the one left null.
     */
    private ClipboardManager newClipboardManager;
    private android.text.ClipboardManager oldClipboardManager;
    private LocalContext lContext;
    private PopupMenu.OnMenuItemClickListener popupMenuListener;
    private PopupMenu.OnMenuItemClickListener mainMenuListener;
    private View addFileWrapper;
    private FilesAdapter adapter;
    /**
     * Row chosen in onContextClick; the popup listener, the remove dialog and FileDeleter all read
     * it later, and it is cleared after a remove or retry.
     */
    private StoredFile fileForContextMenuAction;
    /**
     * Handles upload broadcasts by the "action" extra. Each known action replaces the list entry
     * with the copy carried in the intent, so its status and progress are shown.
     */
    private BroadcastReceiver clientBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getStringExtra(ACTION_PARAM);
            if (StringUtils.isEmpty(action)) return;

            StoredFile file;
            int position;
            // A file not yet in the list is put at the top; one already there is replaced where it
            // stands.
            if (action.equals(WAITING_UPLOAD_ACTION)) {
                file = intent.getParcelableExtra(Intent.EXTRA_SUBJECT);
                // The extra is a fresh object, so indexOf finds the row only through
                // StoredFile.equals.
                position = adapter.getFiles().indexOf(file);
                if (position == -1) {
                    adapter.getFiles().add(0, file);
                } else {
                    // Removing and re-adding at the same index swaps the element without moving
                    // the others: an entry at index 2 of 5 stays at index 2.
                    adapter.getFiles().remove(position);
                    adapter.getFiles().add(position, file);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            // Unlike waiting_upload, the actions below only update rows already shown; an unknown
            // file returns early and nothing is redrawn.
            if (action.equals(START_UPLOAD_ACTION)) {
                file = intent.getParcelableExtra(Intent.EXTRA_SUBJECT);
                position = adapter.getFiles().indexOf(file);
                if (position == -1) return;
                adapter.getFiles().remove(position);
                adapter.getFiles().add(position, file);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            if (action.equals(FINISH_UPLOAD_ACTION)) {
                file = intent.getParcelableExtra(Intent.EXTRA_SUBJECT);
                position = adapter.getFiles().indexOf(file);
                if (position == -1) return;
                adapter.getFiles().remove(position);
                adapter.getFiles().add(position, file);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            if (action.equals(PROGRESS_UPLOAD_ACTION)) {
                // For progress the file travels in "secondary_object" and the progress value in
                // EXTRA_SUBJECT (default 0). The value is set on the copy before that copy
                // replaces the row.
                file = intent.getParcelableExtra(SECONDARY_OBJECT_PARAM);
                double progress = intent.getDoubleExtra(Intent.EXTRA_SUBJECT, 0);
                file.setUploadProgress(progress);
                position = adapter.getFiles().indexOf(file);
                if (position == -1) return;
                adapter.getFiles().remove(position);
                adapter.getFiles().add(position, file);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            if (action.equals(FATAL_ERROR_UPLOAD_ACTION)) {
                file = intent.getParcelableExtra(Intent.EXTRA_SUBJECT);
                position = adapter.getFiles().indexOf(file);
                if (position == -1) return;
                adapter.getFiles().remove(position);
                adapter.getFiles().add(position, file);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    };
    /**
     * In milliseconds this is one day; onResume multiplies it by 3 to get 259200000, which still
     * fits in an int.
     */
    private static int DAY_RANGE = 86400000;
    /**
     * Opens the link in a viewer only for an UPLOADED file with a non-empty link; any other row
     * shows a toast.
     */
    private AdapterView.OnItemClickListener fileItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
            StoredFile file = (StoredFile) parent.getItemAtPosition(position);
            if (file == null) return;
            if (file.getStatus().equals(UploadStatus.UPLOADED)
                    && !StringUtils.isEmpty(file.getLink())) {
                Intent webIntent = new Intent(Intent.ACTION_VIEW);
                webIntent.setData(Uri.parse(file.getLink()));
                startActivity(webIntent);
            } else {
                Toast.makeText(getApplicationContext(), R.string.menu_not_available, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Starts the FileDialog picker with options it reads from extras. The chosen path comes back
     * in onActivityResult under PICK_FILE_REQ as "RESULT_FILE".
     */
    public void getFileForUpload(View v) {
        Intent intent = new Intent(getApplicationContext(), FileDialog.class);
        intent.putExtra("OPTION_CURRENT_PATH_IN_TITLEBAR", true);
        intent.putExtra("SELECT_MODE", 0);
        intent.putExtra("OPTION_ONE_CLICK_SELECT", true);
        intent.putExtra("OPTION_ALLOW_CREATE", false);
        intent.putExtra("layout_mode", 1);
        intent.putExtra("START_FROM_SD", true);
        startActivityForResult(intent, PICK_FILE_REQ);
    }

    /**
     * The clicked view's tag must hold that row's StoredFile. The items depend on its status: an
     * UPLOADED file gets share, copy and a confirmed remove; ERROR_CANCELED gets retry and an
     * immediate remove; any other status gets cancel only. Below SDK 11 there is no popup and the
     * link, if any, is copied at once.
     */
    @SuppressLint("NewApi")
    public void onContextClick(View v) {
        fileForContextMenuAction = (StoredFile) v.getTag();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            PopupMenu popupMenu = new PopupMenu(getApplicationContext(), v);
            popupMenu.setOnMenuItemClickListener(popupMenuListener);
            Menu menu = popupMenu.getMenu();
            if (fileForContextMenuAction.getStatus().equals(UploadStatus.UPLOADED)) {
                menu.add(Menu.NONE, SHARE_LINK_ID, Menu.NONE, R.string.share_link);
                menu.add(Menu.NONE, COPY_LINK_TO_BUFFER_ID, Menu.NONE, R.string.copy_link_to_buffer);
                menu.add(Menu.NONE, REMOVE_CONFIRMATION_ID, Menu.NONE, R.string.remove_file);
            } else if (fileForContextMenuAction.getStatus().equals(UploadStatus.ERROR_CANCELED)) {
                menu.add(Menu.NONE, REPEAT_UPLOAD_ID, Menu.NONE, R.string.repeat_upload);
                menu.add(Menu.NONE, REMOVE_ID, Menu.NONE, R.string.remove_file);
            } else {
                menu.add(Menu.NONE, CANCEL_ID, Menu.NONE, R.string.cancel_file);
            }
            popupMenu.show();
        } else {
            if (!StringUtils.isEmpty(fileForContextMenuAction.getLink())) {
                copyToBuffer(fileForContextMenuAction.getLink());
            }
        }
    }

    /**
     * Uses the same menu resource that showMenu inflates into its popup.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Also called by mainMenuListener, so popup and options menu selections share one dispatch;
     * the super result is returned unchanged.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.tutorial:
                Intent tutorialIntent = new Intent(getApplicationContext(), TutorialActivity.class);
                startActivity(tutorialIntent);
                break;
            case R.id.about:
                Intent aboutIntent = new Intent(getApplicationContext(), About.class);
                startActivity(aboutIntent);
                break;
            case R.id.exit:
                exit();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Popup version of the options menu; below SDK 11 the call does nothing.
     */
    @SuppressLint("NewApi")
    public void showMenu(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            PopupMenu popupMenu = new PopupMenu(getApplicationContext(), v);
            popupMenu.setOnMenuItemClickListener(mainMenuListener);
            Menu menu = popupMenu.getMenu();
            getMenuInflater().inflate(R.menu.main, menu);
            popupMenu.show();
        }
    }

    /**
     * A picked file passes three checks in order: non-empty path, file exists, non-zero length.
     * The first that fails shows its toast and stops. A file that passes is stored as NOT_UPLOADED
     * with the current date, handed to UploadService and shown at the top.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PICK_FILE_REQ:
                if (resultCode == RESULT_OK) {
                    String filePath = data.getStringExtra("RESULT_FILE");
                    if (StringUtils.isEmpty(filePath)) {
                        Toast.makeText(getApplicationContext(),
                                R.string.error_get_file, Toast.LENGTH_LONG).show();
                        return;
                    }
                    File prFile = new File(filePath);
                    if (!prFile.exists()) {
                        Toast.makeText(getApplicationContext(),
                                R.string.error_get_file, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (prFile.length() == 0) {
                        Toast.makeText(getApplicationContext(),
                                R.string.error_length_file, Toast.LENGTH_LONG).show();
                        return;
                    }

                    StoredFile file = new StoredFile(null, Uri.fromFile(prFile),
                            UploadStatus.NOT_UPLOADED, new Date(), null, 0, prFile, prFile.length(), prFile.getName());
                    // The instance returned by merge is the one sent to the service and added to
                    // the list.
                    file = fileManagementService.merge(file);

                    Intent uploadService = new Intent(getApplicationContext(), UploadService.class);
                    uploadService.putExtra(Intent.EXTRA_SUBJECT, (Parcelable) file);
                    startService(uploadService);

                    // If a later waiting_upload broadcast carries an equal file, the receiver
                    // finds this row and replaces it rather than adding a second one.
                    adapter.getFiles().add(0, file);
                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the inflated layout uses it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
        }
        setContentView(R.layout.main_layout);
        lContext = LocalContext.getInstance(getApplicationContext());
        int programBuild = Utils.getProgramVersion(getApplicationContext());
        // When the stored program version differs from the installed build, Unpacker runs with the
        // old version and the new one is saved, so this happens once per version change.
        if (lContext.getProgramVersion() != programBuild) {
            LogUtil.logDebug("Unpack from " + lContext.getProgramVersion() + " to " + programBuild, this);
            Unpacker unpacker = new Unpacker(getApplicationContext(), lContext.getProgramVersion());
            unpacker.unpack();
            lContext.setProgramVersion(programBuild);
        }
        // Must run before getFiles below, because init assigns fileManagementService.
        init();
        ListView filesList = (ListView) findViewById(R.id.filesList);
        List<StoredFile> files = fileManagementService.getFiles();
        adapter = new FilesAdapter(getApplicationContext(), getLayoutInflater(), files);
        filesList.setAdapter(adapter);
        filesList.setOnItemClickListener(fileItemClickListener);
        addFileWrapper = findViewById(R.id.add_file_wrapper);
    }

    /**
     * The two buttons read fileForContextMenuAction when clicked, not when the dialog is built, so
     * they act on whichever row was chosen last. "From device" removes the record at once. "From
     * server" starts FileDeleter, which removes the record only after the server delete succeeds.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Dialog dialog;
        switch (id) {
            case REMOVE_DLG:
                builder.setTitle(R.string.remove_file_title);
                builder.setMessage(R.string.remove_file_info);
                builder.setNegativeButton(R.string.remove_from_device, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (fileForContextMenuAction != null) {
                            removeFile(fileForContextMenuAction);
                            fileForContextMenuAction = null;
                        }
                    }
                });
                builder.setPositiveButton(R.string.remove_from_server, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (fileForContextMenuAction != null) {
                            new FileDeleter(fileForContextMenuAction).execute();
                        }
                    }
                });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        try {
            // Throws if the receiver is not registered, for example when onResume never ran; the
            // exception is swallowed so destruction continues.
            unregisterReceiver(clientBroadcast);
        } catch (Exception e) {
            // ignore
        }
        super.onDestroy();
    }

    @SuppressLint({"NewApi", "InlinedApi"})
    @Override
    protected void onResume() {
        super.onResume();
        // Started with no file extra; only a picked or retried file is passed to the service.
        Intent uploadService = new Intent(getApplicationContext(), UploadService.class);
        startService(uploadService);
        IntentFilter clientBroadcastFilter = new IntentFilter(UPLOAD_CLIENT_BROADCAST_FILTER);
        // From SDK 33 a runtime receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(clientBroadcast, clientBroadcastFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(clientBroadcast, clientBroadcastFilter);
        }

        List<StoredFile> files = fileManagementService.getFiles();
        adapter.getFiles().clear();
        adapter.getFiles().addAll(files);
        adapter.notifyDataSetChanged();
        // The add-file hint is visible only when the store has no files.
        addFileWrapper.setVisibility(files.isEmpty() ? View.VISIBLE : View.INVISIBLE);

        new FileValidator().execute();

        // Opens RateDialog unless the rate flag is set and until three days have passed since the
        // stored rate date: with the date at T, it opens on any resume after T + 259200000 ms.
        // RateDialog then sets the flag or moves the date forward.
        if (!lContext.shownRate() && lContext.getRateDate().getTime() + DAY_RANGE * 3 < System.currentTimeMillis()) {
            Intent rateIntent = new Intent(getApplicationContext(), RateDialog.class);
            startActivity(rateIntent);
        }
    }

    /**
     * A null or empty text does nothing and shows no toast.
     */
    @SuppressLint("NewApi")
    private void copyToBuffer(String text) {
        if (!StringUtils.isEmpty(text)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                oldClipboardManager.setText(text);
            } else {
                ClipData clip = ClipData.newPlainText("download_link", text);
                newClipboardManager.setPrimaryClip(clip);
            }
            Toast.makeText(getApplicationContext(), R.string.copy_to_buffer_info, Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("NewApi")
    private void createPopupMenuListeners() {
        // The listeners exist only from SDK 11, the same level at which onContextClick and
        // showMenu build popups, so they are never used while null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            popupMenuListener = new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case SHARE_LINK_ID:
                            if (fileForContextMenuAction != null) {
                                shareLink(fileForContextMenuAction.getLink());
                            }
                            break;
                        case COPY_LINK_TO_BUFFER_ID:
                            if (fileForContextMenuAction != null) {
                                copyToBuffer(fileForContextMenuAction.getLink());
                            }
                            break;
                        case REMOVE_CONFIRMATION_ID:
                            showDialog(REMOVE_DLG);
                            break;
                        case REPEAT_UPLOAD_ID:
                            if (fileForContextMenuAction != null) {
                                repeatUploadFile(fileForContextMenuAction);
                            }
                            break;
                        case REMOVE_ID:
                            if (fileForContextMenuAction != null) {
                                removeFile(fileForContextMenuAction);
                            }
                            break;
                        case CANCEL_ID:
                            if(fileForContextMenuAction != null) {
                                removeFile(fileForContextMenuAction);
                            }
                            break;
                        default:
                            break;
                    }
                    // Returns false for every item, including the ones handled above.
                    return false;
                }
            };
            mainMenuListener = new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return MainActivity.this.onOptionsItemSelected(item);
                }
            };
        }
    }

    private void exit() {
        // Stops UploadService before closing the screen; going back alone leaves the service
        // running.
        Intent uploadService = new Intent(getApplicationContext(), UploadService.class);
        stopService(uploadService);
        finish();
    }

    private void init() {
        createPopupMenuListeners();
        fileManagementService = FileManagementService.getFileManagementService(
                getApplicationContext());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            oldClipboardManager = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        } else {
            newClipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        }
        networkManagementService = NetworkManagementService.getNetworkManagementService();
    }

    private void printDebug(Object obj) {
        LogUtil.logDebug(obj, this);
    }

    /**
     * Deletes the stored record. The file on disk is deleted only if it lies under the temp
     * directory path, so a file picked from elsewhere is kept. The list update runs through
     * runOnUiThread because this is called from popup, dialog and AsyncTask callbacks.
     */
    private void removeFile(final StoredFile file) {
        fileManagementService.delete(file);
        if (file.getFile() != null
                && file.getFile().getAbsolutePath().startsWith(lContext.getTempDirectoryPath())
                && file.getFile().exists()) {
            file.getFile().delete();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Removal relies on StoredFile.equals, like the receiver's lookups.
                adapter.getFiles().remove(file);
                adapter.notifyDataSetChanged();
                addFileWrapper.setVisibility(adapter.getFiles().isEmpty() ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    /**
     * Clears every upload field and sets NOT_UPLOADED, so the service starts the file from the
     * beginning rather than resuming with old session, key and server data. The merged copy is
     * what gets sent.
     */
    private void repeatUploadFile(StoredFile file) {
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
        StoredFile mergedFile = fileManagementService.merge(file);

        Intent uploadService = new Intent(getApplicationContext(), UploadService.class);
        uploadService.putExtra(Intent.EXTRA_SUBJECT, (Parcelable) mergedFile);
        startService(uploadService);
        fileForContextMenuAction = null;
    }

    private void shareLink(String link) {
        if (!StringUtils.isEmpty(link)) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, link);
            startActivity(shareIntent);
        }
    }

    /**
     * Deletes one file on its server, then removes it locally on success. Orientation is locked
     * from onPreExecute to onPostExecute so the screen is not rotated while the task runs.
     */
    private class FileDeleter extends AsyncTask<Void, Void, Boolean> {
        private StoredFile file;

        public FileDeleter(StoredFile file) {
            this.file = file;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A null result means there was no file, and onPostExecute then shows nothing.
            if (file == null) return null;
            // False, which shows the failure toast, when there is no network, no server URL or the
            // delete throws RepeatUploadNetworkException.
            if (!networkManagementService.isNetworkAvailable()) return false;
            if (StringUtils.isEmpty(file.getServerUrl())) return false;
            try {
                networkManagementService.deleteFile(file, lContext.getUserId());
            } catch (RepeatUploadNetworkException e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result != null) {
                if (result) {
                    removeFile(file);
                    if (fileForContextMenuAction != null
                            && fileForContextMenuAction.equals(file)) {
                        fileForContextMenuAction = null;
                    }
                } else {
                    Toast.makeText(getApplicationContext(),
                            R.string.fail_delete_file, Toast.LENGTH_LONG).show();
                }
            }
            DisplayUtils.unlockOrientation(MainActivity.this);
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            DisplayUtils.lockOrientation(MainActivity.this);
            super.onPreExecute();
        }
    }

    /**
     * Groups uploaded files by server URL and calls validateFiles once per server, collecting the
     * sessions it reports. Those sessions' records are deleted, and the list is reloaded if any
     * were. With two files on server A and one on B there are two calls. A failure for one server
     * is printed and the others are still checked.
     */
    private class FileValidator extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            List<StoredFile> files = fileManagementService.getUploadedFiles();
            Map<String, List<StoredFile>> urls = new HashMap<String, List<StoredFile>>();
            for (StoredFile f : files) {
                if (!StringUtils.isEmpty(f.getServerUrl())) {
                    if (!urls.containsKey(f.getServerUrl())) {
                        urls.put(f.getServerUrl(), new ArrayList<StoredFile>());
                    }
                    urls.get(f.getServerUrl()).add(f);
                }
            }

            List<String> result = new ArrayList<String>();

            for (String url : urls.keySet()) {
                try {
                    List<String> deletedFilesSessions = networkManagementService.validateFiles(url, urls.get(url));
                    if (deletedFilesSessions != null) {
                        result.addAll(deletedFilesSessions);
                    }
                } catch (RepeatUploadNetworkException e) {
                    e.printStackTrace();
                }
            }

            // False when no server reported a session, so onPostExecute skips the reload.
            if (result.isEmpty()) return false;
            fileManagementService.deleteAllBySessions(result);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                List<StoredFile> files = fileManagementService.getFiles();
                adapter.getFiles().clear();
                adapter.getFiles().addAll(files);
                adapter.notifyDataSetChanged();
            }
        }
    }
}
