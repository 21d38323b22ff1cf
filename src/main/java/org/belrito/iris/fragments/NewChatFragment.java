/*
 * Shows a dialog for starting a new conversation. The user picks recipients as tokens in a
 * completion view, or types a number into a separate field for one chat type, then writes a
 * message and sends it. The integer chatType is read in onViewCreated before initViews runs; it
 * chooses which views are shown and how submitMessage and sendMessageBean build the outgoing
 * MessageBean. Typed recipient text goes from onTextChanged into a debounced subject that calls
 * the directory search view, whose callbacks hide the spinner again. When isScfEnabled, a
 * conversation is first created remotely and its result is passed to sendMessageBean; otherwise
 * the message goes straight out over HttpManager.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.swisscom.businesstelephony.android.R;

import app.logging.Logger2;
import client.android.common.support.ToastUtil;
import app.xsi.contacts.ContactInfo;

import com.belrito.android.umslibrary.model.JID;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.cisco.uc.Conversation;
import com.cisco.uc.ConversationManager;

import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import app.analytics.Analytics;
import app.emoji.EmojiText;
import app.core.services.listeners.ContactDirectoryListener;
import app.actions.ContactsManager;
import app.actions.MessageHistoryManager;
import app.chat.listener.ScfModuleManager;
import app.http.HttpManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.crop.ImagePicker;
import org.belrito.iris.customviews.ContactsCompletionView;
import org.belrito.iris.customviews.DirectorySearchView;
import org.belrito.iris.customviews.SlidingLayer;
import org.belrito.iris.customviews.TokenCompleteTextView;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.datamodel.db.UCaaSSubscriberEntity;
import org.belrito.iris.util.DynamicBrandingUtil;
import org.belrito.iris.util.FeatureFlags;
import org.belrito.iris.util.IrisUtils;

/**
 * The fragment is its own listener for clicks, recipient text changes, token events, checkbox
 * changes, sliding-layer events, directory results, menu items and touches, so all these callbacks
 * share the fields below. The view fields stay null until initViews runs.
 */
public class NewChatFragment extends BaseDialogFragment implements View.OnClickListener, TextWatcher, CompoundButton.OnCheckedChangeListener, TokenCompleteTextView.TokenListener, SlidingLayer.OnInteractListener, ContactDirectoryListener, MenuItem.OnMenuItemClickListener, DialogInterface.OnDismissListener, View.OnTouchListener {
    public static final String TAG = NewChatFragment.class.getSimpleName();
    /**
     * Filled in onViewCreated from the "members" argument, converting Contact2 entries when the
     * first element is one. initViews then adds each entry as a token unless it matches the
     * current user.
     */
    private	ArrayList<ContactInfo>		selectedContacts = new ArrayList<>();//Contacts selected for chat.
    private TextView toolbarTitle;
    private EditText messageEdit;
    private ImageView gradientView;
    private CheckBox newMessageCheckBox;
    private CheckBox newBroadcastCheckBox;
    private CheckBox broadcastAllCheckBox;
    private EditText spaceNameEdit;
    private RelativeLayout spaceHeader;
    private ImageView broadcastIcon;
    private View repliesView;
    private SwitchCheckedListener switchListener;
    private SwitchCompat	slideSwitch;
    private View rootView;
    private Toolbar contentToolbar;
    private View addParticipantView;
    /**
     * Defaults to 2 when the bundle has no "chat_type" entry, and the checkboxes can later set it
     * to 2, 4 or 8. It picks the layout branch in initViews, the checks in canSend and
     * submitMessage, and the message type in sendMessageBean.
     */
    private int chatType;
    private ListView chatListView;
    private EditText smsToEdit;
    private TextView addParticipantsButton;
    /**
     * Read only by the add_participants click, which subscribes the chosen contacts to this
     * conversation. onViewCreated dismisses the dialog when chatType is 64 and this is missing.
     */
    private String conversationId;
    private ImageView backButton;
    /**
     * Created in initViews over contactsView; onTokenRemoved reads its current results, and
     * onDestroy releases it.
     */
    private DirectorySearchView<AutoCompleteTextView> tokenAutoComplete;
    /**
     * Holds the recipient tokens; getObjects() is the list that every send path reads, and
     * validateRecipients may remove entries from it.
     */
    private ContactsCompletionView contactsView;
    private TextView maxLimitText;
    /**
     * Receives every recipient query from onTextChanged; the pipeline built at the end of
     * onViewCreated debounces it before searching.
     */
    private PublishSubject<String> searchSubject = PublishSubject.create();
    /**
     * Stays null if onViewCreated returns early, which is why onDestroy checks it before
     * disposing.
     */
    private DisposableObserver<String> searchSubscription;
    private TextView sendButton;
    private ProgressBar progressBar;
    private SlidingLayer slidingLayer;
    private ImageView headerIcon;
    /**
     * Comes from the "shared_text" argument and is placed into the message field at the end of
     * initViews; it may be null.
     */
    private String							sharedText;
    /**
     * Computed once in onViewCreated, before initViews, from the chat feature flag and the message
     * gateway check. It gates canSend, afterTextChanged and the self-token case in onTokenAdded.
     */
    private boolean canChat;

