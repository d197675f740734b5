/*
 * Runs on a background thread to bring each playlist entry's cache state in line with the player,
 * then repaints the list on the UI thread only when something changed. doInBackground reads the
 * activity's playlist, cacheService and audioService directly. Both loops walk the playlist in
 * order and stop early once the task is cancelled. onPostExecute skips the repaint after a cancel.
 */
package net.mivorio.dev526925.app498956;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Audio75265$CacheRefreshTask extends AsyncTask {
    /**
     * No constructor here sets this field, so it must hold the activity before the task runs, or
     * doInBackground throws NullPointerException.
     */
    Audio75265 activity;

    // Brings the cache entries of the playlist in line with the player's state; the result tells whether anything changed.
    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed;
        // Without a playlist or a cache service there is nothing to sync, so the result is false
        // and onPostExecute does nothing.
        if (this.activity.playlist == null || this.activity.cacheService == null) {
            changed = false;
        } else {
            // Both settings are read once per run, so a change made mid-run only takes effect on
            // the next run.
            boolean isPrefetchEnabled = AppSettings.isPrefetchEnabled();
            boolean isCacheEnabled = AppSettings.isCacheEnabled();
            if (this.activity.audioService != null) {
                boolean matches = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                // When the lists don't match, currentItem is AudioItem.empty(), and the status
                // writes at the end of the loop are skipped because they also require matches.
                AudioItem currentItem = matches ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                changed = false;
                int size = this.activity.playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem audioItem = this.activity.playlist.getItem(i);
                    if (audioItem != null) {
                        // The item's URI is the key for every cache lookup and write below.
                        String key = audioItem.getUri();
                        boolean isSameAs = AudioItem.isSameItem(audioItem, currentItem);
                        if (this.activity.cacheService.containsItem(key)) {
                            CacheItem item = this.activity.cacheService.getItem(key);
                            // The saved flag is cleared unless prefetch is on and a cached copy
                            // of the item exists.
                            if (item.isSaved() && (!isPrefetchEnabled || !this.activity.isCached(key))) {
                                this.activity.cacheService.setSaved(key, false);
                                changed = true;
                            }
                            CacheItemState state = item.getState();
                            // A QUEUED entry is downloaded only when caching is on and the item is
                            // remote with a non-local source. With caching off, a QUEUED entry
                            // reaches the else-if, which only acts on PLAYING or STREAMING, so it
                            // stays as it is. A download does not set changed.
                            if (isCacheEnabled && state == CacheItemState.QUEUED) {
                                if (audioItem.isRemote() && !audioItem.getSource().isLocal()) {
                                    this.activity.cacheService.download(audioItem.getUri(), false, false);
                                }
                            } else if ((state == CacheItemState.PLAYING || state == CacheItemState.STREAMING) && (!matches || !isSameAs)) {
                                this.activity.cacheService.setStatus(key, CacheItemState.STOPPED);
                                changed = true;
                            }
                        }
                        // This check sits outside the containsItem test, so setStatus is called
                        // for the current item either way. STREAMING is chosen over PLAYING when
                        // the service reports both, and a player that is neither playing nor
                        // paused writes nothing.
                        if (matches && isSameAs) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.cacheService.setStatus(key, CacheItemState.STREAMING);
                                    changed = true;
                                } else {
                                    this.activity.cacheService.setStatus(key, CacheItemState.PLAYING);
                                    changed = true;
                                }
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.cacheService.setStatus(key, CacheItemState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // With no audio service only saved flags are checked; play states are left
                // untouched.
                changed = false;
                int size = this.activity.playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem audioItem = this.activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String key = audioItem.getUri();
                        if (this.activity.cacheService.containsItem(key) && this.activity.cacheService.getItem(key).isSaved() && (!isPrefetchEnabled || !this.activity.isCached(key))) {
                            this.activity.cacheService.setSaved(key, false);
                            changed = true;
                        }
                    }
                }
            }
        }
        return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        // The unboxing assumes doInBackground returned a Boolean, which both of its paths do.
        if (!isCancelled() && changed.booleanValue()) {
            BaseAdapter baseAdapter = (BaseAdapter) this.activity.getListAdapter();
            if (baseAdapter != null) {
                baseAdapter.notifyDataSetChanged();
            }
        }
    }
}
