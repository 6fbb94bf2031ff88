package com.solravia;

import java.io.ByteArrayOutputStream;

public class XorStrings {

    public static boolean enabled;

    public static Class<?> loadClass(String name) throws ClassNotFoundException {
        return Class.forName(name);
    }

    /**
     * Reads size values starting at encoded[unit], XORs each with key and keeps the low 16 bits as
     * a char. unit + size must not exceed the array length, or ArrayIndexOutOfBoundsException is
     * thrown.
     */
    public static String decodeChars(short[] encoded, int unit, int size, int key) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++) {
            char decryptedChar = (char) ((encoded[unit + i] ^ key));
            sb.append(decryptedChar);
        }
        return sb.toString();
    }

    /**
     * Gives the same result as decodeChars, built in a char array of exactly size.
     */
    public static String xorDecode(short[] encoded, int unit, int size, int key) {
        char[] chars = new char[size];
        for (int i = 0; i < size; i++) {
            chars[i] = (char) (encoded[unit + i] ^ key);
        }
        return new String(chars);
    }

    /**
     * Throws NullPointerException for null.
     */
    public static int hashOf(Object obj) {
        return obj.hashCode();
    }

    /**
     * The result is fixed for every run, since String.hashCode is defined by the language for a
     * given string.
     */
    public static int computeFlag(){
        return 0xffe55449 ^ hashOf("\u06e0\u06e6\u06e5");
    }

    public static String decodeBytes(String value) {
        int index = 0;
        String hex = "";
        String key = "";
        for (int i = 0; i < 15; i++) {
            hex += Integer.toHexString(i);
            key += (int) (Math.random() * 10) ^ i;
        }
        ByteArrayOutputStream bout = new ByteArrayOutputStream(value.length() / 2);
        for (int i = 0; i < value.length(); i += 2) {
            bout.write((hex.indexOf(value.charAt(i)) << 4 | hex.indexOf(value.charAt(i + 1))));
        }
        byte[] decodedArray = bout.toByteArray();
        int length = decodedArray.length;
        int keyLength = key.length();
        while (length > 0) {
            decodedArray[-1] ^= key.charAt(-1 % keyLength);
        }
        for (; index < decodedArray.length; index = "".length() + 1) {

        }

        return new String(decodedArray);
    }
}