    // Re-checks the soft keyboard state in landscape whenever the layout changes
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener =
    new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Only landscape triggers the check; in portrait, onConfigurationChanged puts the
            // toolbar back.
            int orientation = getResources().getConfiguration().orientation;
            Logger2.debug(TAG, "orientation  "+orientation);
            if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
                adjustForKeyboard();
            }
        }
    };


    /**
     * Hides the toolbar while the soft keyboard seems open and the recipient field has focus, and
     * shows it otherwise. It is skipped on tablets and before the toolbar exists.
     */
    private void adjustForKeyboard(){
        if (!getResources().getBoolean(R.bool.isTablet) && contentToolbar != null) {
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);
            int screenHeight = rootView.getRootView().getHeight();
            // The keyboard height is the part of the root view lying outside the visible window
            // frame. For example, a root height of 1080 and a visible frame 600 tall give 480,
            // which is above 100, so the keyboard counts as open.
            int keypadHeight = screenHeight - (r.bottom - r.top);
            boolean isOpened = keypadHeight > 100;
            if (isOpened && contactsView.isFocused()) {
                setToolbarVisibility(View.GONE);
            } else {
                setToolbarVisibility(View.VISIBLE);
            }
        }
    }

    public void setupAdapters() {
    }


    public void setupListeners() {

    }

    public void setupTextWatchers() {

    }

    /**
     * Compares one identifier, ignoring case, with the current user's jid, phone, mobile and user
     * id. Empty input or no current user gives false, so callers can pass a contact's null fields
     * without checking them first.
     */
    private boolean isOwnContact(String number) {
        ContactInfo user = ContactsManager.getInstance().getCurrentUser();
        return !TextUtils.isEmpty(number) && user != null && (
                number.equalsIgnoreCase(user.getJid())
                        || number.equalsIgnoreCase(user.getPhoneNumber())
                        || number.equalsIgnoreCase(user.getMobileNumber())
                        || number.equalsIgnoreCase(user.getUserId())
        );
    }

    /**
     * Read from an integer resource on every call, so the fragment must be attached to an
     * activity. The same value feeds the token limit, the limit label and the send-time check.
     */
    private int getMaxGroupSize(){
        return getActivity().getResources().getInteger(R.integer.max_limit__group_messaging);
    }

    /**
     * Opens or closes the sliding layer with animation and shows the gradient only while the layer
     * is open. A tap on the toolbar title calls it, and so does onCheckedChanged after each
     * checkbox is checked.
     */
    private void toggleSlidingLayer(){
        if(slidingLayer.isOpened()){
            gradientView.setVisibility(View.GONE);
            slidingLayer.closeLayer(true);
        } else {
            slidingLayer.openLayer(true);
            gradientView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Uses the recipient view's window token, so contactsView must already exist; onDestroyView
     * checks that before calling.
     */
    private void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager) getSafeContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(contactsView.getApplicationWindowToken(), 0);
    }


    @Override
    public void onClick(View view) {

        // The dialog's buttons, the directory search view and the toolbar title all send clicks
        // here, so each case is keyed by the clicked view's id.
        switch(view.getId()){
            case R.id.back:
            case R.id.cancel:
                dismiss();
                break;
            case R.id.voiceCommandMsg:
                Logger2.debug(TAG, "Onclick of Voice Icon");

                // Starts free-form speech recognition in US English with up to five candidates.
                // The result comes back to onActivityResult under request code 1234.
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speak_now));
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");

                startActivityForResult(intent, 1234);
                break;
            case R.id.sendMessage:
                // For chatType 8 the user must confirm in a dialog that names the user's domain.
                // Only the positive button goes on to submitMessage; cancelling sends nothing.
                if (chatType == 8) {
                    IrisUtils.showDialog(getActivity(), getString(R.string.broadcast_all),
                            String.format(getString(R.string.broadcast_all_body),
                                    IrisUtils.getUserDomain()), getString(R.string.send),
                            getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE){
                                        submitMessage();
                                    }
                                }
                            });
                } else {
                    submitMessage();
                }
                break;
            case R.id.sendMedia:
            case R.id.sendMediaLayout:
                // The tapped view may be the layout around the icon, so the icon is looked up
                // inside it to anchor the menu. When the icon itself was tapped, findViewById
                // returns that same view.
                View v  =   view.findViewById(R.id.sendMedia);
                Logger2.debug(TAG,"Onclick of Camera Icon");
                //open popup only when user select at least one contact
                if(contactsView.getObjects().size() > 0){
                    // Opens the context menu built in onCreateContextMenu; its items are handled
                    // by onMenuItemClick.
                    IrisUtils.openContextMenu2(this, v);
                }
                break;
            case R.id.toolbar_title:
                toggleSlidingLayer();
                break;
            case R.id.add_participants:
            {
                // Builds one identifier per token that has a jid: the subscriber's email when
                // present, else the ucaas id. Tokens that have neither, or that match no
                // subscriber, are skipped without notice, so the list can be empty and is still
                // sent.
                ArrayList<String> phoneNumbers = new ArrayList<>();
                for (int index = 0; index < contactsView.getObjects().size(); index++) {
                    ContactInfo contact = contactsView.getObjects().get(index);
                    if (contact != null && contact.getJid() != null) {
                        UCaaSSubscriberEntity subscriberModel = IrisUtils.findContact(contact.getUserId(), contact.getJid());
                        if (subscriberModel != null) {
                            if (!TextUtils.isEmpty(subscriberModel.getEmail())) {
                                phoneNumbers.add(subscriberModel.getEmail());
                            } else if (!TextUtils.isEmpty(subscriberModel.getUcaasId())) {
                                phoneNumbers.add(subscriberModel.getUcaasId());
                            }
                        }
                    }
                }
                // Subscribes the list to the conversation from the arguments, then closes the
                // dialog without waiting for a result.
                ScfModuleManager.getInstance().subscribeContacts(conversationId, phoneNumbers);
                dismiss();
            }
            break;
        }
    }

    @Override
    public void setUserVisible(boolean isVisible) {
        super.setUserVisible(isVisible);
        // Send stays disabled while the dialog is hidden, even if every input is complete;
        // becoming visible re-checks canSend.
        boolean isEnable = isVisible && canSend();
        sendButton.setEnabled(isEnable);
    }

    //count the number of contacts so that we can alert the user when it reaches a certain limit
    private void updateMaxLimitLabel() {
        // The label only appears once the count is over the limit. With a limit of 10, eleven
        // tokens show "11/10" and ten tokens hide the label.
        int count = contactsView.getObjects().size();
        if (count > getMaxGroupSize()) {
            maxLimitText.setText(count + "/" + getMaxGroupSize());
            maxLimitText.setVisibility(View.VISIBLE);
        } else {
            maxLimitText.setVisibility(View.GONE);
        }
    }


    //actions performed when adding contact as a token
    @Override
    public void onTokenAdded(Object token) {
        // Acts only while getObjects() reports no tokens and send is still disabled. In that case
        // it enables send only when the added token carries the current user's own jid and canChat
        // is true.
        if(contactsView.getObjects().size() == 0 && !sendButton.isEnabled() && token instanceof ContactInfo ){
            ContactInfo contactInfo = (ContactInfo)token;
            //enable sending when the added contact is the current user
            if(getActivity() != null && canChat){
                ContactInfo currentUser = ContactsManager.getInstance().getCurrentUser();
                if(currentUser != null && currentUser.getJid() != null && currentUser.getJid().equalsIgnoreCase(contactInfo.getJid())){
                    if(sendButton != null){
                        sendButton.setEnabled(true);
                    }
                }
            }
        }
        // Runs for every added token, whatever the branch above decided.
        updateMaxLimitLabel();

    }

    @Override
    public void onTokenRemoved(Object token) {

        // Tokens that are not ContactInfo are ignored completely, including the limit label
        // update.
        if (token != null && token instanceof ContactInfo) {
            ContactInfo contactInfo = (ContactInfo)token;
            // When exactly one token is reported and the removed token is the current user, send
            // is disabled. If sendButton exists, the method then returns early and skips both the
            // caching and the label update below.
            if(contactsView.getObjects().size() == 1 && getActivity() != null){
                ContactInfo currentUser = ContactsManager.getInstance().getCurrentUser();
                if(currentUser != null && currentUser.getJid() != null && contactInfo != null && currentUser.getJid().equalsIgnoreCase(contactInfo.getJid())){
                    if(sendButton != null){
                        sendButton.setEnabled(false);
                        return;
                    }
                }
            }
            if (contactInfo != null && ContactsManager.getInstance().findContactById(contactInfo.getJid()) == null) {
                // Cache a copy of the removed contact when it is not a known contact
                if (tokenAutoComplete != null && tokenAutoComplete.getContacts() != null) {
                    // Each search result whose jid equals the removed one is converted with
                    // toContact and cached under that jid. If several results match, each is
                    // cached in turn under the same key.
                    Iterator<ContactInfo> it = tokenAutoComplete.getContacts().iterator();
                    while (it.hasNext()) {
                        ContactInfo auxContactInfo = it.next();
                        if (auxContactInfo != null && !TextUtils.isEmpty(auxContactInfo.getJid())
                                && auxContactInfo.getJid().equals(contactInfo.getJid())) {
                            ContactsManager.getInstance().cacheContactWithKey(ContactsManager.getInstance().toContact(auxContactInfo), contactInfo.getJid());
                        }
                    }
                }
            }
            updateMaxLimitLabel();
        }
    }

    @Override
    public void onTokensCleared() {

    }

    @Override
    public void onContactReceived(ContactInfo contact) {

    }

    /**
     * Returns true, after showing the chat_error toast, when sending must stop. A lone self token
     * is kept, because removal needs more than one token. Example: tokens A and self become just
     * A, and the check passes. Two self tokens are both removed, nothing is left, and the error
     * shows.
     */
    private boolean validateRecipients(){
        //Removing self from token list.
        boolean hasSelfContact = false;
        // Only runs with more than one token; every token that matches the current user on jid,
        // phone, mobile or user id is removed through the iterator.
        if(contactsView.getObjects().size() > 1){
            Iterator<ContactInfo> itContactViews = contactsView.getObjects().iterator();
            while(itContactViews.hasNext()){
                ContactInfo contactInfo = itContactViews.next();
                if(isOwnContact(contactInfo.getJid())
                        || isOwnContact(contactInfo.getPhoneNumber())
                        || isOwnContact(contactInfo.getMobileNumber())
                        || isOwnContact(contactInfo.getUserId())){
                    hasSelfContact = true;
                    itContactViews.remove();
                }
            }
        }
        boolean hasInvalidContact = contactsView.getObjects().size() == 0 && contactsView.getText() != null && !TextUtils.isEmpty(contactsView.getText().toString()) &&
                    (isOwnContact(contactsView.getText().toString().replaceAll(",", "").trim())
                        || !IrisUtils.isValidEmailOrPhone(contactsView.getText().toString().replaceAll(",", "").trim(), chatType));

        // Removed self contacts only count as an error when no recipient is left
        if((hasSelfContact && contactsView.getObjects().size() == 0) || hasInvalidContact) {
            String errorMsg = getString(R.string.chat_error);
            Toast.makeText(getContext(), errorMsg,
                    Toast.LENGTH_LONG).show();
            return true;
        }
        return  false;
    }

    /**
     * Fills the given bean from the form. It then either hands the bean to the home screen when
     * isScfEnabled, or stamps it, sends it over HttpManager and then shows it. The branches are
     * tried in order, so with isScfEnabled and more than one token the first branch wins whatever
     * chatType is. The cast to HomeScreenActivity requires the dialog to be hosted by that
     * activity.
     */
    private void sendMessageBean(MessageBean messageBean) {
        messageBean.setBody(messageEdit.getText().toString());
        messageBean.setFrom(HttpManager.getInstance().getUserJid());
        // This branch only sets the type; it adds no recipient or member here.
        if (IrisUtils.isScfEnabled() && (chatType == 32 || contactsView.getObjects().size() > 1)) {
            messageBean.setType("chat");
        } else if (contactsView.getObjects().size() == 1 && chatType == 2) {
            messageBean.setType("chat");
            ContactInfo toContactInfo = contactsView.getObjects().get(0);
            if (TextUtils.isEmpty(toContactInfo.getJid())) {
                messageBean.setTo(IrisUtils.getDisplayNameOf(toContactInfo));
            } else {
                messageBean.setTo(toContactInfo.getJid());
            }
        } else if (chatType == 16) {
            messageBean.setType("SMS");
            // For this type the recipient comes from the separate number field; blank input leaves
            // the To field as it was.
            String smsTo = smsToEdit.getText().toString().trim();
            if (!TextUtils.isEmpty(smsTo)) {
                messageBean.setTo(smsTo);
            }
        } else if (chatType == 4 || chatType == 8) {
            // The member list starts with the sender's own jid, followed by every token, all
            // lowercased; a sender with two tokens gives three members. The switch then chooses
            // between groupbroadcast and groupalert.
            ArrayList<JID> members = new ArrayList<>();
            members.add(new JID(HttpManager.getInstance().getUserJid().toLowerCase()));
            for (ContactInfo info : contactsView.getObjects()) {
                // Group contacts do not come with jid, so send display name instead.
                members.add(TextUtils.isEmpty(info.getJid()) ? new JID(IrisUtils.getDisplayNameOf(info)) : new JID(info.getJid().toLowerCase()));
            }
            messageBean.setMembers(members);
            if (slideSwitch.isChecked()) {
                messageBean.setType("groupbroadcast");
            } else {
                messageBean.setType("groupalert");
            }
        } else {
            // Covers every case not matched above, such as chatType 2 with more than one token, or
            // chatType 32 without isScfEnabled. The sender is put first, and unlike the branch
            // above the jids keep their case.
            messageBean.setType("groupalias");
            ArrayList<JID> members = new ArrayList<>();

            members.add(new JID(HttpManager.getInstance().getUserJid()));
            for (ContactInfo info : contactsView.getObjects()) {
                // Group contacts do not come with jid, so send display name instead.
                members.add(TextUtils.isEmpty(info.getJid()) ? new JID(IrisUtils.getDisplayNameOf(info)) : new JID(info.getJid()));
            }
            messageBean.setMembers(members);
        }
        // In this mode the bean is shown as it is; no id, timestamp or HTTP send is added by this
        // method.
        if (IrisUtils.isScfEnabled()) {
            ((HomeScreenActivity)getActivity()).showConversation(messageBean);
            dismiss();
            return;
        }
        // The body is emoji-encoded after it was set above. The bean also gets a random UUID as
        // message id and the current time as its creation time.
        messageBean.setLang(IrisUtils.getLanguage2());
        messageBean.setBody(EmojiText.encode(messageBean.getBody()));
        messageBean.setMsgId(UUID.randomUUID().toString());
        messageBean.setCreatedTs(System.currentTimeMillis());
        messageBean.setIsSender(Boolean.TRUE);
        // chatType 8 is addressed to the user's domain, which overrides any recipient set above.
        if (chatType == 8) {
            messageBean.setDomain(IrisUtils.getUserDomain());
            messageBean.setTo(IrisUtils.getUserDomain());
        }
        // The order is kept: prepare the message, stamp the sender as contact id, log analytics,
        // send, and only then show the conversation and dismiss.
        MessageHistoryManager.getInstance().prepareMessage(messageBean);
        messageBean.setContactId(HttpManager.getInstance().getUserJid());
        SendMessageRequest request = new SendMessageRequest();
        request.setMessage(messageBean);
        logMessageMetrics(messageBean);
        HttpManager.getInstance().sendMessage(request);

        ((HomeScreenActivity)getActivity()).showConversation(messageBean);
        dismiss();
    }

    private void logMessageMetrics(MessageBean messageBean) {
        String messageType = messageBean.getType();
        // A null member list is logged with Integer.MIN_VALUE as the count, which keeps it apart
        // from an empty list's 0.
        int participantCount = messageBean.getMembers() != null ? messageBean.getMembers().size() : Integer.MIN_VALUE;
        Analytics.getInstance().trackMessageSent(messageType,participantCount);
    }

    /**
     * Sends only when the message has non-blank text, some recipient exists (tokens, typed text or
     * the number field) and validateRecipients passes. Because && stops at the first false,
     * validateRecipients runs last and only when the earlier checks pass; it may remove tokens and
     * shows its own toast on failure. The group size limit is then enforced for chatType 2 and 4.
     */
    private void submitMessage(){
        //check that message body and recipients are not empty and recipients are valid.
        String chatString = messageEdit.getText().toString();
        if (chatString.trim().length() > 0 && contactsView.getObjects() != null
                && (!TextUtils.isEmpty(contactsView.getText()) || contactsView.getObjects().size() > 0 || smsToEdit.getText().toString().trim().length() > 0)
                && !validateRecipients()) {
            //display info dialog when members are more than specified for group chat.
            if((chatType == 2 || chatType == 4) && contactsView.getObjects().size() > getMaxGroupSize())
            {
                // Example: with a limit of 10 and 11 tokens, the info dialog shows and nothing is
                // sent; tokens over the limit are not trimmed.
                String title = getString(R.string.max_limit_group_title);
                String message = String.format(getString(R.string.max_limit_group_body), String.valueOf(getMaxGroupSize()));
                ((BaseActivity)getActivity()).showInfoDialog(title, message);
                return;
            }
            if (IrisUtils.isScfEnabled()) {
                // Both callbacks close this loading dialog.
                IrisUtils.showLoadingDialog(getActivity(), null);
                ConversationManager.ConversationCreate conversationCreate = new ConversationManager.ConversationCreate() {
                    @Override
                    public void onSuccess(Conversation conversation1) {
                        // Runs on the thread that delivers the callback: the new conversation is
                        // looked up by id and converted before the work moves to the UI thread.
                        MessageBean messageBean2 = ScfModuleManager.getInstance().toMessageBean(ScfModuleManager.getInstance().getConversation(conversation1.getConversationId()));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The send is skipped when the activity is gone or finishing, but
                                // the progress dialog is closed either way.
                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    sendMessageBean(messageBean2);
                                }
                                IrisUtils.dismissProgressDialog();
                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode) {
                        // Also called directly below with -1 when no participant identifier could
                        // be built. It shows a toast and closes the loading dialog.
                        String errorMessage = getSafeContext().getString(R.string.chat_error);
                        ToastUtil.show(getSafeContext(), errorMessage);
                        IrisUtils.dismissProgressDialog();
                    }
                };
                // Each token with a jid adds one identifier: the subscriber's email, else its
                // ucaas id, else the jid itself when it looks like an address. useEmail reflects
                // only the last identifier added, and it is true only when that one came from an
                // email.
                ArrayList<String> participants = new ArrayList<>();
                boolean useEmail = false;
                for (int index = 0; index < contactsView.getObjects().size(); index++) {
                    ContactInfo contact = contactsView.getObjects().get(index);
                    if (contact != null && contact.getJid() != null) {
                        UCaaSSubscriberEntity subscriberModel = IrisUtils.findContact(contact.getUserId(), contact.getJid());

                        if (subscriberModel != null && (!TextUtils.isEmpty(subscriberModel.getEmail()) || !TextUtils.isEmpty(subscriberModel.getUcaasId()))){
                            if (!TextUtils.isEmpty(subscriberModel.getEmail())) {
                                participants.add(subscriberModel.getEmail());
                                useEmail = true;
                            } else {
                                participants.add(subscriberModel.getUcaasId());
                                useEmail = false;
                            }
                        } else {
                            String email = contact.getJid();
                            int index2 = email.indexOf('@');
                            if ((index2 > 0) && (email.length() > (index2 + 1)) && email.substring(index2+1).contains(".")) {
                                participants.add(email);
                                useEmail = false;
                            }
                        }
                    }
                }
                // A space name is sent only for chatType 32; an empty field leaves it null.
                String spaceName = null;
                if(chatType == 32) {
                    String str = spaceNameEdit.getText().toString();
                    if (!TextUtils.isEmpty(str)) {
                        spaceName = str;
                    }
                }
                if (participants.isEmpty()) {
                    conversationCreate.onError(-1);
                } else {
                    // A single participant outside chatType 32 gets createDirectConversation when
                    // it came from an email, and createGroupConversation otherwise. Every other
                    // case uses createConversation with the optional space name, including a space
                    // with one member. Each call receives chatString.
                    if (participants.size() == 1 && chatType != 32) {
                        if (useEmail) {
                            ScfModuleManager.getInstance().createDirectConversation(participants.get(0), chatString, conversationCreate);
                        } else {
                            ScfModuleManager.getInstance().createGroupConversation(participants.get(0), chatString, conversationCreate);
                        }
                    } else {
                        ScfModuleManager.getInstance().createConversation(spaceName, participants.toArray(new String[0]), chatString, conversationCreate);
                    }
                }
            } else {
                // Without isScfEnabled, the form is turned into a new bean and sent at once.
                sendMessageBean(new MessageBean());
            }
        } else {
            Logger2.debug(TAG, "Empty chat messages are ignored.");
        }
    }

    /**
     * Called from the debounced pipeline's onNext, which observeOn moves to the io scheduler, so
     * this runs off the main thread.
     */
    private void searchContacts(String query) {
        tokenAutoComplete.onQueryChanged(query, 5);
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_new_chat, null, false);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        contentToolbar = (Toolbar) rootView.findViewById(R.id.content_tool_bar);
        contentToolbar.setBackgroundColor(DynamicBrandingUtil.getBrandedColor(getContext(), R.color.PrimaryBackground));
        contentToolbar.setVisibility(View.VISIBLE);
        setupToolbar(contentToolbar);
        getDialog().setCanceledOnTouchOutside(false);

        return rootView;
    }

    /**
     * Binds and styles every view, then fits visibility and hints to chatType. It requires
     * chatType, selectedContacts, sharedText and canChat to be set first, as onViewCreated does.
     * The send and add buttons start disabled, and the text watchers enable them later.
     */
    public void initViews(View view) {

        toolbarTitle = (TextView)view.findViewById(R.id.toolbar_title);
        backButton = (ImageView)view.findViewById(R.id.back);
        backButton.setImageDrawable(IrisUtils.getTintedDrawable(R.drawable.action_top_nav_close_icon, R.color.PrimaryText));
        backButton.setOnClickListener(this);
        spaceHeader = (RelativeLayout)view.findViewById(R.id.spaceHeader);
        spaceNameEdit = (EditText)view.findViewById(R.id.spaceName);
        contactsView = (ContactsCompletionView)view.findViewById(R.id.to);
        // Uses the same limit as the label and the send-time check in submitMessage.
        contactsView.setMaxTokenLimit(getMaxGroupSize());
        contactsView.setMessageType(chatType);
        contactsView.setDefaultTextColor(DynamicBrandingUtil.getBrandedColor(getContext(), R.color.PrimaryButton));
        contactsView.setLimitColor(DynamicBrandingUtil.getBrandedColor(getContext(), R.color.SymbolicRed));
        TextView toView = (TextView)view.findViewById(R.id.toView);
        toView.setTextColor(DynamicBrandingUtil.getBrandedColor(getContext(), R.color.SecondaryContentText));
        contactsView.setDropDownBackgroundResource(R.color.ContentBackground);
        maxLimitText = (TextView)view.findViewById(R.id.max_limit);
        maxLimitText.setTextColor(DynamicBrandingUtil.getBrandedColor(getContext(), R.color.PrimaryContentText));
        smsToEdit = (EditText)view.findViewById(R.id.smsTo);

        chatListView = (ListView)view.findViewById(R.id.chat_listView);
        chatListView.setBackgroundColor(DynamicBrandingUtil.getBrandedColor(getSafeContext(), R.color.ProfileBackground));

        //not show contactSuggestion popup while creating new chat
        contactsView.setSuggestionsEnabled(false);
        // Comma-separated input is split into tokens; onTextChanged and afterTextChanged also
        // split the raw text on commas.
        MultiAutoCompleteTextView.CommaTokenizer commaTokenizer = new MultiAutoCompleteTextView.CommaTokenizer();
        contactsView.setTokenizer(commaTokenizer);
        contactsView.setTokenListener(this);
        contactsView.setBestGuessEnabled(false);
        contactsView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select);
        //Prevent selected tokens being deleted
        contactsView.setDeletionAllowed(false);
        // Preset tokens are added before this fragment is registered as a text watcher on the
        // lines below, so any text change they cause does not reach onTextChanged. Entries that
        // match the current user on jid, phone, mobile or extension are skipped.
        if (selectedContacts != null && selectedContacts.size() > 0 ) {
            for(ContactInfo contactInfo : selectedContacts ){
                if(!isOwnContact(contactInfo.getJid())
                        && !isOwnContact(contactInfo.getPhoneNumber())
                        && !isOwnContact(contactInfo.getMobileNumber())
                        && !isOwnContact(contactInfo.getExtension())){
                    contactsView.addObject(contactInfo);
                }else{
                    Logger2.debug(TAG, "Can't add own contact");
                }
            }
            contactsView.clearFocus();
        }
        contactsView.addTextChangedListener(this);

        // The directory view drives recipient suggestions for contactsView. Its results come back
        // through this fragment's callbacks, and its touches go to onTouch.
        tokenAutoComplete = new DirectorySearchView<>(getSafeContext(), contactsView, 3);
        tokenAutoComplete.setCallback(this);
        tokenAutoComplete.setOnClickListener(this);
        tokenAutoComplete.setOnItemClickListener(null);
        tokenAutoComplete.setOnTouchListener(this);
        tokenAutoComplete.attach(this, view);
        sendButton = (TextView)view.findViewById(R.id.sendMessage);
        sendButton.setTextColor(DynamicBrandingUtil.createPrimaryButtonColorStates(getContext()));
        sendButton.setOnClickListener(this);
        // Stays disabled until canSend, onTokenAdded or afterTextChanged enables it.
        sendButton.setEnabled(false);
        addParticipantView = view.findViewById(R.id.add_participant_view);
        addParticipantsButton = (TextView) view.findViewById(R.id.add_participants);
        addParticipantsButton.setTextColor(DynamicBrandingUtil.createPrimaryButtonColorStates(getContext()));
        addParticipantsButton.setOnClickListener(this);
        addParticipantsButton.setEnabled(false);

        messageEdit = (EditText)view.findViewById(R.id.messageComposeEdtText);
        DynamicBrandingUtil.applyEditTextCursorColor2(messageEdit, R.color.PrimaryContentText);
        messageEdit.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                InputType.TYPE_TEXT_FLAG_MULTI_LINE
        );
        // Shared by the space name, message and number fields, so a change in any of them
        // re-checks canSend. The recipient field uses this fragment's own afterTextChanged
        // instead.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Enable send button only when the message can be sent
                boolean isEnable = canSend();
                sendButton.setEnabled(isEnable);
            }
        };
        spaceNameEdit.addTextChangedListener(watcher);
        messageEdit.addTextChangedListener(watcher);
        smsToEdit.addTextChangedListener(watcher);
        contactsView.requestFocus();
        progressBar = (ProgressBar)view.findViewById(R.id.spinner);
        slidingLayer = (SlidingLayer)view.findViewById(R.id.slidingLayer);
        slidingLayer.setStickTo(-4);
        // The layer spans the full width, with a height taken from a dimension resource.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) slidingLayer.getLayoutParams();
        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = getResources().getDimensionPixelSize(R.dimen.pick_avatar_layer_height) ;
        slidingLayer.setLayoutParams(layoutParams);
        newMessageCheckBox = (CheckBox) view.findViewById(R.id.new_message);
        Drawable drawable = IrisUtils.wrapTintedDrawable(R.drawable.new_message_checkbox, R.color.PrimaryBackground);
        newMessageCheckBox.setButtonDrawable(drawable);
        newBroadcastCheckBox = (CheckBox) view.findViewById(R.id.new_broadcast);
        broadcastAllCheckBox = (CheckBox) view.findViewById(R.id.broadcast_all);
        // All three checkboxes report to onCheckedChanged, which keeps only one of them checked at
        // a time.
        newMessageCheckBox.setOnCheckedChangeListener(this);
        newBroadcastCheckBox.setOnCheckedChangeListener(this);
        broadcastAllCheckBox.setOnCheckedChangeListener(this);
        toolbarTitle.setOnClickListener(this);
        broadcastIcon = (ImageView)view.findViewById(R.id.broadcast);
        gradientView = (ImageView)view.findViewById(R.id.gradient);
        repliesView = view.findViewById(R.id.repliesView);
        slideSwitch = (SwitchCompat) view.findViewById(R.id.slideswitch);
        DynamicBrandingUtil.applySwitchTint(slideSwitch, DynamicBrandingUtil.getBrandedColor(getContext(), R.color.WidgetOn));
        slideSwitch.setChecked(false);
        // The switch state is read directly when sending, to choose between groupbroadcast and
        // groupalert; its listener has no body.
        switchListener = new SwitchCheckedListener();
        slideSwitch.setOnCheckedChangeListener(switchListener);
        IrisUtils.tintImageView(broadcastIcon, R.color.DimmedText);

        // Set up the screen for the requested chat type
        switch (chatType) {
            case 4:
                toolbarTitle.setText(R.string.new_broadcast);
                sendButton.setVisibility(View.VISIBLE);
                this.addParticipantView.setVisibility(View.GONE);
                messageEdit.setVisibility(View.VISIBLE);
                messageEdit.setHint(getString(R.string.broadcast_hint));
                spaceHeader.setVisibility(View.GONE);
                broadcastIcon.setVisibility(View.VISIBLE);
                repliesView.setVisibility(View.GONE);
                break;
            // The recipient tokens are replaced by the plain number field, which canSend and
            // sendMessageBean read for this type.
            case 16:
                toolbarTitle.setText(R.string.new_sms_message);
                if (headerIcon != null) {
                    headerIcon.setVisibility(View.GONE);
                }
                sendButton.setVisibility(View.VISIBLE);
                this.addParticipantView.setVisibility(View.GONE);
                messageEdit.setVisibility(View.VISIBLE);
                messageEdit.setHint(R.string.new_sms_message_hint);
                spaceHeader.setVisibility(View.GONE);
                contactsView.setInputType(InputType.TYPE_CLASS_PHONE);
                contactsView.setVisibility(View.GONE);
                smsToEdit.setVisibility(View.VISIBLE);
                break;
            case 8:
                //add domain contact info
                ContactInfo domainContact = new ContactInfo();
                domainContact.setDisplayName(IrisUtils.getUserDomain());
                contactsView.addObject(domainContact);
                toolbarTitle.setText(R.string.broadcast_all);
                sendButton.setVisibility(View.VISIBLE);
                this.addParticipantView.setVisibility(View.GONE);
                messageEdit.setVisibility(View.VISIBLE);
                messageEdit.setHint(getString(R.string.broadcast_hint));
                spaceHeader.setVisibility(View.GONE);
                broadcastIcon.setVisibility(View.VISIBLE);
                repliesView.setVisibility(View.GONE);
                contactsView.clearFocus();
                messageEdit.requestFocus();
                break;
            // Send and the message field are hidden. Only the add_participants button is shown,
            // and afterTextChanged enables it once the recipient text is non-empty.
            case 64:
                toolbarTitle.setText(R.string.new_space_add_members);
                toView.setText(R.string.add);
                this.sendButton.setVisibility(View.GONE);
                this.addParticipantView.setVisibility(View.VISIBLE);
                this.messageEdit.setVisibility(View.GONE);
                broadcastIcon.setVisibility(View.GONE);
                repliesView.setVisibility(View.GONE);
                spaceHeader.setVisibility(View.GONE);
                broadcastIcon.setVisibility(View.GONE);
                repliesView.setVisibility(View.GONE);
                break;
            // The only layout that shows the space name header; canSend and afterTextChanged
            // require that field to be non-empty for this type.
            case 32:
                toolbarTitle.setText(R.string.new_space);
                toView.setText(R.string.new_space_add_members);
                this.sendButton.setVisibility(View.VISIBLE);
                this.addParticipantView.setVisibility(View.GONE);
                this.messageEdit.setVisibility(View.VISIBLE);
                this.messageEdit.setHint( getString(R.string.chat_hint));
                spaceHeader.setVisibility(View.VISIBLE);
                broadcastIcon.setVisibility(View.GONE);
                repliesView.setVisibility(View.GONE);
                break;
            case 2:
                toolbarTitle.setText(R.string.new_message);
                this.sendButton.setVisibility(View.VISIBLE);
                this.addParticipantView.setVisibility(View.GONE);
                this.messageEdit.setVisibility(View.VISIBLE);
                this.messageEdit.setHint( getString(R.string.chat_hint));
                broadcastIcon.setVisibility(View.GONE);
                repliesView.setVisibility(View.GONE);
                spaceHeader.setVisibility(View.GONE);
                broadcastIcon.setVisibility(View.GONE);
                repliesView.setVisibility(View.GONE);
                break;
            // Other values keep the layout's defaults.
            default:
                break;
        }
        // Setting the text fires the shared watcher, so send can already become enabled when
        // recipients were preset.
        messageEdit.setText(sharedText);

        if (IrisUtils.isArcDevice()) {
            // Consumes Enter only while send is enabled, clicking the button so the usual onClick
            // path runs. Other keys, and Enter while send is disabled, go to the field.
            messageEdit.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if( sendButton.isEnabled()){
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {
                            sendButton.performClick();
                            return true;
                        }
                    }
                    return false;
                }
            });
            messageEdit.setOnEditorActionListener(IrisUtils.createEditorActionListener(messageEdit));
        }
    }

    /**
     * Runs for the recipient field only. It enables send under the same conditions as canSend,
     * except that it always uses the recipient text, even for chatType 16. When sending is not
     * possible, any recipient text with chatType 64 enables add_participants instead.
     */
    @Override
    public void afterTextChanged(Editable s) {
        // Enable send button if message body and reciever is not empty
        if(!TextUtils.isEmpty(s) && !TextUtils.isEmpty(messageEdit.getText()) && canChat
                && !(this.chatType == 32 && TextUtils.isEmpty(spaceNameEdit.getText()))
                && IrisUtils.isNetworkConnected()){
            sendButton.setEnabled(true);
            // A query shorter than IrisUtils.getMinSize() closes the drop-down. With a minimum of
            // 2, "A" closes it, and so does "Al,B", because the part after the last comma is "B".
            if (s.length() < IrisUtils.getMinSize()
            ) {
                contactsView.dismissDropDown();
            }else if (s.toString().contains(",")) {
                String[] items = s.toString().trim().split(",");
                if (items.length > 0 && items[items.length - 1].trim().length() < IrisUtils.getMinSize()
                ) {
                    contactsView.dismissDropDown();
                }
            }
        } else {
            if(!TextUtils.isEmpty(s) && chatType == 64){
                addParticipantsButton.setEnabled(true);
            }else{
                sendButton.setEnabled(false);
                addParticipantsButton.setEnabled(false);
            }
        }
    }
    /**
     * For chatType 16 the number field takes the place of the recipient field. All five checks
     * must hold: recipient text, canChat, a non-empty message, a space name for chatType 32, and a
     * network connection at the moment of the call.
     */
    public boolean canSend() {
        boolean result = !TextUtils.isEmpty(chatType == 16 ? smsToEdit.getText() : contactsView.getText())
                && canChat
                && !TextUtils.isEmpty(messageEdit.getText())
                && !(this.chatType == 32 && TextUtils.isEmpty(spaceNameEdit.getText()))
                && IrisUtils.isNetworkConnected();
        return result;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Detect voice command parsed text
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes above 0x10000 are reduced modulo 0x10000, so 0x104D2 (66770) becomes 1234 and
        // still matches the speech case.
        if (requestCode > 0x10000)
            requestCode %= 0x10000;
        switch (requestCode) {
            // get results as array of textual matches
            case 1234:
                if (resultCode == BaseActivity.RESULT_OK) {
                    // processing voice command
                    ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if (matches != null && matches.size() > 0) {
                        // The first (most confident) entry of the returned matches replaces the whole message text.
                        String cmd  = matches.get(0);
                        messageEdit.setText(cmd);
                    }
                }
                break;
            default:
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getResources().getBoolean(R.bool.isTablet)) {
            setStyle(STYLE_NO_TITLE, R.style.ChatWindowDialogTheme);
        } else {
            setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Reuses the profile menu with the clear item hidden. Every remaining item is routed to
        // onMenuItemClick, where camera and gallery open ImagePicker with this fragment.
        MenuInflater inflater = getActivity().getMenuInflater();
        menu.setHeaderTitle(getString(R.string.send_media));
        inflater.inflate(R.menu.user_profile_menu, menu);
        menu.findItem(R.id.clear).setVisible(false);
        int menuItemCount = menu.size();
        for (int i = 0; i < menuItemCount; i++) {
            menu.getItem(i).setOnMenuItemClickListener(this);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        switch(id){
            case R.id.camera:
                ImagePicker.openCamera(this);
                break;
            case R.id.gallery:
                ImagePicker.openGallery(this);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Turns the recipient text into a search query: the trimmed part after the last comma. Text
     * ending in a comma, or a blank last part, sends an empty query. For example, "Ann, Bo"
     * queries "Bo" and shows the spinner, while "Ann," queries "". The method is skipped for
     * chatType 16.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        //codes for auto search contact
        if (chatType != 16) {
            String query;
            if (s != null && !s.toString().trim().endsWith(",")) {
                //Extract name after last comma, if available.
                String[] items = s.toString().trim().split(",");
                Logger2.debug(TAG, "Query String  onTextChanged::" + items[items.length - 1]);
                if (items[items.length - 1].trim().length() >= 1) {
                    progressBar.setVisibility(View.VISIBLE);
                    query = items[items.length - 1].trim();
                }else{
                    query = "";//Avoid search if only comma is typed.
                }
            } else {
                query = "";
            }
            searchSubject.onNext(query);
        }
    }



    @Override
    public void onQuickResults(ArrayList<ContactInfo> matches) {
    }

    public void onSearchComplete() {

    }

    /**
     * Both directory callbacks hide the spinner that onTextChanged showed.
     */
    @Override
    public void onResultsCleared() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onResultsChanged() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * The sliding layer reports its state here, which keeps the gradient in step with it.
     */
    @Override
    public void showGradient() {
        gradientView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClose() {
        gradientView.setVisibility(View.GONE);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        Bundle bundle = args;
        if (bundle == null) {
            bundle = savedInstanceState;
        }

        if (bundle != null) {
            bundle.getBoolean(getString(R.string.from_fab), false);
            this.chatType = bundle.getInt("chat_type", 2);
            this.conversationId = bundle.getString("conversation_id", null);
            if (chatType == 64 && conversationId == null) {
                dismiss();
                return;
            }
            sharedText = bundle.getString("shared_text");
            // "members" may hold Contact2 or ContactInfo entries; only the first element is
            // checked, so the whole list is treated by the type of its first entry.
            List contactInfos = (List) bundle.getSerializable("members");
            if (contactInfos != null && contactInfos.size() > 0) {
                if (contactInfos.get(0) instanceof  Contact2) {
                    this.selectedContacts = ContactsManager.getInstance().toContactInfos(contactInfos);
                }else {
                    this.selectedContacts = new ArrayList<>(contactInfos);
                }
            }
        }
        if (!getResources().getBoolean(R.bool.isTablet)) {
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Landscape pans instead of resizing; onConfigurationChanged switches the mode
                // again on rotation.
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            } else {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        }
        // Evaluated once; a later change to the flag or the gateway is not seen until the dialog
        // is created again.
        canChat = FeatureFlags.getInstance().isChatEnabled() && IrisUtils.isMessageGatewayValid();
        initViews(view);
        setupListeners();
        setupAdapters();
        setupTextWatchers();

        // Only the latest query within 400 ms reaches the search. For example, typing "B" and then
        // "Bo" 100 ms apart searches only "Bo". onError does nothing, and after an error the
        // subscription delivers no further queries.
        searchSubscription = searchSubject.debounce(400, TimeUnit.MILLISECONDS)
                .map(ChatSearchOperators.QUERY)
                .observeOn(Schedulers.io())
                .subscribeWith(new DisposableObserver<String>() {
                    @Override
                    public void onNext(String query) {

                        Logger2.debug(TAG, "SearchString");
                        searchContacts(query);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!getResources().getBoolean(R.bool.isTablet)) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                adjustForKeyboard();
            } else {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                if (!getResources().getBoolean(R.bool.isTablet)) {
                    setToolbarVisibility(View.VISIBLE);
                }
            }
        }
    }

    public class SwitchCheckedListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                hideKeyboard();
                break;
            }
        }
        return false;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.new_message:
                if (isChecked) {
                    chatType = 2;
                    // Clears the domain text that the broadcast_all option writes into the field,
                    // but only when the text still equals the domain.
                    if(contactsView.getText().toString().equalsIgnoreCase(IrisUtils.getUserDomain())){
                        contactsView.setText("");
                    }
                    newBroadcastCheckBox.setChecked(false);
                    broadcastAllCheckBox.setChecked(false);
                    toolbarTitle.setText(R.string.notification_new_message);
                    messageEdit.setHint(getString(R.string.chat_hint));
                    broadcastIcon.setVisibility(View.GONE);
                    toolbarTitle.performClick();
                }
                break;
            case R.id.new_broadcast:
                if (isChecked) {
                    chatType = 4;
                    if(contactsView.getText().toString().equalsIgnoreCase(IrisUtils.getUserDomain())){
                        contactsView.setText("");
                    }
                    newMessageCheckBox.setChecked(false);
                    broadcastAllCheckBox.setChecked(false);
                    toolbarTitle.setText(R.string.new_broadcast);
                    messageEdit.setHint(getString(R.string.broadcast_hint));
                    broadcastIcon.setVisibility(View.VISIBLE);
                    toolbarTitle.performClick();
                }
                break;
            case R.id.broadcast_all:
                if (isChecked) {
                    chatType = 8;
                    // Writes the domain into the recipient field as plain text, not as a token the
                    // way initViews does for chatType 8.
                    contactsView.setText(IrisUtils.getUserDomain());
                    newMessageCheckBox.setChecked(false);
                    newBroadcastCheckBox.setChecked(false);
                    toolbarTitle.setText(R.string.broadcast_all);
                    messageEdit.setHint(getString(R.string.broadcast_hint));
                    broadcastIcon.setVisibility(View.VISIBLE);
                    toolbarTitle.performClick();
                }
                break;
        }
    }

    @Override
    public void onDestroyView() {
        if (contactsView != null) {
            hideKeyboard();
        }

        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // A search still debouncing would reach the released search view.
        if (searchSubscription != null) {
            searchSubscription.dispose();
        }
        // Released only if initViews created it; a dialog dismissed early in onViewCreated leaves
        // it null.
        if (tokenAutoComplete != null) {
            tokenAutoComplete.release();
        }
        super.onDestroy();
    }
}
