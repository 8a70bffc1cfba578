/*
 * Turns each byte into two lower-case hex characters, high half first, so the output is always
 * twice the input's length.
 */
package com.fenranex.aconyx.mcf.network;

/**
 * Encodes bytes as lower-case hexadecimal characters.
 */
public class Hex {

    private static final char[] DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
            'e', 'f'};

    public static char[] encodeHex(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0, j = 0; i < data.length; i++) {
            // Masking before shifting drops sign extension, so byte 0xA7 gives index 0xA ('a'),
            // never a negative index.
            out[j++] = DIGITS[(0xF0 & data[i]) >>> 4];
            out[j++] = DIGITS[0x0F & data[i]];
        }
        return out;
    }
}
