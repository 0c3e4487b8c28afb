/*
 * Wraps a WtcClientEndpointManager for the session, passing endpoint lookups by id, call alias or
 * channel straight through to it. Its only logic of its own clears the location of the local
 * user's endpoints on the currently selected channel, which it finds through the stored
 * preferences.
 */
package com.zalvidor.wave.thinclient.session;

import com.zalvidor.wave.thinclient.WtcClientEndpoint;
import com.zalvidor.wave.thinclient.WtcClientEndpointManager;
import com.zalvidor.wave.thinclient.data.WSDKPreferences;
import com.zalvidor.wave.thinclient.data.WaveChannelModel;
import com.zalvidor.wave.thinclient.logging.WtcLog;

import java.util.Enumeration;

public class WaveSessionEndpointManager
{
  private static final String TAG = WtcLog.TAG(WaveSessionEndpointManager.class);
  private final WSDKPreferences mPreferences;
  private final WtcClientEndpointManager mClientEndpointManager;

  /**
   * Throws IllegalArgumentException when either argument is null, so each delegating method can
   * call the endpoint manager without further checks.
   */
  public WaveSessionEndpointManager(WSDKPreferences preferences, WtcClientEndpointManager clientEndpointManager)
  {
    if (preferences == null) {
      throw new IllegalArgumentException("preferences cannot be null");
    }
    if (clientEndpointManager == null) {
      throw new IllegalArgumentException("clientEndpointManager cannot be null");
    }
    mPreferences = preferences;
    mClientEndpointManager = clientEndpointManager;
  }

  public void onChannelsAndEndpointsReady()
  {
    mClientEndpointManager.onChannelsAndEndpointsReady();
  }

  public WtcClientEndpoint getEndpointByEndpointId(String endpointId)
  {
    return mClientEndpointManager.getEndpointByEndpointId(endpointId);
  }

  public WtcClientEndpoint getEndpointByCallAlias(String callAlias)
  {
    return mClientEndpointManager.getEndpointByCallAlias(callAlias);
  }

  public boolean isEndpointOnChannelId(String endpointId, int channelId)
  {
    return mClientEndpointManager.isEndpointOnChannel(endpointId, channelId);
  }

  public Enumeration<WtcClientEndpoint> getEndpointsByChannelId(int channelId)
  {
    return mClientEndpointManager.getEndpoints(channelId);
  }

  public void setIsMapsEnabled(boolean enabled) {
    mClientEndpointManager.setIsMapEnabled(enabled);
  }

  /**
   * Does nothing when no channel is selected. Otherwise each endpoint on the selected channel that
   * reports isSelf has its location cleared, and other endpoints are left alone.
   */
  public void setSelfEndpointLocationToNull() {
    WaveChannelModel selectedChannel = mPreferences.getSelectedChannel();
    if (selectedChannel != null) {
      Enumeration<WtcClientEndpoint> endpoints = getEndpointsByChannelId(selectedChannel.getId());
      while (endpoints.hasMoreElements()) {
        WtcClientEndpoint endpoint = endpoints.nextElement();
        if (endpoint.isSelf())
          endpoint.setLocationToNull();
      }
    }
  }

  public WtcClientEndpoint getEndpointInChannelWithCallAlias(int channelId, String callAlias)
  {
    return mClientEndpointManager.getEndpointInChannelWithCallAlias(channelId, callAlias);
  }
}
