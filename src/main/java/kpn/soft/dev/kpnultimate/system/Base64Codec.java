/*
 * Encodes bytes to standard Base64 text with '=' padding and decodes it back by hand. Encoding
 * splits each 3-byte group into four 6-bit values, then maps them to A-Z, a-z, 0-9, '+' and '/'.
 * Decoding drops the trailing '=', maps the characters back to 6-bit values, and joins groups of
 * four into up to three bytes.
 */
package kpn.soft.dev.kpnultimate.system;

public class Base64Codec {

    public static String encode(byte[] in) {

        byte[] work;
        if (in == null) return null;
        int len = in.length;
        int i = 0;
        int j = 0;
        // Two zero bytes of slack let the last group read j+1 and j+2 even when the input length
        // is not a multiple of 3.
        work = new byte[len + 2];
        System.arraycopy(in, 0, work, 0, len);
        // Example: 4 input bytes give work length 6 and 8 output characters; 3 bytes give (5/3)*4
        // = 4.
        int encodedLen = ((work.length / 3) * 4);
        byte[] result = new byte[encodedLen];
        while (j < len) {
            // Shifting a sign-extended byte and masking with 0x3f keeps exactly six bits, so every
            // value stays in 0 to 63.
            result[i] = (byte) ((work[j] >>> 2) & 0x3f);
            result[i + 1] = (byte) (((work[j + 1] >>> 4) & 0xf) |
                    ((work[j] << 4) & 0x3f));
            result[i + 2] = (byte) (((work[j + 2] >>> 6) & 0x3) |
                    ((work[j + 1] << 2) & 0x3f));
            result[i + 3] = (byte) (work[j + 2] & 0x3f);
            i += 4;
            j += 3;
        }

        for (int idx = 0; idx < result.length; idx++) {
            if (result[idx] < 26) {
                result[idx] = (byte) (result[idx] + 'A');
            } else if (result[idx] < 52) {
                result[idx] = (byte) (result[idx] + 'a' - 26);
            } else if (result[idx] < 62) {
                result[idx] = (byte) (result[idx] + '0' - 52);
            } else if (result[idx] < 63) {
                result[idx] = (byte) '+';
            } else {
                result[idx] = (byte) '/';
            }
        }

        // Example: for 4 input bytes, (4*4)/3 = 5, so indexes 7 and 6 become '='; for 3 bytes
        // nothing is padded.
        for (int idx = result.length - 1; idx > (len * 4) / 3; idx--) {
            result[idx] = (byte) 0x3d;
        }

        return new String(result);
    }

    public static byte[] decode(String str) {
        if (str == null) {
            return null;
        } else {
            return decode(str.getBytes());
        }
    }

    public static String decodeToString(String str) {
        if (str == null) {
            return null;
        } else {
            return new String(decode(str.getBytes()));
        }
    }

    public static byte[] decode(byte[] d) {
        int len, i;

        len = d.length;

        while (d[len - 1] == 0x3d) {
            len--;
        }

        // Output size is the count of non-pad characters minus one per group of four: "QUJD" gives
        // 4-1 = 3 bytes, "QQ==" gives 2-1 = 1.
        byte[] dec = new byte[len - d.length / 4];

        // Overwrites d in place with 6-bit values; '=' becomes 0 so that the pad positions add no
        // bits.
        for (i = 0; i < d.length; i++) {
            if (d[i] == 0x3d) {
                d[i] = 0;
            } else if (d[i] == '/') {
                d[i] = 63;
            } else if (d[i] == '+') {
                d[i] = 62;
            } else if (d[i] >= '0' && d[i] <= '9') {
                // '0' plus 4 is 52 and 'a' minus 71 is 26, matching where digits and lower case
                // letters sit in the alphabet.
                d[i] += 4;
            } else if (d[i] >= 'a' && d[i] <= 'z') {
                d[i] = (byte) (d[i] - 71);
            } else if (d[i] >= 'A' && d[i] <= 'Z') {
                d[i] = (byte) (d[i] - 65);
            }
        }

        i = 0;
        int b;
        for (b = 0; i < dec.length - 2; i += 3) {
            dec[i] = (byte) ((d[b] << 2 & 0xff) | (d[b + 1] >>> 4 & 3));
            dec[i + 1] = (byte) ((d[b + 1] << 4 & 0xff) | (d[b + 2] >>> 2 & 15));
            dec[i + 2] = (byte) ((d[b + 2] << 6 & 0xff) | (d[b + 3] & 63));

            b += 4;
        }
        // After the full groups, one or two bytes may remain. For "QQ==" the loop is skipped and
        // only this branch writes byte 0.
        if (i < dec.length) {
            dec[i] = (byte) ((d[b] << 2 & 0xff) | (d[b + 1] >>> 4 & 0x3));

        }
        i++;
        if (i < dec.length) {
            dec[i] = (byte) ((d[b + 1] << 4 & 0xff) | (d[b + 2] >>> 2 & 0xf));

        }
        return dec;
    }
}
