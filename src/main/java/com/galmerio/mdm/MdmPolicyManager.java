/*
 * Forwards a request to assign an app, given by package name and intent name, to the binder
 * service registered as "mdm_policy", for the user this process runs as. The service proxy is
 * looked up on first use and cached in a field.
 */
package com.galmerio.mdm;

import android.content.ComponentName;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.util.Log;

public class MdmPolicyManager {

    private IMdmPolicyManager mIMdmPolicyManager;
    private final int MDM_API_VERSION = 10;

    /**
     * If the lookup yields no proxy, the field stays null, so the next call looks the service up
     * again.
     */
    private IMdmPolicyManager getMdmPolicyManager(){
        if(mIMdmPolicyManager == null){
            IBinder b = ServiceManager.getService("mdm_policy");
            mIMdmPolicyManager = IMdmPolicyManager.Stub.asInterface(b);
        }
        return mIMdmPolicyManager;
    }

    /**
     * Returns false when packageName or intentName is null, the policy service is absent or the
     * remote call fails; applies to the calling user.
     */
    public boolean setAssignePttApp(ComponentName adminReceiver, String packageName, String intentName) {
        if (packageName != null && intentName != null) {
            try {
                IMdmPolicyManager manager = getMdmPolicyManager();
                if (manager == null) {
                    return false;
                }
                // UserHandle.myUserId() scopes the assignment to the user this process runs as.
                return manager.setAssignePttApp(adminReceiver,packageName, intentName, UserHandle.myUserId());
            } catch (RemoteException e) {
                Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
            }
        }
        return false;
    }
}
