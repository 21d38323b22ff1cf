package org.belrito.iris.service;

import app.logging.Logger2;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Looks up the replied-to message locally. If it is not stored yet, it fetches messages changed
 * since the last sync and lets ReplyCallback retry.
 */
class ReplyRunnable implements Runnable {
	final NotificationReplyService service;
	final String msgId;
	final String text;
	final String threadId;
	final String sender;

	ReplyRunnable(NotificationReplyService service, String msgId, String text, String threadId, String sender) {
		this.service = service;
		this.msgId = msgId;
		this.text = text;
		this.threadId = threadId;
		this.sender = sender;
	}
	
	@Override
	public void run() {
		IrisApp app = (IrisApp) service.getApplication();
		MessageBean mb = app.getDatabase().findMessage(msgId);
		if (mb == null) {
			Logger2.debug(NotificationReplyService.LOG_TAG, "NotificationReplyService::messagebean is null");
			// Not yet pulled. So fetch the pending messages first!
			ReplyCallback callback = new ReplyCallback(this, app);
			service.getClient().getChangedMessages(
			    PreferenceUtil.getLastMhSyncTime(), callback);
			// The reply is left to ReplyCallback, so nothing is sent here.
			return;
		}
		service.handleReply(mb, text, threadId, sender);
		Logger2.debug(NotificationReplyService.LOG_TAG, "NotificationReplyService::onStartCommand 2");
	}
}
