/*
 * Checks that WSDKPreferences keeps the password encrypted in the user preferences file while its
 * getters return the plain values. It also checks that losing the stored key makes the old
 * password unreadable. Finally, a password stored in plain text is returned as is and rewritten in
 * encrypted form when it is first read.
 */
package com.zalvidor.wave.thinclient.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WSDKPreferencesCredentialsTest {

    @Test
    public void credentialsAreStoredEncryptedAndReadBack() {
        Context context = RuntimeEnvironment.getApplication();
        WSDKPreferences preferences = new WSDKPreferences(context);

        preferences.setUsername("alice");
        preferences.setPassword("s3cret pass");
        preferences.setServer("127.0.0.1:4502");

        String stored = context.getSharedPreferences(WSDKPreferences.FILE_NAME_USER, Context.MODE_PRIVATE)
                .getString("pref_user_password", null);
        // Only the absence of the secret text is asserted; the stored format itself is not.
        assertFalse(stored.contains("s3cret"));

        WSDKPreferences reread = new WSDKPreferences(context);
        assertEquals("alice", reread.getUsername());
        assertEquals("s3cret pass", reread.getPassword());
        assertEquals("127.0.0.1:4502", reread.getServer());

        // another copy of the app, with its own key, cannot read them
        context.getSharedPreferences("pref_file_credentials_key", Context.MODE_PRIVATE).edit().clear().commit();
        // Once pref_file_credentials_key is cleared, a new instance works without the old key and
        // does not get the original password back.
        assertNotEquals("s3cret pass", new WSDKPreferences(context).getPassword());
    }

    @Test
    public void aValueStoredBeforeEncryptionIsReadAsIsAndThenEncrypted() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(WSDKPreferences.FILE_NAME_USER, Context.MODE_PRIVATE).edit()
                .putString("pref_user_password", "plain").commit();
        WSDKPreferences preferences = new WSDKPreferences(context);

        assertEquals("plain", preferences.getPassword());
        String stored = context.getSharedPreferences(WSDKPreferences.FILE_NAME_USER, Context.MODE_PRIVATE)
                .getString("pref_user_password", null);
        // The first getPassword has already rewritten the stored value, yet a second read still
        // returns the plain text.
        assertFalse(stored.equals("plain"));
        assertEquals("plain", preferences.getPassword());
    }
}
