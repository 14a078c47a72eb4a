/*
 * Keeps an ordered list of key/object pairs, found by linear scan, and converts the whole list to
 * and from an XML-like text. serialize wraps each pair's own serialize output in a header and
 * PairArray tags. perseSet clears the list, then calls parseSetPair once per Pair element; each
 * call returns the text that starts at the next element. Parsed values are rebuilt from their
 * recorded class name and text, and kept only when they match the key and object classes given to
 * the public constructor.
 */
package com.sonyericsson.android.ambienttime.util;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

/**
 * Array.
 * Not Thread.
 * @param <T> use key
 * @param <S> use object
 */
public class PairArray<T, S> {
    private static final String CLASS_NAME = "PairArray";
    private static final String HEADER = "<?xml verion='1.0' encoding='utf-8'?>\n";
    private static final String PAIR_ARRAY_ST_TAG = "<PairArray>\n";
    private static final String PAIR_ARRAY_ED_TAG = "</PairArray>\n";

    /**
     * Insertion order is kept and duplicate keys are allowed; every lookup acts on the first
     * match.
     */
    private ArrayList<Pair<T, S>> _values;
    /**
     * Both classes are read only while parsing; the protected constructor leaves them null, so
     * perseSet on such an instance fails inside its try and returns false.
     */
    private Class<T> _keyClass;
    private Class<S> _objectClass;

    /**
     * constructor.
     */
    protected PairArray() {
        init();
    }

    /**
     * constructor.
     * @param keyclass key type
     * @param objectclass object type
     */
    public PairArray(Class<T> keyclass, Class<S> objectclass) {
        this();
        _keyClass = keyclass;
        _objectClass = objectclass;
    }

    /**
     * init.
     */
    protected void init() {
        _values = new ArrayList<Pair<T, S>>();
    }

    /**
     * getObject.
     * @param key key
     * @return object
     */
    public S getObject(T key) {
        S object = null;
        int count = _values.size();
        try {
            for (int i = 0; i < count; i++) {
                Pair<T, S> pair = _values.get(i);
                // The == test matches two null keys, and equals covers the rest.
                if (pair._key == key || (pair._key != null && pair._key.equals(key))) {
                    object = pair._object;
                    break;
                }
            }
        } catch (Exception ex) {
            Common.traceException(CLASS_NAME, ex);
        }
        return object;
    }

    /**
     * getObject.
     * @param key key
     * @param defret default data
     * @return object
     */
    public S getObject(T key, S defret) {
        // A key stored with a null object also yields defret, the same as a missing key.
        S ret = getObject(key);
        if (null == ret) {
            ret = defret;
        }
        return ret;
    }

    /**
     * hasKey.
     * @param key key
     * @return true:has false:hasnot
     */
    public boolean hasKey(T key) {
        boolean hasKey = false;
        int count = _values.size();
        try {
            for (int i = 0; i < count; i++) {
                Pair<T, S> pair = _values.get(i);
                if (pair._key == key || (pair._key != null && pair._key.equals(key))) {
                    hasKey = true;
                    break;
                }
            }
        } catch (Exception ex) {
            Common.traceException(CLASS_NAME, ex);
        }
        return hasKey;
    }

    /**
     * add.
     * @param key key
     * @param object data
     */
    public void add(T key, S object) {
        // Appends without checking for the key, so a second add with the same key stays hidden
        // behind the first for lookups.
        _values.add(new Pair<T, S>(key, object));
    }

    /**
     * remove.
     * @param key key
     */
    public void remove(T key) {
        int count = _values.size();
        try {
            for (int i = 0; i < count; i++) {
                Pair<T, S> pair = _values.get(i);
                if (pair._key == key || (pair._key != null && pair._key.equals(key))) {
                    // Only the first matching pair is removed; later duplicates stay.
                    _values.remove(i);
                    break;
                }
            }
        } catch (Exception ex) {
            Common.traceException(CLASS_NAME, ex);
        }
    }

    /**
     * removeAll clear.
     */
    public void removeAll() {
        _values.clear();
    }

