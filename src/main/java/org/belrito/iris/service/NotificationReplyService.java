package org.belrito.iris.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import app.logging.Logger2;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.JID;
import com.belrito.android.umslibrary.request.MessageListRequest;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.google.gson.Gson;
import com.swisscom.businesstelephony.android.R;

import app.analytics.Analytics;
import app.http.UrlResolver;
import app.http.HttpManager;
import app.actions.PermissionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.GroupMsgMemberEntity;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.push.IMHeadService;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Started service that sends a reply typed into a message notification, then marks the message
 * read and refreshes unread counts and badges.
 */
public class NotificationReplyService extends Service {

	final static String LOG_TAG = NotificationReplyService.class.getSimpleName();
	private String contact;
	private String windowId;
	private String domain;
	private String type;
	private List<GroupMsgMemberEntity> members;
	private HttpManager client;

	/**
	 * Creates the HTTP client once per service instance and applies the stored "CONFIG_DATA" JSON
	 * as credentials and config on first use.
	 */
	final HttpManager getClient() {
		if (client == null) {
			Gson gson = new Gson();
			client = HttpManager.getInstance();
			ConfigDetailsBean config = gson.fromJson(PreferenceUtil.getUserString("CONFIG_DATA", null), ConfigDetailsBean.class);
			client.createCredentials(config);
			UrlResolver.setConfig(config);
			client.initMessaging();
		}
		return client;
	}
	private void reportSent(MessageBean msg) {
		String type = msg.getType();
		// Integer.MIN_VALUE marks a message with no member list, so it is not confused with a
		// group of size 0.
		int groupSize = Integer.MIN_VALUE ;
		if (msg.getMembers() != null) {
			groupSize = msg.getMembers().size();
		} 
		Analytics.getInstance().trackMessageSent(type, groupSize);
	}

	private void sendReply(String reply, String msgid) {
		MessageBean mb = new MessageBean();
		mb.setTo(contact);
		mb.setType(type);
		mb.setLang(IrisUtils.getLanguage2());
		mb.setBody(reply);
		if (msgid != null)
			mb.setMsgId(msgid);
		else
			mb.setMsgId(UUID.randomUUID().toString());
		mb.setWindowId(windowId);
		if (members != null) {
			ArrayList<JID> mems = new ArrayList<JID>();
			for (GroupMsgMemberEntity member : members) {
				JID j = new JID(member.getLowerCaseAddress());
				// Duplicate member addresses are skipped only as far as JID equality recognizes
				// them.
				if (!mems.contains(j))
					mems.add(j);
			}
			mb.setMembers(mems);
		}
		mb.setDomain(domain);
		mb.setFrom(HttpManager.getInstance().getUserJid());
		mb.setContactId(contact);
		mb.setCreatedTs(System.currentTimeMillis());

		SendMessageRequest sm = new SendMessageRequest();
		sm.setMessage(mb);
		reportSent(mb);
		HttpManager.getInstance().sendMessage(sm);
	}

	/**
	 * Sets the fields that sendReply reads, so they must be assigned before it runs.
	 */
	final void handleReply(MessageBean mb, String reply, String threadId, String sender) {
		windowId = mb.getWindowId();
		domain = mb.getDomain();
		type = mb.getType();
		// An explicit sender wins. Otherwise the reply goes to the other party: the recipient of
		// your own message, or the sender of anyone else's.
		if (TextUtils.isEmpty(sender)) {
			if (IrisUtils.isSentByMe(mb)) {
				contact = mb.getTo();
			} else {
				contact = mb.getFrom();
			}
		} else {
			contact = sender;
		}
		members = null;
		// Only the three group types carry a member list into the reply.
		if (!TextUtils.isEmpty(type) && (
			"groupalias".equalsIgnoreCase(type) || 
			"groupalert".equalsIgnoreCase(type) || 
			"groupbroadcast".equalsIgnoreCase(type))) {
			members = mb.getMemberList();
		}
		sendReply(reply, null);

		NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(getApplicationContext());
		// The tag and id must match those used when the notification was posted, or the
		// notification stays on screen.
		mNotificationManager.cancel(threadId, 5001);

		MessageListRequest list = new MessageListRequest();
		// The replied-to message is the one reported read (its id was built and dropped, so the
		// request named no message).
		ArrayList<MessageListRequest.MessageId> ids = new ArrayList<>();
		ids.add(new MessageListRequest.MessageId(mb.getMsgId()));
		list.setMessages(ids);

		HttpManager.getInstance().markMessagesRead(list);
		((IrisApp) getApplication()).getDatabase().markMessageRead(mb.getMsgId());

		String suffix = "_" + threadId;
		int unreadCount = PreferenceUtil.getUserInt("notification_unread_count" + suffix, 0);
		// The per-thread counter goes down but never below zero. The global count is recomputed
		// from the database instead.
		if (unreadCount > 0) {
			unreadCount -= 1;
			PreferenceUtil.putUserInt("notification_unread_count" + suffix, unreadCount);
		}
		unreadCount = ((IrisApp) getApplication()).getDatabase().getUnreadCount();
		PreferenceUtil.putUserInt("notification_unread_count", unreadCount);
		((IrisApp) getApplication()).updateBadges();
		updateUnreadBadge();

		stopSelf();
	}

	/**
	 * Notifies the head service only when overlays are allowed, heads-up is on and the app is in
	 * the background. Any exception is swallowed so the reply flow continues.
	 */
	public void updateUnreadBadge(){
		try {
			if (PermissionManager.canDrawOverlays(getApplicationContext())) {
				if (PreferenceUtil.getGlobalFlag("IS_HEADSUP", false)){
					if (!((IrisApp) getApplication()).isInForeground()) {
						Intent intent = new Intent(this, IMHeadService.class);
						intent.setAction(getString(R.string.imhead_update_unreadcount));
						Bundle bundle = new Bundle();
						intent.putExtras(bundle);
						startService(intent);
					}
				}
			}
		} catch (Exception e) {}
	}


	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		Logger2.debug(LOG_TAG, "NotificationReplyService::onStartCommand");
		// The system restarts a sticky service with a null intent, and then there is no reply to
		// send.
		if(intent == null) {
			return START_NOT_STICKY;
		}
		Logger2.debug(LOG_TAG, "NotificationReplyService::onStartCommand 1");

		CharSequence reply = null;
		Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
		if (remoteInput != null) {
			reply = remoteInput.getCharSequence("KEY_REPLY");
		}
		if (TextUtils.isEmpty(reply)) {
			Logger2.debug(LOG_TAG, "NotificationReplyService::stopSelf");
			stopSelf();
		} else {
			final String msgId = intent.getStringExtra("msgId");
			final String threadId = intent.getStringExtra("threadId");
			final String sender = intent.getStringExtra("sender");
			final String rep = String.valueOf(reply);
			// The database lookup and the network send run off the main thread, which is where
			// onStartCommand is called.
			new Thread(new ReplyRunnable(this, msgId, rep, threadId, sender)).start();
		}
		return START_STICKY;
	}
}
