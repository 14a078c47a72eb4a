/*
 * Holds one key and one object, and writes them as a single Pair element that records each value's
 * class name and toString text. The public tags define that format. Text is produced only for
 * objects of eight boxed-primitive or String types.
 */
package com.sonyericsson.android.ambienttime.util;

/**
 * Pairterms.
 * Not Tread.
 * @param <T> use key
 * @param <S> use object
 */
public class Pair<T, S> {

    public T _key;
    public S _object;

    public static final String PAIR_ST_TAG = "<Pair ";
    public static final String KEY_TYPE_TAG = "key_type=";
    public static final String KEY_VALUE_TAG = "key_value=";
    public static final String OBJECT_TYPE_TAG = "object_type=";
    public static final String OBJECT_VALUE_TAG = "object_value=";
    public static final String PAIR_ED_TAG = "/>\n";

    /**
     * constructor.
     */
    protected Pair() {

    }

    /**
     * constructor.
     * @param key key
     * @param object data
     */
    public Pair(T key, S object) {
        _key = key;
        _object = object;
    }

    /**
     * Serialize.
     * @return Serialize String
     */
    public String serialize() {
        String data = "";
        // Only the object's class is checked, and a null object or key throws
        // NullPointerException. Example: key 3, object "abc" gives <Pair
        // key_type=java.lang.Integer key_value=3 object_type=java.lang.String object_value=abc/>
        // then a newline.
        if (checkSerialize(_object.getClass())) {
            data = PAIR_ST_TAG;
            data += KEY_TYPE_TAG + _key.getClass().getName();
            data += " " + KEY_VALUE_TAG + _key.toString();
            data += " " + OBJECT_TYPE_TAG + _object.getClass().getName();
            data += " " + OBJECT_VALUE_TAG + _object.toString();
            data += PAIR_ED_TAG;
        }
        return data;
    }

    private static boolean checkSerialize(Class<?> cl) {
        boolean isRet = false;
        if (cl == String.class || cl == Integer.class || cl == Long.class
            || cl == Float.class || cl == Double.class || cl == Byte.class
            || cl == Short.class || cl == Boolean.class) {
            isRet = true;
        }
        return isRet;
    }

}