    /**
     * size.
     * @return array count
     */
    public int size() {
        return _values.size();
    }

    /**
     * get.
     * @param idx index
     * @return element
     */
    public Pair<T, S> get(int idx) {
        return _values.get(idx);
    }

    /**
     * replace.
     * @param key key
     * @param object data
     */
    public void replace(T key, S object) {
        // Updates the object of the first matching pair in place; a new key is appended at the
        // end.
        if (hasKey(key)) {
            int count = _values.size();
            try {
                for (int i = 0; i < count; i++) {
                    Pair<T, S> pair = _values.get(i);
                    if (pair._key == key || (pair._key != null && pair._key.equals(key))) {
                        pair._object = object;
                        break;
                    }
                }
            } catch (Exception ex) {
                Common.traceException(CLASS_NAME, ex);
            }
        } else {
            add(key, object);
        }
    }

    /**
     * serialize.
     * @return seialize string
     */
    public String serialize() {
        // Pairs whose object type Pair does not support serialize to an empty string, so they are
        // dropped from the output.
        String data = HEADER + PAIR_ARRAY_ST_TAG;
        int count = _values.size();
        for (int i = 0; i < count; i++) {
            Pair<T, S> pair = _values.get(i);
            data += pair.serialize();
        }
        data += PAIR_ARRAY_ED_TAG;
        return data;
    }

    /**
     * peerse.
     * @param data xml data
     * @return success
     */
    public boolean perseSet(String data) {
        boolean ret = false;
        // The list is cleared before parsing, so on any failure it is left empty, not partly
        // filled.
        this.removeAll();
        int index = data.indexOf(PAIR_ARRAY_ST_TAG);
        if (0 <= index) {
            try {
                String nextdata = data.substring(index + PAIR_ARRAY_ST_TAG.length());
                do {
                    nextdata = parseSetPair(nextdata);
                } while (null != nextdata);
                ret = true;
            } catch (Exception ex) {
                Common.traceException(CLASS_NAME, ex);
                this.removeAll();
            }
        }
        return ret;
    }

    /**
     * These must match the tags in Pair exactly, or text written by serialize will not parse back.
     */
    private static final String PAIR_ST_TAG = "<Pair ";
    private static final String KEY_TYPE_TAG = "key_type=";
    private static final String KEY_VALUE_TAG = "key_value=";
    private static final String OBJECT_TYPE_TAG = "object_type=";
    private static final String OBJECT_VALUE_TAG = "object_value=";
    private static final String PAIR_ED_TAG = "/>\n";

    private String parseSetPair(String data) throws Exception {
        String ret = null;
        int index = data.indexOf(PAIR_ST_TAG);
        if (0 <= index) {
            // The rest of the text, from the next Pair tag on, becomes the return value; when
            // there is none, null ends the loop in perseSet.
            int nextIndex = data.indexOf(PAIR_ST_TAG, index + PAIR_ST_TAG.length());
            if (0 <= nextIndex) {
                ret = data.substring(data.indexOf(PAIR_ST_TAG, index + PAIR_ST_TAG.length()));
            }
            index = data.indexOf(KEY_TYPE_TAG, index);
            nextIndex = data.indexOf(KEY_VALUE_TAG, index);
            // Each field runs from the end of its tag name to one character before the next tag
            // name, dropping the separating space. Values are written raw, so a value holding a
            // later tag name splits at that point.
            String keyType = data.substring(index + KEY_TYPE_TAG.length(), nextIndex - 1);

            index = nextIndex;
            nextIndex = data.indexOf(OBJECT_TYPE_TAG, index);
            String keyString = data.substring(index + KEY_VALUE_TAG.length(), nextIndex - 1);

            index = nextIndex;
            nextIndex = data.indexOf(OBJECT_VALUE_TAG, index);
            String objectType = data.substring(index + OBJECT_TYPE_TAG.length(), nextIndex - 1);

            index = nextIndex;
            nextIndex = data.indexOf(PAIR_ED_TAG, index);
            // No trailing space comes before "/>", so the object text ends exactly at the end tag.
            String objectString = data.substring(index + OBJECT_VALUE_TAG.length(), nextIndex);

            T keyValue = getParsePairT(keyType, keyString);
            S objectValue = getParsePairS(objectType, objectString);
            // A pair whose key could not be rebuilt is skipped, but a pair with a null object is
            // still added.
            if (null != keyValue) {
                this.add(keyValue, objectValue);
            }
        }
        return ret;
    }

