// Stand-in for com.google.android.gms.wearable.DataMap (Wearable data layer): string, boolean and DataMap-list
// values by key, written to and read from bytes.
package com.google.android.gms.wearable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The library's DataMap also holds ints, longs, floats, doubles, byte arrays, string arrays,
 * nested DataMaps and Assets; this stub keeps only strings, booleans and DataMap lists.
 */
public class DataMap {

    private static final int TYPE_NULL = 0;
    private static final int TYPE_STRING = 1;
    private static final int TYPE_BOOLEAN = 2;
    private static final int TYPE_DATAMAP_LIST = 3;

    private final Map<String, Object> mValues = new LinkedHashMap<String, Object>();

    public void putString(String key, String value) {
        mValues.put(key, value);
    }

    public String getString(String key) {
        Object value = mValues.get(key);
        return value instanceof String ? (String) value : null;
    }

    public void putBoolean(String key, boolean value) {
        mValues.put(key, value);
    }

    public boolean getBoolean(String key) {
        Object value = mValues.get(key);
        return value instanceof Boolean && (Boolean) value;
    }

    public void putDataMapArrayList(String key, ArrayList<DataMap> value) {
        mValues.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public ArrayList<DataMap> getDataMapArrayList(String key) {
        Object value = mValues.get(key);
        return value instanceof ArrayList ? (ArrayList<DataMap>) value : null;
    }

    /**
     * The bytes come from DataOutputStream, not the library's own encoding, so only this stub's
     * fromByteArray can read them; writeUTF also caps each key and string at 65535 encoded bytes,
     * and a longer one ends in IllegalStateException.
     */
    public byte[] toByteArray() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            write(new DataOutputStream(bytes));
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static DataMap fromByteArray(byte[] bytes) {
        try {
            return read(new DataInputStream(new ByteArrayInputStream(bytes)));
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to convert data", e);
        }
    }

    @SuppressWarnings("unchecked")
    private void write(DataOutputStream out) throws IOException {
        out.writeInt(mValues.size());
        for (Map.Entry<String, Object> entry : mValues.entrySet()) {
            out.writeUTF(entry.getKey());
            Object value = entry.getValue();
            if (value instanceof String) {
                out.writeByte(TYPE_STRING);
                out.writeUTF((String) value);
            } else if (value instanceof Boolean) {
                out.writeByte(TYPE_BOOLEAN);
                out.writeBoolean((Boolean) value);
            } else if (value instanceof ArrayList) {
                ArrayList<DataMap> list = (ArrayList<DataMap>) value;
                out.writeByte(TYPE_DATAMAP_LIST);
                out.writeInt(list.size());
                for (DataMap map : list) {
                    map.write(out);
                }
            } else {
                out.writeByte(TYPE_NULL);
            }
        }
    }

    private static DataMap read(DataInputStream in) throws IOException {
        DataMap map = new DataMap();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            int type = in.readByte();
            if (type == TYPE_STRING) {
                map.mValues.put(key, in.readUTF());
            } else if (type == TYPE_BOOLEAN) {
                map.mValues.put(key, in.readBoolean());
            } else if (type == TYPE_DATAMAP_LIST) {
                int size = in.readInt();
                ArrayList<DataMap> list = new ArrayList<DataMap>(size);
                for (int j = 0; j < size; j++) {
                    list.add(read(in));
                }
                map.mValues.put(key, list);
            } else if (type == TYPE_NULL) {
                map.mValues.put(key, null);
            } else {
                throw new IOException("unknown type " + type);
            }
        }
        return map;
    }

    @Override
    public String toString() {
        return mValues.toString();
    }
}
