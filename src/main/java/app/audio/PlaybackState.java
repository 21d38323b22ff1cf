/*
 * Holds a playback position and its display time, starting at zero and "00:00".
 */
package app.audio;

class PlaybackState {
	
	private int position = 0;
	
	private String time = "00:00";
	
	int getPosition() {
		return position;
	}
	
	String getTime() {
		return time;
	}
	
	void setPosition(int position) {
		this.position = position;
	}
	
	void setTime(String time) {
		this.time = time;
	}
}
