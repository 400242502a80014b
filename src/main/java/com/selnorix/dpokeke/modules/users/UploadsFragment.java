/*
 * Shows the uploads list for one direction, outgoing or not, in a single-column grid that loads
 * when the view is created. newInstance stores the direction flag in the arguments, and onCreate
 * reads it back. onCreateView builds the views and the adapter, then calls populateData. That
 * method posts to the uploads endpoint and turns each returned map into a FileUpload for the
 * adapter, or shows the empty-state layout with its search button. The direction flag both adds a
 * request parameter and picks which id field each upload carries. The fragment owns one
 * MediaPlayer, which it lends to the adapter and releases in onDestroy.
 */
package com.selnorix.dpokeke.modules.users;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.selnorix.api.ApiClient;
import com.selnorix.api.handlers.ApiResponseHandler;
import com.selnorix.application.Base;
import com.selnorix.application.models.LanguagePages;

import java.util.ArrayList;
import java.util.Map;

public class UploadsFragment extends Fragment {

    /**
     * Endpoint path that populateData posts to on every load.
     */
    private String getUploadsMethod;

    private View view;
    private UploadsAdapter adapter;
    private final int COLUMN_OF_LANDSCAPE = 1;
    private final int COLUMN_OF_PORTRAIT = 1;
    private FileUpload[] mFileUploads;
    private LinearLayout mNoUploadsLayout;
    private RecyclerView mFileUploadslist;
    private TextView mNoFileUploads;
    private Button mSearch;
    private MediaPlayer mediaPlayer;
    /**
     * Starts at 1 and is raised by one on each nextPage call.
     */
    private int page;
    /**
     * Number of uploads in the last successful response, or 0 when the response had no data list.
     */
    private int count;
    /**
     * When true, the request adds outgoing=true and each upload's id comes from user_id; otherwise
     * the id comes from sender_id.
     */
    private Boolean outgoing;


    /**
     * These defaults hold only until onCreate reads the arguments. The MediaPlayer made here is
     * shared with the adapter and stopped and released in onDestroy.
     */
    public UploadsFragment() {
        // init params
        this.getUploadsMethod = "file_uploads/getUploads";
        this.mediaPlayer = new MediaPlayer();
        // default params
        this.page = 1;
        this.count = 0;
        this.outgoing = false;
    }

