/*
 * Builds and immediately shows a dialog for picking a local file to upload for a given user. On
 * construction it asks the server for the allowed file formats and lists a root view: a Gallery
 * entry, followed by the public music, pictures, downloads, movies and camera folders when
 * external storage is readable. Tapping a folder descends into it, the back label climbs to the
 * parent, and level tracks the depth so that reaching zero shows the root list again. Tapping a
 * file checks its extension against the server's list and uploads it with a progress dialog, while
 * the Gallery entry hands off to the system image picker through the owning activity.
 */
package com.selnorix.dpokeke.modules.users;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.selnorix.api.ApiClient;
import com.selnorix.api.handlers.ApiResponseHandler;
import com.selnorix.application.Base;
import com.selnorix.application.CrashLoggingLevel;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.application.models.Notifications;
import com.selnorix.dpokeke.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class OpenFileDialog extends AlertDialog.Builder {

    /**
     * Directory whose contents are listed when level is above zero; changed by folder taps and by
     * the back label.
     */
    private String currentPath = Environment.getExternalStorageDirectory().getPath();
    /**
     * Shared with the FileAdapter built in the constructor, so RebuildFiles refills this same list
     * in place and then notifies the adapter.
     */
    private List<File> files = new ArrayList<File>();
    /**
     * Depth below the root view; any value at or below zero makes RebuildFiles show the root
     * entries.
     */
    private int level = 0;

    private Activity mActivity;
    private int userId;
    private ProgressDialog progressDialog;
    public AlertDialog dialog;
    private TextView tvBack;

    private String getConfigMethod = "file_uploads/getConfig";
    /**
     * Filled asynchronously from the config response; stays null until that arrives, and sendFile
     * refuses every file while it is null.
     */
    public ArrayList<String> allowedExtensions;
    private LanguagePages languagePages = LanguagePages.getInstance();

    public OpenFileDialog(final Context context, Activity activity, int userId) {
        super(context);

        RequestParams params = new RequestParams();

        // The config request runs before the dialog is built, and uploads depend on its response
        // having arrived.
        ApiClient.getInstance().post(this.getConfigMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                if (getContext() != null) {
                    Map<String, Object> data = (Map<String, Object>) response.get("data");
                    allowedExtensions = (ArrayList<String>) data.get("file_formats");

                    Log.d("config response", "arraylist resp = " + allowedExtensions);
                }
            }

            @Override
            public void onFailure(Map<String, Object> response) {
                if (getContext() != null) {

                }
            }
        });

        this.mActivity = activity;
        this.progressDialog = new ProgressDialog(context);
        this.userId = userId;
        this.setTitle(this.languagePages.get("action_select_file", context.getString(R.string.action_select_file)));

        final ListView listView = this.createListView(context);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        this.tvBack = new TextView(context);
        this.tvBack.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        this.tvBack.setPadding(30, 30, 30, 20);
        this.tvBack.setText(this.languagePages.get("action_back", context.getString(R.string.action_back)));

        layout.addView(this.tvBack);
        layout.addView(listView);

        // getRoot needs tvBack to exist because it hides the back label, so it must run after
        // tvBack is created.
        this.files = this.getRoot();

        this.tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The level is decremented even when the parent is null; the list is rebuilt only
                // when a parent directory exists.
                OpenFileDialog.this.level--;
                File parentDirectory = new File(OpenFileDialog.this.currentPath).getParentFile();
                if (parentDirectory != null) {
                    OpenFileDialog.this.currentPath = parentDirectory.getPath();
                    OpenFileDialog.this.RebuildFiles((FileAdapter) listView.getAdapter());
                }
            }
        });

        listView.setAdapter(new FileAdapter(context, this.files));
        this.setView(layout).setNegativeButton(languagePages.get("action_cancel", context.getString(R.string.action_cancel)), null);
        // The builder shows itself at the end of construction and keeps the dialog so the upload
        // callbacks can dismiss it.
        dialog = this.show();
    }

    private List<File> getRoot() {
        this.tvBack.setVisibility(View.GONE);
        this.files.clear();

        // Gallery item
        File gallery = new File("gallery", "Gallery");
        // This entry is never opened as a file: a tap at position 0 in the root view is routed to
        // openGalery before the adapter is consulted.
        this.files.add(gallery);

        // Mounted or read-only media adds the five public folders; otherwise the root list holds
        // only the Gallery entry.
        if(this.isExternalStorageReadable()) {
            // Root for music
            File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);

            // Root for photo
            File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

            // Root for download
            File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

            // Root for movies
            File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);

            // Root for camera
            File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

            this.files.add(music);
            this.files.add(pictures);
            this.files.add(download);
            this.files.add(movies);
            this.files.add(dcim);
        }

        return this.files;
    }

    /**
     * Rebuilds in place so the adapter keeps its list reference; below zero depth it restores the
     * root entries, otherwise it shows the back label and the sorted contents of currentPath.
     */
    private void RebuildFiles(ArrayAdapter<File> adapter) {
        this.files.clear();
        if (this.level <= 0) {
            this.getRoot();
        } else {
            this.tvBack.setVisibility(View.VISIBLE);
            this.files.addAll(this.getFiles(this.currentPath));
        }
        adapter.notifyDataSetChanged();
    }

    private ListView createListView(Context context) {
        ListView listView = new ListView(context);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 in the root view is always the Gallery entry added first by getRoot.
                if (OpenFileDialog.this.level <= 0 && position == 0) {
                    OpenFileDialog.this.openGalery();
                    return;
                }
                FileAdapter adapter = (FileAdapter) parent.getAdapter();
                File file = adapter.getItem(position);
                // Directories push one level deeper and become currentPath; a path that is neither
                // a directory nor a file is ignored.
                if (file.isDirectory()) {
                    OpenFileDialog.this.level++;
                    OpenFileDialog.this.currentPath = file.getPath();
                    OpenFileDialog.this.RebuildFiles(adapter);
                } else if (file.isFile()) {
                    OpenFileDialog.this.sendFile(file);
                }
            }
        });
        return listView;
    }

    private void openGalery() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setType("image/*");
        // The pick result goes to the owning activity's onActivityResult with request code 1, not
        // to this dialog.
        this.mActivity.startActivityForResult(intent, 1);
    }

    private List<File> getFiles(String directoryPath) {
        File directory = new File(directoryPath);
        File[] listed = directory.listFiles();
        // Unreadable directories yield no entries
        if (listed == null) {
            return new ArrayList<File>();
        }
        List<File> files = Arrays.asList(listed);
        // Directories sort before files, and entries of the same kind sort by full path, e.g.
        // "/a/z" as a directory comes before "/a/b.txt" as a file.
        Collections.sort(files, new Comparator<File>() {
            public int compare(File f1, File f2) {
                if (f1.isDirectory() && f2.isFile())
                    return -1;
                else if (f1.isFile() && f2.isDirectory())
                    return 1;
                else
                    return f1.getPath().compareTo(f2.getPath());
            }
        });
        return files;
    }

    private void sendFile(File file) {
        String extension = UploadsAdapter.getFileExtension(file.getName());
        // A null list means the config has not arrived or had no data, and the file is rejected
        // with the same not-allowed message.
        if(allowedExtensions != null) {
            if (!allowedExtensions.contains(extension)) {
                String message = this.languagePages.get("error_not_allowed_format", getContext().getString(R.string.error_not_allowed_format));
                Notifications.getInstance().toast(message);
                return;
            }

            RequestParams params = new RequestParams();
            params.put("user_id", this.userId);
            String fileName = file.getName();
            String mimeType = UploadsAdapter.getMimeType(fileName);
            try {
                // If the file cannot be opened the error is reported, but the request is still
                // posted with only user_id.
                params.put("file", file, mimeType);
            } catch (FileNotFoundException e) {
                Base.crashReport(e, CrashLoggingLevel.ERROR);
            }
            // The progress dialog stays up until either callback dismisses it.
            this.showProgress(true);
            ApiClient.getInstance().post("file_uploads/upload", params, new ApiResponseHandler() {
                @Override
                public void onSuccess(Map<String, Object> response) {
                    if (getContext() != null) {
                        OpenFileDialog.this.showProgress(false);
                        // Falls back to an empty toast when the response has no data map or no
                        // message string.
                        String message = "";
                        try {
                            Map<String, Object> data = (Map<String, Object>) response.get("data");
                            message = (String) data.get("message");
                        } catch (Exception e) {
                            Base.crashReport(e, CrashLoggingLevel.API);
                        }

                        Notifications.getInstance().toast(message);
                        // Success and failure both close the file picker after showing the
                        // server's message.
                        dialog.dismiss();
                    }
                }

                @Override
                public void onFailure(Map<String, Object> response) {
                    if (getContext() != null) {
                        OpenFileDialog.this.showProgress(false);
                        String message = "";
                        try {
                            Map<String, Object> data = (Map<String, Object>) response.get("data");
                            message = (String) data.get("message");
                        } catch (Exception e) {
                            Base.crashReport(e, CrashLoggingLevel.API);
                        }

                        Notifications.getInstance().toast(message);
                        dialog.dismiss();
                    }
                }
            });
        } else {
            String message = this.languagePages.get("error_not_allowed_format", getContext().getString(R.string.error_not_allowed_format));
            Notifications.getInstance().toast(message);
        }
    }

    /* Checks if external storage is available for read */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // Read-only media still counts as readable, because only listing is needed here.
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * True shows the localized uploading message; false only dismisses the dialog.
     */
    public void showProgress(Boolean show) {
        if(show) {
            String message = this.languagePages.get("text_uploading", getContext().getString(R.string.text_uploading));
            this.progressDialog.setMessage(message);
            this.progressDialog.show();
        } else {
            this.progressDialog.dismiss();
        }
    }
}
