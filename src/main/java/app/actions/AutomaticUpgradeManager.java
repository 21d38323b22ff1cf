/*
 * Decides from the server's version-control config whether the app needs a mandatory update
 * (1001), can offer an optional one (1002) or needs none (1000), then drives the dialogs and
 * sign-out that follow. getUpgradeAction stores the download link. The dialog handlers turn that
 * link into a view intent, which is held in pendingIntent until launchDownloadIntent starts it,
 * either at once from the mandatory dialog or later, for example from stop(). setPendingAction can
 * defer a decision for processPendingAction to carry out later. All state lives in one lazily
 * created instance shared across activities.
 */
package app.actions;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.conversation.AppSettings;
import app.http.HttpManager;
import com.belrito.core.Logger;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.swisscom.businesstelephony.android.R;

import java.util.Arrays;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.LoginActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.util.IrisUtils;
import org.belrito.iris.util.PreferenceUtil;

public class AutomaticUpgradeManager {
  /**
   * View intent for the download link, set when the user accepts an update; launchDownloadIntent
   * clears it after starting it, and the decline branch clears it too.
   */
  private Intent pendingIntent;
  /**
   * Dialog currently shown by this manager; each show method dismisses an open one first, so only
   * the newest stays on screen.
   */
  private Dialog dialog;
  /**
   * Filled by getUpgradeAction before any version comparison, so dialogs opened afterwards use the
   * link from the latest config read.
   */
  private String downloadLink;
  /**
   * Uses the same 1000/1001/1002 codes as getUpgradeAction.
   */
  private int pendingAction = 1000;
  private static AutomaticUpgradeManager instance;

  /**
   * Creates the instance on the first call; there is no locking around the null check.
   */
  public static AutomaticUpgradeManager getInstance() {
    if (instance == null) {
      instance = new AutomaticUpgradeManager();
    }
    return instance;
  }

  // Returns 1000 for no update, 1001 for a mandatory and 1002 for an optional update
  public int getUpgradeAction() {

    Logger.d("AutomaticUpgradeManager", "Checking for app upgrade available");

    // Stays 1000 unless a check below finds a newer version; every early return and the swallowed
    // exception fall back to whatever it holds at that point.
    int updateType = 1000;

    try {

      ConfigDetailsBean configDetails = HttpManager.getInstance().getConfigDetails();

      if (configDetails == null) return updateType;

      ConfigDetailsBean.VersionControl versionControl = configDetails.getVersionControl();

      if (versionControl == null || !versionControl.isAutomaticUpdateEnabled()
          || TextUtils.isEmpty(versionControl.getDownloadLink())) {
        return updateType;
      }

      String appVersionName = IrisUtils.getAppVersionName();

      if (TextUtils.isEmpty(appVersionName)) {
        return updateType;
      }

      downloadLink = versionControl.getDownloadLink();

      // Mandatory wins: when the installed version is older than the mandatory one, the
      // recommended-version block below is skipped.
      if (!TextUtils.isEmpty(versionControl.getMandatoryAppVersion()) && isVersionNewer(appVersionName, versionControl.getMandatoryAppVersion())) {
        Logger.d("AutomaticUpgradeManager", "Mandatory update available " + versionControl.getMandatoryAppVersion());
        updateType = 1001;
      }

      if (updateType == 1000
          && !TextUtils.isEmpty(versionControl.getRecommendedAppVersion())) {

        // Time in milliseconds when the optional dialog was last shown; showOptionalUpdateDialog
        // writes it, and 0 means never.
        long lastIgnored = PreferenceUtil.getGlobalLong("RECOMENDED_UPDATE_IGNORED", 0);

        // The optional update is offered again at most once a day
        boolean showAlert = lastIgnored == 0
            || System.currentTimeMillis() - lastIgnored > 86400000L;

        // For example, a dialog shown 23 hours ago fails the check, so 1000 is returned without
        // even comparing versions.
        if (!showAlert) return updateType;

        if (isVersionNewer(appVersionName, versionControl.getRecommendedAppVersion())) {
          Logger.d("AutomaticUpgradeManager", "Optional update available " + versionControl.getRecommendedAppVersion());
          updateType = 1002;
        }
      }

    } catch (Exception ex) {

    }

    return updateType;

  }

  /**
   * Handles both buttons of the optional dialog. Accepting stores the download intent and signs
   * out, through the app for the login screen or through the home screen, so that a later
   * launchDownloadIntent call, such as the one in stop(), can open it. Declining drops any intent
   * and resumes login or informs the home screen. The continue_login user flag is cleared first in
   * either case.
   */
  private void onUpdateDialogClick(
      final BaseActivity m,
      boolean showPrompt,
      DialogInterface dialog, int which) {

    PreferenceUtil.putUserBoolean("continue_login", false);

    if (which == DialogInterface.BUTTON_POSITIVE) {

      pendingIntent = new Intent(Intent.ACTION_VIEW,
          Uri.parse(downloadLink));

      if (m instanceof LoginActivity) {
        ((IrisApp) IrisUtils.getAppContext())
            .signOut(
                false, m);
      } else if (m instanceof HomeScreenActivity) {
        ((HomeScreenActivity) m).signOut(false);
      }
    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
      pendingIntent = null;
      if (m instanceof LoginActivity) {
        ((IrisApp) IrisUtils.getAppContext())
            .getLoginManager()
            .continueLogin(m);
      } else {
        ((HomeScreenActivity) m).onUpdateDeclined(showPrompt);
      }
    }
  }

