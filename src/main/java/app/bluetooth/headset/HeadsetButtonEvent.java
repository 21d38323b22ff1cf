/*
 * Maps an event array, whose first element is the event type string, to a numeric code.
 * Connect-style types give 1 and disconnect-style types give 2. A BUTTON event with button id 2
 * gives 7 for press type 1 and 8 for press type 2. Everything else gives -1.
 */
package app.bluetooth.headset;

import java.util.HashMap;
import java.util.Map;

class HeadsetButtonEvent {
    private static String BUTTON_TYPE = "BUTTON";
    private String eventType;
    private Map<String,Object> params = new HashMap<String,Object>();

    /**
     * For BUTTON events the array needs at least three elements, with Integers at positions 1 and
     * 2, or the unboxing casts in getCode fail.
     */
    HeadsetButtonEvent(Object[] values) {
        eventType = (String)values[0];

        if (BUTTON_TYPE.equals(eventType)) {
            params.put("buttonId", values[1]);
            params.put("pressType", values[2]);
        }
    }

    public int getCode() {
        if ("HEADSET_CONNECTED".equals(eventType) || "DON".equals(eventType) || "CONNECTED".equals(eventType)) {
            return 1;
        }
        if ("HEADSET_DISCONNECTED".equals(eventType) || "DOFF".equals(eventType)) {
            return 2;
        }
        if (BUTTON_TYPE.equals(eventType)) {
            int buttonId = (Integer)params.get("buttonId");
            int pressType = (Integer)params.get("pressType");
            if (2 == buttonId) {
                if (1 == pressType) {
                    return 7;
                }
                if (2 == pressType) {
                    return 8;
                }
            }
        }
        return -1;
    }

}
