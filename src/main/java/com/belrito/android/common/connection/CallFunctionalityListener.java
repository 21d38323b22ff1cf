/*
 * Callbacks for changes in calling availability and for completion of SIP login, logout and quick
 * login.
 */
package com.belrito.android.common.connection;

public interface CallFunctionalityListener {

	void onCallFunctionalityAvailable();

	void onCallFunctionalityUnavailable();

	void onSipLoginCompleted();

	void onSipLogoutCompleted();

	void onSipQuickLoginCompleted();

}
