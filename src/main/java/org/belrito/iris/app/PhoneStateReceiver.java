/*
 * Identifies incoming calls against the server's current call list and shows the result in a
 * custom toast. A phone-state broadcast registers a call-state listener once per receiver
 * instance. When the phone rings and the session has credentials with enterprise identification
 * enabled, the listener starts an AsyncTask that fetches all call IDs, then the details for each,
 * and stops at the first number that matches the ringing one. A match yields a name from the
 * contact finder, else from the call details, else the number itself, shown in a centered toast
 * that a background thread repeats until the call leaves the ringing state. Static flags shared
 * across listener instances allow one lookup per ringing period.
 */
package org.belrito.iris.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.logging.Logger2;
import app.xsi.error.NotReadyException;
import app.xsi.error.CancelledException;
import app.xsi.error.SearchError;
import app.xsi.error.InvalidResponseException;
import app.xsi.error.EmptyResponseException;

import com.belrito.android.xsilibrary.core.CallList;
import com.belrito.android.xsilibrary.core.CallDetails;
import com.belrito.android.xsilibrary.core.y;
import com.swisscom.businesstelephony.android.R;

import app.actions.ContactFinder;
import app.actions.XsiSessionManager;

public class PhoneStateReceiver extends BroadcastReceiver {
    /**
     * Stays null until a broadcast arrives with the telephony service available, so a later
     * broadcast retries the registration if the first found no service.
     */
    private CustomPhoneStateListener listener = null;

    /**
     * Registers a call state listener with the telephony manager for incoming
     * call identification.
     * 
     * @param context
     *            The context receiving the intent.
     * @param intent
     *            The received intent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger2.info("PhoneStateBroadcastReceiver", "onReceive...");

        // Get the telephone manager
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (listener == null) {
            if (telManager != null) {
                listener = new CustomPhoneStateListener(context);
                telManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }

    }

    /**
     * 
     * Showing Custom Toast message for incoming call Identification.
     * 
     */
    public static class CustomPhoneStateListener extends PhoneStateListener {
        private XsiSessionManager callService;
        /**
         * Replaced by a fresh task on each ring because an AsyncTask instance can execute only
         * once.
         */
        private IdentifyCallTask identifyTask = null;
        Context context;

        Toast toast = null;
        /**
         * Volatile because the toast thread reads it while the call-state callback writes it;
         * setting it false ends the repeat loop.
         */
        volatile boolean active = false;
        /**
         * Static, so all listener instances share one view; each constructor inflates a new one
         * and overwrites it.
         */
        static View toastView;
        /**
         * Static and set under the class lock, so a second ringing callback skips starting a
         * lookup; any non-ringing state clears it.
         */
        static boolean lookupInProgress;

        /**
         * Creating the Identify call AsyncTask
         * 
         * @param context
         *            Context used for the toast and its resources
         */
        CustomPhoneStateListener(Context context) {
            new Handler();
            this.context = context;
            // Created up front so the cancel call in onCallStateChanged always has a non-null
            // task.
            identifyTask = new IdentifyCallTask();
            callService = XsiSessionManager.getInstance();
            createToastView(context);

        }

        /**
         * Creating custom alert message toast and inflating the view
         * 
         * @param context
         *            context that makes the request to inflate
         */
        private static void createToastView(Context context) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            toastView = inflater.inflate(R.layout.alerttoast, null);
        }

        /**
         * Showing custom toast message to users by setting the view
         * 
         * @param alertMessage
         *            Identified user information
         */
        private void showToast(final String alertMessage) {
            // A null or empty message, for example when no call matched, only logs and shows
            // nothing.
            if (alertMessage != null && alertMessage.length() > 0) {
                TextView alertText = (TextView) toastView.findViewById(R.id.alerttext);
                alertText.setText(alertMessage);

                // A new Toast is built for each message and reuses the shared static view.
                toast = new Toast(context);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(toastView);
                toast.setGravity(Gravity.CENTER, 0, 0);

                Thread t = new Thread() {
                    @Override
                    public void run() {
                        // Shows the toast again after each sleep of the resource-configured
                        // interval until a non-ringing state clears active; an interrupt is only
                        // logged and the loop continues.
                        while (active) {
                            toast.show(); // Display your message box
                            try {
                                Thread.sleep(context.getResources().getInteger(R.integer.IDENTIFY_ENTERPRISECALLS_TIMEOUT));
                            } catch (InterruptedException e) {
                                Logger2.info("CustomPhoneStateListener", e.getLocalizedMessage());
                            }
                        }
                    }
                };
                t.start();
            } else {
                Logger2.info("CustomPhoneStateListener", "Null for toast, no toast displayed.");
            }
        }