  private void showOptionalUpdateDialog(
      final BaseActivity m,
      boolean showPrompt
  ) {
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }

    // Recording the show time here rather than on cancel starts the one-day quiet period whichever
    // button the user presses.
    PreferenceUtil.putGlobalLong("RECOMENDED_UPDATE_IGNORED",
        System.currentTimeMillis());

    Logger.d("AutomaticUpgradeManager", "show optional upgrade dialog");

    dialog = IrisUtils.showDialog(
        m,
        m.getString(R.string.update),
        m.getString(R.string.optional_update_message),
        m.getString(R.string.upgrade),
        m.getString(R.string.cancel),
        (dialog, which) -> onUpdateDialogClick(
            m,
            showPrompt,
            dialog,
            which
        )
    );
  }

  /**
   * Only the positive button is handled; the download starts at once instead of waiting for a
   * sign-out.
   */
  private void onMandatoryDialogClick(DialogInterface dialog, int which) {
    if (which == DialogInterface.BUTTON_POSITIVE) {

      pendingIntent = new Intent(Intent.ACTION_VIEW,
          Uri.parse(downloadLink));

      launchDownloadIntent();

    }
  }

  /**
   * Returns true only when targetVersion is strictly higher, comparing dot-separated parts
   * numerically from left to right; the first differing part decides.
   */
  public boolean isVersionNewer(String currentVersion, String targetVersion) {
    String[] currentVersionParts = currentVersion.split("\\.");
    String[] targetVersionParts = targetVersion.split("\\.");

    int maxLength = Math.max(currentVersionParts.length, targetVersionParts.length);

    // Ensure both arrays have equal length
    currentVersionParts = Arrays.copyOf(currentVersionParts, maxLength);
    targetVersionParts = Arrays.copyOf(targetVersionParts, maxLength);

    for (int i = 0; i < maxLength; i++) {
      // Each part goes through parseIntOrDefault with default 0. For example, current 2.9 against
      // target 2.10 compares 9 with 10 at index 1 and returns true, which a plain string
      // comparison would get wrong.
      int currentInt = IrisUtils.parseIntOrDefault(currentVersionParts[i], 0);
      int targetInt = IrisUtils.parseIntOrDefault(targetVersionParts[i], 0);

      if (currentInt != targetInt) {
        // If the current part is smaller than the target part, the current version is older
        return targetInt > currentInt;
      }
    }

    // If all parts are equal, the target version is not newer
    return false;
  }

  /**
   * Starts the stored intent from the application context, which needs FLAG_ACTIVITY_NEW_TASK
   * because no activity is involved. Clearing the field afterwards makes a second call do nothing,
   * and failures to start are swallowed.
   */
  public void launchDownloadIntent() {
    try {

      if (pendingIntent != null) {
        Logger.d("AutomaticUpgradeManager", "Call intent to download new build");
        pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        IrisUtils.getAppContext().startActivity(pendingIntent);
        pendingIntent = null;
      }
    } catch (Exception ex) {

    }
  }

  public void signOutForMandatoryUpdate(BaseActivity m) {
    // Posting to the main looper lets callers on any thread trigger this while the sign-out itself
    // runs on the UI thread; the sign-out reason is set before signing out.
    new Handler(Looper.getMainLooper()).post((Runnable) () -> {
      Logger.d("AutomaticUpgradeManager", "Mandatory upgrade detected call sign-out");
      AppSettings.getInstance().setSignOutReason(3);
      if (m instanceof LoginActivity) {
        ((IrisApp) IrisUtils.getAppContext())
            .signOut(
                false, m);
      } else if (m instanceof HomeScreenActivity) {
        ((HomeScreenActivity) m).signOut(false);
      }
    });
  }

  public void showOptionalUpdateLater(final BaseActivity m, boolean showPrompt) {
    new Handler(Looper.getMainLooper()).post(() -> {
      showOptionalUpdateDialog(m, showPrompt);
    });
  }

  public void processPendingAction(BaseActivity m) {
    if (pendingAction == 1001) {
      Logger.d("AutomaticUpgradeManager", "Process pending action after call end");
      getInstance().signOutForMandatoryUpdate(m);
    } else if (pendingAction == 1002) {
      Logger.d("AutomaticUpgradeManager", "Process pending action after call end");
      getInstance().showOptionalUpdateLater(m, false);
    }
    // Reset after handling, so a deferred action runs only once.
    pendingAction = 1000;
  }

  /**
   * The update state as of now; 1001 while a mandatory update is due.
   */
  public int getMode() {
    return getUpgradeAction();
  }

  /**
   * Ends the update flow at sign-out: the open dialog goes, a download chosen before the
   * sign-out is opened now, and nothing stays pending.
   */
  public void stop() {
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }
    dialog = null;
    launchDownloadIntent();
    pendingAction = 1000;
  }

  public void setPendingAction(int pendingAction) {
    this.pendingAction = pendingAction;
  }

  /**
   * Takes a plain Activity, unlike the optional dialog, and passes null for the cancel label.
   */
  public void showMandatoryUpdateDialog(Activity activity) {
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }

    Logger.d("AutomaticUpgradeManager", "show mandatory upgrade dialog");
    dialog = IrisUtils.showDialog(
        activity,
        activity.getString(R.string.update),
        activity.getString(R.string.mandatory_update_message),
        activity.getString(R.string.upgrade),
        null,
        (dialog, which) -> onMandatoryDialogClick(dialog, which)
    );
  }
}
