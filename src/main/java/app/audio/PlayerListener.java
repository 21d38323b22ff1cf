/*
 * Callbacks AudioPlayer sends for a VoicemailAdapter row; onError's url is the source or null.
 */
package app.audio;

public interface PlayerListener {
	void onPrepared(final VoicemailAdapter.ViewHolder holder);
	void onPause(final VoicemailAdapter.ViewHolder holder);
	void onCompletion(final VoicemailAdapter.ViewHolder holder);
	void onError(final VoicemailAdapter.ViewHolder holder, String url);
}
