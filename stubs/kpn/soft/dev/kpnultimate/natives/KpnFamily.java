package kpn.soft.dev.kpnultimate.natives;

/**
 * Stand-in for the native library that holds the app's hidden keys; it never holds the real
 * strings. Each index the app reads has its own Base64 text, as the native values are. Flag 5 is
 * the ad unit id (MainFragment Base64-decodes it); 6, 8, 9 and 10 are the config cipher passwords
 * (ConfigImporter: no version, versions 7, 8 and 9). ExportActivity writes version 9 with flag 10,
 * so configs this build exports, it imports; configs made with the real keys do not decrypt.
 */
public class KpnFamily {

    public static String getFlags(int index) {
        switch (index) {
            case 5: // "KpnUltimate stand-in ad unit"
                return "S3BuVWx0aW1hdGUgc3RhbmQtaW4gYWQgdW5pdA==";
            case 6: // "KpnUltimate stand-in key 6"
                return "S3BuVWx0aW1hdGUgc3RhbmQtaW4ga2V5IDY=";
            case 8: // "KpnUltimate stand-in key 8"
                return "S3BuVWx0aW1hdGUgc3RhbmQtaW4ga2V5IDg=";
            case 9: // "KpnUltimate stand-in key 9"
                return "S3BuVWx0aW1hdGUgc3RhbmQtaW4ga2V5IDk=";
            case 10: // "KpnUltimate stand-in key 10"
                return "S3BuVWx0aW1hdGUgc3RhbmQtaW4ga2V5IDEw";
            default:
                throw new IllegalArgumentException("No stand-in flag " + index);
        }
    }
}
