/*
 * Shows one contact's profile as a RecyclerView of ProfileItem rows and turns taps on those rows
 * into calls, SMS, favorite changes, a groups dialog or the Android contacts screen. onViewCreated
 * reads the "contactInfo" profile and the "unavailableContact" flag from the arguments, derives a
 * Contact2 record, builds the list and calls refreshContact. refreshContact refills the shared
 * items list at once through populateItems and, for available contacts, runs a LoadTask that
 * caches the contact in the background and refills the list again on completion. Favorite changes
 * go to ContactsManager with this fragment as the CallStateListener, and onStateChanged refills
 * the list and closes the loading dialog. The fragment runs in dialog mode unless the
 * "contentView" argument is true, which changes toolbar, menu and close behaviour.
 */
package org.belrito.iris.fragments;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.logging.Logger2;

import com.belrito.android.umslibrary.model.DeploymentModel;
import com.swisscom.businesstelephony.android.R;

import app.actions.ContactFinder;
import app.actions.ContactsManager;
import app.actions.DialManager;
import app.actions.MessageHistoryManager;
import app.analytics.Analytics;
import app.http.CallStateListener;
import app.http.HttpManager;
import app.common.core.tasks.LoadTask;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.ProfileAdapter;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.datamodel.ContactProfile;
import org.belrito.iris.datamodel.ProfileItem;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.GroupEntity;
import org.belrito.iris.datamodel.db.MessageBean;
import app.conversation.AppSettings;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.RecyclerHelper;

/*
 * Contact Profile Fragment
 */
