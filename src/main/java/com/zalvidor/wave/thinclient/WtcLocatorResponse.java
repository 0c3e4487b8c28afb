/*
 * Parses one locator XML reply into public result fields and picks a branch by the root element's
 * tag name. An Errors root sets a cloud error code and text. A Grant root fills in the cloud
 * server, user id and token. A ServerResponse root builds the proxy list, or throws when its Error
 * attribute is nonzero. Any other root is rejected. isOK tests the proxy result and isCloudOK
 * tests the credential result, so callers must use the test that matches their request.
 */
package com.zalvidor.wave.thinclient;

import com.zalvidor.wave.thinclient.WtcLocatorException.WtcLocatorErrorException;
import com.zalvidor.wave.thinclient.WtcLocatorException.WtcLocatorResponseInvalidException;
import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.util.WtcString;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WtcLocatorResponse
{
    private static final String TAG = WtcLog.TAG(WtcLocator.class);


    /**
     * Starts as OK; only the branches below or the int constructor change it.
     */
    public int errorCode = WtcLocatorErrorCodes.OK;
    /**
     * Starts as an empty array, not null; only the ServerResponse branch replaces it.
     */
    public WtcProxyInfo[] proxyInfos = new WtcProxyInfo[0];
    
    
    public String cloudServer;
    public String cloudUserId;
    public String cloudPassword;
    public String cloudErrorText;


    public WtcLocatorResponse(Element element) throws WtcLocatorResponseInvalidException, WtcLocatorErrorException
    {
        if (element == null)
            throw new WtcLocatorResponseInvalidException("XML is null/empty", element);

        String tagName = element.getTagName();

        NodeList nodeList;
     
        
        if (tagName.equals("Errors")) //Error response from cloud locator
        {
            nodeList = element.getElementsByTagName("Code");
            if (nodeList != null)
            //Assign the error code
            {
            	// Reads the text of the first child of the first Code element. Only "1", "2" and
            	// "3" are mapped. Any other code leaves errorCode at OK, and isCloudOK still fails
            	// because the credential fields stay null.
            	String error = nodeList.item(0).getChildNodes().item(0).getNodeValue(); //Note, this is the messy way to do the element parsing.
                if(error != null)
                {
                	//Set the return error code for supported messages
                	if (error.equals("1")) 
                	{
                		errorCode = WtcLocatorErrorCodes.CloudLocatorCredentials;
                	}
                	else if (error.equals("3")) 
                	{
                		errorCode = WtcLocatorErrorCodes.CloudLocatorNoVoiceStackAccess;
                	}
                	else if (error.equals("2")) 
                	{
                		errorCode = WtcLocatorErrorCodes.CloudLocatorNoVoiceStackDefined;
                	}    
                }
            }
            nodeList = element.getElementsByTagName("Description");
            if (nodeList != null)
            //Assign the error text
            {
            	// firstText returns null when there is no Description element or it has no child,
            	// so cloudErrorText stays null.
            	String errorText = firstText(nodeList);
                if(errorText != null)
                {
                	cloudErrorText = errorText;
                }
            }
        }
        else if (tagName.equals("Grant")) //Successfull creds returned
        {
        	
           	NodeList cloudUri = element.getElementsByTagName("Uri");
           	NodeList cloudUserId = element.getElementsByTagName("UserId");
            NodeList cloudAccessToken = element.getElementsByTagName("AccessToken");
            if (cloudUri != null)
            //Assign the credentials
            {
            	// Each value is the text of the first matching element anywhere below Grant. The
            	// local NodeList named cloudUserId hides the field, which is why the next line
            	// uses this.
            	cloudServer =  cloudUri.item(0).getChildNodes().item(0).getNodeValue();
            	this.cloudUserId = cloudUserId.item(0).getChildNodes().item(0).getNodeValue();
            	cloudPassword = cloudAccessToken.item(0).getChildNodes().item(0).getNodeValue();
            }
        }
        else if (tagName.equals("ServerResponse")) //Locator proxy list response
        {
        	
            // Verify we have a valid ServerResponse XML string            
            String error = element.getAttribute("Error");
            
            // A missing or empty Error attribute is treated as a malformed reply, not as success.
            if (WtcString.isNullOrEmpty(error))
                throw new WtcLocatorResponseInvalidException("ServerResponse node has no \"Error\" attribute", element);
            
            // Non-numeric text makes Integer.parseInt throw NumberFormatException, which is not
            // one of the declared exceptions.
            errorCode = Integer.parseInt(error);
            if (errorCode != 0)
                throw new WtcLocatorErrorException(errorCode);

            // getElementsByTagName searches all descendants in document order, so nested Proxy
            // elements are included.
            nodeList = element.getElementsByTagName("Proxy");

            if (nodeList == null)
            {
                if (errorCode == 0)
                    throw new WtcLocatorResponseInvalidException("ServerResponse node has no \"Proxy\" child node(s)", element);

                this.proxyInfos = new WtcProxyInfo[0];
            }
            else
            {
                int proxyCount = nodeList.getLength();
                // One WtcProxyInfo is built per Proxy element. With no Proxy elements the array is
                // empty and isOK returns false.
                this.proxyInfos = new WtcProxyInfo[proxyCount];

                for (int i = 0; i < proxyCount; ++i)
                {
                    Node proxyNode = nodeList.item(i);
                    this.proxyInfos[i] = new WtcProxyInfo(proxyNode);
                }
            }
            
        }
        else 
             throw new WtcLocatorResponseInvalidException("XML root node name is not \"ServerResponse\"", element);
           
    }
    
    

    /**
     * Used by WtcLocatorCloud for timeout and missing-credential results. All cloud fields stay
     * null and proxyInfos stays empty.
     */
    public WtcLocatorResponse(int errorCode) {
    	this.errorCode = errorCode;
	}


	public boolean isOK()
    {
        // A successful Grant reply has no proxies, so it reports isOK false and isError true; use
        // isCloudOK for credential replies.
        return WtcLocatorErrorCodes.isOK(errorCode) && proxyInfos != null && proxyInfos.length > 0;
    }
	public boolean isCloudOK()
	{
		return WtcLocatorErrorCodes.isOK(errorCode) && this.cloudServer != null && this.cloudPassword != null && this.cloudUserId != null;
	}

    public boolean isError()
    {
        return !isOK();
    }

    private static String firstText(NodeList nodeList)
    {
        // Only the value of the first child node is returned, so text split across several child
        // nodes is cut short.
        if (nodeList == null || nodeList.getLength() == 0 || nodeList.item(0).getFirstChild() == null)
            return null;
        return nodeList.item(0).getFirstChild().getNodeValue();
    }

    public String toString()
    {
        // The cloud fields are left out, so this output shows only the error code and the proxy
        // list.
        return "WtcLocatorResponse [errorCode=" + WtcLocatorErrorCodes.toString(errorCode) + ", proxyInfos=" + WtcProxyInfo.toString(proxyInfos) + "]";
    }
}
