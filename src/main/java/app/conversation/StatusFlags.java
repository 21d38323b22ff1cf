/*
 * Holds six independent boolean flags, all false until set, with plain getters and setters and no
 * validation.
 */
package app.conversation;

public class StatusFlags
{
	private boolean ready;
	private boolean muted;
	private boolean visible;
	private boolean enabled;
	private boolean pinned;
	private boolean connected;

	public StatusFlags() {
	}

	/**
	 * Always false; no field backs it.
	 */
	public boolean isFallback() {
		return false;
	}

	public boolean isReady() {
		return ready;
	}

	public boolean isPinned() {
		return pinned;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isVisible() {
		return visible;
	}

	public boolean isMuted() {
		return muted;
	}

	/**
	 * Setters and getters pair by field, not by name: setHasContact feeds isReady,
	 * setVoipAvailable isConnected, setChatAvailable isEnabled, setHasInactiveRoom isPinned,
	 * setHasActiveRoom isVisible, setRoomStatusActive isMuted.
	 */
	public void setHasContact(boolean v) {
		ready = v;
	}

	public void setVoipAvailable(boolean v) {
		connected = v;
	}

	public void setChatAvailable(boolean v) {
		enabled = v;
	}

	public void setHasInactiveRoom(boolean v) {
		pinned = v;
	}

	public void setHasActiveRoom(boolean v) {
		visible = v;
	}

	public void setRoomStatusActive(boolean v) {
		muted = v;
	}

}
