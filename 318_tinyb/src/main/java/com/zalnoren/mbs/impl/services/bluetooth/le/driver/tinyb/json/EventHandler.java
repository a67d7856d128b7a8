/*
 * Callback that receives an incoming event as a raw JSONObject.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json;

import org.json.JSONObject;

public interface EventHandler {
    public void eventReceived(JSONObject json);
}