    /**
     * The flag is stored under the key "type", which onCreate reads back. Arguments are kept by
     * the framework when the fragment is re-created, while constructor fields are reset to their
     * defaults.
     */
    static UploadsFragment newInstance(Boolean outgoing) {
        UploadsFragment pageFragment = new UploadsFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("type", outgoing);
        pageFragment.setArguments(arguments);
        return pageFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // override params
        this.outgoing = (Boolean) getArguments().get("type");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_uploads, null);
        // The adapter plays through this fragment's MediaPlayer. The fragment keeps ownership and
        // stops and releases it when destroyed.
        adapter = new UploadsAdapter(this, mediaPlayer);
        mNoUploadsLayout = (LinearLayout) view.findViewById(R.id.no_uploads_layout);
        // Stays hidden until a response reports zero uploads, so an empty list is not announced
        // before data arrives.
        mNoUploadsLayout.setVisibility(View.GONE);
        mNoFileUploads = (TextView) view.findViewById(R.id.no_uploads);
        mSearch = (Button) view.findViewById(R.id.button_search);
        mSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Base.getInstance().startModuleActivity("users", "SearchActivity");
            }
        });

        mFileUploadslist = (RecyclerView) view.findViewById(R.id.uploads_list);
        mFileUploadslist.setHasFixedSize(true);
        mFileUploadslist.setAdapter(adapter);

        LanguagePages languagePages = LanguagePages.getInstance();

        mNoFileUploads.setText(languagePages.get("no_files", getString(R.string.no_uploads)));
        mSearch.setText(languagePages.get("btn_go_to_search", getString(R.string.btn_go_to_search)));
        // The layout manager is set before the asynchronous request starts, so the list can lay
        // out rows as soon as the adapter receives them.
        setRecyclerViewLayout();
        populateData();

        return view;
    }

    private void populateData() {

        RequestParams params = new RequestParams();

        if (this.outgoing) {
            params.put("outgoing", true);
        }

        ApiClient.getInstance().post(getUploadsMethod, params, new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> response) {

                // The response arrives later, and getContext() is null once the fragment is
                // detached. In that case the views are not touched.
                if (getContext() != null) {

                    Log.d("FileUploads", "success response = " + response);

                    ArrayList<Map<String, Object>> data = (ArrayList<Map<String, Object>>) response.get("data");

                    // A missing data list counts as zero uploads, so the empty-state layout is
                    // shown.
                    if (data == null) {
                        count = 0;
                    } else {
                        count = data.size();
                    }

                    if (count == 0) {
                        mNoUploadsLayout.setVisibility(View.VISIBLE);
                        // Passing an empty array with count 0 replaces any rows left from an
                        // earlier load.
                        adapter.updateData(new FileUpload[0], count);
                    } else {
                        mNoUploadsLayout.setVisibility(View.GONE);
                        mFileUploads = new FileUpload[data.size()];
                        int index = 0;
                        for (Map<String, Object> upload : data) {
                            String id = null;
                            // Outgoing entries take their id from user_id and incoming ones from
                            // sender_id. Either way String.valueOf turns a numeric or absent value
                            // into text, for example 42 becomes "42" and null becomes "null".
                            if (outgoing) {
                                id = String.valueOf(upload.get("user_id"));
                            } else {
                                id = String.valueOf(upload.get("sender_id"));
                            }
                            String uploadUrl = (String) upload.get("file_url");
                            // The avatar URL is read from user_logo, then thumbs, then middle.
                            // Each upload map must have this nesting, because every level is cast
                            // and dereferenced.
                            String userLogoUrl = (String) ((Map<String, Object>) ((Map<String, Object>) upload.get("user_logo")).get("thumbs")).get("middle");
                            String dateCreated = (String) upload.get("timestamp");
                            String fileName = (String) upload.get("file_name");
                            String userName = (String) upload.get("name");

                            FileUpload fileUpload = new FileUpload();
                            fileUpload.id = id;
                            fileUpload.userName = userName;
                            fileUpload.userLogoUrl = userLogoUrl;
                            fileUpload.uploadUrl = uploadUrl;
                            fileUpload.dateCreated = dateCreated;
                            fileUpload.fileName = fileName;
                            mFileUploads[index] = fileUpload;
                            index++;
                        }

                        adapter.updateData(mFileUploads, count);

                    }
                }

            }

            @Override
            public void onFailure(Map<String, Object> response) {
                // Failures are only logged. The list keeps its current rows and the empty layout
                // keeps its current visibility.
                if (getContext() != null) {
                    Log.d("FileUploads", "failure response = " + response);
                }
            }

        });
    }

    private void setRecyclerViewLayout() {

        int columnCount = 1;
        // Both column constants are 1, so either orientation gives one column and every span
        // lookup yields 1.
        int orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            columnCount = COLUMN_OF_LANDSCAPE;
        } else {
            columnCount = COLUMN_OF_PORTRAIT;
        }

        GridLayoutManager manager = new GridLayoutManager(getContext(), columnCount, GridLayoutManager.VERTICAL, false);
        this.mFileUploadslist.setLayoutManager(manager);

        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // the footer spans the whole row
                return (((UploadsAdapter) mFileUploadslist.getAdapter()).isFooter(position)) ? manager.getSpanCount() : 1;
            }
        });
    }

    /**
     * Raises page by one and sends the same request again through populateData.
     */
    public void nextPage() {
        this.page++;
        populateData();
    }

    @Override
    public void onDestroy() {
        // The adapter drops its data first. The shared player is stopped only if it is playing,
        // then released. After release it cannot be used again by this fragment or the adapter.
        this.adapter.clearData();
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer.release();
        super.onDestroy();
    }

}
