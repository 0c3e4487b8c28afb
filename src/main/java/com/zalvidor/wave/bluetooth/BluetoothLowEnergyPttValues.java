package com.zalvidor.wave.bluetooth;

import java.util.Map;
import java.util.TreeMap;

/**
 * Helper class for holding values used by the WAVE in Bluetooth Low Energy connections with paired devices
 */
public class BluetoothLowEnergyPttValues {

    // Descriptor values of Low Energy supported bluetooth devices
    private final static String PRYME_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Both descriptor constants hold the same UUID string.
     */
    private final static String MILICOM_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";

    // Service values of Low Energy supported bluetooth devices
    private final static String PRYME_SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";
    /**
     * Written in upper case, unlike the others. UUID.fromString accepts either case.
     */
    private final static String MILICOM_SERVICE = "0000FFFF-0000-1000-8000-00805F9B34FB";

    // device names supported
    private static final String PTT_Z = "PTT-Z";
    private static final String MILICOM = "Milicom PTT Button";
    private static final String PRYME_BLUE = "PTT-600-AZ";

    // keys to append to the prefs to check if there are values already associated with it
    private static final String SERVICE = "_SERVICE";
    private static final String CHARACTERISTIC = "_CHARACTERISTIC";
    private static final String DESCRIPTOR = "_DESCRIPTOR";

    // Values for the supported PTT buttons
    private static final byte[] PRYME_PRESS = {
            0x01
    };

    private static final byte[] PRYME_RELEASE = {
            0x0
    };

    private static final byte[] MILICOM_PRESS = {
            0x31
    };

    private static final byte[] MILICOM_RELEASE = {
            0x30
    };

    /**
     * Keyed by exact device name, the same names that writeInitialPreferences looks up. The UUID
     * maps below use name plus suffix instead.
     */
    private Map<String, byte[]> pressValues = new TreeMap<String, byte[]>();
    private Map<String, byte[]> releaseValues = new TreeMap<String, byte[]>();
    // uuid associated with each press and release values
    private Map<String, String> serviceIds = new TreeMap<String, String>();
    private Map<String, String> characterisiticIds = new TreeMap<String, String>();
    private Map<String, String> descriptorIds = new TreeMap<String, String>();

    /**
     * Each instance builds its own maps, and the populate steps do not depend on each other's
     * order.
     */
    public BluetoothLowEnergyPttValues() {
        populatePressValues();
        populateReleaseValues();
        populateUUIDs();
    }

    /**
     * Map to hold the press values to associate with each device
     **/
    private void populatePressValues() {
        // PTT_Z and PRYME_BLUE share the same array instances, so changing one device's bytes
        // changes both.
        pressValues.put(PTT_Z, PRYME_PRESS);
        pressValues.put(MILICOM, MILICOM_PRESS);
        pressValues.put(PRYME_BLUE, PRYME_PRESS);
    }

    /**
     * Map to hold the release values to associate with each device
     **/
    private void populateReleaseValues() {
        releaseValues.put(PTT_Z, PRYME_RELEASE);
        releaseValues.put(MILICOM, MILICOM_RELEASE);
        releaseValues.put(PRYME_BLUE, PRYME_RELEASE);
    }

    /**
     * The getters return the live maps, so changes made by a caller show up in this instance.
     */
    public Map<String, byte[]> getPressValues() {
        return pressValues;
    }

    public Map<String, byte[]> getReleaseValues() {
        return releaseValues;
    }

    public Map<String, String> getServiceIds() {
        return serviceIds;
    }

    public Map<String, String> getCharacterisiticIds() {
        return characterisiticIds;
    }

    public Map<String, String> getDescriptorIds() {
        return descriptorIds;
    }

    /**
     * Map to hold the UUIDs to associate with each device
     **/
    private void populateUUIDs() {
        serviceIds.put(PTT_Z
                + SERVICE, PRYME_SERVICE);
        descriptorIds.put(PTT_Z
                + DESCRIPTOR, PRYME_DESCRIPTOR);
        serviceIds.put(PRYME_BLUE
                + SERVICE, PRYME_SERVICE);
        descriptorIds.put(PRYME_BLUE
                + DESCRIPTOR, PRYME_DESCRIPTOR);
        serviceIds.put(MILICOM
                + SERVICE, MILICOM_SERVICE);
        descriptorIds.put(MILICOM
                + DESCRIPTOR, MILICOM_DESCRIPTOR);
    }
}
