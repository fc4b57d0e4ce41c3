package com.draderen.karddailyoffical;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * What the six audio screens share: the header and track list, the playlist flow through the
 * screen's PlaylistManager, and a track's info, shown in dialog 3 (progress) and then dialog 2.
 * Each screen gives its manager's calls and keys, the fields its callbacks set, and its callbacks.
 */
abstract class AudioScreen extends Activity {

    private final String fileName;
    private final int idRes;
    private final int titleRes;
    private final int descriptionRes;
    private final int filesRes;
    private final int titlesRes;
    private final int descriptionsRes;
    private final int trackTypesRes;

    DetachingRecyclerView trackList;
    /** The running PlaylistRequest or tag read. */
    AsyncTask<?, ?, ?> pendingRequest;
    /** Dialog 2's message, made by updateTrackFields. */
    String trackText;

    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onPlaylistBroadcast(intent.getAction());
        }
    };

    AudioScreen(String fileName, int idRes, int titleRes, int descriptionRes,
                int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
        this.fileName = fileName;
        this.idRes = idRes;
        this.titleRes = titleRes;
        this.descriptionRes = descriptionRes;
        this.filesRes = filesRes;
        this.titlesRes = titlesRes;
        this.descriptionsRes = descriptionsRes;
        this.trackTypesRes = trackTypesRes;
    }

    /** The manager's LOAD intent for the file. */
    abstract Intent loadIntent(String fileName);

    /** The manager's EXPAND intent, made with buildExpandIntent and the manager's keys. */
    abstract Intent expandIntent();

    /** Sets the manager's current (loaded) playlist. */
    abstract void setBasePlaylist(Playlist playlist);

    /** The manager's current (loaded) playlist. */
    abstract Playlist playlist();

    /** The manager's broadcasts: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED. */
    abstract String[] broadcasts();

    abstract PlaylistRequest.ResultCallback resultCallback(AudioItem item);

    abstract TrackCallback trackCallback(AudioItem item);

    /** Shows dialog 2 without tags (the AudioResetRunnable). */
    abstract Runnable fallback(AudioItem item);

    /** The "unable to get track info" toast (the TrackInfoErrorRunnable). */
    abstract Runnable errorRunnable();

    /** Dialog 2's fields: title, artist, album, genre or year, comment, description or location. */
    abstract String[] trackFields();

    /** The flag the callbacks set when the fields hold a track's info. */
    abstract boolean showsTrackInfo();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_screen);
        trackList = (DetachingRecyclerView) findViewById(R.id.track_list);
        trackList.setLayoutManager(new LinearLayoutManager(this));

        // The managers send their broadcasts with the default category.
        final IntentFilter filter = new IntentFilter();
        for (String action : broadcasts()) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        startService(loadIntent(fileName));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        clearPendingRequest();
        super.onDestroy();
    }

    void onPlaylistBroadcast(String action) {
        if (broadcasts()[1].equals(action)) {
            // No saved playlist: start from the screen's base playlist, expand it from the arrays
            // and save it.
            final Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(getString(idRes), getString(titleRes));
            base.description = getString(descriptionRes);
            setBasePlaylist(base.build());
            startService(expandIntent());
        } else {
            trackList.setAdapter(new TrackAdapter(playlist().tracks));
        }
    }

    Intent buildExpandIntent(Class<?> manager, String action, String filesKey, String titlesKey,
                             String descriptionsKey, String trackTypesKey, String fileKey, String saveKey) {
        return new Intent(action, null, this, manager)
                .putExtra(filesKey, filesRes)
                .putExtra(titlesKey, titlesRes)
                .putExtra(descriptionsKey, descriptionsRes)
                .putExtra(trackTypesKey, trackTypesRes)
                .putExtra(fileKey, fileName)
                .putExtra(saveKey, true);
    }

    /** Dialog 3, then a playlist track's first stream or an audio track's tags. */
    void showTrackInfo(AudioItem item) {
        clearPendingRequest();
        showDialog(3);
        if (AudioItem.TYPE_PLAYLIST.equals(item.type)) {
            pendingRequest = new PlaylistRequest(item.location, resultCallback(item)).execute();
        } else {
            pendingRequest = new TagReader(trackCallback(item)).execute(item.location);
        }
    }

    /** The first stream URL becomes the item's location, shown by the fallback; none, the error. */
    void handleResult(AudioItem item, PlaylistResult result) {
        if ((result != null) && !result.urls.isEmpty()) {
            item.location = result.urls.get(0);
            fallback(item).run();
        } else {
            clearPendingRequest();
            errorRunnable().run();
        }
    }

    void clearPendingRequest() {
        if (pendingRequest != null) {
            pendingRequest.cancel(true);
            pendingRequest = null;
        }
    }

    /** Drops dialog 2 so that it is built afresh from the fields. */
    void resetTrackDialog() {
        removeDialog(2);
    }

    /** Dialog 2's text: the fields that are set, one a line. */
    void updateTrackFields() {
        final StringBuilder text = new StringBuilder();
        for (String field : trackFields()) {
            if ((field != null) && (field.length() > 0)) {
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        trackText = text.toString();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            return progress;
        }
        if ((id == 2) && showsTrackInfo()) {
            return new AlertDialog.Builder(this).setMessage(trackText).setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    /** One TextView a track, its title; a tap asks for the track's info. */
    final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
        final List<AudioItem> tracks;

        TrackAdapter(List<AudioItem> tracks) {
            this.tracks = tracks;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = getLayoutInflater().inflate(R.layout.track_item, parent, false);
            view.setOnClickListener(this);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            holder.itemView.setTag(tracks.get(position));
            ((TextView) holder.itemView).setText(tracks.get(position).title);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }

        @Override
        public void onClick(View view) {
            showTrackInfo((AudioItem) view.getTag());
        }
    }

    /** Reads an audio track's tags off the main thread; null when it has none or can't be read. */
    static final class TagReader extends AsyncTask<String, Void, TrackInfo> {
        final TrackCallback callback;

        TagReader(TrackCallback callback) {
            this.callback = callback;
        }

        @Override
        protected TrackInfo doInBackground(String... locations) {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(locations[0], new HashMap<String, String>());
                final TrackInfo info = new TrackInfo(
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
                return ((info.artist == null) && (info.album == null) && (info.genre == null) && (info.year == null)) ? null : info;
            } catch (RuntimeException e) {
                return null;
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    // nothing more to free
                }
            }
        }

        @Override
        protected void onPostExecute(TrackInfo info) {
            callback.onTrackInfo(info);
        }
    }
}
