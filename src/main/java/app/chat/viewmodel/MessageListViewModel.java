/*
 * Builds chat lists on background schedulers and publishes them through LiveData. getMessages
 * posts all messages, sorted by the chat service module when that module is enabled.
 * getThreadMessages posts one room's messages merged with its room info items. buildThread marks
 * each message's balloon position from sender and minute grouping, sorts the merged list by
 * timestamp, and then flags where a day header is shown. threadDisposable prevents overlapping
 * getMessages fetches; thread fetches are not tracked.
 */
package app.chat.viewmodel;

import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.logging.Logger2;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import app.actions.MessageHistoryManager;
import app.chat.listener.ScfModuleManager;
import app.chat.model.ChatItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.belrito.iris.datamodel.db.MUCInfo;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.TimeFormat;

public class MessageListViewModel extends ViewModel {

    private MutableLiveData<List<MessageBean>> messages = new MutableLiveData<>();
    private MutableLiveData<List<ChatItem>> threadMessages = new MutableLiveData<>();
    /**
     * Despite its name, it tracks the getMessages subscription only. It becomes disposed once that
     * flowable completes or fails.
     */
    Disposable threadDisposable;

    /**
     * Posts all messages. They are passed through getConversationsSorted only when the chat service
     * is enabled; otherwise they keep the manager's order. Exceptions go to the emitter instead of
     * being thrown.
     */
    private void fetchAllMessages(FlowableEmitter<Boolean> emitter) throws Exception {
        Logger2.debug("MessageBeanViewModel", "SCF getAllMessages");
        try {
            List<MessageBean> messageBeanList = MessageHistoryManager.getInstance().getAllMessages();
            if (IrisUtils.isScfEnabled()) {
                messageBeanList = ScfModuleManager.getInstance().getConversationsSorted(messageBeanList);
            }
            messages.postValue(messageBeanList);
            emitter.onNext(Boolean.TRUE);
            emitter.onComplete();
        } catch (Exception e) {
            emitter.onError(e);
        }
    }

    /**
     * The emitter is not signalled here; the list reaches observers only through postValue. An
     * exception from buildThread is caught by Flowable.create and goes to the error callback in
     * getThreadMessages.
     */
    private void fetchThreadMessages(String roomId, FlowableEmitter<Boolean> emitter) throws Exception {
        List<ChatItem> list = buildThread(roomId);
        threadMessages.postValue(list);
    }

