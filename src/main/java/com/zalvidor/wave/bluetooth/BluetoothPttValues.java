package com.zalvidor.wave.bluetooth;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * Helper class for holding the default button values of the classic (SPP) Bluetooth PTT devices
 */
public class BluetoothPttValues {

    // device names supported, the defaults of WSDKPreferences' supported device list
    private static final String SAVOX_BTR_155 = "Savox BTR-155";
    private static final String SAVOX_BTR_1 = "Savox BTR-1";
    private static final String SAVOX_BTH_101 = "Savox BTH-101";
    private static final String SAVOX_BTH_1 = "Savox BTH-1";
    private static final String BLUCOMM = "Blucomm PTT";
    private static final String LMIC = "LMIC";

    // Values sent by the supported PTT buttons
    private static final byte[] PTT_PRESS = {
            '+', 'P', 'T', 'T', '=', 'P'
    };

    private static final byte[] PTT_RELEASE = {
            '+', 'P', 'T', 'T', '=', 'R'
    };

    /**
     * Both readers (SavoxPTTService and WaveBluetoothManager's ConnectedThread) compare their whole
     * 1024-byte read buffer, so the values are padded to that length.
     */
    private static final int READ_BUFFER_SIZE = 1024;

    private Map<String, byte[]> pressValues = new TreeMap<String, byte[]>();
    private Map<String, byte[]> releaseValues = new TreeMap<String, byte[]>();

    public BluetoothPttValues() {
        for (String name : new String[]{SAVOX_BTR_155, SAVOX_BTR_1, SAVOX_BTH_101, SAVOX_BTH_1, BLUCOMM, LMIC}) {
            pressValues.put(name, Arrays.copyOf(PTT_PRESS, READ_BUFFER_SIZE));
            releaseValues.put(name, Arrays.copyOf(PTT_RELEASE, READ_BUFFER_SIZE));
        }
    }

    /**
     * The getters return the live maps, as BluetoothLowEnergyPttValues does.
     */
    public Map<String, byte[]> getPressValues() {
        return pressValues;
    }

    public Map<String, byte[]> getReleaseValues() {
        return releaseValues;
    }
}
