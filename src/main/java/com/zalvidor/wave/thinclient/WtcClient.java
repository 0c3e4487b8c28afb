/*
 * Wraps one WtcStack at a time behind an application-facing WtcClientListener: connect checks its
 * arguments, stores credentials and audio settings, picks the media codec and starts a fresh
 * stack, which then reports back through the onXxx overrides. Login runs as a chain of callbacks:
 * onProxySecured sends session open, onSessionOpen records the session id and sends credentials,
 * and a credentials reply with a chosen profile builds the channel, endpoint, phone line and call
 * managers and asks for the address book. Each stack callback is dropped unless it comes from the
 * current stack, and syncConnection guards connection and session state.
 */
package com.zalvidor.wave.thinclient;

import com.zalvidor.wave.thinclient.WtcClientException.WtcClientUnsupportedCodecException;
import com.zalvidor.wave.thinclient.WtcStackException.WtcStackSessionCloseException;
import com.zalvidor.wave.thinclient.data.WSDKDataController;
import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.media.WtcMediaCodec;
import com.zalvidor.wave.thinclient.media.WtcMediaCodecGSMPlatform;
import com.zalvidor.wave.thinclient.media.WtcMediaDeviceMicrophone;
import com.zalvidor.wave.thinclient.media.WtcMediaDeviceSpeaker;
import com.zalvidor.wave.thinclient.net.WtcInetSocketAddressPlatform;
import com.zalvidor.wave.thinclient.net.WtcUri;
import com.zalvidor.wave.thinclient.net.WtcUriPlatform;
import com.zalvidor.wave.thinclient.protocol.WtcpConstants;
import com.zalvidor.wave.thinclient.protocol.headers.WtcpControlHeader;
import com.zalvidor.wave.thinclient.protocol.headers.WtcpMediaHeader;
import com.zalvidor.wave.thinclient.protocol.types.WtcpAddressBookInfoList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpCallAnswer;
import com.zalvidor.wave.thinclient.protocol.types.WtcpCallDtmf;
import com.zalvidor.wave.thinclient.protocol.types.WtcpCallHangup;
import com.zalvidor.wave.thinclient.protocol.types.WtcpCallInfo;
import com.zalvidor.wave.thinclient.protocol.types.WtcpCallOffer;
import com.zalvidor.wave.thinclient.protocol.types.WtcpCallProgress;
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelActivity;
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelIdErrorDictionary;
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelIdList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpChannelInfoList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpEndpointInfoList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpEndpointProperties;
import com.zalvidor.wave.thinclient.protocol.types.WtcpErrorCode;
import com.zalvidor.wave.thinclient.protocol.types.WtcpKeyValueList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpProfileInfoList;
import com.zalvidor.wave.thinclient.protocol.types.WtcpStringList;
import com.zalvidor.wave.thinclient.util.WtcInt16;
import com.zalvidor.wave.thinclient.util.WtcInt32;
import com.zalvidor.wave.thinclient.util.WtcInt8;
import com.zalvidor.wave.thinclient.util.WtcString;
import com.zalvidor.wave.thinclient.util.WtcVersionString;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WtcClient extends WtcStackListener
{
    /**
     * Value 1 is the case in connect's codec switch that installs no media codec; the overloads
     * without an audioCodec argument pass this, so the default path never reaches
     * WtcClientUnsupportedCodecException.
     */
    public static final byte AUDIO_CODEC_DEFAULT = (byte)0x01;

    /**
     * Only reached through LICENSE_DEFAULT, which the connect overloads without a license argument
     * pass on; connect rejects a null or empty license and otherwise stores it for
     * sendSetCredentials.
     */
    public static final String WAVE_LICENSE_WTC_ANDROID = "{00000000-0000-0000-0000-000000000000}";

    /**
     *      * The default Thin Client license.
     *           **/
    public static final String LICENSE_DEFAULT = WAVE_LICENSE_WTC_ANDROID;

    /**
     * Default audio scale, wrapped in a WtcInt8 by connect and sent with the session-open request
     * once the proxy is secured.
     */
    public static final byte AUDIO_SCALE_DEFAULT = 0x02;

    private static final String TAG = WtcLog.TAG(WtcClient.class);

    /**
     * Substituted by connect when the caller's platformDescription is null or empty, so session
     * open then carries the log tag.
     */
    public static final String PLATFORM_DESCRIPTION_DEFAULT = TAG;

    /**
     * Default session timeout in seconds and also the upper bound of the 5 to 120 range connect
     * enforces; as a byte, 120 fits below the signed maximum of 127.
     */
    public static final byte SESSION_TIMEOUT_DEFAULT = 120;
    
    /**
     * Key exchange size used by the connect overloads that take no kexSize; it is handed unchanged
     * to the WtcStack constructor.
     */
    public static final int KEX_DEFAULT = 1024;
    
    /**
     * Passed as timeoutConnect to WtcStack by every connect overload that takes no timeout; what
     * zero means is decided inside WtcStack.
     */
    public static final int CONNECT_TIMEOUT_DEFAULT = 0;

    /**
     * Monitor for connection state: connect, disconnect, clear, setProfile and the session
     * callbacks update stack, credentials and sessionId under it. Java monitors are reentrant,
     * which connect relies on when it calls disconnect while already holding this lock.
     */
    final private Object syncConnection = new Object();
    final private WtcMediaDeviceMicrophone microphone;
    final private WtcMediaDeviceSpeaker speaker;
    final private String version;
    
    /**
     * The one live stack; every stack callback compares its stack argument with this by identity
     * and ignores the event otherwise, so replies from a stack replaced by a newer connect never
     * reach the listener or the managers.
     */
    private WtcStack stack;
    /**
     * Set by connect and nulled on teardown and in shutdown; callbacks copy it to a local before
     * the null check so a concurrent teardown cannot null it between the check and the call.
     */
    private WtcClientListener listener;
    
    private String platformDescription;
    private String username;
    private String password;
    private String profileId;
    private String sessionId;
    private String license;
    private String deviceId;
    /**
     * Wrapped copies of connect's byte arguments, kept until onProxySecured sends them with
     * session open; clear() nulls them.
     */
    private WtcInt8 audioCodec;
    private WtcInt8 audioScale;
    private WtcInt8 sessionTimeoutSeconds;
    
    private WtcpChannelIdList channels;
    
    /**
     * Built in onSetCredentials only when a profile was selected, and replaced on each such reply;
     * clear() does not reset them, so they outlive a disconnect. Before the first such reply they
     * are null, and the phone line and call request methods return null then.
     */
    private WtcClientChannelManager channelManager;
    private WtcClientEndpointManager endpointManager;
    private WtcClientPhoneLineManager phoneLineManager;
    private WtcClientPhoneCallManager phoneCallManager;
    /**
     * Set by onSessionOpen and read by onSetCredentials to choose between the batched and
     * unbatched endpoint managers; clear() leaves it as it is.
     */
    private WtcVersionString serverVersion;

    /**
     * Receives channel activity, endpoint properties and call events; those callbacks call it
     * without a null check, so setDataController must run before such events arrive.
     */
    private WSDKDataController dataController; 

    /**
     *      * A list of pending endpoint lookups which should be screened out
     *           * for duplicates
     *                **/
    private List<Integer[]> mLookupsInProgress;
  
    /**
     * Rejects a null microphone or speaker, which are final and used by every connect; version may
     * be null and is only handed to each new WtcStack.
     */
    public WtcClient(
        WtcMediaDeviceMicrophone microphone,
        WtcMediaDeviceSpeaker speaker,
        String version)
    {        
        try
        {
            WtcLog.debug(TAG, "+WtcClient");

            if (microphone == null)
            {
                throw new IllegalArgumentException("microphone cannot be null");
            }
            
            if (speaker == null)
            {
                throw new IllegalArgumentException("speaker cannot be null");
            }
            
            this.microphone = microphone;
            this.speaker = speaker;
            this.version = version;

            // The list must exist before clear() runs, since clear() empties it; swapping these
            // two lines would throw a NullPointerException from the constructor.
            mLookupsInProgress = new CopyOnWriteArrayList<Integer[]>();
            this.clear();
        }
        finally
        {
            // Runs in finally, so the exit trace is logged even when an argument check throws.
            WtcLog.debug(TAG, "-WtcClient");
        }
    }   
    
    public WtcMediaDeviceMicrophone getMicrophone()
    {
        return this.microphone;
    }
    
    public WtcMediaDeviceSpeaker getSpeaker()
    {
        return this.speaker;
    }

    public void setDataController(WSDKDataController dataController)
    {
        this.dataController = dataController;
    }

    public WtcClientChannelManager getChannelManager()
	{
	    return channelManager;
	}
	
	public WtcClientEndpointManager getEndpointManager()
	{
	    return endpointManager;
	}
    
	public WtcClientPhoneLineManager getPhoneLineManager()
	{
	    return phoneLineManager;
	}
	
	public WtcClientPhoneCallManager getPhoneCallManager()
	{
	    return phoneCallManager;
	}
	
    public String getSessionId()
    {
        return sessionId;
    }
	
    public WtcVersionString getServerVersion()
    {
        return serverVersion;
    }
    
    public void setStack(WtcStack newStack)
    {
        this.stack = newStack;
    }
    /**
     * Tears down without ever sending a session close, unlike disconnect(). The client listener is
     * dropped and the stack's listener removed before stack.disconnect(), so this client is no
     * longer the stack's listener while it closes.
     */
    public void shutdown()
    {
        /**
         * Don't listen to our client anymore
         */
        this.listener = null;
        
        if (stack != null)
        {
            // Make sure we're no longer listening to the stack
            stack.setListener(null);
            stack.disconnect();
        }
        
        // clear() also nulls the stack field and the credentials, so a later connect starts from
        // scratch; managers, serverVersion and deviceId are not touched.
        this.clear();
    }
    
    /**
     * Completely refresh the client to the same type that was instantiated 
     */
    private void clear()
    {
        // Resets the stack reference, credentials, audio settings and sessionId and empties the
        // pending-lookup list, all under syncConnection. It does not touch listener, deviceId,
        // serverVersion or the managers, so callers that need the listener gone null it themselves
        // first.
        synchronized (this.syncConnection)
        {
            this.stack = null;
            
            this.platformDescription = null;
            this.username = null;
            this.password = null;
            this.sessionTimeoutSeconds = null;
            this.license = null;
            this.profileId = null;
            this.audioCodec = null;
            this.audioScale = null;
            
            this.sessionId = null;
            
            mLookupsInProgress.clear();
        }
    }
    
    public String getUserName()
    {
        return this.username;
    }
     
    /**
     * The connect overloads form a chain in which each fills in one more default and delegates,
     * ending in the fifteen-argument version; this one supplies KEX_DEFAULT.
     */
    public void connect(
        WtcClientListener listener,
        WtcConnectionStatistics connectionStatistics,
        String platformDescription,
        WtcUri[] uriServers,
        String username,
        String password)
    {
        this.connect(
            listener,
            connectionStatistics,
            platformDescription,
            KEX_DEFAULT,
            uriServers,
            username,
            password);
    }

    /**
     * Supplies SESSION_TIMEOUT_DEFAULT, the 120 seconds at the top of the accepted range.
     */
    public void connect(
        WtcClientListener listener,
        WtcConnectionStatistics connectionStatistics,
        String platformDescription,
        int kexSize,
        WtcUri[] uriServers,
        String username,
        String password)
    {
        this.connect(
            listener,
            connectionStatistics,
            platformDescription,
            kexSize,
            uriServers,
            username,
            password,
            SESSION_TIMEOUT_DEFAULT);
    }
    
    /**
     * Supplies AUDIO_CODEC_DEFAULT and AUDIO_SCALE_DEFAULT; since codec 1 is a supported case,
     * this path cannot end in the unsupported-codec exception.
     */
    public void connect(
        WtcClientListener listener,
        WtcConnectionStatistics connectionStatistics,
        String platformDescription,
        int kexSize,
        WtcUri[] uriServers,
        String username,
        String password,
        byte sessionTimeoutSeconds)
    {
        this.connect(
            listener,
            connectionStatistics,
            platformDescription,
            kexSize,
            uriServers,
            username,
            password,
            sessionTimeoutSeconds,
            AUDIO_CODEC_DEFAULT,
            AUDIO_SCALE_DEFAULT);
    }
    
    /**
     * Supplies LICENSE_DEFAULT and a null profileId, which connect turns into an empty string
     * before storing it for the credentials request.
     */
    public void connect(
        WtcClientListener listener,
        WtcConnectionStatistics connectionStatistics,
        String platformDescription,
        int kexSize,
        WtcUri[] uriServers,
        String username,
        String password,
        byte sessionTimeoutSeconds,
        byte audioCodec,
        byte audioScale)
    {
        this.connect(
            listener,
            connectionStatistics,
            platformDescription,
            kexSize,
            uriServers,
            username,
            password,
            sessionTimeoutSeconds,
            audioCodec,
            audioScale,
            LICENSE_DEFAULT,
            null);
    }

    /**
     * Passing CONNECT_TIMEOUT_DEFAULT and a null local address selects the fourteen-argument
     * overload with timeoutConnect and localAddress, not the one taking deviceId.
     */
    public void connect(
        WtcClientListener listener,
        WtcConnectionStatistics connectionStatistics,
        String platformDescription,
        int kexSize,
        WtcUri[] uriServers,
        String username,
        String password,
        byte sessionTimeoutSeconds,
        byte audioCodec,
        byte audioScale,
        String license,
        String profileId)
    {
    	this.connect(
                listener,
                connectionStatistics,
                platformDescription,
                kexSize,
                uriServers,
                username,
                password,
                sessionTimeoutSeconds,
                audioCodec,
                audioScale,
                license,
                profileId,
                CONNECT_TIMEOUT_DEFAULT,
                null);
    }

    /**
     * Entry for callers that supply a deviceId but keep the default connect timeout and local
     * address; the deviceId is stored and later sent with session open.
     */
    public void connect(
    		WtcClientListener listener,
            WtcConnectionStatistics connectionStatistics,
            String platformDescription,
            int kexSize,
            WtcUri[] uriServers,
            String username,
            String password,
            byte sessionTimeoutSeconds,
            byte audioCodec,
            byte audioScale,
            String license,
            String profileId,
            String deviceId)
     {
        // WtcClientUnsupportedCodecException is logged and rethrown as an IllegalArgumentException,
        // so callers of this overload and of the ones above are told. An unsupported audioCodec
        // leaves the client without a stack.
        try
        {
         	this.connect(
                     listener,
                     connectionStatistics,
                     platformDescription,
                     kexSize,
                     uriServers,
                     username,
                     password,
                     sessionTimeoutSeconds,
                     audioCodec,
                     audioScale,
                     license,
                     profileId,
                     CONNECT_TIMEOUT_DEFAULT,
                     null,
                     deviceId);
        }
        catch (WtcClientUnsupportedCodecException e)
        {
            WtcLog.error(TAG, "Should never happen, as long as AUDIO_CODEC_DEFAULT is valid", e);
            throw new IllegalArgumentException("audioCodec is not supported: " + audioCodec, e);
        }
     }
    
    /**
     * Passes null as the deviceId for session open and turns the checked
     * WtcClientUnsupportedCodecException into an unchecked IllegalArgumentException that names the
     * rejected codec value.
     */
    public void connect(
            WtcClientListener listener,
            WtcConnectionStatistics connectionStatistics,
            String platformDescription,
            int kexSize,
            WtcUri[] uriServers,
            String username,
            String password,
            byte sessionTimeoutSeconds,
            byte audioCodec,
            byte audioScale,
            String license,
            String profileId,
            int timeoutConnect,
            WtcInetSocketAddressPlatform localAddress)
    {
    	try
    	{
			this.connect(listener,
			        connectionStatistics,
			        platformDescription,
			        kexSize,
			        uriServers,
			        username,
			        password,
			        sessionTimeoutSeconds,
			        audioCodec,
			        audioScale,
			        license,
			        profileId,
			        timeoutConnect,
			        localAddress,
			        null);
		}
		catch (WtcClientUnsupportedCodecException e)
		{
			WtcLog.error(TAG, "Should never happen, as long as AUDIO_CODEC_DEFAULT is valid", e);
			throw new IllegalArgumentException("audioCodec is not supported: " + audioCodec, e);
		}
    }

    /**
     * @throws WtcClientUnsupportedCodecException - will be thrown when audioCodec isn't supported
     */
    public void connect(
            WtcClientListener listener,
            WtcConnectionStatistics connectionStatistics,
            String platformDescription,
            int kexSize,
            WtcUri[] uriServers,
            String username,
            String password,
            byte sessionTimeoutSeconds,
            byte audioCodec,
            byte audioScale,
            String license,
            String profileId,
            int timeoutConnect,
            WtcInetSocketAddressPlatform localAddress,
            String deviceId) throws WtcClientUnsupportedCodecException
    {        
        // Builds a log signature, checks the arguments, replaces any earlier connection, stores
        // the settings, installs the codec and starts a new WtcStack. Argument errors throw
        // IllegalArgumentException before any state changes; only an unknown audioCodec throws the
        // checked exception. Progress is reported later through the stack callbacks rather than by
        // a return value.
        try
        {
            // The password goes through WtcStack.censor before it is placed in the logged
            // signature; deviceId is left out of the signature.
            String sig = "connect("
                    + WtcString.quote(platformDescription) + ", "
                    + kexSize + ", "
                    + WtcUri.toString(uriServers) + ", "
                    + WtcString.quote(username) + ", "
                    + WtcStack.censor(password) + ", "
                    + sessionTimeoutSeconds + ", "
                    + audioCodec + ", "
                    + audioScale + ", "
                    + WtcString.quote(license) + ", "
                    + WtcString.quote(profileId) + ", "
                    + timeoutConnect + ", "
                    + localAddress + ")";
                       
            WtcLog.debug(TAG, "+" + sig);

            if (listener == null)
            {
                throw new IllegalArgumentException("listener cannot be null");
            }
            
            if (WtcUriPlatform.isNullOrEmpty(uriServers))
            {
                throw new IllegalArgumentException("uriServer cannot be null, empty, or contain null/EMPTY values");
            }
            
            if (WtcString.isNullOrEmpty(username))
            {
                throw new IllegalArgumentException("username cannot be null or \"\"");
            }
            
            if (WtcString.isNullOrEmpty(license))
            {
                throw new IllegalArgumentException("license cannot be null or \"\"");
            }
            
            // Accepted range is 5 to 120 inclusive: 5 and 120 pass, 4 and 121 throw, and since the
            // type is byte every negative value throws too.
            if (sessionTimeoutSeconds < 5 || sessionTimeoutSeconds > 120)
            {
                throw new IllegalArgumentException("sessionTimeoutSeconds must be >= 5 and <= 120");
            }
            
            // A null password or profileId becomes an empty string, so the values stored for
            // sendSetCredentials are non-null.
            if (password == null)
            {
                password = "";
            }

            if (profileId == null)
            {
                profileId = "";
            }
            
            if (WtcString.isNullOrEmpty(platformDescription))
            {
                platformDescription = PLATFORM_DESCRIPTION_DEFAULT;
            }

            // From here on everything runs under syncConnection, so disconnect, setProfile and the
            // locking callbacks cannot interleave with the switch to a new stack.
            synchronized (this.syncConnection)
            {
                // Tears down the previous connection first; it must precede the assignments below
                // because its clear() would null the new username, password and settings. With a
                // session open it sends a session close instead, and if that is accepted the old
                // stack keeps this client as listener until the field is overwritten below, after
                // which its events fail the identity check.
                this.disconnect();
                
                this.listener = listener;
                
                this.username = username;
                this.password = password;
                this.license = license;
                this.profileId = profileId;
                this.audioCodec = new WtcInt8(audioCodec);
                this.audioScale = new WtcInt8(audioScale);
                this.sessionTimeoutSeconds = new WtcInt8(sessionTimeoutSeconds);

                this.platformDescription = platformDescription;
                this.deviceId = deviceId;

                WtcMediaCodec codec = null;
				// Codec 1 installs none and 10 installs a WtcMediaCodecGSMPlatform; any other
				// value throws before the microphone, speaker or stack are touched, though the
				// settings above are already stored.
				switch (audioCodec) {
				case 1: // default: no codec
					break;
				case 10: // GSM codec
					codec = new WtcMediaCodecGSMPlatform();
					break;
				default: // unknown audio format
					throw new WtcClientUnsupportedCodecException(audioCodec);
				}

				// The same codec instance is given to the microphone as encoder and to the speaker
				// as decoder; for codec 1 both receive null.
				this.microphone.setMediaEncoder(codec);
				this.speaker.setMediaDecoder(codec);
                
                this.stack = new WtcStack(
                        microphone,
                        speaker,
                        connectionStatistics,
                        version,
                        uriServers,
                        kexSize,
                        timeoutConnect,
                        localAddress);
                
                // The listener is registered before connect() so the stack's first events, such as
                // onProxyLocating, reach this client and pass the identity check, since this.stack
                // already points at the new stack.
                this.stack.setListener(this);
                
                this.stack.connect();
            }
        }
        finally
        {
            WtcLog.debug(TAG, "-connect()");
        }
    }
    
    /**
     * Sends a session close only when a session id is held, which onSessionOpen and
     * onSessionResume set and onSessionClose and clear() remove.
     */
    public void disconnect()
    {
        synchronized (this.syncConnection)
        {
            this.disconnect(!WtcString.isNullOrEmpty(this.sessionId));
        }
    }
 
    /**
     * With sendSessionClose true and a stack present it asks the stack to send a session close; a
     * non-null transaction id means the close went out, and the client keeps its stack, listener
     * and state so the close reply and the final onDisconnected can still be delivered. Otherwise,
     * including when sending throws, it tears down at once.
     */
    public void disconnect(boolean sendSessionClose)
    {
        try
        {
            WtcLog.debug(
                TAG,
                "+disconnect(sendSessionClose="
                + sendSessionClose + ")");
            
            // Reentrant locking lets this run when called from disconnect() or from connect, both
            // of which already hold syncConnection.
            synchronized (this.syncConnection)
            {
                Integer transactionId = null;
                
                if (sendSessionClose)
                {
                    try
                    {
                        if (stack != null)
                        {
                            transactionId = stack.sendSessionClose();
                        }
                    }
                    catch (Exception e)
                    {
                        // Should never happen, but clear stack on error
                        WtcLog.error(
                            TAG, 
                            "disconnect(sendSessionClose=" 
                            + sendSessionClose + ")", 
                            e);
                        
                        transactionId = null;
                    }
                }
                
                // A null id means no close was sent: there is no stack, sendSessionClose was
                // false, the send threw, or the stack returned null.
                if (transactionId == null)
                {
                    /**
                     * Don't send any messages back to the client, until the
                     * client itself restarts a connection by a call to connect()
                     */
                    this.listener = null;

                    // The stack is disconnected, detached and forgotten in that order, after the
                    // client listener was already dropped above, so the client listener is not
                    // called from this teardown.
                    if (stack != null)
                    {
                        this.stack.disconnect();
                        this.stack.setListener(null);
                        this.stack = null;
                    }
                    
                    this.clear();
                }       
            }
        }
        finally
        {
            WtcLog.debug(
                TAG,
                "-disconnect(sendSessionClose="
                + sendSessionClose + ")");
        }        
    }
    
    /**
     * Called by the stack when its connection ends, with a null exception for a clean close. The
     * event is logged as a warning only when it counts as an error and is forwarded only for the
     * current stack; the finally block runs even after the early return for a stale stack.
     */
    @Override
    protected void onDisconnected(
        WtcStack stack,
        WtcInetSocketAddressPlatform proxyAddress,
        Exception exception,
        WtcConnectionStatistics statistics)
    {
        String sig = "onDisconnected(stack, "
            + WtcString.quote(proxyAddress) + ", "
            + exception + ", "
            + statistics + ")";
        
        // error becomes true for any non-null exception except a WtcStackSessionCloseException
        // whose errorCode is null or not an error; for example a session close with a non-error
        // code logs at info level, while an IOException would log at warn.
        boolean error = false;
        
        try
        {
            if (exception != null)
            {
                if (exception instanceof WtcStackSessionCloseException)
                {
                    WtcStackSessionCloseException closeException = 
                        (WtcStackSessionCloseException)exception;
                    
                    WtcpErrorCode errorCode = closeException.errorCode;
                    
                    error = (errorCode != null && errorCode.isError());
                }
                else
                {
                    error = true;
                }
            }
            
            if (error)
            {
                WtcLog.warn(TAG, "+" + sig, exception);
            }
            else
            {
                WtcLog.info(TAG, "+" + sig);
            }

            if (stack != this.stack)
            {
                WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
                
                return;
            }
            
            WtcClientListener listener = this.listener;
            if (listener != null)
            {
                listener.onDisconnected(this, proxyAddress, exception, statistics);
            }                    
        }
        catch (Exception e)
        {
            // Exceptions thrown by the client listener are logged and swallowed so the teardown in
            // finally still runs.
            WtcLog.warn(TAG, "onDisconnected EXCEPTION", e);
        }
        finally
        {
            try
            {
                // The reporting stack is detached and, only if it is still the current stack, the
                // client is torn down with disconnect(false).
                // The connection is already gone, so no session close is attempted.
                stack.setListener(null);
                
                /**
                 * The stack is dead at this point; make sure we're not
                 * listening to it anymore
                 */
                if (stack == this.stack)
                {
                    this.disconnect(false);
                }
            }
            catch (Exception e)
            {
                WtcLog.warn(TAG, "onDisconnected EXCEPTION", e);
            }
            
            if (error)
            {
                WtcLog.warn(TAG, "-onDisconnected(...)");
            }
            else
            {
                WtcLog.info(TAG, "-onDisconnected(...)");
            }
        }
    }
    
    /**
     * Proxy progress callbacks such as this one log, check that the event comes from the current
     * stack and pass it to the listener; they change no client state.
     */
    @Override
    protected void onProxyLocating(
        WtcStack stack,
        WtcUri remoteAddress)
    {
        WtcLog.debug(TAG, "onProxyLocating(stack, " + remoteAddress + ")");

        if (stack != this.stack)
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
            
            return;
        }
        
        WtcClientListener listener = this.listener;
        if (listener != null)
        {
            listener.onProxyLocating(this, remoteAddress);
        }
    }
    
    @Override
    protected void onProxyLocated(
        WtcStack stack,
        WtcProxyInfo[] proxyInfos)
    {
        WtcLog.debug(TAG, "onProxyLocated(stack, " + WtcProxyInfo.toString(proxyInfos) + ")");

        if (stack != this.stack)
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
            
            return;
        }
        
        WtcClientListener listener = this.listener;
        if (listener != null)
        {
            listener.onProxyLocated(this, proxyInfos);
        }        
    }
    
    @Override
    protected void onProxyConnecting(
        WtcStack stack,
        WtcInetSocketAddressPlatform addressProxy)
    {
        WtcLog.debug(TAG, "onProxyConnecting(stack, " + WtcString.quote(addressProxy) + ")");

        if (stack != this.stack)
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
            
            return;
        }
        
        WtcClientListener listener = this.listener;
        if (listener != null)
        {
            listener.onProxyConnecting(this, addressProxy);
        }        
    }
    
    @Override
    protected void onProxyConnected(
        WtcStack stack,
        WtcProxyInfo proxyInfo,
        WtcInetSocketAddressPlatform proxyAddress)
    {
        WtcLog.debug(TAG, "onProxyConnected(stack, " + proxyInfo + ", " + WtcString.quote(proxyAddress) + ")");

        if (stack != this.stack)
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
            
            return;
        }
        
        WtcClientListener listener = this.listener;
        if (listener != null)
        {
            listener.onProxyConnected(this, proxyInfo, proxyAddress);
        }
    }
    
    /**
     * Unlike the other stack callbacks this one neither logs nor compares the stack with
     * this.stack; the media header and payload length go straight to the listener when one is set.
     */
    @Override
    protected void onMessageReceivedMedia(
        WtcStack stack,
        WtcpMediaHeader mediaHeader,
        int payloadLength
        )
    {
        WtcClientListener listener = this.listener;
        if (listener != null)
        {
            listener.onMessageReceivedMedia(this, mediaHeader, payloadLength);
        }
    }
    
    @Override
    protected void onProxySecuring(
        WtcStack stack,
        int kexSize)
    {
        WtcLog.debug(TAG, "onProxySecuring(stack, " + kexSize + ")");
        
        if (stack != this.stack)
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
            
            return;
        }
        
        WtcClientListener listener = this.listener;
        if (listener != null)
        {
            listener.onProxySecuring(this, kexSize);
        }
    }

    /**
     * Synchronized on this as well as on syncConnection. Once the proxy reports secured, session
     * open is sent with the audio codec, scale, timeout, platform description and device id that
     * connect stored, whether or not a listener is set, using the stack argument that the identity
     * check has just matched to this.stack.
     */
    @Override
    protected synchronized void onProxySecured(
        WtcStack stack,
        int kexSize)
    {
        WtcLog.debug(TAG, "onProxySecured(stack, " + kexSize + ")");
        
        if (stack != this.stack)
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
            
            return;
        }
        
        WtcClientListener listener = this.listener;
        if (listener != null)
        {
            listener.onProxySecured(this, kexSize);
        }
        
        synchronized (this.syncConnection)
        {
            // now that we are connected send the session open
            stack.sendSessionOpen(
               this.audioCodec,
               this.audioScale,
               this.sessionTimeoutSeconds,
               this.platformDescription,
               this.deviceId);
        }
    }
    
    /**
     * On success the session id and server version are stored under the lock before the listener
     * hears of them, then credentials are sent through setProfile with the profile id connect
     * stored, so login continues without a call from the application.
     */
    @Override
    protected void onSessionOpen(
        WtcStack stack,
        WtcpControlHeader controlHeader,
        String sessionId,
        WtcInt32 serverTime,
        WtcVersionString serverVersion)
    {
        String sig = "onSessionOpen(stack, "
            + controlHeader + ", "
            + WtcString.quote(sessionId) + ", "
            + serverTime + ", "
            + serverVersion + ")";
            
        try
        {
            WtcLog.debug(TAG, "+" + sig);

            if (stack != this.stack)
            {
                WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
                
                return;
            }
            
            synchronized (this.syncConnection)
            {
                this.sessionId = sessionId;
                this.serverVersion = serverVersion;
            }
            
            WtcClientListener listener = this.listener;
            if (listener != null)
            {
                listener.onSessionOpen(
                        this,
                        controlHeader.getOpType(),
                        controlHeader.transactionId,
                        sessionId,
                        serverTime, 
                        serverVersion);
            }
            
            this.setProfile(stack, profileId);
        }
        finally
        {
            WtcLog.debug(TAG, "-" + sig);
        }
    }
    
    /**
     * Failure variant: only the listener is told and the session id keeps whatever value it had;
     * nothing further is sent here, so the login chain stops.
     */
    @Override
    protected void onSessionOpen(
        WtcStack stack,
        WtcpControlHeader controlHeader,
        WtcpErrorCode errorCode)
    {
        WtcLog.debug(TAG, "onSessionOpen(stack, " + controlHeader + ", "
            + errorCode + ")");

        if (stack != this.stack)
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
            
            return;
        }
        
        WtcClientListener listener = this.listener;
        if (listener != null)
        {
            listener.onSessionOpenError(
                this,
                controlHeader.getOpType(),
                controlHeader.transactionId,
                errorCode);
        }
    }
    
    /**
     * Send a profile to the server to log in with.
     * @param profileId Profile to use
     * @return Transaction id, or null when there is no stack
     */
    public Integer setProfile(String profileId)
    {
        // Uses the current stack field, so a call before connect or after teardown returns null
        // and leaves profileId unchanged.
        return this.setProfile(stack, profileId);
    }
    
    /**
     * Stores profileId only when a stack is present, so the field reflects the profile actually
     * sent, then sends it with the stored username, password and license. Reading those fields
     * under syncConnection keeps them consistent with a concurrent connect or clear.
     */
    private Integer setProfile(
        WtcStack stack,
        String profileId)
    {
        Integer result;
         
        synchronized (this.syncConnection)
        {
            if (stack != null)
            {
                this.profileId = profileId;
    
                result = stack.sendSetCredentials(
                    this.username,
                    this.password,
                    this.license,
                    profileId);
            }
            else
            {
                result = null;
            }
        }
        
        return result;
    }
    
    @Override
    protected void onSetCredentials(
        WtcStack stack,
        WtcpControlHeader controlHeader,
        String localEndpointId,
        byte profileIndex,
        WtcpProfileInfoList profiles,
        WtcpChannelInfoList channels,
        WtcpStringList phoneLines)
    {
        String sig = "onSetCredentials(stack, "
            + controlHeader + ", "
            + WtcString.quote(localEndpointId) + ", "
            + profileIndex + ", "
            + profiles + ", "
            + channels + ", "
            + phoneLines + ")";
            
        try
        {
            WtcLog.debug(TAG, "+" + sig);

            if (stack != this.stack)
            {
                WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
                
                return;
            }
            
            // profileIndex -1 is treated as no profile selected: the managers stay as they were
            // and no address book is requested, but the listener still gets the reply with its
            // profile list. Any other index, such as 0, rebuilds all four managers and requests
            // the address book.
            if (profileIndex != -1)
            {
                synchronized (this.syncConnection)
                {
                	
                	// Which endpoint manager is built depends on the server version stored by
                	// onSessionOpen; WtcFeatureCapabilities decides whether that version supports
                	// batched endpoints.
                	if (WtcFeatureCapabilities.supportsBatchedEndpoints(this.serverVersion))
					{
                		this.endpointManager = new WtcClientEndpointManagerBatched(this);
					}
					else {
						this.endpointManager = new WtcClientEndpointManagerUnbatched(this);
					}
                	
                    this.channelManager = new WtcClientChannelManager(this, channels);
                    // The phone line and call managers are handed this.listener as it is at this
                    // moment, so they keep that reference even if the client's listener later
                    // changes; the phone line manager also receives this stack directly.
                    this.phoneLineManager = 
                        new WtcClientPhoneLineManager(
                           this,
                           this.listener,
                           stack, 
                           phoneLines);
                    this.phoneCallManager = new WtcClientPhoneCallManager(
                        this, 
                        this.listener);
                }

                // Requests address book version 1 with filter "*" through the current stack,
                // before the listener receives onSetCredentials; the reply arrives in
                // onAddressBook.
                getAddressBook((short) 1, "*");
            }
            
            WtcClientListener listener = this.listener;
            if (listener != null)
            {
                WtcLog.info(TAG, "onSetCredentials(...): Sending channels to client listener: " + channels);
                listener.onSetCredentials(
                    this,
                    controlHeader.getOpType(),
                    controlHeader.transactionId,
                    localEndpointId,
                    profileIndex,
                    profiles,
                    channels,
                    phoneLines);
            }
        }
        finally
        {
            WtcLog.debug(TAG, "-" + sig);
        }
    }
    
    /**
     * Credentials rejected: the error code and the offered profiles go to the listener and no
     * managers are built.
     */
    @Override
    protected void onSetCredentials(
        WtcStack stack,
        WtcpControlHeader controlHeader,
        WtcpErrorCode errorCode,
        WtcpProfileInfoList profiles)
    {
        WtcLog.debug(TAG, "onSetCredentials(stack, "
            + controlHeader + ", "
            + errorCode + ", "
            + profiles + ")");

        if (stack != this.stack)
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
            
            return;
        }
        
        WtcClientListener listener = this.listener;
        if (listener != null)
        {
            listener.onSetCredentialsError(
                this,
                controlHeader.getOpType(),
                controlHeader.transactionId,
                errorCode,
                profiles);
        }
    }
    
    /**
     * The session id is stored whatever the error code says, so whatever id a resume reply carries
     * decides whether a later disconnect() sends a session close.
     */
    @Override
    protected void onSessionResume(
        WtcStack stack,
        WtcpControlHeader controlHeader,
        WtcpErrorCode errorCode,
        String sessionId)
    {
        WtcLog.debug(TAG, "onSessionResume(stack, "
            + controlHeader + ", "
            + errorCode + ", "
            + WtcString.quote(sessionId) + ")");

        if (stack != this.stack)
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
            
            return;
        }
        
        synchronized (this.syncConnection)
        {
            this.sessionId = sessionId;
        }
        
        WtcClientListener listener = this.listener;
        if (listener != null)
        {
            listener.onSessionResume(
                this,
                controlHeader.getOpType(),
                controlHeader.transactionId,
                errorCode,
                sessionId);
        }
    }
    
    @Override
    protected void onSessionClose(
        WtcStack stack,
        WtcpControlHeader controlHeader,
        WtcpErrorCode errorCode)
    {
        WtcLog.debug(TAG, "onSessionClose(stack, " + controlHeader + ", " + 
            errorCode + ")");

        if (stack != this.stack)
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
            
            return;
        }
        
        // Clearing the id means a later disconnect() does not try to close the session again.
        synchronized (this.syncConnection)
        {
            this.sessionId = null;
        }
        
        WtcClientListener listener = this.listener;
        if (listener != null)
        {
            listener.onSessionClose(
                this,
                controlHeader.getOpType(),
                controlHeader.transactionId,
                errorCode);
        }
    }
    
    @Override
    protected void onConfigChange(
        WtcStack stack,
        WtcpControlHeader controlHeader,
        boolean reconnect,
        int changeType,
        int channelId,
        String profileName,
        WtcpStringList phoneLines)
    {
        WtcLog.debug(
            TAG,
            "onConfigChange(stack, "
            + controlHeader + ", reconnect=" + reconnect + ", changeType="
            + WtcpConstants.WtcpConfigChange.toString(changeType) + ", channelId="
            + channelId + ", profileName=" + WtcString.quote(profileName)
            + ", phoneLines=" + phoneLines + ")");

        if (stack != this.stack)
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
            
            return;
        }

        // Config changes are handled only once a channel manager exists, that is after a
        // credentials reply with a selected profile; before that they are logged and dropped.
        if (this.channelManager != null)
        {
            this.channelManager.onConfigChange(
                this,
                this.listener, 
                controlHeader,
                reconnect,
                changeType,
                channelId,
                profileName,
                phoneLines);
        }
    }
    
    /**
     * The outgoing request helpers copy the stack field to a local first, so a teardown that nulls
     * the field between the check and the call cannot cause a NullPointerException; with no stack
     * they return null instead of a transaction id.
     */
    protected Integer channelsSetActive(WtcpChannelIdList channels)
    {
        WtcStack stack = this.stack;
        
        return stack == null ? null : stack.sendChannelSetActive(channels);       
    }
    
    @Override
    protected void onChannelSetActive(
        WtcStack stack,
        WtcpControlHeader controlHeader,
        WtcpChannelIdErrorDictionary channelIdErrors)
    {
        WtcLog.debug(TAG, "onChannelSetActive(stack, " + controlHeader + ", " + 
            channelIdErrors + ")");

        if (stack != this.stack)
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
            
            return;
        }

        // Set-active, push-to-talk and mute replies all go to channelManager.onChannelOperation
        // with their control header; this call needs the channel manager to exist, which holds
        // only after a credentials reply with a selected profile.
        this.channelManager.onChannelOperation(
            this,
            this.listener, 
            controlHeader,
            channelIdErrors);
    }
    
    /**
     * The channel id is wrapped with WtcInt32.valueOf(channelId, true), the same form
     * endpointLookupChannel uses for channel ids, while flag values there use false.
     */
    protected Integer channelGetActivity(int channelId)
    {
        WtcStack stack = this.stack;
        
        return stack == null ? null : 
            stack.sendChannelActivityRequest(WtcInt32.valueOf(channelId, true));       
    }
    
    @Override
    protected void onChannelActivity(
        WtcStack stack,
        WtcpControlHeader controlHeader,
        WtcpChannelActivity channelActivity)
    {
        WtcLog.debug(TAG, "onChannelActivity(stack, " + controlHeader + ", "
            + channelActivity + ")");

        if (stack != this.stack)
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
            
            return;
        }
        
        // Activity is fanned out in a fixed order: endpoint manager, data controller, then the
        // channel manager, which is also given the listener. All three are called without null
        // checks, so this event needs setDataController and a successful credentials reply first.
        this.endpointManager.onChannelActivity(channelActivity);

        dataController.onChannelActivity(channelActivity);

        this.channelManager.onChannelActivity(
            this,
            this.listener,
            controlHeader,
            channelActivity);
    }
    
    public WtcpChannelIdList getChannelList()
    {
        return this.channels;
    }
    
    @Override
    protected void onChannelActivity(
        WtcStack stack,
        WtcpControlHeader controlHeader,
        WtcpErrorCode errorCode)
    {
        WtcLog.debug(TAG, "onChannelActivity(stack, " + controlHeader + ", "
            + errorCode + ")");
        
        if (stack != this.stack)
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
            
            return;
        }

        // The error variant goes only to the channel manager; the endpoint manager and data
        // controller are not told.
        this.channelManager.onChannelActivity(
            this,
            this.listener,
            controlHeader,
            errorCode);
    }
    
    protected Integer channelsPushToTalk(WtcpChannelIdList channels)
    {
        WtcStack stack = this.stack;
        
        return stack == null ? null : stack.sendChannelPushToTalk(channels);       
    }
    
    @Override
    protected void onChannelPushToTalk(
        WtcStack stack,
        WtcpControlHeader controlHeader,
        WtcpChannelIdErrorDictionary channelIdErrors)
    {
        WtcLog.debug(TAG, "onChannelPushToTalk(stack, " + controlHeader + 
            ", " + channelIdErrors + ")");

        if (stack != this.stack)
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
            
            return;
        }

        this.channelManager.onChannelOperation(
            this,
            this.listener,
            controlHeader,
            channelIdErrors);
    }
    
    protected Integer channelsMute(WtcpChannelIdList channels)
    {
        WtcStack stack = this.stack;

        return stack == null ? null : stack.sendChannelMute(channels);       
    }
    
    @Override
    protected void onChannelMute(
        WtcStack stack,
        WtcpControlHeader controlHeader,
        WtcpChannelIdErrorDictionary channelIdErrors)
    {
        WtcLog.debug(TAG, "onChannelMute(stack, " + controlHeader + 
            ", " + channelIdErrors + ")");
        
        if (stack != this.stack)
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
            
            return;
        }
        
        this.channelManager.onChannelOperation(
            this,
            this.listener,
            controlHeader,
            channelIdErrors);
    }
    
    public Integer sendTextMessage(String messageContent, Integer channelId, String destinationEndpointId)
    {

    	WtcStack stack = this.stack;
    	
    	WtcLog.debug(TAG, "onTextMessage(messageContent, " + messageContent + ",channelId, "+channelId
    			+", destinationEndpointId, "+destinationEndpointId+")"); 
        
    	// A null destinationEndpointId is replaced by a new empty string before sending; channelId
    	// may be null and is passed through unchanged.
    	if(destinationEndpointId == null)
    		destinationEndpointId = new String();
    	
    	return stack == null ? null : stack.sendTextMessage(messageContent, channelId, destinationEndpointId);       
    }
    
    @Override
    protected void onTextMessageReceived(WtcStack stack, String sourceEndpointId, String displayName,
    		int channelId, String destinationEndpointId, String textMessage, int timestamp)
    {
    	WtcLog.debug(TAG, "onTextMessage(stack, " + this.stack + ", sourceEndpointId, " + sourceEndpointId + ", displayName, " +
    			displayName + ", channelId, " + channelId + ", destinationEndpointId, "+destinationEndpointId+", text, " + textMessage +", timestamp, "+timestamp+")");

    	if (stack != this.stack)
    	{
    		WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
    		return;
    	}
    	
    	// Received text reaches the listener with every field unchanged; nothing is stored here.
    	WtcClientListener listener = this.listener;
    	if (listener != null)
    	{
    		listener.onTextMessageReceived(this, sourceEndpointId, displayName,
    				channelId, destinationEndpointId, textMessage, timestamp);
    	}
    }
    
    
    /**
     * Takes the channel id already wrapped as a WtcInt32, as channelPropertiesSet does; the reply
     * arrives in one of the two onChannelPropertiesGet overloads.
     */
    protected Integer channelPropertiesGet(WtcInt32 channelId, WtcpStringList keys)
    {
		WtcStack stack = this.stack;
		
		return stack == null ? null : stack.sendChannelPropertiesGet(channelId, keys);
	}
    
    /**
     * Success with key/values and failure with an error code both go to
     * channelManager.onChannelPropertiesGet, told apart by overload; as with the other channel
     * replies the channel manager must already exist.
     */
    @Override
    protected void onChannelPropertiesGet(
        WtcStack stack,
        WtcpControlHeader controlHeader,
        int channelId,
        WtcpKeyValueList keyValues)
    {
        WtcLog.debug(TAG, "onChannelPropertiesGet(stack, " + controlHeader + 
            ", " + channelId + ", " +keyValues +")");
        
        if (stack != this.stack)
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
            
            return;
        }
        
        this.channelManager.onChannelPropertiesGet(
            this,
            this.listener,
            controlHeader,
            channelId,
            keyValues);
    }

    @Override
    protected void onChannelPropertiesGet(
        WtcStack stack,
        WtcpControlHeader controlHeader,
        int channelId,
        WtcpErrorCode errorCode)
    {    
        WtcLog.debug(TAG, "onChannelPropertiesGet(stack, " + controlHeader + 
            ", " + channelId + ", " + errorCode +")");
        
        if (stack != this.stack)
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
            
            return;
        }
        
        this.channelManager.onChannelPropertiesGet(
            this,
            this.listener,
            controlHeader,
            channelId,
            errorCode);        
    }
    
    public Integer channelPropertiesSet(WtcInt32 channelId, WtcpKeyValueList keyValues)
    {
		WtcStack stack = this.stack;
		
		return stack == null ? null : stack.sendChannelPropertiesSet(channelId, keyValues);
	}

    @Override
    protected void onChannelPropertiesSet(
        WtcStack stack,
        WtcpControlHeader controlHeader,
        int channelId,
        WtcpErrorCode errorCode)
    {
        WtcLog.debug(TAG, "onChannelPropertiesSet(stack, " + controlHeader + 
            ", " + channelId + ", " + errorCode +")");
        
        if (stack != this.stack)
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
            
            return;
        }
        
        this.channelManager.onChannelPropertiesSet(
            this,
            this.listener,
            controlHeader,
            channelId,
            errorCode);
    }
    
	/**
	 * endpointId is passed to the stack as given; the reply comes back in onEndpointPropertiesSet
	 * and goes straight to the listener.
	 */
	public Integer endpointPropertiesSet(WtcpKeyValueList keyValues, String endpointId)
	{
		WtcStack stack = this.stack;
		
		return stack == null ? null : stack.sendEndpointPropertiesSet(keyValues, endpointId);
	}
	
    @Override
    protected void onEndpointPropertiesSet(
        WtcStack stack,
        WtcpControlHeader controlHeader,
        WtcpErrorCode errorCode)
    {
        WtcLog.debug(TAG, "onEndpointPropertiesSet(stack, " + controlHeader + ", " + 
            errorCode + ")");
        
        if (stack != this.stack)
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
            
            return;
        }
        
        WtcClientListener listener = this.listener;
        if (listener != null)
        {
            listener.onEndpointPropertiesSet(
                this,
                controlHeader.getOpType(),
                controlHeader.transactionId,
                errorCode);
        }
    }
    
	/**
	 * Uses flagsInclude 64, and the overloads below then fill in flagsExclude 0, page size 0 and
	 * page number 0.
	 */
	public Integer endpointLookupChannel(int channelId, String searchString)
	{
		return endpointLookupChannel(channelId,
				64,
				searchString);
	}
	
	public Integer endpointLookupChannel(int channelId,
			int flagsInclude,
			String searchString)
	{
		return endpointLookupChannel(channelId, flagsInclude, 0, searchString);
	}

	public Integer endpointLookupChannel(int channelId, int flagsInclude, int flagsExclude, String searchString)
	{
		return endpointLookupChannel(
			channelId,
			flagsInclude,
			flagsExclude,
			(byte)0,
			(short)0,
			searchString);
	}
	
	public Integer endpointLookupChannel(
		int channelId,
		int flagsInclude,
		int flagsExclude,
		byte pageSize,
		short pageNumber,
		String searchString)
	{
                // Returns null without sending when an identical lookup is pending, when there is
                // no stack, or when the stack returns null. Duplicates are judged only on
                // channelId, flagsInclude and flagsExclude, so a lookup of channel 5 with flags 64
                // and 0 for "y" is suppressed while one for "x" on the same channel and flags is
                // still in flight, even though the search string and page differ.
                WtcLog.debug(TAG, "endpointLookupChannel(channelId=" + channelId 
                    + ", flagsInclude=" + flagsInclude 
                    + "flagsExclude=" + flagsExclude
                    + ", pageSize=" + pageSize
                    + ", pageNumber=" + pageNumber
                    + ", searchString=" + searchString + ")");

                Integer transactionId = null;
                
                // Only submit this lookup to the Gateway if the same lookup is not already 
                // in progress
                boolean canSubmit = true;
                for (Integer[] lookupData : mLookupsInProgress)
                {
                    // The Integer elements are unboxed for these comparisons, so entries match by
                    // value.
                    if ((lookupData[0] == channelId) &&
                        (lookupData[1] == flagsInclude) &&
                        (lookupData[2] == flagsExclude))
                    {
                        canSubmit = false;
                        break;
                    }
                }
                if (canSubmit)
                {
                    WtcStack stack = this.stack;
                    if (stack != null)
                    {
                        WtcInt32 wChannelId = WtcInt32.valueOf(channelId, true);
                        WtcInt32 wFlagsInclude = WtcInt32.valueOf(flagsInclude, false);
                        WtcInt32 wFlagsExclude = WtcInt32.valueOf(flagsExclude, false);
                        WtcInt8 wPageSize = new WtcInt8(pageSize);
                        WtcInt16 wPageNumber = new WtcInt16(pageNumber);

                        transactionId = stack.sendEndpointLookup(wChannelId, wFlagsInclude, wFlagsExclude,
                                wPageSize, wPageNumber, searchString);
                        if (transactionId != null)
                        {
                            // Only lookups the stack actually accepted are recorded, as
                            // {channelId, flagsInclude, flagsExclude, transactionId}. Index 3 is
                            // what onEndpointLookup matches against controlHeader.transactionId.
                            // Entries leave the list when that reply or its error arrives, or in
                            // clear().
                            mLookupsInProgress.add(new Integer[]
                            { channelId, flagsInclude, flagsExclude, transactionId });
                        }
                    }
                }
                return transactionId;
	}
        
	/**
	 * System lookups are channel lookups with channelId 0, so they share the duplicate screening
	 * with any channel 0 lookup.
	 */
	public Integer endpointLookupSystem(String searchString)
	{
		return endpointLookupChannel(0, searchString);
	}

	public Integer endpointLookupSystem(int flagsInclude, String searchString)
	{
		return endpointLookupChannel(0, flagsInclude, searchString);
	}

	public Integer endpointLookupSystem(int flagsInclude, int flagsExclude, String searchString)
	{
		return endpointLookupChannel(0, flagsInclude, flagsExclude, searchString);
	}

	public Integer endpointLookupSystem(
		int flagsInclude,
		int flagsExclude,
		byte pageSize,
		short pageNumber,
		String searchString)
	{
		return endpointLookupChannel(
				0,
				flagsInclude,
				flagsExclude,
				pageSize,
				pageNumber,
				searchString);
	}

    @Override
    protected void onEndpointLookup(
        WtcStack stack,
        WtcpControlHeader controlHeader,
        int channelId,
        short pageNumber,
        short numberOfPages,
        WtcpEndpointInfoList endpoints)
    {
        WtcLog.debug(TAG, "onEndpointLookup(stack, " + controlHeader + 
            ", " + channelId + ", " + pageNumber + ", " 
            + numberOfPages + ", " + endpoints + ")");
            
        // Removing the pending entry first lets the same lookup be sent again, even from inside
        // the listener callback below; the endpoint manager sees the results before the listener
        // does.
        if (stack == this.stack)
        {
            removeLookupInProgress(controlHeader.transactionId);
            this.endpointManager.onEndpointLookup(
                this,
                controlHeader,
                channelId,
                endpoints);
            
            WtcClientListener listener = this.listener;
            if (listener != null)
            {
                listener.onEndpointLookup(
                    this,
                    controlHeader.getOpType(),
                    controlHeader.transactionId,
                    channelId,
                    pageNumber,
                    numberOfPages,
                    endpoints);
            }
        }
        else
        {
            WtcLog.warn(
                TAG,
                "Got event for non-current stack; ignoring");
        }
    }
    
    @Override
    protected void onEndpointLookup(
        WtcStack stack,
        WtcpControlHeader controlHeader,
        int channelId,
        WtcpErrorCode errorCode)
    {
        WtcLog.debug(
            TAG,
            "onEndpointLookup(stack, "
            + controlHeader + ", "
            + errorCode + ")");
            
        if (stack != this.stack)
        {
            WtcLog.warn(
                TAG,
                "Got event for non-current stack; ignoring");
            
            return;
        }
        
        // The failed lookup is removed as well, so an error does not block later identical
        // lookups.
        removeLookupInProgress(controlHeader.transactionId);
        
        WtcClientListener listener = this.listener;
        if (listener != null)
        {
            listener.onEndpointLookupError(
                this,
                controlHeader.getOpType(),
                controlHeader.transactionId,
                channelId,
                errorCode);
        }
    }
    
    /**
     * Removes the lookup request for this transaction ID, so the same lookup can be sent again.
     */
    private void removeLookupInProgress(int transactionId)
    {
        // The loop walks a snapshot, so removing inside it does not disturb it; remove(Object)
        // compares arrays by identity and so removes exactly the matched entry. Only the first
        // entry with that transaction id goes, and an unknown id removes nothing.
        for (Integer[] lookupData : mLookupsInProgress)
        {
            if (lookupData[3].intValue() == transactionId)
            {
                mLookupsInProgress.remove(lookupData);
                break;
            }
        }
    }
    
	/**
	 * The two overloads differ only in how the keys are given; onCallOffer uses this String[] form
	 * with an empty array.
	 */
	public Integer endpointPropertiesGet(String endpointId, String[] keys)
	{
		WtcStack stack = this.stack;
		
		return stack == null ? null : stack.sendEndpointPropertiesGet(endpointId, keys);
	}
	
	public Integer endpointPropertiesGet(String endpointId, WtcpStringList keys)
	{
		WtcStack stack = this.stack;
		
		return stack == null ? null : stack.sendEndpointPropertiesGet(endpointId, keys);
	}

    @Override
    protected void onEndpointPropertiesGet(
        WtcStack stack,
        WtcpControlHeader controlHeader,
        WtcpEndpointProperties endpointProperties)
    {
        WtcLog.debug(TAG, "onEndpointPropertiesGet(stack, " + controlHeader +
            ", " + endpointProperties +")");
        
        if (stack != this.stack)
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
            
            return;
        }
        
        // The endpoint manager, which is handed the listener, gets the properties first, then the
        // data controller is updated; the listener itself is not called here, and dataController
        // must already be set.
        this.endpointManager.onEndpointProperties(
            this,
            this.listener,
            controlHeader,
            endpointProperties
            );

        dataController.updateEndpointProperties(endpointProperties);
    }
    
    @Override
    protected void onEndpointPropertiesGet(
        WtcStack stack,
        WtcpControlHeader controlHeader,
        WtcpErrorCode errorCode)
    {
        WtcLog.debug(TAG, "onEndpointPropertiesGet(stack, " + controlHeader +
            ", " + errorCode +")");
        
        if (stack != this.stack)
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
            
            return;
        }

        WtcClientListener listener = this.listener;
        if (listener != null)
        {
            listener.onEndpointPropertiesGetError(
                this,
                controlHeader.getOpType(),
                controlHeader.transactionId,
                errorCode);
        }
    }
    
    /**
     * The first argument to the stack is fixed at 1; only the filter string comes from the caller.
     */
    public Integer endpointPropertyFilterSet(String filter)
    {
        WtcStack stack = this.stack;
        
        return stack == null ? null : stack.sendEndpointPropertyFilterSet(
            1,
            filter);
    }
    
    @Override
    protected void onEndpointPropertyFilterSet(
        WtcStack stack,
        WtcpControlHeader controlHeader,
        WtcpErrorCode errorCode)
    {
        WtcLog.debug(TAG, "onEndpointPropertyFilterSet(stack, " + controlHeader + 
            ", " + errorCode + ")");
        
        if (stack != this.stack)
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
            
            return;
        }
        
        WtcClientListener listener = this.listener;
        if (listener != null)
        {
            listener.onEndpointPropertyFilterSet(
                this,
                controlHeader.getOpType(),
                controlHeader.transactionId,
                errorCode);
        }
    }
    
    /**
     * Unlike the other callbacks this one is public and returns a value to the calling stack: -1
     * for a stale stack, otherwise the listener's answer.
     */
    @Override
    public short onPingRequestRxTimeout(
        WtcStack stack,
        long timeoutMs,
        long elapsedMs,
        short lastPingRequestTxId)
    {
        WtcLog.debug(TAG, "onPingRequestRxTimeout(stack, timeoutMs=" + timeoutMs + ", elapsedMs=" + elapsedMs + ", lastPingRequestTxId=" + lastPingRequestTxId + ")");
        
        short result;
        
        if (stack != this.stack)
        {
            result = -1;

            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
        }
        else 
        {
            WtcClientListener listener = this.listener;
            if (listener != null)
            {
                result = listener.onPingRequestRxTimeout(
                    this,
                    timeoutMs,
                    elapsedMs,
                    lastPingRequestTxId);
            }
            else
            {
                // Return same previous lastPingRequestTxId
                result = lastPingRequestTxId;
            }
        }
        
        return result;
    }
    
    @Override
    protected void onPing(
        WtcStack stack,
        WtcpControlHeader controlHeader,
        short pingId)
    {
        WtcLog.debug(TAG, "onPing(stack, " + controlHeader + ", " + pingId + ")");
        
        if (stack != this.stack)
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
            
            return;
        }

        WtcClientListener listener = this.listener;
        if (listener != null)
        {
            listener.onPing(
                this,
                controlHeader.getOpType(),
                controlHeader.transactionId,
                pingId);
        }
    }
    
    /**
     * Returns null until onSetCredentials has built the phone line manager, and otherwise whatever
     * the manager's activate returns.
     */
    public Integer phoneLinesSetActive(String[] phoneLines)
    {
        WtcClientPhoneLineManager phoneLineManager = this.phoneLineManager;
        
        return phoneLineManager == null ? null : phoneLineManager.activate(phoneLines);
    }
    
    
    public Integer phoneLinesSetActive(WtcpStringList phoneLines)
    {
        WtcClientPhoneLineManager phoneLineManager = this.phoneLineManager;
        
        return phoneLineManager == null ? null : phoneLineManager.activate(phoneLines);
    }
    
    /**
     * Phone line replies go only to the phone line manager, which was given the listener when it
     * was built; without a manager they are dropped after logging.
     */
    @Override
    protected void onPhoneLinesSetActive(
        WtcStack stack,
        WtcpControlHeader controlHeader,
        WtcpErrorCode errorCode)
    {
        WtcLog.debug(TAG, "onPhoneLinesSetActive(stack, " + controlHeader + ", errorCode=" + errorCode + ")");
        
        if (stack != this.stack)
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
            
            return;
        }
        
        WtcClientPhoneLineManager phoneLineManager = this.phoneLineManager;
        if (phoneLineManager != null)
        {
            phoneLineManager.onPhoneLinesSetActive(controlHeader, errorCode);
        }
    }
    
    @Override
    protected void onPhoneLineStatus(
        WtcStack stack,
        WtcpControlHeader controlHeader,
        String phoneLine,
        WtcpErrorCode errorCode)
    {
        WtcLog.debug(TAG, "onPhoneLineStatus(stack, " + controlHeader + ", " + WtcString.quote(phoneLine) + ", " + errorCode + ")");
        
        if (stack != this.stack)
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
            
            return;
        }        

        WtcClientPhoneLineManager phoneLineManager = this.phoneLineManager;
        if (phoneLineManager != null)
        {
            phoneLineManager.onPhoneLineStatus(controlHeader, phoneLine, errorCode);
        }
    }
    
    /**
     * Readiness is tested on phoneLineManager; onSetCredentials assigns it together with
     * phoneCallManager, so both are null before the first credentials reply with a selected
     * profile and both are set after it.
     */
    public Integer callMake(byte callType, String source, String destination,
    		String destinationName)
    {
        WtcClientPhoneLineManager phoneLineManager = this.phoneLineManager;
        
        return phoneLineManager == null ? null :
        	phoneCallManager.call(callType, source, destination, destinationName);
    }
    
    @Override
    protected void onCallMake(
        WtcStack stack,
        WtcpControlHeader controlHeader,
        WtcpCallInfo call)
    {
        WtcLog.debug(TAG, "onCallMake(stack, " + controlHeader + ", " + call + ")");
        
        if (stack != this.stack)
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
            
            return;
        }        

        WtcClientPhoneCallManager phoneCallManager = this.phoneCallManager;
        if (phoneCallManager != null)
        {
            phoneCallManager.onCallMake(controlHeader, call);
        }
        // The data controller is updated even when there is no call manager yet, so it must be set
        // before call events arrive.
        dataController.processCallMake(call);
    }
    
    @Override
    protected void onCallProgress(
        WtcStack stack,
        WtcpControlHeader controlHeader,
        WtcpCallProgress callProgress)
    {
        WtcLog.debug(TAG, "onCallProgress(stack, " + controlHeader + ", " + callProgress + ")");
        
        if (stack != this.stack)
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
            
            return;
        }        

        WtcClientPhoneCallManager phoneCallManager = this.phoneCallManager;
        if (phoneCallManager != null)
        {
            phoneCallManager.onCallProgress(controlHeader, callProgress);
        }
        dataController.processCallProgress(callProgress);
    }
    
    @Override
    protected void onCallOffer(
        WtcStack stack,
        WtcpControlHeader controlHeader,
        WtcpCallOffer callOffer)
    {
        WtcLog.debug(TAG, "onCallOffer(stack, " + controlHeader + ", " + callOffer + ")");
        
        if (stack != this.stack)
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
            
            return;
        }        

        WtcClientPhoneCallManager phoneCallManager = this.phoneCallManager;
        if (phoneCallManager != null)
        {
            phoneCallManager.onCallOffer(controlHeader, callOffer);
        }
       
        // If the caller is an endpoint ("EP#<id>") that is not known yet,
        // request its properties from the server
        String remoteName = callOffer.fromName;
        // The length test guards substring(0, 3). For example fromName "EP#42" yields endpoint id
        // "42", fetched with an empty key list if the data controller does not know it; "EP" is
        // skipped, and "ep#7" also matches because the prefix test ignores case.
        if (remoteName.length() > 2) {
        	if(remoteName.substring(0, 3).equalsIgnoreCase("EP#"))
        	{
        		String endpointID = remoteName.substring(3, remoteName.length());
        		            			
        		if(dataController.getPersonByIdentifier(endpointID) == null)
        		{
        			this.endpointPropertiesGet(endpointID, new String[]{});
        		}
        	}
        }
        
        // processCallOffer runs right after the property request is sent, not after its reply,
        // which arrives later in onEndpointPropertiesGet.
        dataController.processCallOffer(callOffer);
    }
    
    public Integer callAnswer(int callId)
    {
        WtcClientPhoneLineManager phoneLineManager = this.phoneLineManager;
        
        return phoneLineManager == null ? null :
            phoneCallManager.answer(callId);
    }
    
    @Override
    protected void onCallAnswer(
        WtcStack stack,
        WtcpControlHeader controlHeader,
        WtcpCallAnswer callAnswer)
    {
        WtcLog.debug(TAG, "onCallAnswer(stack, " + controlHeader + ", " + callAnswer + ")");
        
        if (stack != this.stack)
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
            
            return;
        }        

        WtcClientPhoneCallManager phoneCallManager = this.phoneCallManager;
        if (phoneCallManager != null)
        {
            phoneCallManager.onCallAnswer(controlHeader, callAnswer);
        }
        dataController.processCallAnswered(callAnswer);
	
    }
    
    /**
     * Sends a hangup with a null argument straight through the stack, bypassing the call manager
     * and returning no transaction id; nothing happens when there is no stack.
     */
    public void sendCallHangup()
    {
    	if(this.stack != null)
    	{
    		this.stack.sendCallHangup(null);
    	}
    }
    
    public Integer callHangup(int callId)
    {
        WtcClientPhoneLineManager phoneLineManager = this.phoneLineManager;
        
        return phoneLineManager == null ? null :
        	phoneCallManager.hangup(callId);
    }
    
    @Override
    protected void onCallHangup(
        WtcStack stack,
        WtcpControlHeader controlHeader,
        WtcpCallHangup callHangup)
    {
        WtcLog.debug(TAG, "onCallHangup(stack, " + controlHeader + ", " + callHangup + ")");
        
        if (stack != this.stack)
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
            
            return;
        }        

        // Unlike make, progress, offer and answer, a hangup is not passed to the data controller.
        WtcClientPhoneCallManager phoneCallManager = this.phoneCallManager;
        if (phoneCallManager != null)
        {
            phoneCallManager.onCallHangup(controlHeader, callHangup);
        }
    }
    
    public Integer callDtmf(int callId, String digits)
    {
        WtcClientPhoneLineManager phoneLineManager = this.phoneLineManager;
        
        return phoneLineManager == null ? null :
            phoneCallManager.dtmf(callId, digits);
    }

    /**
     * DTMF reply without an error code; the null is cast to WtcpErrorCode to pick the error-code
     * overload of the call manager's onCallDtmf.
     */
    @Override
    protected void onCallDtmf(
        WtcStack stack,
        WtcpControlHeader controlHeader)
    {
        WtcLog.debug(TAG, "onCallDtmf(stack, " + controlHeader + ")");
        
        if (stack != this.stack)
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
            
            return;
        }        

        WtcClientPhoneCallManager phoneCallManager = this.phoneCallManager;
        if (phoneCallManager != null)
        {
            phoneCallManager.onCallDtmf(controlHeader, (WtcpErrorCode)null);
        }
    }
    
    @Override
    protected void onCallDtmf(
        WtcStack stack,
        WtcpControlHeader controlHeader,
        WtcpErrorCode errorCode)
    {
        WtcLog.debug(TAG, "onCallDtmf(stack, " + controlHeader + 
            ", " + errorCode + ")");
        
        if (stack != this.stack)
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
            
            return;
        }        
        
        WtcClientPhoneCallManager phoneCallManager = this.phoneCallManager;
        if (phoneCallManager != null)
        {
            phoneCallManager.onCallDtmf(controlHeader, errorCode);
        }
    }
    
    /**
     * Incoming DTMF digits, passed to the call manager's WtcpCallDtmf overload.
     */
    @Override
    protected void onCallDtmf(
        WtcStack stack,
        WtcpControlHeader controlHeader,
        WtcpCallDtmf callDtmf)
    {
        WtcLog.debug(TAG, "onCallDtmf(stack, " + controlHeader + 
            ", " + callDtmf + ")");
        
        if (stack != this.stack)
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
            
            return;
        }        
        
        WtcClientPhoneCallManager phoneCallManager = this.phoneCallManager;
        if (phoneCallManager != null)
        {
            phoneCallManager.onCallDtmf(controlHeader, callDtmf);
        }
    }
    
    public Integer callPushToTalk(int callId, boolean on)
    {
        WtcClientPhoneLineManager phoneLineManager = this.phoneLineManager;
        
        return phoneLineManager == null ? null :
            phoneCallManager.pushToTalk(callId, on);
    }
    
    @Override
    protected void onCallPushToTalkOn(
        WtcStack stack,
        WtcpControlHeader controlHeader,
        WtcInt32 callId,
        WtcpErrorCode errorCode)
    {
        WtcLog.debug(TAG, "onCallPushToTalkOn(stack, " + controlHeader + 
            ", " + callId + ", " + errorCode + ")");
        
        if (stack != this.stack)
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
            
            return;
        }

        WtcClientPhoneCallManager phoneCallManager = this.phoneCallManager;
        if (phoneCallManager != null)
        {
            phoneCallManager.onCallPushToTalkOn(controlHeader, callId, errorCode);
        }
    }
    
    @Override
    protected void onCallPushToTalkOff(
        WtcStack stack,
        WtcpControlHeader controlHeader,
        WtcInt32 callId,
        WtcpErrorCode errorCode)
    {
        WtcLog.debug(TAG, "onCallPushToTalkOff(stack, " + controlHeader + 
            ", " + callId + ", " + errorCode + ")");
        
        if (stack != this.stack)
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
            
            return;
        }

        WtcClientPhoneCallManager phoneCallManager = this.phoneCallManager;
        if (phoneCallManager != null)
        {
            phoneCallManager.onCallPushToTalkOff(controlHeader, callId, errorCode);
        }
    }
    
    /**
     * The version parameter shadows the version field; only the argument is sent to the stack.
     */
    public Integer getAddressBook(short version, String filter)
    {
        WtcStack stack = this.stack;
        
        return stack == null ? null : stack.sendAddressBookRequest(version, filter);
    }
    
    @Override
    protected void onAddressBook(
        WtcStack stack,
        WtcpControlHeader controlHeader,
        WtcInt16 version,
	WtcpErrorCode errorCode,
        WtcpAddressBookInfoList addressBookInfoList)
    {
        // addressBookInfoList.size() is read for the log before the stale-stack check, so the list
        // must be non-null even for events that are then ignored.
        WtcLog.debug(TAG, "onAddressBook(stack, " + controlHeader
            + ", " + version
            + ", " + errorCode
            + ", addressBookInfoList(" + addressBookInfoList.size() + ")=...)");
        
        if (stack != this.stack)
        {
            WtcLog.warn(TAG, "Got event for non-current stack; ignoring");
            
            return;
        }

        // The listener receives the fixed values 2 and -1 where other callbacks pass
        // controlHeader.getOpType() and controlHeader.transactionId.
        WtcClientListener listener = this.listener;
        if (listener != null)
        {
            listener.onAddressBook(
                this,
                2,
                -1,
                version,
                errorCode,
                addressBookInfoList);
        }
    }
    /**
     * Has no stack argument, so there is no stale-stack check; it only forwards to the listener.
     */
    @Override
    public void onCallMakeSent()
    {
        WtcClientListener listener = this.listener;
    	if (listener != null)
        {
    		listener.onCallMakeSent();
        }
    }
    /**
     * Hands the current stack to the microphone; before connect or after teardown that value is
     * null.
     */
    public void setMicrophoneListener()
    {
        this.microphone.setNonNullBufferListener(this.stack);
    }
    /**
     * Both analytics switches call the listener directly, so they need the listener that connect
     * set; after teardown or shutdown it is null.
     */
    @Override
    public void disableAnalytics()
    {
        this.listener.disableAnalytics();
    }

    @Override
    public void enableAnalytics()
    {
        this.listener.enableAnalytics();
    }

}