    /**
     * Balloon position 1 starts a group and 2 continues it. For example, the same sender at
     * 10:15:10 and 10:15:50 gives a delta of 40 s in the same minute "15", so position 2. At
     * 10:15:50 and 10:16:10 the delta is 20 s, but the minutes differ, so position 1.
     */
    private List<ChatItem> buildThread(String roomId) {
        ArrayList<MessageBean> messages = MessageHistoryManager.getInstance().getMessages(roomId);

        if (messages != null && messages.size() > 0) {
            messages.get(0).setBalloonPosition(1);
            int size = messages.size();
            if (size > 1) {
                for (int i = 1; i < size; i++) {
                    MessageBean messageBean = messages.get(i);
                    long oldTimeStamp = messages.get(i - 1).getTimeStamp();
                    long newTimeStamp = messageBean.getTimeStamp();
                    String oldSender = messages.get(i - 1).getSender();
                    String newSender = messageBean.getSender();
                    // An empty previous sender always starts a new group. The sender comparison
                    // ignores case.
                    if (TextUtils.isEmpty(oldSender) || !oldSender.equalsIgnoreCase(newSender)) {
                        messageBean.setBalloonPosition(1);
                        continue;
                    }
                    long delta = newTimeStamp - oldTimeStamp;
                    if (delta <= 60 * 1000) {
                        String imMin = TimeFormat.formatTime(newTimeStamp, "mm");
                        String sentMin = TimeFormat.formatTime(oldTimeStamp, "mm");
                        if (imMin.equalsIgnoreCase(sentMin)) {
                            messageBean.setBalloonPosition(2);
                            continue;
                        }
                    }
                    messageBean.setBalloonPosition(1);
                }
            }
        }

        // Room info items are merged in, and the list is sorted only when such items exist;
        // otherwise the messages keep the manager's order.
        ArrayList<MUCInfo> messagesInfo = MessageHistoryManager.getInstance().getMucInfos(roomId);
        List<ChatItem> threadList = new ArrayList<>();
        if (messages != null && messages.size() > 0)
            threadList.addAll(messages);
        if (messagesInfo != null && messagesInfo.size() > 0) {
            threadList.addAll(messagesInfo);
            // Comparing the sign of the long difference avoids casting it to int. The sort is
            // stable, so at equal timestamps messages stay ahead of the room info items added
            // after them.
            Collections.sort(threadList, (object1, object2) -> {
                long timeStamp1 = ((ChatItem) object1).getTimeStamp();
                long timeStamp2 = ((ChatItem) object2).getTimeStamp();
                long diff = timeStamp1 - timeStamp2;
                if (diff > 0) {
                    return 1;
                } else if (diff == 0) {
                    return 0;
                } else {
                    return -1;
                }
            });
        }

        if (threadList.size() > 0) {
            // Show day view for the first message
            ChatItem cb = threadList.get(0);
            cb.setShowDayView(true);

            int size = threadList.size();
            if (size > 1) {
                for (int i = 1; i < size; i++) {
                    ChatItem messageBean = threadList.get(i);
                    long oldTimeStamp = threadList.get(i - 1).getTimeStamp();
                    long newTimeStamp = messageBean.getTimeStamp();

                    long delta = newTimeStamp - oldTimeStamp;
                    // A header is skipped only when both items fall within 24 hours and share the
                    // day of month. For example, 23:50 on the 3rd and 00:10 on the 4th are only 20
                    // minutes apart, but "3" differs from "4", so a header is shown.
                    if (delta <= 24 * 60 * 60 * 1000) { // 24 Hours
                        String imMin = TimeFormat.formatTime(newTimeStamp, "d");
                        String sentMin = TimeFormat.formatTime(oldTimeStamp, "d");
                        if (imMin.equalsIgnoreCase(sentMin)) {
                            messageBean.setShowDayView(false);
                            continue;
                        }
                    }
                    // Show day view for every different date
                    messageBean.setShowDayView(true);
                }
            }
        }
        return threadList;
    }

    public MutableLiveData<List<MessageBean>> getMessages() {
        // A new fetch starts only when threadDisposable is null or disposed. Otherwise the
        // existing LiveData is returned unchanged.
        if (threadDisposable == null || threadDisposable.isDisposed()) {
            // The fetch runs on the computation scheduler and delivers its list through postValue;
            // the subscriber only logs.
            threadDisposable = Flowable.create((FlowableEmitter<Boolean> emitter) -> fetchAllMessages(emitter), BackpressureStrategy.BUFFER)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(aBoolean -> Logger2.debug("MessageBeanViewModel", "SCF Messages fetched"),
                            error -> {
                                Logger2.error("MessageBeanViewModel", "Error while get scf messages", error);
                            });
            return messages;
        } else {
            return messages;
        }
    }

    public MutableLiveData<List<ChatItem>> getThreadMessages(String roomId) {
        // Each call starts a new subscription that is not stored, running on the shared executor.
        // Overlapping calls for different rooms post to the same LiveData in the order they
        // finish.
        Flowable.create((FlowableEmitter<Boolean> emitter) -> fetchThreadMessages(roomId, emitter), BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.from(IrisUtils.getExecutor()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aBoolean -> Logger2.debug("MessageBeanViewModel", "message thread"),
                        error -> {
                            Logger2.error("MessageBeanViewModel", "Error while get scf messages thread", error);
                        });
        return threadMessages;
    }
}
