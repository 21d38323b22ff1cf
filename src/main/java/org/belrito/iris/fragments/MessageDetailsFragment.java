/*
 * Shows the detail screen for one conversation: a toolbar whose title and subtitle are derived
 * from a MessageBean, a ViewPager with the chat on page 0 and the hub on page 1, and live presence
 * for one-to-one "chat" conversations. onViewCreated calls initViews, which reads the message from
 * the arguments, builds the pager and calls bindMessage; bindMessage sets the title by message
 * type and starts requestPresence. Presence arrives through an SCF PresenceSubscriber, through the
 * Retrofit callbacks onResponse and onFailure, or as a bean returned at once. Each of these ends
 * in updatePresence, which updates the subtitle on the UI thread and forwards the bean to the chat
 * fragment. A Handler repeats the request every minute until onDestroyView removes it. The
 * fragment is also the ConversationHost for its ConversationFragment children.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.ui.ConversationFragment;
import app.conversation.ConversationHost;
import app.conversation.PresenceSubscriber;

import app.actions.CallCapabilityManager;
import app.actions.ContactsManager;
import app.actions.DialManager;
import app.actions.HubManager;
import app.actions.MUCManager;
import app.actions.MessageHistoryManager;
import app.actions.PresenceManager2;
import app.actions.RoomManager;
import app.chat.listener.ScfModuleManager;
import app.http.HttpManager;

import app.logging.Logger2;

import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.cisco.uc.Presence;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.swisscom.businesstelephony.android.R;

import io.reactivex.Observable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.MessageDetailsPagerAdapter;
import org.belrito.iris.customviews.CirclePageIndicator;
import org.belrito.iris.datamodel.ChatParticipants;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.util.DynamicBrandingUtil;
import org.belrito.iris.util.IrisUtils;

public class MessageDetailsFragment extends BaseFragment implements ViewPager.OnPageChangeListener, Callback<PresenceInfoResponse>, ConversationHost {

   public static final String TAG = MessageDetailsFragment.class.getSimpleName();
   /**
    * Wall-clock millis of the last presence request that got past the throttle; 0 means none yet,
    * which lets the first request through.
    */
   private long lastPresenceRequestTime = 0;
   private ViewPager viewPager;
   private MessageBean messageBean;
   private MessageDetailsPagerAdapter pagerAdapter;
   private CirclePageIndicator pageIndicator;
   private View rootView;
   /**
    * Created once and reused for every SCF presence request; onStop unsubscribes it but keeps the
    * reference.
    */
   private PresenceSubscriber presenceListener;
   /**
    * Set in initViews when SCF is enabled and an SCF conversation exists for the message's window
    * id; when true, updatePresence does nothing and no page indicator is set up.
    */
   private boolean isScfRoom;

   /**
    * Error consumer for the join-room Observable in onContactAction; the throws clause lets it fit
    * an RxJava Consumer lambda. It also closes the progress dialog opened before subscribing.
    */
   private void showUnableToProcessError(Object o) throws Exception {
      Toast.makeText(getActivity(), getString(R.string.unable_to_process), Toast.LENGTH_LONG)
            .show();
      IrisUtils.dismissProgressDialog();
   }

   /**
    * Last presence known for the peer, written by onResponse, the SCF listener, requestPresence
    * and showPresenceStatus; bindMessage reuses it so a rebind does not fall back to the pending
    * state.
    */
   private PresenceBean presenceBean;
   private TextView titleView2;
   /**
    * Subtitle line of the toolbar, shared by presence, broadcast kind, the SMS label and the
    * contact's profile title.
    */
   private TextView presenceView;
   private TextView subtitleView2;

   private Toolbar toolbar3;
   /**
    * Back handler built on the first setNavigationIcon call and reused after that.
    */
   private View.OnClickListener backClickListener2;

   /**
    * Builds a bean from the status text of a fixed state, such as pending or offline, and shows it
    * when presence is enabled. While the hub is visible the view stays hidden. It passes false as
    * the last argument to setStatusText, whereas updatePresence passes true for real presence.
    */
   private void showPresenceStatus(PresenceBean.PresenceState status) {
      if (CallCapabilityManager.getInstance().isPresenceEnabled(getActivity())) {
         presenceView.setVisibility(isHubVisible() ? View.GONE : View.VISIBLE);
         presenceBean = new PresenceBean(PresenceManager2.getStatusText(status));
         PresenceManager2.getInstance().setStatusText(presenceView, presenceBean, false);
      } else {
         presenceView.setVisibility(View.GONE);
      }
   }

   /**
    * Ignored once the fragment is detached or for SCF rooms. The view update is posted through
    * runOnActivity, but the chat fragment is told on the calling thread, outside the runnable. A
    * null bean or an empty show value is rendered as offline.
    */
   private void updatePresence(final PresenceBean presence) {

      if (!isAdded() || isScfRoom) {
         return;
      }

      runOnActivity(new Runnable() {
         @Override
         public void run() {

            try {
               // Both the global support check and the per-activity enable flag must hold;
               // otherwise the subtitle is hidden and no presence is shown.
               if (IrisUtils.isPresenceSupported() && CallCapabilityManager.getInstance().isPresenceEnabled(getActivity())) {
                  if (presence == null || TextUtils.isEmpty(presence.getShowValue())) {
                     showPresenceStatus(PresenceBean.PresenceState.PRESENCE_OFFLINE);
                  } else {

                     presenceView.setVisibility(isHubVisible() ? View.GONE : View.VISIBLE);

                     PresenceManager2.getInstance().setStatusText(presenceView, presence, true);
                  }
               } else {
                  presenceView.setVisibility(View.GONE);
               }
            } catch (Exception hash) {
               // Errors while rendering are logged so that a bad bean does not throw out of the
               // posted runnable.
               Logger2.error(TAG, hash.getMessage(), hash);
            }
         }
      });

      // Forwarded even when presence is null, so the chat fragment also learns of the offline
      // state.
      if (pagerAdapter.getChatFragment() != null) {
         pagerAdapter.getChatFragment().updatePresence(presence);
      }
   }

   /**
    * Used only by updateTitle. Unlike updatePresence it skips the SCF-room, hub-visibility and
    * presence-enabled checks and shows any non-null bean.
    */
   private void applyPresenceView(PresenceBean presence) {
      if (!isAdded()) {
         return;
      }
      runOnActivity(new Runnable() {
         @Override
         public void run() {
            if (presence != null) {
               presenceView.setVisibility(View.VISIBLE);
               PresenceManager2.getInstance().setStatusText(presenceView, presence, true);
            } else {
               presenceView.setVisibility(View.GONE);
            }
         }
      });
   }

   /**
    * Accessibility text for the page indicator: on page 0 it describes swiping to the hub with an
    * empty direction argument; on any other page it describes swiping left back to the messages.
    */
   private void updatePagerDescription(int selectedPage) {
      if (selectedPage == 0) {
         pageIndicator.setContentDescription(
               getString(R.string.swipe, "", getString(R.string.UC_One_Hub)));
      } else {
         pageIndicator.setContentDescription(
               getString(R.string.swipe, "left", getString(R.string.messages)));
      }
   }

   /**
    * Asks the chat fragment whether its hub is shown; false when the adapter has no chat fragment
    * yet.
    */
   private boolean isHubVisible() {
      if (pagerAdapter.getChatFragment() != null) {
         return pagerAdapter.getChatFragment().isHubShown();
      }
      return false;
   }


   /**
    * Retrofit callback for the request started by getPresenceForUser(contactId, this). The result
    * is dropped if the activity is gone or the bound message is no longer a "chat", for example
    * after bindMessage switched conversations. Only the first user of the response is used. An
    * empty or missing body is shown as offline, and onPresenceLoaded fires in both cases.
    */
   @Override
   public void onResponse(Call<PresenceInfoResponse> apiCall,
                 Response<PresenceInfoResponse> apiResponse) {

      if (getActivity() == null || getActivity().isFinishing()) {
         return;
      }

      if (messageBean == null || !"chat".equalsIgnoreCase(messageBean.getType())) {
         return;
      }

      PresenceInfoResponse resp = apiResponse.body();
      if (resp != null && resp.getUsers() != null && resp.getUsers().size() > 0) {
         presenceBean = resp.getUsers().get(0);
         updatePresence(presenceBean);
      } else {
         updatePresence(null);
      }
      if (pagerAdapter.getChatFragment() != null) {
         pagerAdapter.getChatFragment().onPresenceLoaded();
      }
   }

   /**
    * Created when the fragment is constructed, so it posts to the Looper of the constructing
    * thread.
    */
   private Handler handler = new Handler();
   /**
    * Built on the first chat request. Each run calls requestPresence with force set, which posts
    * the task again, so it repeats every minute until onDestroyView removes it.
    */
   private Runnable presenceRefreshTask;

   public void fetchContactName() {
      if (RoomManager.getInstance().isRoomsEnabled() && messageBean != null) {
         Contact2 contact2 = null;
         String contactId = null;
         if ("groupchat".equalsIgnoreCase(messageBean.getType())) {
            contactId = messageBean.isSender() ? messageBean.getTo() : messageBean.getFrom();
         } else {
            contactId = messageBean.getContactId();
         }
         contact2 = ContactsManager.getInstance().getContact(contactId);
         if (contact2 != null) {
            String name = TextUtils.isEmpty(contact2.getJid()) ?
                  contact2.getImpId() :
                  contact2.getJid();
            if (!TextUtils.isEmpty(name)) {
               HttpManager.getInstance().fetchVCardsForJid(name);
            }
         }
      }
   }

   /**
    * Returns early on a null message, an empty type, unsupported presence or presence disabled.
    * Unforced calls are throttled: with the last request at 100000 ms, a call at 150000 ms (50000
    * ≤ 60000) returns, while one at 160001 ms goes ahead. The timer task and
    * refreshPresenceOnLaunch pass force to skip this.
    */
   public void requestPresence(MessageBean message, boolean force) {
      Logger2.debug(TAG, "PresenceRequest");
      if (message == null) return;
      String type = message.getType();
      if (TextUtils.isEmpty(type)) return;

      if (!IrisUtils.isPresenceSupported()) return;

      if (!CallCapabilityManager.getInstance().isPresenceEnabled(getActivity())) return;

      // Unless forced, presence is requested at most once a minute
      if (!force) {
         if (lastPresenceRequestTime != 0 && (System.currentTimeMillis() - lastPresenceRequestTime
               <= 60000)) {
            return;
         }
      }

      String contactId = IrisUtils.isSentByMe(message) ? message.getTo() : message.getFrom();

      // Only "chat" goes further; other types pass the checks but never update the timestamp.
      if ("chat".equalsIgnoreCase(type)) {
         if (presenceRefreshTask == null) {
            presenceRefreshTask = new Runnable() {
               @Override
               public void run() {
                  Logger2.debug(TAG, "PresenceRequest Runnable");
                  requestPresence(messageBean, true);
               }
            };
         } else {
            // Removing the pending run before posting again keeps at most one refresh queued.
            handler.removeCallbacks(presenceRefreshTask);
         }
         Logger2.debug(TAG, "PresenceRequest :: " + contactId);
         handler.postDelayed(presenceRefreshTask, 1 * 60 * 1000);
         // The timestamp is set before the request goes out, on both the SCF and the REST path.
         lastPresenceRequestTime = System.currentTimeMillis();
         // The SCF path is taken only when SCF presence is active and the window has no SCF
         // conversation. Its result arrives later through the listener, so the return skips the
         // immediate updatePresence. When SCF presence is active and a conversation does exist,
         // neither branch runs and the current presenceBean is shown again.
         if (IrisUtils.isScfPresenceActive()) {
            if (ScfModuleManager.getInstance().getConversation(message.getWindowId()) == null) {
               if (presenceListener == null) {
                  presenceListener = new PresenceSubscriber() {

                     // Reads the bean from ScfModuleManager by contact id rather than from the
                     // Presence object, and stores it as the fragment's presenceBean.
                     private void handlePresence(Presence presence) {
                        presenceBean = ScfModuleManager.getInstance()
                              .getPresenceBean(presence.getContactId());
                        updatePresence(presenceBean);
                     }

                     @Override
                     public void onPresenceChanged(Presence presence) {

                        // Updates are dropped once the fragment is detached or the activity is
                        // finishing; otherwise they are moved to the UI thread.
                        if (!isDetached() && getActivity() != null && !getActivity()
                              .isFinishing()) {
                           getActivity().runOnUiThread(() -> {
                              handlePresence(presence);
                           });
                        }
                     }

                     @Override
                     public void onDelayElapsed() {

                     }
                  };
               }
               ScfModuleManager.getInstance()
                     .requestContactPresence(contactId, presenceListener);
               return;
            }
         } else {
            // The fragment is passed as the Callback listener, so a later answer comes in through onResponse or
            // onFailure. The returned bean may be null, which updatePresence shows as offline.
            presenceBean = PresenceManager2.getInstance().getPresenceForUser(contactId, this);
         }

         // Shows whatever presenceBean holds now: the bean just returned, which may be null and
         // then shows offline, or the previous value.
         updatePresence(presenceBean);
      }
   }

   /**
    * ConversationHost callback; actionType is a menu item id. The contact is resolved from the
    * source and id, and the action is ignored when no contact is found.
    */
   @Override
   public void onContactAction(int actionType, String source, String id) {

      String sourceAddress = source;
      String phoneNumber = id;
      Contact2 contact = ScfModuleManager.getInstance().findContact(sourceAddress, phoneNumber);
      if (contact == null) {
         return;
      }
      switch (actionType) {
         case R.id.action_call:
            // Voice and video calls use the same dial method and differ only in the third
            // argument.
            DialManager.getInstance().dialDbContact(getActivity(), contact, 1);
            break;
         case R.id.action_video_call:
            DialManager.getInstance().dialDbContact(getActivity(), contact, 2);
            break;
         case R.id.action_viewprofile:
            Bundle args = new Bundle();
            // The profile is passed under "contactInfo"; the cast needs the host activity to be a
            // HomeScreenActivity.
            args.putSerializable("contactInfo", ContactsManager.getInstance().toContactProfile(contact));
            ((HomeScreenActivity) getIrisActivity()).showContactProfile(args);
            break;
         case R.id.action_callroom:
            DialManager.getInstance().dialEntryAndSave(getActivity(), contact, 1);
            break;
         case R.id.action_joinroom:
            // The room id is looked up from the contact's JID; without one, a toast reports that
            // no room info is available.
            String contactId = RoomManager.getInstance().getChatRoomId(null, contact.getJid());
            if (contactId != null) {
               Observable<String> o = MUCManager.getInstance()
                     .joinRoomAsync(getActivity(), contact.getJid(), contactId, null);

               // The dialog is shown before subscribing so that either subscriber callback can
               // close it.
               IrisUtils.showProgressDialog(getActivity(), "");

               o.subscribe(aObject -> IrisUtils.dismissProgressDialog(),
                           o1 -> showUnableToProcessError(o1));
            } else {
               IrisUtils.showToast(getActivity(),
                     getString(R.string.room_info_not_available), Toast.LENGTH_LONG);
            }
            break;
         case R.id.action_viewsharedcontent:
            // Shared content lives on page 1 of the pager.
            showPage(1);
            break;
         case R.id.action_leaveroom:
            // Reuses the contactId variable declared in the joinroom case, since all cases share
            // one switch scope.
            contactId = RoomManager.getInstance().getChatRoomId(null, contact.getJid());
            if (contactId != null) {
               MUCManager.getInstance().leaveRoom(contactId, false);
            } else {
               IrisUtils.showToast(getActivity(),
                     getString(R.string.room_info_not_available), Toast.LENGTH_LONG);
            }
            break;

      }
   }

   /**
    * Index 0 is the chat page and 1 the hub page; a change of page fires onPageSelected.
    */
   public void showPage(int page) {
      viewPager.setCurrentItem(page);
   }

   /**
    * Requires a non-null message and the toolbar views set up by initViews. It stores the message,
    * sets the title and subtitle by type, requests presence for "chat", and then hands the message
    * to the chat fragment even when the type is empty.
    */
   public void bindMessage(MessageBean message) {

      String type = message.getType();

      messageBean = message;

      if (!TextUtils.isEmpty(type)) {
         String contactId;

         if ("groupchat".equalsIgnoreCase(type)) {
            contactId = message.isSender() ? message.getTo() : message.getFrom();
         } else {
            contactId = message.getContactId();
         }

         Contact2 contact = null;
         if (!TextUtils.isEmpty(contactId)) {
            contact = ContactsManager.getInstance().getContact(contactId);
         }

         String name = "";
         String status = null;
         if (contact != null) {
            name = IrisUtils.getDisplayName(contact);
            if (contact.getProfile() != null) {
               status = contact.getProfile().getTitle();
            }
         }
         // Falls back to the raw contact id when the contact is unknown or has no display name.
         if (TextUtils.isEmpty(name)) {
            name = message.getContactId();
         }

         // The subtitle is hidden first, and each branch below shows it again only if it has
         // something to show.
         presenceView.setVisibility(View.GONE);

         if (type.equalsIgnoreCase("groupalias")) {
            titleView2.setText(getString(R.string.group_messaging));
         } else if (message.getType().equalsIgnoreCase("groupchatad")) {
            titleView2.setText(getString(R.string.group_chat));
         } else if (message.getType()
               .equalsIgnoreCase("groupbroadcast") || message.getType()
               .equalsIgnoreCase("groupalert")) {
            if (IrisUtils.isSentByMe(message)) {
               if (IrisUtils.isSameDomain(message.getTo())) {
                  titleView2.setText(getString(R.string.company_broadcast));
               } else {
                  titleView2.setText(getString(R.string.broadcast));
               }
               presenceView.setVisibility(View.VISIBLE);

               if (message != null && message.getType()
                     .equalsIgnoreCase("groupbroadcast")) {
                  presenceView.setText(R.string.broadcast_with_reply);
               } else {
                  presenceView.setText(R.string.broadcast_one_way_message);
               }

            } else {
               titleView2.setText(name);
               if (!TextUtils.isEmpty(status)) {
                  presenceView.setText(status);
                  presenceView.setVisibility(View.VISIBLE);
               }
            }
         } else if ("groupchat".equalsIgnoreCase(type)) {
            // The room is "my room" when the contact id equals my own JID, ignoring case;
            // otherwise the others-room string is formatted with the name.
            if (!TextUtils.isEmpty(contactId) && contactId.equalsIgnoreCase(
                  HttpManager.getInstance().getUserJid())) {
               titleView2.setText(getString(R.string.my_room));
            } else {
               titleView2.setText(String.format(getString(R.string.others_room), name));
            }
         } else if ("SMS".equalsIgnoreCase(type) || "SMS".equalsIgnoreCase(
               message.getCustomType())) {
            String address = "";
            if (IrisUtils.isSentByMe(message)) {
               address = message.getTo().replace(IrisUtils.getSmsSuffix(), "");
            } else {
               address = message.getFrom().replace(IrisUtils.getSmsSuffix(), "");
            }
            titleView2.setText(address);
            presenceView.setVisibility(View.VISIBLE);
            presenceView.setText(getString(R.string.sms_message));

         } else {
            titleView2.setText(name);

            // With no presence yet the subtitle shows pending; otherwise the cached bean is shown
            // again without a new fetch.
            if (presenceBean == null) {
               showPresenceStatus(PresenceBean.PresenceState.PRESENCE_PENDING);
            } else {
               updatePresence(presenceBean);
            }

         }
         if ("chat".equalsIgnoreCase(type)) {
            // Unforced, so rebinding within a minute of the last request does not fetch again.
            requestPresence(message, false);
         }
      }
      if (pagerAdapter.getChatFragment() != null) {
         pagerAdapter.getChatFragment().setMessage(message);
      }
   }

   /**
    * For "chat" only, starts a forced presence request on a new thread, so the one-minute throttle
    * does not apply.
    */
   public void refreshPresenceOnLaunch() {

      if (messageBean == null) {
         return;
      }
      String type = messageBean.getType();
      if (!TextUtils.isEmpty(type)) {
         if ("chat".equalsIgnoreCase(type)) {
            Logger2.debug(TAG, "Update presence on launch from call fragment");
            new Thread(new Runnable() {
               @Override
               public void run() {
                  requestPresence(messageBean, true);
               }
            }).start();
         }
      }
   }

   public void initHubState() {

   }

   /**
    * Rebinding reruns the title logic and a throttled presence request for the same message.
    */
   public void reloadMessage() {
      if (messageBean != null) {
         bindMessage(messageBean);
      }
   }

   /**
    * The parameters are not used. The back listener reloads the conversation list, if one is
    * attached, and hides the details. On tablet landscape -1 is passed instead of the arrow
    * drawable.
    */
   @Override
   protected void setNavigationIcon(boolean useCustomBack, int resourceId,
                                    View.OnClickListener listener) {
      if (backClickListener2 == null) {
         backClickListener2 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               ConversationListFragment aodf = (ConversationListFragment) getActivity()
                     .getSupportFragmentManager()
                     .findFragmentByTag(ConversationListFragment.TAG);
               if (aodf != null) {
                  aodf.reload(true);
               }
               ((HomeScreenActivity) getActivity()).setDetailsVisible(false);
            }
         };
      }
      if (IrisUtils.isTabletLandscape()) {
         ((HomeScreenActivity) getActivity())
               .setToolbarNavigation(true, backClickListener2,
                     -1);
      } else {
         ((HomeScreenActivity) getActivity())
               .setToolbarNavigation(true, backClickListener2,
                     R.drawable.action_top_nav_arrow);
      }


   }

   @Override
   protected void setupMenu(Toolbar toolbar, BaseDialogFragment baseDialogFragment, Toolbar.OnMenuItemClickListener menuItemClickListener) {
      // After inflating, onPrepareOptionsMenu runs on the toolbar's menu so item state matches the
      // options-menu path. The cast below needs a ToolbarDialogFragment, and the tinted arrow is
      // used only outside tablet landscape.
      baseDialogFragment.inflateToolbarMenu(toolbar, R.menu.main_menu, menuItemClickListener);
      onPrepareOptionsMenu(toolbar.getMenu());
      ((ToolbarDialogFragment) baseDialogFragment).updateNavigation(
            !IrisUtils.isTabletLandscape() ?
                  IrisUtils
                        .getTintedDrawable(
                              R.drawable.action_top_nav_arrow,
                              R.color.PrimaryText) :
                  null, null, true);
   }

   @Override
   protected boolean onMenuItemSelected(MenuItem item) {
      // Toolbar menu clicks are routed to the standard options-menu handler.
      return onOptionsItemSelected(item);
   }

   @Override
   public void launchSpaceEditFragment(String scfRoomId) {
      Logger2.debug(TAG, "Launching SCF Space Edit Fragment");
      ScfModuleManager.getInstance().showSpaceEdit(scfRoomId, getFragmentManager());
   }

   @Override
   public void launchNotificationFragment(String scfRoomId) {
      Logger2.debug(TAG, "Launching SCF Notification Fragment");
      ScfModuleManager.getInstance().showNotifications(scfRoomId, getFragmentManager());
   }

   /**
    * Same guards as onResponse. A failed request is shown as offline, but onPresenceLoaded is not
    * called here.
    */
   @Override
   public void onFailure(Call<PresenceInfoResponse> apiCall, Throwable throwable) {

      if (getActivity() == null || getActivity().isFinishing()) {
         return;
      }

      if (messageBean == null || !"chat".equalsIgnoreCase(messageBean.getType())) {
         return;
      }

      updatePresence(null);
   }

   @Override
   public int getCurrentPage() {
      return viewPager.getCurrentItem();
   }

   /**
    * Every ConversationFragment child, including one re-created by the fragment manager, gets this
    * fragment as its host.
    */
   @Override
   public void onAttachFragment(Fragment childFragment) {
      super.onAttachFragment(childFragment);
      if (childFragment instanceof ConversationFragment) {
         ((ConversationFragment) childFragment).setConversationHost(this);
      }
   }

   /**
    * Arguments must be set before onCreate. When fragmentId is 2009 the options menu is turned
    * off; initViews uses the same check to set the toolbar's split flag.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Bundle args = getArguments();
      int fragmentId = args.getInt("fragmentId", -1);
      setHasOptionsMenu(fragmentId == 2009 ? false : true);
   }

   @Nullable
   @Override
   public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                            Bundle savedInstanceState) {
      // Only inflation happens here; the view setup waits for onViewCreated.
      rootView = inflater.inflate(R.layout.fragment_message_details, container, false);

      return rootView;
   }

   /**
    * Clears the toolbar navigation set by setNavigationIcon; the cast needs the activity to be a
    * HomeScreenActivity that is still attached.
    */
   @Override
   public void onDestroy() {
      super.onDestroy();
      ((HomeScreenActivity) getActivity()).setToolbarNavigation(false, null, -1);
   }

   /**
    * Removing and nulling the task stops the one-minute loop; the next chat request builds a new
    * task.
    */
   @Override
   public void onDestroyView() {
      super.onDestroyView();
      if (presenceRefreshTask != null) {
         handler.removeCallbacks(presenceRefreshTask);
         presenceRefreshTask = null;
      }
   }

   @Override
   public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

   }

   @Override
   public void onPageScrollStateChanged(int state) {
   }

   /**
    * On page 1 the hub page, which instantiateItem returns from the adapter, is loaded with the
    * participants JSON; for non-chat messages that JSON is null. The keyboard is hidden only when
    * a view has focus. On tablet landscape the indicator's bottom margin changes with the page.
    */
   @Override
   public void onPageSelected(int position) {

      if (position == 1) {

         Object aObject = pagerAdapter.instantiateItem(viewPager, position);
         if (aObject instanceof HubFragment) {
            ((HubFragment) aObject).loadContent(buildPresenceJson(),
                  false);
         }
         if (getActivity() != null && getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity()
                  .getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(
                  (getActivity().getCurrentFocus()
                        .getWindowToken()),
                  0);
         }
      }

      if (IrisUtils.isTabletLandscape()) {
         if (pageIndicator != null && pageIndicator.getVisibility() == View.VISIBLE) {
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) pageIndicator.getLayoutParams();
            rl.setMargins(0, 0, 0, (int) getResources()
                  .getDimension(
                        position == 0 ?
                              R.dimen.msg_pager_indicator_margin :
                              R.dimen.hub_pager_indicator_margin));
            pageIndicator.setLayoutParams(rl);
         }
      }

      updatePagerDescription(position);

   }

   @Override
   public void onPause() {
      super.onPause();

      // Marks the current page's fragment as not visible to the user while paused.
      final Fragment fragment = pagerAdapter.getCurrentFragment();
      if (fragment != null) {
         fragment.setUserVisibleHint(false);
      }
   }

   @Override
   public void onStop() {
      super.onStop();
      // The listener is unsubscribed but kept, so a later SCF request reuses it.
      if (presenceListener != null) {
         presenceListener.unsubscribe();
      }
      int count = 0;
      if (messageBean != null) {
         // The window's read state is set to 2 only when it has unread messages.
         count = MessageHistoryManager.getInstance()
               .getUnreadCount(messageBean.getWindowId());
         if (messageBean != null && count > 0) {
            MessageHistoryManager.getInstance()
                  .setReadState(messageBean.getWindowId(), 2);
         }
      }
   }

   @Override
   public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      // initViews must run first, because the later steps need messageBean and the toolbar views
      // it sets.
      initViews(view);
      setupListeners();
      initHubState();
      fetchContactName();
   }

   /**
    * Opens the participants dialog through the child fragment manager with the room id, an SCF
    * flag and the moderator flag. Dismissing it closes any progress dialog. Nothing is shown when
    * the fragment has no activity.
    */
   @Override
   public void launchParticipantsFragment(String roomId, boolean isModerator) {
      Logger2.debug(TAG, "Launching Participants Fragment");
      ParticipantsFragment dialogFragment = new ParticipantsFragment();
      Bundle args = new Bundle();
      args.putString("roomId", roomId);
      args.putBoolean("isScfChat", true);
      args.putBoolean("isModerator", isModerator);
      dialogFragment.setArguments(args);
      dialogFragment.setDismissListener(new DialogInterface.OnDismissListener() {
         @Override
         public void onDismiss(DialogInterface dialog) {
            IrisUtils.dismissProgressDialog();
         }
      });
      BaseActivity activity = getIrisActivity();
      if (activity != null) {
         activity.getDialogHelper()
               .showDialog(dialogFragment,
                     getChildFragmentManager(),
                     ParticipantsFragment.TAG);
      }
   }

   /**
    * Needs a bound message. For "chat" it serialises my contact and the peer with Gson, creating
    * contacts from the JID or contact id when they are not stored; any other type gives null.
    */
   public String buildPresenceJson() {
      ChatParticipants dataModel;
      if (messageBean.getType().equalsIgnoreCase("chat")) {
         Gson gsonParser = new GsonBuilder().create();
         Contact2 me = ContactsManager.getInstance()
               .getContact(HttpManager.getInstance().getUserJid());
         Contact2 peer = ContactsManager.getInstance()
               .getContact(messageBean.getContactId());
         dataModel = ChatParticipants.create(me != null ? me : ContactsManager.getInstance()
                           .createContact(HttpManager
                                 .getInstance().getUserJid()),
                     peer != null ? peer : ContactsManager.getInstance()
                           .createContact(messageBean
                                 .getContactId()));
         return gsonParser.toJson(dataModel);
      } else {
         return null;
      }
   }

   public MessageBean getMessage() {
      return messageBean;
   }

   @Override
   public Toolbar getToolbar() {
      return getToolbarView();
   }

   public Toolbar getToolbarView() {
      return toolbar3;
   }

   public void initViews(View view) {
      // fragmentId sets the toolbar's split flag; launch_mode 1 opens the hub page after layout.
      Bundle args = getArguments();
      int fragmentId = args.getInt("fragmentId", -1);

      int launchFragment = args.getInt("launch_mode");

      Bundle toolbarArgs = new Bundle();
      toolbarArgs.putSerializable("target", DeploymentModel.TargetType.MESSAGING);
      toolbarArgs.putBoolean("split", fragmentId == 2009);

      // The toolbar must be set up before the title, subtitle, cancel and unread views can be read
      // from it.
      toolbar3 = setupToolbar(toolbarArgs);
      toolbar3.setNavigationContentDescription(getString(R.string.ctd_back));
      titleView2 = getTitleView();
      presenceView = getSubtitleView();
      // The cancel view is kept as subtitleView2 and hidden just below; presence uses
      // getSubtitleView instead.
      subtitleView2 = getCancelView();
      if (getUnreadCountView() != null) {
         getUnreadCountView().setVisibility(View.GONE);
      }

      if (presenceView != null) {
         presenceView.setVisibility(View.GONE);
      }

      subtitleView2.setVisibility(View.GONE);
      if (titleView2 != null) {
         titleView2.setText("");
         titleView2.setVisibility(View.VISIBLE);
      }

      viewPager = (ViewPager) view.findViewById(R.id.pager);

      // The message comes from the "message" argument and must be non-null, because its window id
      // and type are read right away.
      messageBean = (MessageBean) args.getSerializable("message");
      isScfRoom = IrisUtils.isScfEnabled() &&
            ScfModuleManager.getInstance()
                  .getConversation(messageBean.getWindowId()) != null;
      pagerAdapter = new MessageDetailsPagerAdapter(getChildFragmentManager(), messageBean, args);
      viewPager.setAdapter(pagerAdapter);
      // With an offscreen limit of 1, both pages stay alive while the user swipes between them.
      viewPager.setOffscreenPageLimit(1);
      viewPager.setCurrentItem(0);
      // The pager's state is left out of the parent's saved view hierarchy.
      viewPager.setSaveFromParentEnabled(false);
      viewPager.addOnPageChangeListener(this);
      pagerAdapter.notifyDataSetChanged();

      // Bound after the adapter exists so the chat fragment, if already created, gets the message.
      bindMessage(messageBean);

      ((HomeScreenActivity) getActivity())
            .setToolbarViews(getSubtitleView(), getTitleView());

      // The indicator is set up only when the hub is configured and enabled for the user, the
      // conversation is not an SCF room, and the type is "chat".
      if (HubManager.getInstance().isUcOneHubConfigured() && HubManager.getInstance().isHubUserEnabled() && !isScfRoom) {
         String type = messageBean.getType();
         if ("chat".equalsIgnoreCase(type)) {
            pageIndicator = (CirclePageIndicator) view.findViewById(R.id.pager_indicator);
            pageIndicator.setVisibility(View.VISIBLE);
            pageIndicator.setFillColor(
                  DynamicBrandingUtil.getBrandedColor(getContext(),
                        R.color.PrimaryButton));
            pageIndicator.setPageColor(
                  DynamicBrandingUtil.getBrandedColor(getContext(),
                        R.color.SecondaryText));
            pageIndicator.setViewPager(viewPager);
            updatePagerDescription(0);
         }

         // A chat whose custom type is SMS has its indicator hidden and swiping disabled.
         if ("SMS".equalsIgnoreCase(type) || "SMS".equalsIgnoreCase(messageBean.getCustomType())) {
            if (pageIndicator != null) {
               pageIndicator.setVisibility(View.GONE);
               viewPager.setEnabled(false);
            }
         }
      } else {
         Logger2.debug(TAG,
                     "Disabling hub feature due to config Setting : " + HubManager.getInstance()
                           .isUcOneHubConfigured() + " User settings : "
                           + HubManager.getInstance().isHubUserEnabled());
      }

      if (launchFragment == 1) {
         // Posting defers the switch until the pager has been laid out with its adapter.
         viewPager.post(new Runnable() {
            @Override
            public void run() {
               viewPager.setCurrentItem(launchFragment);
            }
         });
      }
   }

   public void setupListeners() {

   }

   public void refreshChat() {
      // Delegates to the chat fragment when it exists; otherwise does nothing.
      if (pagerAdapter.getChatFragment() != null)
         pagerAdapter.getChatFragment().refresh();
   }

   /**
    * Sets the title at a fixed pixel size and removes its click handler. Presence is looked up
    * only when refresTitle is set: from SCF by key when SCF presence is active, or else from the
    * contact's cached presence, falling back to getPresenceForContact with no listener. With no
    * presence found, applyPresenceView hides the subtitle.
    */
   @Override
   public void updateTitle(String title, String key, String jid, boolean refresTitle) {
      getTitleView().setText(title);
      getTitleView()
            .setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
                  R.dimen.FixedNavigationStyle));
      getTitleView().setOnClickListener(null);
      PresenceBean presence = null;
      if (refresTitle) {
         if (IrisUtils.isScfPresenceActive()) {
            presence = ScfModuleManager.getInstance()
                  .getPresenceBean(key);
         } else {
            Contact2 contact = ScfModuleManager.getInstance().findContact(key, jid);
            if (contact != null) {
               presence = PresenceManager2.getInstance()
                     .getCachedPresence(contact.getId());
               if (presence == null) {
                  presence = PresenceManager2.getInstance().getPresenceForContact(contact,
                        null);
               }
            }
         }
      }
      applyPresenceView(presence);
   }

}
