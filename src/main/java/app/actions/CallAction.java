/*
 * Runs one widget action chosen by its code and reports the outcome through onActionResult,
 * passing an error or status string, or null. Code 10001 calls retrieveCalls and maps the server
 * error code to a message. Code 10002 fetches the call list and, when there are two or more calls,
 * consult-transfers the first to the second. Any other code runs PersonaSyncTask on the thread
 * pool, which does work only for 10003. That task fills the errorCode and errorMessage fields in
 * the background, stores persona values in user preferences, and delivers its result on the main
 * thread.
 */
package app.actions;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.belrito.core.Logger;
import app.widget.WidgetActionListener;
import app.xsi.error.CancelledException;
import app.xsi.error.EmptyResponseException;
import app.xsi.error.InvalidResponseException;
import app.xsi.error.NotReadyException;
import app.xsi.error.SearchError;

import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.y;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;
import com.swisscom.businesstelephony.android.R;

import java.util.List;
import java.util.Map;

import org.belrito.iris.util.PreferenceUtil;

public class CallAction {
  public static final String TAG = "f3";

  /**
   * Written by PersonaSyncTask's catch blocks and starts at 0; a non-zero value ends the task with
   * errorMessage, except for the listed codes during the device lookup.
   */
  private int errorCode;
  private String errorMessage;
  private Context context;
  private int action;
  private WidgetActionListener callback;
  /**
   * Passed back unchanged in every onActionResult call.
   */
  private boolean silent;

  public CallAction(Context context, int action, WidgetActionListener callback, boolean silent) {
    this.context = context;
    this.action = action;
    this.callback = callback;
    this.silent = silent;
  }

  /**
   * Returns null on success or the error message String, which onPostExecute casts and hands to
   * the callback.
   */
  protected class PersonaSyncTask extends AsyncTask<Void, Void, Object> {
    @Override
    protected Object doInBackground(Void... param) {
      // Any other action code reaching this task returns null, which the callback receives as
      // success.
      if (action == 10003) {
        boolean hasVoicemail = false;
        com.belrito.android.xsilibrary.core.f_2 persona = null;
        try {
          // Without credentials, hasVoicemail stays false and the task goes on to the device
          // lookup path.
          if (XsiSessionManager.getInstance().getCredentials() != null) {
            hasVoicemail = XsiSessionManager.getInstance().hasVoiceMail(
                XsiSessionManager.getInstance().getCredentials());
          }
        } catch (InvalidResponseException ex) {
          // Server-side failures take the message and code from the exception's details, while the
          // other exception types get the fixed codes -1, -2 or -3.
          y errorDetails = ex.getErrorDetails();
          errorMessage = errorDetails.b();
          errorCode = errorDetails.a();
        } catch (CancelledException | NotReadyException ex) {
          errorMessage = ex.getMessage();
          errorCode = -2;
        } catch (EmptyResponseException ex) {
          errorMessage = ex.getMessage();
          errorCode = -1;
        } catch (SearchError ex) {
          errorMessage = ex.getMessage();
          errorCode = -3;
        }
        if (errorCode != 0) {
          return errorMessage;
        }
        // A voicemail result writes persona state 1001 and drops any stored number, skipping the
        // device lookup.
        if (hasVoicemail) {
          PreferenceUtil.putUserInt("KEY_PERSONA_INFORMATION", 1001);
          PreferenceUtil.removeUserKey("KEY_PERSONA_NUMBER");
        } else {
          // With no stored phone number nothing is written, so the previous persona values stay.
          String primaryNumber = PreferenceUtil.getPhoneNumber(null);
          if (!TextUtils.isEmpty(primaryNumber)) {
            try {
              // persona stays null when credentials are missing, and then neither branch below
              // writes anything.
              if (XsiSessionManager.getInstance().getCredentials() != null) {
                persona = XsiSessionManager.getInstance().createRequestManager(
                    XsiSessionManager.getInstance().getCredentials()).getDeviceList(primaryNumber);
              }
            } catch (InvalidResponseException ex) {
              y errorDetails = ex.getErrorDetails();
              errorMessage = errorDetails.b();
              errorCode = errorDetails.a();
            } catch (CancelledException | NotReadyException ex) {
              errorMessage = ex.getMessage();
              errorCode = -2;
            } catch (EmptyResponseException ex) {
              errorMessage = ex.getMessage();
              errorCode = -1;
            } catch (SearchError ex) {
              errorMessage = ex.getMessage();
              errorCode = -3;
            }
            if (errorCode != 0) {
              // For these error codes the user's own number is used as persona instead
              if (errorCode == 18818
                  || errorCode == 18825
                  || errorCode == 18826
                  || errorCode == 4410
                  || errorCode == 4804) {
                // The own phone number is preferred and the extension is the fallback; if both are
                // empty, state -1 is stored without a number. persona is still null here, so the
                // block after this one is skipped.
                UserProfileData userProfile = XsiSessionManager.getInstance().getUserProfile();
                String identity;
                if (!TextUtils.isEmpty(userProfile.getOwnPhoneNumber())) {
                  identity = userProfile.getOwnPhoneNumber();
                } else {
                  identity = userProfile.getExtension();
                }
                if (!TextUtils.isEmpty(identity)) {
                  PreferenceUtil.putUserInt(
                      "KEY_PERSONA_INFORMATION", 1002);
                  PreferenceUtil.putUserString("KEY_PERSONA_NUMBER", identity);
                } else {
                  PreferenceUtil.putUserInt("KEY_PERSONA_INFORMATION", -1);
                }
              } else {
                // Any other error ends the task with the message and leaves the stored persona
                // values as they were.
                return errorMessage;
              }
            }
            // When c() returns true, the primary number is stored with state 1003; otherwise the
            // same own-number-or-extension fallback as the error case applies.
            if (persona != null) {
              if (persona.c()) {
                PreferenceUtil.putUserInt(
                    "KEY_PERSONA_INFORMATION", 1003);
                PreferenceUtil.putUserString("KEY_PERSONA_NUMBER", primaryNumber);
              } else {
                UserProfileData userProfile = XsiSessionManager.getInstance().getUserProfile();
                String identity;
                if (!TextUtils.isEmpty(userProfile.getOwnPhoneNumber())) {
                  identity = userProfile.getOwnPhoneNumber();
                } else {
                  identity = userProfile.getExtension();
                }
                if (!TextUtils.isEmpty(identity)) {
                  PreferenceUtil.putUserInt(
                      "KEY_PERSONA_INFORMATION", 1002);
                  PreferenceUtil.putUserString("KEY_PERSONA_NUMBER", identity);
                } else {
                  PreferenceUtil.putUserInt("KEY_PERSONA_INFORMATION", -1);
                }
              }
            }
          }
        }
      }
      return null;
    }

