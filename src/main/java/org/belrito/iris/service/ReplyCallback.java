package org.belrito.iris.service;

import com.belrito.android.umslibrary.response.MessageResponse;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Callback;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.MessageBean;

/**
 * Retries the reply after a message sync. Nothing is sent if the message is still missing or the
 * sync fails.
 */
class ReplyCallback implements Callback<MessageResponse> {
	final ReplyRunnable runnable;
	final IrisApp app;

	ReplyCallback(ReplyRunnable runnable, IrisApp app) {
		this.runnable = runnable;
		this.app = app;
	}

	@Override
	public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
		MessageBean mb = app.getDatabase().findMessage(runnable.msgId);
		if (mb != null) {
			runnable.service.handleReply(mb, runnable.text, runnable.threadId, runnable.sender);
		}
	}
	@Override
	public void onFailure(Call<MessageResponse> call, Throwable _e) {
	}
}
