/*
 * Binds a page of file uploads to rows followed by one footer, and handles a tap on a row
 * according to the MIME type guessed from the file name. mUploads holds the rows shown and count
 * holds the total the server reports, so the footer's button shows only while more uploads exist.
 * updateData replaces both values, and clearData empties them. All audio plays through the one
 * MediaPlayer the fragment passes in, and each upload's isPlaying flag marks which file is
 * playing.
 */
package com.selnorix.dpokeke.modules.users;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnorix.application.Base;
import com.selnorix.application.BaseActivity;
import com.selnorix.application.models.LanguagePages;
import com.selnorix.dpokeke.R;

import java.net.URLConnection;
import java.util.Arrays;
import java.util.Locale;

/**
 * The rows of the files sent or received (the other user's logo and name, the file name and date,
 * a preview of an image) and a footer whose "more" button asks the fragment for the next page.
 * A row's click previews an image, plays or stops an audio file on the fragment's MediaPlayer, and
 * hands any other file to the apps that can view it.
 */
public class UploadsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_ROW = 0;
    private static final int TYPE_FOOTER = 1;
    private final UploadsFragment mFragment;
    private final MediaPlayer mMediaPlayer;
    private FileUpload[] mUploads = new FileUpload[0];
    /**
     * Total number of uploads the server reports, not the number loaded; it is compared with
     * mUploads.length to decide whether the footer button shows.
     */
    private int count = 0;

    class RowViewHolder extends RecyclerView.ViewHolder {
        private FileUpload mUpload;
        private final ImageView mUserLogo, mPreview;
        private final TextView mUserName, mFileName, mDate;

        RowViewHolder(View itemView) {
            super(itemView);
            mUserLogo = (ImageView) itemView.findViewById(R.id.upload_user_logo);
            mPreview = (ImageView) itemView.findViewById(R.id.upload_preview);
            mUserName = (TextView) itemView.findViewById(R.id.upload_user_name);
            mFileName = (TextView) itemView.findViewById(R.id.upload_file_name);
            mDate = (TextView) itemView.findViewById(R.id.upload_date);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Holders are reused for other positions, so the listener reads mUpload, which
                    // onBindViewHolder sets to the row's current upload.
                    open(mUpload, v);
                }
            });
        }
    }

    class MoreViewHolder extends RecyclerView.ViewHolder {
        private final Button mButton;

        MoreViewHolder(View itemView) {
            super(itemView);
            mButton = (Button) itemView.findViewById(R.id.btMore);
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFragment.nextPage();
                }
            });
        }
    }

    public UploadsAdapter(UploadsFragment fragment, MediaPlayer mediaPlayer) {
        mFragment = fragment;
        mMediaPlayer = mediaPlayer;
    }

    private void open(FileUpload upload, View row) {
        String mimeType = getMimeType(upload.fileName);
        if (mimeType.startsWith("image/")) {
            new PreviewDialog(row.getContext(), upload.uploadUrl).show();
        } else if (mimeType.startsWith("audio/")) {
            // Tapping the playing file stops it; tapping any other file stops the current one and
            // starts this one. All flags are cleared first so that at most one file is marked as
            // playing.
            boolean play = !upload.isPlaying;
            for (FileUpload each : mUploads) {
                each.isPlaying = false;
            }
            // reset() stops any playback and returns the player to its idle state, which
            // setDataSource requires before a new source can be set.
            mMediaPlayer.reset();
            if (play) {
                try {
                    mMediaPlayer.setDataSource(upload.uploadUrl);
                    mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer player) {
                            player.start();
                        }
                    });
                    // Preparation runs in the background and the listener starts playback once it
                    // is done, so the UI thread does not wait for the stream.
                    mMediaPlayer.prepareAsync();
                    // Set only after the calls above succeed; if any of them throws, the error is
                    // reported and the file stays marked as not playing.
                    upload.isPlaying = true;
                } catch (Exception e) {
                    Base.crashReport(e, 4);
                }
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(upload.uploadUrl));
            // Any other type, including the octet-stream fallback for unknown names, goes to a
            // chooser titled with the file name.
            row.getContext().startActivity(Intent.createChooser(intent, upload.fileName));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_FOOTER) {
            return new MoreViewHolder(inflater.inflate(R.layout.users_more, parent, false));
        }
        return new RowViewHolder(inflater.inflate(R.layout.uploads_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isFooter(position)) {
            Button button = ((MoreViewHolder) holder).mButton;
            button.setText(LanguagePages.getInstance().get("view_more", button.getContext().getString(R.string.btn_more)));
            // The more button shows only while fewer uploads are loaded than exist. For example,
            // 20 loaded of 35 shows it, and 35 of 35 hides it.
            button.setVisibility(count > mUploads.length ? View.VISIBLE : View.GONE);
            return;
        }
        RowViewHolder row = (RowViewHolder) holder;
        FileUpload upload = mUploads[position];
        row.mUpload = upload;
        row.mUserName.setText(upload.userName);
        row.mFileName.setText(upload.fileName);
        row.mDate.setText(BaseActivity.formatDateAndTime(upload.dateCreated));
        upload.setUserLogo(row.mUserLogo);
        if (getMimeType(upload.fileName).startsWith("image/")) {
            upload.setImagePreview(row.mPreview);
        } else {
            // Non-image files get the generic file icon, which also replaces any preview a reused
            // row was still showing.
            row.mPreview.setImageResource(R.drawable.upload_file);
        }
    }

    @Override
    public int getItemCount() {
        // One extra position holds the footer, so even an empty list has one item.
        return mUploads.length + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return isFooter(position) ? TYPE_FOOTER : TYPE_ROW;
    }

    /**
     * Shows these uploads in place of the ones before; count is the number of all the uploads.
     */
    public void updateData(FileUpload[] uploads, int count) {
        // The copy keeps later changes to the caller's array from altering the rows behind the
        // adapter's back.
        mUploads = Arrays.copyOf(uploads, uploads.length);
        this.count = count;
        notifyDataSetChanged();
    }

    public boolean isFooter(int position) {
        // The footer sits right after the last row; with 3 uploads it is at position 3.
        return position == mUploads.length;
    }

    public void clearData() {
        mUploads = new FileUpload[0];
        count = 0;
    }

    /**
     * The part of the name after its last dot, in lower case; "" when it has none.
     */
    public static String getFileExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // For example, "Song.MP3" gives "mp3", "archive.tar.gz" gives "gz" and "README" gives "";
        // a name ending in a dot also gives "".
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    public static String getMimeType(String fileName) {
        // Lower-casing lets upper-case extensions match the name map, so "PHOTO.JPG" is looked up
        // as "photo.jpg".
        String mimeType = fileName == null ? null : URLConnection.guessContentTypeFromName(fileName.toLowerCase(Locale.ROOT));
        // A null name or an extension the map does not know gives application/octet-stream, so
        // callers can call startsWith without a null check.
        return mimeType == null ? "application/octet-stream" : mimeType;
    }
}