    /**
     * The recorded key type must equal the key class exactly, or the result is null. Class.forName
     * and the value conversion throw on an unknown class, an unsupported type or unparsable text,
     * and perseSet then clears the list and returns false.
     */
    private T getParsePairT(String type, String value) throws Exception {
        T keyValue = null;
        Class<?> keyClass = Class.forName(type);
        Object keyObj = getClassTypeObject(type, value);
        Constructor<?>[] constructors = _keyClass.getConstructors();
        if (_keyClass.equals(keyClass)) {
            keyValue = _keyClass.cast(keyObj);
            int count = constructors.length;
            boolean isOk = false;
            for (int i = 0; i < count; i++) {
                try {
                    // Each public constructor of the key class is tried with the parsed value, and
                    // the first that accepts it builds the key. For Integer, one taking int
                    // accepts an Integer argument after unboxing.
                    keyValue = (T) constructors[i].newInstance(keyValue);
                    isOk = true;
                    break;
                } catch (Exception e) {
                    // try the next constructor
                }
            }
            // If no constructor accepts the value, the key is null and parseSetPair skips the
            // pair.
            if (!isOk) {
                keyValue = null;
            }
        }
        return keyValue;

    }

    /**
     * Unlike the key, the object may be of the declared object class or any subclass, and its
     * constructors come from the recorded class.
     */
    private S getParsePairS(String type, String value) throws Exception {
        S keyValue = null;
        Class<?> keyClass = Class.forName(type);
        Object keyObj = getClassTypeObject(type, value);
        Constructor<?>[] constructors = keyClass.getConstructors();
        try {
            // asSubclass throws ClassCastException for an unrelated type. The catch below logs it
            // and returns null, so the pair is kept with a null object and parsing goes on.
            if (_objectClass.equals(keyClass) || keyClass.asSubclass(_objectClass).equals(keyClass)) {
                int count = constructors.length;
                boolean isOk = false;
                for (int i = 0; i < count; i++) {
                    try {
                        keyValue = (S) constructors[i].newInstance(keyObj);
                        isOk = true;
                        break;
                    } catch (Exception e) {
                        // try the next constructor
                    }
                }
                if (!isOk) {
                    keyValue = null;
                }
            }
        } catch (Exception ex) {
            Common.traceException(CLASS_NAME, ex);
        }
        return keyValue;
    }

    /**
     * Converts text by the wrapper's valueOf for each of the eight types Pair writes. For Integer,
     * "42" gives 42, while "4x" throws NumberFormatException to the caller.
     */
    private Object getClassTypeObject(String type, String value) throws Exception {
        Object retValue;

        Class<?> typeClass = Class.forName(type);
        if (typeClass.equals(String.class)) {
            retValue = String.valueOf(value);
        } else if (typeClass.equals(Integer.class)) {
            retValue = Integer.valueOf(value);
        } else if (typeClass.equals(Long.class)) {
            retValue = Long.valueOf(value);
        } else if (typeClass.equals(Float.class)) {
            retValue = Float.valueOf(value);
        } else if (typeClass.equals(Double.class)) {
            retValue = Double.valueOf(value);
        } else if (typeClass.equals(Byte.class)) {
            retValue = Byte.valueOf(value);
        } else if (typeClass.equals(Short.class)) {
            retValue = Short.valueOf(value);
        } else if (typeClass.equals(Boolean.class)) {
            retValue = Boolean.valueOf(value);
        } else {
            // Any other type is rejected with ClassCastException, which goes up through the
            // getParsePair methods.
            ClassCastException cce = new ClassCastException();
            cce.setStackTrace(cce.fillInStackTrace().getStackTrace());
            throw (cce);
        }
        return retValue;
    }
}
