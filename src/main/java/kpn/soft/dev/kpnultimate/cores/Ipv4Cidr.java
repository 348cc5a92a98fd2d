/*
 * Holds a dotted IPv4 address string with its prefix length, and turns the address into a number
 * for RouteSet's bound arithmetic.
 */
package kpn.soft.dev.kpnultimate.cores;

import java.util.Locale;

class Ipv4Cidr {
   public Ipv4Cidr(String address, int prefix) {
      this.prefix = prefix;
      this.address = address;
   }

   int prefix;
   String address;

   static long parseIpv4(String address) {
      String[] octets = address.split("\\.");
      // The first octet is parsed as a long so that, for example, 192 shifted left by 24 stays
      // positive instead of overflowing int.
      return (Long.parseLong(octets[0]) << 24) + (Integer.parseInt(octets[1]) << 16)
         + (Integer.parseInt(octets[2]) << 8) + Integer.parseInt(octets[3]);
   }

   public long toLong() {
      return parseIpv4(address);
   }

   public String toString() {
      return String.format(Locale.ENGLISH, "%s/%d", address, prefix);
   }
}