    @Override
    protected void onPostExecute(Object result) {
      super.onPostExecute(result);
      Logger.debug(TAG, "OnPostExecute : " + result);
      if (callback != null) {
        // The cast holds because doInBackground returns only null or errorMessage, a String.
        callback.onActionResult(action, silent, (String) result);
      }
    }
  }

  /**
   * Any exception thrown while starting the 10001 or 10002 request ends in the generic API error
   * string; the exception itself is not inspected.
   */
  private void onApiError(Exception ex) {
    callback.onActionResult(action, silent, context.getString(R.string.widget_call_api_error));
  }

  public void execute() {
    switch (action) {
      case 10001:
        try {
          XsiSessionManager.getInstance().retrieveCalls(new IResultCallback() {
            @Override
            public void onRequestFinished(int i, Variant variant, int statusCode,
                                          Map<String, String> headers) {
              if (callback != null) {
                // For example, an ErrorInfo errorCode of 111011 gives the move error, any other
                // non-zero code gives the generic error, and 0 or a missing ErrorInfo passes null,
                // meaning success.
                long errorCode = parseErrorCode(variant);
                String errorMessage = null;
                if (errorCode == 111011) {
                  errorMessage = context.getString(R.string.widget_call_move_error);
                } else if (errorCode != 0) {
                  errorMessage = context.getString(R.string.widget_call_api_error);
                }
                callback.onActionResult(action, silent, errorMessage);
              }
            }
          });
        } catch (Exception ex) {
          onApiError(ex);
        }
        break;
      case 10002:
        try {
          XsiSessionManager.getInstance().getCallList(new IResultCallback() {
            @Override
            public void onRequestFinished(int i, Variant variant, int statusCode,
                                          Map<String, String> headers) {
              if (callback != null) {
                String errorMessage = null;
                try {
                  // Any exception while reading the call list is caught below and reported as the
                  // transfer error.
                  Variant callsData = variant.getSubValue("Calls").getSubValue("call*/", 4);
                  final List<Variant> calls = callsData.getList();
                  // No calls gives the transfer error, exactly one gives a note string, and two or
                  // more transfer from the first callId to the second, ignoring any further calls.
                  if (calls == null || calls.size() == 0) {
                    errorMessage = context.getString(R.string.widget_call_transfer_error);
                  } else if (calls.size() == 1) {
                    errorMessage = context.getString(R.string.widget_call_transfer_note);
                  } else {
                    String tfrom = calls.get(0).getSubValue("callId", 2).getString();
                    String tto = calls.get(1).getSubValue("callId", 2).getString();
                    // The transfer reports back later on its own. Execution returns right after
                    // starting it, so this path calls onActionResult once.
                    XsiSessionManager.getInstance().consultTransfer(tfrom, tto, new IResultCallback() {
                      @Override
                      public void onRequestFinished(int i, Variant variant, int statusCode,
                                                    Map<String, String> headers) {

                        String errorMessage = null;
                        // Only HTTP 200 counts as success; any other status reports the transfer
                        // error.
                        if (statusCode == 200) {
                          errorMessage = context.getString(R.string.widget_call_transfer_success);
                        } else {
                          errorMessage = context.getString(R.string.widget_call_transfer_error);
                        }
                        Logger.debug(TAG, "onFinishedTransfer" + variant);
                        callback.onActionResult(action, silent, errorMessage);
                      }
                    });
                    return;
                  }
                } catch (Exception ex) {
                  errorMessage = context.getString(R.string.widget_call_transfer_error);
                  Log.e(TAG, ex.getMessage(), ex);
                }
                // Reached for zero or one call and for parse failures.
                callback.onActionResult(action, silent, errorMessage);
              }
            }
          });
        } catch (Exception ex) {
          onApiError(ex);
        }
        break;
      default:
        // Any code other than 10001 and 10002 lands here; the thread-pool executor lets the task
        // run alongside other AsyncTasks instead of queueing on the serial executor.
        new PersonaSyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }
  }

  /**
   * Returns 0 when ErrorInfo is absent or any lookup throws, so callers treat those cases as
   * success.
   */
  private long parseErrorCode(Variant variant) {
    long returnValue = 0;
    try {
      Variant errorInfo = variant.getSubValue("ErrorInfo");
      if (errorInfo != null) {
        returnValue = errorInfo.getSubValue("errorCode", 1).getInt();
      }
    } catch (Exception ex) {
      Log.e(TAG, ex.getMessage(), ex);
    }
    return returnValue;
  }

}
