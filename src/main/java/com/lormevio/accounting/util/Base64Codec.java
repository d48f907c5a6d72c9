/*
 * Converts between raw bytes and standard Base64 text using the alphabet A–Z, a–z, 0–9, '+', '/'
 * with '=' padding. decode skips spaces, tabs and line breaks, counts trailing '=' and packs each
 * four symbols into three bytes, returning null as soon as it meets any other character. encode
 * turns each three input bytes into four symbols, breaks lines after every 76 symbols, pads the
 * last group and builds a String in the requested charset.
 */
package com.lormevio.accounting.util;

import java.io.UnsupportedEncodingException;

public final class Base64Codec {

    /**
     * A symbol's index here is its 6-bit value, and the offsets used in decode follow the same
     * order.
     */
    private final static byte[] ALPHABET = { (byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D',
            (byte) 'E', (byte) 'F', (byte) 'G', (byte) 'H', (byte) 'I', (byte) 'J', (byte) 'K',
            (byte) 'L', (byte) 'M', (byte) 'N', (byte) 'O', (byte) 'P', (byte) 'Q', (byte) 'R',
            (byte) 'S', (byte) 'T', (byte) 'U', (byte) 'V', (byte) 'W', (byte) 'X', (byte) 'Y',
            (byte) 'Z', (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f',
            (byte) 'g', (byte) 'h', (byte) 'i', (byte) 'j', (byte) 'k', (byte) 'l', (byte) 'm',
            (byte) 'n', (byte) 'o', (byte) 'p', (byte) 'q', (byte) 'r', (byte) 's', (byte) 't',
            (byte) 'u', (byte) 'v', (byte) 'w', (byte) 'x', (byte) 'y', (byte) 'z', (byte) '0',
            (byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7',
            (byte) '8', (byte) '9', (byte) '+', (byte) '/' };
    
    private Base64Codec() {
    
    }
    
    public static byte[] decode(byte[] data) {
        return decode(data, data.length);
    }
    
    public static byte[] decode(byte[] data, int length) {
        // Upper bound on output size, e.g. length 8 gives 6; whitespace and padding only shrink
        // the real output, so the buffer is trimmed at the end, and inputs shorter than four bytes
        // return an empty array.
        int len34 = length / 4 * 3;
        if (len34 == 0)
            return new byte[0];
        byte[] b4 = new byte[len34];
        int padding = 0;
        // strip trailing whitespace and count the '=' padding
        while (length > 0) {
            byte b = data[length - 1];
            if (b != '\n' && b != '\r' && b != ' ' && b != '\t') {
                if (b != '=')
                    break;
                padding++;
            }
            length--;
        }
        int outBuff = 0;
        int b4Posn = 0;
        int outIndex = 0;
        for (int i = 0; i < length; i++) {
            int sbiDecode = data[i];
            if (sbiDecode == '\n' || sbiDecode == '\r' || sbiDecode == ' ' || sbiDecode == '\t')
                continue;
            // Offsets follow the alphabet order: 'A' (65) becomes 0, 'a' (97) minus 71 becomes 26,
            // and '0' (48) plus 4 becomes 52.
            if (sbiDecode >= 'A' && sbiDecode <= 'Z')
                sbiDecode -= 65;
            else if (sbiDecode >= 'a' && sbiDecode <= 'z')
                sbiDecode -= 71;
            else if (sbiDecode >= '0' && sbiDecode <= '9')
                sbiDecode += 4;
            else if (sbiDecode == '+')
                sbiDecode = 62;
            else if (sbiDecode == '/')
                sbiDecode = 63;
            else
                return null;
            // Each symbol adds 6 bits, so after four symbols the low 24 bits hold three bytes;
            // older bits shift past bit 23 and are never read.
            outBuff = (outBuff << 6) | (byte) sbiDecode;
            // b4Posn counts only real symbols, since whitespace was skipped before the increment.
            if (b4Posn % 4 == 3) {
                b4[outIndex++] = (byte) ((outBuff & 0xff0000) >> 16);
                b4[outIndex++] = (byte) ((outBuff & 0xff00) >> 8);
                b4[outIndex++] = (byte) (outBuff & 0xff);
            }
            b4Posn++;
        }
        if (padding > 0) {
            // The trailing group is short by one symbol per '=', so shifting left by 6 bits per
            // missing symbol lines it up as if zeros followed. For "QQ==", padding is 2, outBuff
            // is 16<<6|16 = 1040, and 1040<<12 = 0x410000 gives the single byte 0x41.
            int shifted = outBuff << (6 * padding);
            b4[outIndex++] = (byte) ((shifted & 0xff0000) >> 16);
            // One '=' leaves two data bytes in the last group; two '=' leave one.
            if (padding == 1)
                b4[outIndex++] = (byte) ((shifted & 0xff00) >> 8);
        }
        byte[] out = new byte[outIndex];
        System.arraycopy(b4, 0, out, 0, outIndex);
        return out;
    }
    
    public static String encode(byte[] data, String charset) throws UnsupportedEncodingException {
        int len = (data.length * 4) / 3;
        // len approximates the symbol count, len/76 the number of newlines, and the extra 3 leaves
        // room for the padded final group.
        byte[] out = new byte[len + ((len / 76) + 3)];// add 76 characters one line.
        int d = 0;
        int r = 0;
        
        // Largest multiple of three not above the input length; the remaining one or two bytes are
        // handled by the switch below.
        int len2 = data.length - (data.length % 3);
        int count = 0;
        for (int i = 0; i < len2; i += 3) {
            out[d++] = ALPHABET[(data[i] & 0xff) >> 2];
            out[d++] = ALPHABET[((data[i] & 0x3) << 4) | ((data[i + 1] & 0xff) >> 4)];
            out[d++] = ALPHABET[((data[i + 1] & 0xf) << 2) | ((data[i + 2] & 0xff) >> 6)];
            out[d++] = ALPHABET[data[i + 2] & 0x3f];
            // r counts symbols without the newlines already written, so a newline follows every
            // 19th full group (76 symbols).
            r = d - count;
            if (r % 76 == 0 && d != 0) {
                out[d++] = '\n';
                count++;
            }
        }
        
        // One leftover byte yields two symbols plus "==", two leftover bytes yield three symbols
        // plus "=".
        switch (data.length % 3) {
        case 1:
            out[d++] = ALPHABET[(data[len2] & 0xff) >> 2];
            out[d++] = ALPHABET[(data[len2] & 0x3) << 4];
            out[d++] = '=';
            out[d++] = '=';
            break;
        case 2:
            out[d++] = ALPHABET[(data[len2] & 0xff) >> 2];
            out[d++] = ALPHABET[((data[len2] & 0x03) << 4) | ((data[len2 + 1] & 0xff) >> 4)];
            out[d++] = ALPHABET[(data[len2 + 1] & 0x0f) << 2];
            out[d++] = '=';
            break;
        default:
            break;
        }
        
        // Only the first d bytes are filled, so the rest of the oversized buffer is left out.
        return new String(out, 0, d, charset);
    }
}