public class ContactProfileFragment extends BaseFragment
                                    implements View.OnClickListener, View.OnLongClickListener,
    SwipeRefreshLayout.OnRefreshListener, RecyclerHelper.ItemClickListener,
    RecyclerHelper.ItemLongClickListener, CallStateListener {
  public static final String TAG = ContactProfileFragment.class.getSimpleName();

  private ProfileAdapter adapter;

  /**
   * setupRecyclerView hands this list to the adapter, and populateItems clears and refills this
   * same instance instead of replacing it, so notifyDataSetChanged shows the new rows.
   */
  ArrayList<ProfileItem> items;
  /**
   * contact comes from the "contactInfo" argument; savedContact holds the same reference and is
   * both the gate and the task input in refreshContact.
   */
  private ContactProfile contact, savedContact;
  private RecyclerView profileList;
  private RelativeLayout roomsLayoutRoot;
  /**
   * Derived from contact through ContactsManager.toContact; populateItems reads its user id, id
   * and jid for the favorite and group rows, and onPostExecute derives it again.
   */
  private Contact2 contactRecord;

  /**
   * Built once in setNavigationIcon and reused on later calls.
   */
  private View.OnClickListener backClickListener3;

  private View contentView;
  /**
   * No code in this class assigns it again; only mode 1 gets real favorite and group rows and lets
   * onItemClick act on them.
   */
  private int viewMode = 1;
  /**
   * Created once and removed before each add, so repeated setupRecyclerView calls leave a single
   * divider.
   */
  private ListDividerDecoration divider;
  /**
   * Read from the "unavailableContact" argument; when true the contact-action rows, the loading
   * dialog and the background load are skipped, and the adapter uses layout mode 3.
   */
  private boolean isUnavailable;
  /**
   * Replaced by every refreshContact call on an available contact.
   */
  private LoadTask<ContactProfile, Void, ContactProfile> loadTask;

  /**
   * Hook run by onViewCreated after the list is set up, right after onPreSetup; empty here.
   */
  public void onViewsReady() {}

  public void onPreSetup() {}

  /* (non-Javadoc)
   * @see org.belrito.iris.fragments.BaseFragment#setNavigationIcon(boolean, int, android.view.View.OnClickListener)
   */
  @Override
  protected void setNavigationIcon(boolean show, int iconResId, View.OnClickListener clickListener) {
    
    // The listener is created lazily and kept, so every call passes the same instance to the
    // toolbar.
    if (backClickListener3 == null) {
      backClickListener3 = new View.OnClickListener() {
        
        @Override
        public void onClick(View arg0) {
          // Back collapses the action panel, marks it expanded and hides the overlay; getActivity
          // must be a HomeScreenActivity or the cast fails.
          ActionPanelFragment actionPanelFragment =
              (ActionPanelFragment) getActivity().getSupportFragmentManager().findFragmentByTag(
                  ActionPanelFragment.TAG);
          if (actionPanelFragment != null) {
            actionPanelFragment.collapse();
            actionPanelFragment.setExpanded(true);
          }
          ((HomeScreenActivity) getActivity()).setOverlayVisible(false);
        }
      };
    }
    // Embedded on a tablet in landscape, navigation is always shown with icon -1, ignoring show
    // and iconResId; otherwise the caller's values pass through.
    if (!isDialogMode() && IrisUtils.isTabletLandscape()) {
      ((HomeScreenActivity) getActivity()).setToolbarNavigation(true, backClickListener3, -1);
    } else {
      ((HomeScreenActivity) getActivity()).setToolbarNavigation(show, backClickListener3, iconResId);
    }
  }

  /* (non-Javadoc)
   * @see org.belrito.iris.fragments.BaseFragment#setupMenu(androidx.appcompat.widget.Toolbar,
   * org.belrito.iris.fragments.BaseDialogFragment, androidx.appcompat.widget.Toolbar.OnMenuItemClickListener)
   */
  @Override
  protected void setupMenu(Toolbar toolbar, BaseDialogFragment host,
      Toolbar.OnMenuItemClickListener listener) {
    host.inflateToolbarMenu(toolbar, R.menu.main_menu, listener);
    // Runs the options-menu preparation against the toolbar's menu, since in dialog mode the menu
    // lives on this toolbar.
    onPrepareOptionsMenu(toolbar.getMenu());
    // ContactDetailDialogFragment hosts get the close icon tinted with PrimaryText; other hosts
    // get the plain drawable.
    if (host instanceof ContactDetailDialogFragment) {
      ((ContactDetailDialogFragment) host).setCloseIcon(
          IrisUtils.getTintedDrawable(R.drawable.action_top_nav_close_icon, R.color.PrimaryText), null);
    } else {
      host.setToolbarNavigationIcon(toolbar, R.drawable.action_top_nav_close_icon, null);
    }
  }

  /*
   * (non-Javadoc)
   * @see androidx.fragment.app.Fragment#onDestroy()
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    
  }
  
  /**
   * Inside a ContactDetailDialogFragment closing means dismissing that dialog; otherwise the
   * HomeScreenActivity overlay is hidden.
   */
  private void closeProfile() {
    if(getParentFragment() instanceof ContactDetailDialogFragment) {
      ((ContactDetailDialogFragment) getParentFragment()).dismiss();
    } else {
      ((HomeScreenActivity) getActivity()).setOverlayVisible(false);
    }
  }
  
  /**
   * Populate items.
   * 
   * @param contact the contact
   * @return the array list
   */
  private ArrayList<ProfileItem> populateItems(final ContactProfile contact) {
    final ContactsManager mgr = ContactsManager.getInstance();

    // On null the items list is left untouched; callers ignore the return value.
    if (contact == null) return null;
    
    if (items != null) {
      items.clear();
    } else {
      items = new ArrayList<ProfileItem>();
    }

    // Rows are typed by number: type 0 is the header carrying the contact, a type 4 row follows,
    // and every later row is type 3 with a label resource and a value.
    items.add(new ProfileItem(0, contact, null));
    items.add(new ProfileItem(4));

    if (!TextUtils.isEmpty(contact.getDisplayName())) {
      items.add(new ProfileItem(3, R.string.profile_display_name,
          contact.getDisplayName()));
    }
    
    // First and last name rows are skipped when they equal the display name, e.g. display "Anna"
    // and first name "Anna" give only the display-name row.
    if (!TextUtils.isEmpty(contact.getFirstName()) && !contact.getFirstName().equals(contact.getDisplayName())) {
      items.add(new ProfileItem(3, R.string.profile_first_name,
          contact.getFirstName()));
    }
    
    if (!TextUtils.isEmpty(contact.getLastName()) && !contact.getLastName().equals(contact.getDisplayName())) {
      items.add(new ProfileItem(3, R.string.profile_last_name,
          contact.getLastName()));
    }
    
    // Both add-to-contacts rows need an SMS domain and an available contact; onItemClick only logs
    // their taps.
    if (IrisUtils.hasSmsDomain() && !isUnavailable) {
		items.add(new ProfileItem(3, R.string.add_to_phone_contacts, null));
	}
    
    if (IrisUtils.hasSmsDomain() && !isUnavailable) {
		items.add(new ProfileItem(3, R.string.add_to_existing_contact, null));
	}

    // Number rows appear only when non-empty, in the order work, extension, mobile, personal.
    if (!TextUtils.isEmpty(contact.getNumber())) {
      items.add(new ProfileItem(3, R.string.profile_work_phone,
          contact.getNumber()));
    }
    
    if (!TextUtils.isEmpty(contact.getExtension())) {
      items.add(new ProfileItem(3, R.string.profile_extension,
          contact.getExtension()));
    }
    
    if (!TextUtils.isEmpty(contact.getMobileNumber())) {
      items
          .add(new ProfileItem(3, R.string.profile_mobile, contact.getMobileNumber()));
    }
    if (!TextUtils.isEmpty(contact.getPersonalPhone())) {
      items.add(new ProfileItem(3, R.string.profile_personal_phone,
          contact.getPersonalPhone()));
    }
    if(!isUnavailable)
      items.add(new ProfileItem(3, R.string.view_in_android_contacts, null));
    
    // The favorite and groups section appears only when remote calls are unsupported and
    // AppSettings is enabled.
    if (!IrisUtils.isRemoteCallSupported() && AppSettings.getInstance().isEnabled()) {
      if (viewMode == 1) {
        // Favorite state is looked up by user id when present, otherwise by record id; with both
        // empty no favorite row is added.
        if(TextUtils.isEmpty(contactRecord.getUserId())) {
          if (!TextUtils.isEmpty(contactRecord.getId())) {
            // The row value is Boolean.TRUE when the manager reports a favorite and Boolean.FALSE
            // otherwise, each with its own label.
            if (mgr.isFavoriteById(contactRecord.getId())) {
              items.add(new ProfileItem(3, R.string.add_to_favorite, Boolean.TRUE));
            } else {
              items.add(new ProfileItem(3, R.string.remove_favorite, Boolean.FALSE));
            }
          }
        } else {
          if (mgr.isFavoriteContact(contactRecord.getUserId())) {
            items.add(new ProfileItem(3, R.string.add_to_favorite, Boolean.TRUE));
          } else {
            items.add(new ProfileItem(3, R.string.remove_favorite, Boolean.FALSE));
          }
        }
        
        // Group names are joined with ", ", e.g. groups Sales and Support give "Sales, Support";
        // with no jid or no groups the row still appears with an empty value.
        String groupNames = "";
        if (!TextUtils.isEmpty(contactRecord.getJid())) {
        	List<GroupEntity> groups = ContactsManager.getInstance().findGroupsForContact(contactRecord.getJid());
        	if (groups != null && groups.size() > 0) {
        		for (GroupEntity group : groups) {
        			if (groupNames.length() != 0) groupNames += ", ";
        			groupNames += group.getName();
        		}
        	}
        }
        items.add(new ProfileItem(3, R.string.groups, groupNames));

      } else {
        // Other view modes show both rows with the "unavailable" text instead of real data.
        items.add(new ProfileItem(3, R.string.groups, getString(R.string.unavailable)));
        items.add(new ProfileItem(3, R.string.add_to_favorite, getString(R.string.unavailable)));
      }
    }

    return items;
  }
 

  /**
   * Inits the title.
   */
  private void initTitle() {
    Bundle data = new Bundle();
    // setupToolbar receives the target type and whether the profile is shown as a dialog.
    data.putSerializable("target", DeploymentModel.TargetType.RECENT_CALLS);
    data.putBoolean("profileDialog", isDialogMode());
    setupToolbar(data);
    setToolbarTexts(getString(R.string.profile), null, null, null, null);
  }

  /* (non-Javadoc)
   * @see androidx.fragment.app.Fragment#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Analytics.getInstance().trackScreen("Contact Profile");
    // Only the embedded mode uses the fragment options menu; dialog mode gets its menu through
    // setupMenu.
    setHasOptionsMenu(!isDialogMode());
  }

  /**
   * Send message.
   *
   * @param to the to
   */
  private void sendMessage(String to, String customType) {
	  // Builds an empty-body chat message from the current user's jid with the given custom type,
	  // language and creation time.
	  MessageBean message = new MessageBean();
	  message.setBody("");
	  message.setFrom(HttpManager.getInstance().getUserJid());
	  message.setTo(to);
	  message.setType("chat");
	  message.setCustomType(customType);
	  message.setLang(IrisUtils.getLanguage2());
	  message.setCreatedTs(System.currentTimeMillis());
	  message.setIsSender(Boolean.TRUE);

	  // The message is prepared before the profile closes and the chat opens with it.
	  MessageHistoryManager.getInstance().prepareMessage(message);

	  closeProfile();
	  ((HomeScreenActivity) getActivity()).openChat(message);
  }
  
  /**
   * Returns true unless the arguments hold "contentView" set to true, so missing arguments also
   * mean dialog mode.
   */
  private boolean isDialogMode() {
    Bundle args = getArguments();

    boolean contentViewMode = false;
    if (args != null) {
      contentViewMode = args.getBoolean("contentView", false);
    }

    return !contentViewMode;
  }

  /*
   * (non-Javadoc)
   * @see androidx.fragment.app.Fragment#onCreateView(android.view.LayoutInflater,
   * android.view.ViewGroup, android.os.Bundle)
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup cont, Bundle savedState) {
    // Inflated with a null parent, so layout parameters on the layout's root element are not
    // applied against the container.
    contentView = inflater.inflate(R.layout.fragment_contact_profile, null, false);
    return contentView;
  }
  
  private void updateFavorite(boolean favorite) {
    // The loading dialog opened here is dismissed in onStateChanged when the update reports state
    // 200, 300 or 400.
    IrisUtils.showLoadingDialog(getActivity(), "");
    if (favorite)
      Analytics.getInstance().trackFavoriteAdded();
    else
      Analytics.getInstance().trackFavoriteRemoved();
    ContactsManager.getInstance().updateFavorite(contact, favorite, this);
  }

  /*
   * (non-Javadoc)
   * @see org.belrito.iris.fragments.BaseFragment#onMenuItemSelected(android.view.MenuItem)
   */
  @Override
  protected boolean onMenuItemSelected(MenuItem item) {
    return onOptionsItemSelected(item);
  }

  /*
   * (non-Javadoc)
   * @see android.view.View.OnClickListener#onClick(android.view.View)
   */
  @Override
  public void onClick(View v) {
    // Call views dial with mode 1 here, while the same views dial with 4097 on a long press in
    // onLongClick.
    switch (v.getId()) {
      case R.id.shortcut_call_layout:
        Analytics.getInstance().trackCall(null);
        DialManager.getInstance().dialContact(getActivity(), contact, 1);
        break;
      case R.id.profile_call:
        // profile_call and the SMS shortcut read the number from the ProfileItem stored as the
        // view tag.
        String number = ((ProfileItem) v.getTag()).getValue();
        DialManager.getInstance().dialPhoneNumber(getActivity(), number, 1);
        break;
      case R.id.shortcut_sms_root_layout:
        String recipient = ((ProfileItem) v.getTag()).getValue();
        if(!TextUtils.isEmpty(recipient))
          this.sendMessage(recipient, getString(R.string.sms));
        break;
      // favorite toggle view
      case 17: {
        if (v.getTag() != null && v.getTag() instanceof ProfileItem) {
          ProfileItem item = (ProfileItem) v.getTag();
          // Flips the row's checked state and sends the new state to updateFavorite before the
          // list redraws.
          if (item.isChecked()) {
            item.setChecked(false);
          } else {
            item.setChecked(true);
          }

          updateFavorite(item.isChecked());
          adapter.notifyDataSetChanged();
        }

        break;
      }
      // groups view
      case 16:
        // The groups dialog gets the contact, and its update callback rebuilds the rows through
        // refreshContact.
        ProfileDialogFragment groupProfileDialog = new ProfileDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("contact", contact);
        groupProfileDialog.setArguments(bundle);
        groupProfileDialog.setOnUpdateListener(new ProfileDialogFragment.OnUpdateListener() {
          @Override
          public void onUpdated() {
            refreshContact();
          }
        });
        
        BaseActivity activ = getIrisActivity();
        // Without a hosting BaseActivity the dialog is not shown.
        if (activ != null) {
        	activ.getDialogHelper().showDialog(groupProfileDialog, getFragmentManager(), ProfileDialogFragment.TAG);
        }
        
        break;
      default:
        break;
    }
  }

  /*
   * (non-Javadoc)
   * @see android.view.View.OnLongClickListener#onLongClick(android.view.View)
   */
  @Override
  public boolean onLongClick(View view) {
    // A null view or any other id is not consumed, returning false.
    if (view == null) return false;
    switch (view.getId()) {
      case R.id.shortcut_call_layout:
        DialManager.getInstance().dialContact(getActivity(), contact, 4097);
        return true;
      case R.id.profile_call:
        String number = ((ProfileItem) view.getTag()).getValue();
        DialManager.getInstance().dialPhoneNumber(getActivity(), number, 4097);
        return true;
      default:
        return false;
    }
  }

  /*
   * (non-Javadoc)
   * @see org.belrito.iris.util.RecyclerHelper.ItemLongClickListener#onItemLongClick(androidx.recyclerview.
   * widget.RecyclerView, int, android.view.View)
   */
  @Override
  public boolean onItemLongClick(RecyclerView parent, int position, View view) {
    // Long-pressing a type 3 row copies its value to the clipboard as plain text labelled
    // "ProfileData" and consumes the event; other rows return false.
    ProfileItem item = (ProfileItem) adapter.getItem(position);
    if (item != null && item.getType() == 3) {
      Context context = view.getContext();

      if (context != null) {
        ClipboardManager clipboard =
            (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData clip =
            new ClipData("ProfileData", new String[] {ClipDescription.MIMETYPE_TEXT_PLAIN},
                new ClipData.Item(item.getValue()));

        clipboard.setPrimaryClip(clip);
      }

      return true;
    }
    return false;
  }

  /*
   * (non-Javadoc)
   * @see org.belrito.iris.util.RecyclerHelper.ItemClickListener#onItemClick(androidx.recyclerview.widget.
   * RecyclerView, int, android.view.View)
   */
  @Override
  public void onItemClick(RecyclerView parent, int position, View view) {
    ProfileItem item = (ProfileItem) adapter.getItem(position);

    if(item == null) return;
    
    // Dispatch is by the row's label resource; all handled rows are type 3.
    if((item.getType() == 3 && item.getLabelRes() == R.string.view_in_android_contacts)) {
    	Intent editIntent = new Intent(Intent.ACTION_VIEW);
    	// The Android contact is opened by appending the profile's contact id to
    	// ContactsContract.Contacts.CONTENT_URI.
    	editIntent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contact.getContactId())));
    	IrisUtils.startActivitySafely(editIntent, getActivity());
    } else if (item.getType() == 3 && item.getLabelRes() == R.string.profile_send_sms) {
    	String recipient = item.getValue();
    	// Only numeric recipients are handled; the configured SMS package is launched with the
    	// number as the "address" extra, else an ACTION_SENDTO smsto: intent with the encoded
    	// number is used.
    	if(recipient != null && IrisUtils.isNumeric(recipient)) {
    		PackageManager pm = view.getContext().getPackageManager();
    		Intent sendIntent = pm.getLaunchIntentForPackage(getString(R.string.packagename_sms));
    		     
    		if (sendIntent == null) {
    			sendIntent = new Intent(Intent.ACTION_SENDTO);
    			sendIntent.setData(Uri.parse("smsto:" + Uri.encode(item.getValue())));
    		} else {
    			sendIntent.putExtra("address", item.getValue()); 
    			sendIntent.setType("vnd.android-dir/mms-sms");
    		}
    		try {
    			// A missing handler is logged instead of crashing.
    			startActivity(sendIntent);
    		} catch (ActivityNotFoundException e) {
    			Logger2.e(TAG, e.getMessage(), e);
    		}
    	}
    } else if (item.getType() == 3 && item.getLabelRes() == R.string.profile_work_phone) {
    	// Number rows reuse onClick through the row's profile_call child, whose tag must be the
    	// ProfileItem.
    	onClick(view.findViewById(R.id.profile_call));
    } else if (item.getType() == 3 && item.getLabelRes() == R.string.profile_mobile) {
    	onClick(view.findViewById(R.id.profile_call));
    } else if (item.getType() == 3 && item.getLabelRes() == R.string.profile_personal_phone) {
    	onClick(view.findViewById(R.id.profile_call));
    } else if (item.getType() == 3 && item.getLabelRes() == R.string.profile_extension) {
    	onClick(view.findViewById(R.id.profile_call));
	}else if (item.getType() == 3  && item.getLabelRes() == R.string.add_to_phone_contacts) {
		Logger2.a(TAG, "Onclick of Add to Phone Contacts.");
	}else if (item.getType() == 3  && item.getLabelRes() == R.string.add_to_existing_contact) {
		Logger2.a(TAG, "Onclick of Add to Existing Contact.");
	} else if (item.getType() == 3 && (item.getLabelRes() == R.string.remove_favorite
        || item.getLabelRes() == R.string.add_to_favorite)) {
      // Favorite and group taps act only in view mode 1 with a valid message gateway.
      if (viewMode == 1 && IrisUtils.isMessageGatewayValid()) {
        onClick(view.findViewById(17));
      }
    }else if (item.getType() == 3 && item.getLabelRes() == R.string.groups 
    		&& viewMode == 1 
    		&& IrisUtils.isMessageGatewayValid()) {
    		onClick(view.findViewById(16));
    }
  }

  /*
   * (non-Javadoc)
   * @see androidx.fragment.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    Bundle args = getArguments();
    // getArguments must be non-null here, since it is read without a check.
    this.isUnavailable = args.getBoolean("unavailableContact");
    contact =
        (ContactProfile) args.getSerializable("contactInfo");
    this.savedContact = contact;
    this.contactRecord = ContactsManager.getInstance().toContact(contact);

    setupRecyclerView(view);
    onPreSetup();
    onViewsReady();

    // The loading dialog is shown only when refreshContact will start the task whose completion
    // dismisses it.
    if (!isUnavailable) {
      IrisUtils.showLoadingDialog(getActivity(), "");
    }
    refreshContact();
  }
  
  /**
   * Each call creates a new items list and adapter, so a previous adapter's list is no longer
   * refilled.
   */
  public void setupRecyclerView(View contentView) {
	  initTitle();
    if(divider == null)
	  divider = new ListDividerDecoration(getContext(), R.drawable.list_divider);
	  
	  profileList = (RecyclerView) contentView.findViewById(R.id.profile_list);
	  items = new ArrayList<ProfileItem>();
      adapter = new ProfileAdapter(getActivity(), items, this, this);
      adapter.setHasStableIds(true);

      final WrapContentLinearLayoutManager linearLayoutManager =
          new WrapContentLinearLayoutManager(getAppContext());
      
      profileList.setLayoutManager(linearLayoutManager);

      
      // The transparent margin decoration is a new instance on every call, unlike the reused
      // divider.
      profileList.addItemDecoration(new ListDividerDecoration(getActivity(), R.color.transparent,
              R.dimen.left_right_margin));
      // Layout mode 3 for unavailable contacts, 1 otherwise.
      adapter.setLayoutMode(isUnavailable ? 3 : 1);
      profileList.setAdapter(adapter);
      profileList.removeItemDecoration(divider);
      profileList.addItemDecoration(divider);

      roomsLayoutRoot = (RelativeLayout) contentView.findViewById(R.id.rooms_layout_root);
      // The rooms section is always hidden in this profile.
      roomsLayoutRoot.setVisibility(View.GONE);
      // RecyclerHelper routes item taps and long presses to onItemClick and onItemLongClick.
      RecyclerHelper viewHolder = RecyclerHelper.addTo(profileList);
      viewHolder.setOnItemClickListener(this);
      viewHolder.setOnItemLongClickListener(this);
  }
  

  /*
   * (non-Javadoc)
   * @see app.http.CallStateListener#onStateChanged(int)
   */
  @Override
  public void onStateChanged(final int state) {
    // Only states 200, 300 and 400 are handled; any other state is ignored.
    if (state == 200
        || state == 300
        || state == 400) {

      // UI work runs through runOnActivity because the state may arrive off the main thread.
      runOnActivity(new Runnable() {

        @Override
        public void run() {
          // On tablets, state 200 also refreshes the contact hub and reloads message details when
          // those fragments are present.
          if (getResources().getBoolean(R.bool.isTablet) && state == 200) {
            ContactHubFragment fragment =
                (ContactHubFragment) getActivity().getSupportFragmentManager().findFragmentByTag(
                    ContactHubFragment.TAG);
            if (fragment != null) {
              fragment.refreshContent();
            }
            MessageDetailsFragment messageDetails = (MessageDetailsFragment) getActivity()
                    .getSupportFragmentManager().findFragmentByTag(MessageDetailsFragment.TAG);
            if (messageDetails != null) {
            	messageDetails.reloadMessage();
            }
          }
          populateItems(contact);

          IrisUtils.dismissProgressDialog();
          adapter.notifyDataSetChanged();
        }
      });
    }
  }

  /*
   * (non-Javadoc)
   * @see androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener#onRefresh()
   */
  @Override
  public void onRefresh() {
      refreshContact();
  }

  /**
   * Refresh contact.
   */
  public void refreshContact() {
    // Does nothing when no contact was given; otherwise the rows are rebuilt at once so the list
    // fills before the background load finishes.
    if (savedContact != null) {
      populateItems(contact);
      if (!isUnavailable) {
        this.loadTask = new LoadTask<ContactProfile, Void, ContactProfile>() {

          /*
           * (non-Javadoc)
           * @see app.common.core.tasks.LoadTask#doInBackground(java.lang.Object[])
           */
          @Override
          protected ContactProfile doInBackground(ContactProfile... params) {
            // Caches the contact and returns the same object given to execute.
            ContactFinder.getInstance().cacheContact(params[0]);
            return params[0];
          }

          /* (non-Javadoc)
           * @see app.common.core.tasks.LoadTask#onPostExecute(java.lang.Object)
           */
          @Override
          protected void onPostExecute(ContactProfile data) {
            IrisUtils.dismissProgressDialog();
            // A detached fragment or null result skips the rebuild; contactRecord is derived again
            // before the rows are refilled from the returned data.
            if (getActivity() != null && data != null) {
            	contactRecord = ContactsManager.getInstance().toContact(contact);
            	populateItems(data);
            	adapter.notifyDataSetChanged();
            }

          }
        };
        this.loadTask.execute(savedContact);
      }
    }
  }

}