        /**
         * Validating calls incoming conditions, and
         * making get all call request
         * 
         * @param state
         *            Current call state
         * @param number
         *            Incoming call number
         */
        @Override
        public void onCallStateChanged(int state, String number) {
            super.onCallStateChanged(state, number);
            // Only the ringing state starts a lookup; every other state resets both flags, which
            // stops the toast loop.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                Logger2.info("CustomPhoneStateListener", "Incoming number:" + number);

                // Check if the user is logged in and opted for
                // "Identify with enterprise calls".
                if (callService.hasCredentials() && callService.isIdentifyEnterpriseEnabled()) {
                    Logger2.debug("CustomPhoneStateListener", "User Logged and opted for identify enterprise call");
                    // Check and set happen under one class-wide lock, so two listener instances
                    // ringing at once start only one task.
                    synchronized (CustomPhoneStateListener.class) {
                        if (lookupInProgress)
                            return;
                        active = true;
                        // Passed as a string because the task takes String parameters;
                        // doInBackground parses it back, and only the value 6 runs the lookup.
                        String callType = String.valueOf(6);
                        // Cancels any earlier lookup before replacing it.
                        identifyTask.cancel(true);
                        identifyTask = new IdentifyCallTask();
                        identifyTask.execute(callType, number);
                        lookupInProgress = true;
                    }
                }

            } else {
                active = false;
                lookupInProgress = false;
            }
        }

        /**
         * Identifying call information from incoming call identification, and
         * formatting error if any.
         * 
         */
        protected class IdentifyCallTask extends AsyncTask<String, Void, Boolean> {
            /**
             * errorCode 0 means success; -1, -2 and -3 mark the local exception categories, and
             * any other value comes from the server error.
             */
            public String errorMessage = null;
            public int errorCode = 0;
            int callType = 0;
            String number = null;
            /**
             * Stays null when no call matches, so onPostExecute reaches showToast with null and
             * nothing is shown.
             */
            String matchedName = null;

            /**
             * Resetting the error state before the lookup
             * 
             */
            @Override
            protected void onPreExecute() {
                // Clears the error state before the lookup so a reported failure comes only from
                // this run.
                errorMessage = null;
                errorCode = 0;

            }

            /**
             * Looking up the incoming number among the current calls and
             * recording the error if the request fails.
             * 
             * @param params
             *            Call type, and the number
             * @return a Boolean indicating if the execution was successful
             */
            @Override
            protected Boolean doInBackground(String... params) {
                callType = Integer.parseInt(params[0]);
                number = params[1];

                if (callType == 6) {
                    try {
                        Logger2.debug("CustomPhoneStateListener", "Requesting for list of all calls");
                        if (!TextUtils.isEmpty(number)) {

                            // One request fetches the call IDs, then each ID needs its own details
                            // request, each through a request manager built from the current
                            // credentials.
                            CallList allCallList = callService.createRequestManager(callService.getCredentials()).getAllCalls();

                            for (int index = 0; index < allCallList.getCallIds().size(); index++) {
                                Logger2.info("CustomPhoneStateListener", "Getting the call details from the server");
                                CallDetails callDetail = callService.createRequestManager(callService.getCredentials()).getCallDetails(allCallList.getCallIds().get(index));

                                if (callDetail != null && !TextUtils.isEmpty(callDetail.getNumber())) {
                                    Logger2.info("CustomPhoneStateListener",
                                            String.format("Checking whether incoming call number %s matching with the callDetail number %s",
                                                    number, callDetail.getNumber()));
                                    // PhoneNumberUtils.compare treats numbers as equal despite
                                    // formatting differences, such as separators.
                                    boolean isEqualNumbers = PhoneNumberUtils.compare(number, callDetail.getNumber());

                                    if (isEqualNumbers) {
                                        Logger2.info("CustomPhoneStateListener", "Matching!");
                                        // Name preference: the local contact finder first, then
                                        // the name from the server's call details.
                                        ContactFinder.Result res = ContactFinder.getInstance().findContact(number);
                                        if (res != null && res.getName() != null) {
                                            matchedName = res.getName();
                                        } else {
                                            matchedName = callDetail.getName();
                                        }

                                        // Empty names and the placeholder names "Unavailable" and
                                        // "Unknown" fall back to the raw number.
                                        if (TextUtils.isEmpty(matchedName)
                                                || "Unavailable".equalsIgnoreCase(matchedName)
                                                || "Unknown".equalsIgnoreCase(matchedName)) {
                                            Logger2.info("CustomPhoneStateListener", "Matched with name unavailable");
                                            matchedName = number;
                                        }

                                        // Stops at the first matching call, so later calls are
                                        // never fetched.
                                        break;
                                    } else {
                                        Logger2.info("CustomPhoneStateListener", "Not matching!");
                                    }
                                }
                            }
                        }
                    } catch (InvalidResponseException e) {
                        // Server errors keep the message and code carried by the error object.
                        y xsiError = e.getXsiError();
                        errorMessage = xsiError.b();
                        errorCode = xsiError.a();
                    } catch (CancelledException | NotReadyException e) {
                        errorMessage = e.getMessage();
                        errorCode = -2;
                    } catch (EmptyResponseException e) {
                        errorMessage = e.getMessage();
                        errorCode = -1;
                    } catch (SearchError e) {
                        errorMessage = e.getMessage();
                        errorCode = -3;
                    }
                }

                // Returns true even when no call matched; success means only that no exception was
                // recorded.
                return (errorCode == 0);
            }

            /**
             * Parsing the Identify call information and showing Toast
             * 
             * @param result
             *            of execution
             */
            @Override
            protected void onPostExecute(Boolean result) {

                // Of the failures, only code -2 is shown to the user, as a formatted error toast;
                // the others stay silent.
                if (!result) {
                    if (errorCode == -2) {
                        Logger2.debug("CustomPhoneStateListener", "Error with No Auth");
                        Toast.makeText(context,
                                XsiSessionManager.formatErrorCode(errorMessage, errorCode), Toast.LENGTH_LONG)
                                .show();
                    }
                } else { // Here update the UI appropriately based on the
                         // state.
                    Logger2.debug("CustomPhoneStateListener", "Updating the UI with Toast message");
                    // Runs on the UI thread after the lookup and starts the repeating toast with
                    // the matched name.
                    showToast(matchedName);
                }
            }

        }

    }
}
