/*
 * Collects IPv4 networks marked as included or excluded and turns them into the list of included
 * networks to install as routes. Callers add entries, then getRoutes runs aggregate. It walks the
 * networks in address order and halves any network that encloses one with the opposite flag, until
 * no two pieces overlap. RouteEntry supplies the numeric bounds, ordering, containment test and
 * halving that this walk relies on.
 */
package kpn.soft.dev.kpnultimate.cores;

import android.os.Build;
import android.text.TextUtils;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Locale;
import java.util.PriorityQueue;
import java.util.TreeSet;
import java.util.Vector;

import junit.framework.Assert;

public class RouteSet {
   TreeSet<RouteEntry> entries;

   public RouteSet() {
      entries = new TreeSet<RouteEntry>();
   }

   public void clear() {
      entries.clear();
   }

   /**
    * The TreeSet treats the same start and prefix as a duplicate and keeps the first entry, so a
    * later add with the opposite flag is ignored.
    */
   void add(Ipv4Cidr cidr, boolean included) {
      entries.add(new RouteEntry(cidr, included));
   }

   // Merges overlapping entries so that excluded ranges split the included ones around them
   TreeSet<RouteEntry> aggregate() {
      // Polled in compare order: ascending start, and at equal start the longer prefix first.
      // Aligned CIDR blocks either nest or are disjoint, so an overlapping next lies inside last
      // or shares its start; the asserts below check this.
      PriorityQueue<RouteEntry> pq = new PriorityQueue<RouteEntry>(entries);
      TreeSet<RouteEntry> out = new TreeSet<RouteEntry>();

      RouteEntry last = pq.poll();
      if (last == null) {
         return out;
      }
      RouteEntry next;
      for (; last != null; last = next) {
         next = pq.poll();
         Assert.assertNotNull(last);
         // Nothing that follows overlaps, so last goes to the output unchanged.
         if (next == null || last.upperBound().compareTo(next.lowerBound()) == -1) {
            out.add(last);
            continue;
         }
         // Same start, and last is narrower or equal. With equal flags nothing changes and the
         // loop moves on to the wider next, which already covers last.
         if (last.lowerBound().equals(next.lowerBound()) && last.prefix >= next.prefix) {
            if (last.included != next.included) {
               // Opposite flags: the wider next is halved and the narrower last keeps its own
               // flag. The halves return to the queue, except a lower half that is exactly last's
               // range.
               RouteEntry[] parts = next.split();
               if (!pq.contains(parts[1])) {
                  pq.add(parts[1]);
               }
               if (parts[0].upperBound().equals(last.upperBound())) {
                  Assert.assertEquals(parts[0].prefix, last.prefix);
                  next = last;
               } else {
                  if (!pq.contains(parts[0])) {
                     pq.add(parts[0]);
                  }
                  next = last;
               }
            }
         } else {
            Assert.assertTrue(last.prefix < next.prefix);
            Assert.assertTrue(next.lowerBound().compareTo(last.lowerBound()) == 1);
            Assert.assertTrue(last.upperBound().compareTo(next.upperBound()) != -1);
            // Here next lies strictly inside last. With the same flag next adds nothing, so last
            // carries on as the current entry.
            if (next.included == last.included) {
               next = last;
            } else {
               RouteEntry[] parts = last.split();
               if (parts[1].prefix == next.prefix) {
                  Assert.assertTrue(parts[1].lowerBound().equals(next.lowerBound()));
                  Assert.assertTrue(parts[1].upperBound().equals(last.upperBound()));
                  pq.add(next);
               } else {
                  pq.add(parts[1]);
                  pq.add(next);
               }
               next = parts[0];
            }
         }
      }
      return out;
   }

   /**
    * Returns only the included pieces. Below API level 19 it also adds each original included
    * entry that did not survive aggregation, unless that entry encloses an excluded piece.
    */
   Collection<RouteEntry> getRoutes() {
      TreeSet<RouteEntry> aggregated = aggregate();
      Vector<RouteEntry> out = new Vector<RouteEntry>();
      for (RouteEntry e : aggregated) {
         if (e.included) {
            out.add(e);
         }
      }
      if (Build.VERSION.SDK_INT < 19) {
         for (RouteEntry e : entries) {
            if (e.included && !aggregated.contains(e)) {
               boolean carveroute = false;
               for (RouteEntry f : aggregated) {
                  if (!f.included && e.contains(f)) {
                     carveroute = true;
                     break;
                  }
               }
               if (!carveroute) {
                  out.add(e);
               }
            }
         }
      }
      return out;
   }

   /**
    * One network held as a number plus a prefix length; the ipv4 flag selects a 32- or 128-bit
    * width for the bounds.
    */
   static class RouteEntry implements Comparable {
      private BigInteger address;
      public int prefix;
      private boolean included;
      private boolean ipv4;

      RouteEntry(BigInteger address, int prefix, boolean included, boolean ipv4) {
         this.address = address;
         this.prefix = prefix;
         this.included = included;
         this.ipv4 = ipv4;
      }

      public RouteEntry(Ipv4Cidr cidr, boolean included) {
         this.included = included;
         this.address = BigInteger.valueOf(cidr.toLong());
         this.prefix = cidr.prefix;
         this.ipv4 = true;
      }

      private BigInteger computeBound(boolean setBits) {
         BigInteger out = address;
         int bits = ipv4 ? 32 - prefix : 128 - prefix;
         for (int i = 0; i < bits; i++) {
            if (setBits) {
               out = out.setBit(i);
            }
            else {
               out = out.clearBit(i);
            }
         }
         return out;
      }

      /**
       * At equal start the longer prefix sorts first, so a narrower network precedes the one
       * enclosing it. Only equal start and prefix give 0.
       */
      public int compare(RouteEntry other) {
         int out = lowerBound().compareTo(other.lowerBound());
         if (out == 0) {
            if (prefix > other.prefix) {
               out = -1;
            }
            else if (other.prefix == prefix) {
               out = 0;
            } else {
               out = 1;
            }
         }
         return out;
      }

      /**
       * Computed on first use and never reset, so address and prefix must not change once a bound
       * has been read.
       */
      private BigInteger highCache, lowCache;

      public BigInteger upperBound() {
         if (highCache == null) {
            highCache = computeBound(true);
         }
         return highCache;
      }

      public BigInteger lowerBound() {
         if (lowCache == null) {
            lowCache = computeBound(false);
         }
         return lowCache;
      }

      public boolean contains(RouteEntry other) {
         BigInteger low, high, olow, ohigh;
         low = lowerBound();
         high = upperBound();
         olow = other.lowerBound();
         ohigh = other.upperBound();

         boolean coversStart = low.compareTo(olow) != 1;
         boolean coversEnd = high.compareTo(ohigh) != -1;

         return coversStart && coversEnd;
      }

      public RouteEntry[] split() {
         RouteEntry r1 = new RouteEntry(lowerBound(), prefix + 1, included, ipv4);
         RouteEntry r2 = new RouteEntry(r1.upperBound().add(BigInteger.ONE), prefix + 1, included, ipv4);

         Assert.assertTrue(r2.upperBound().equals(upperBound()));

         return new RouteEntry[] {r1, r2};
      }

      public int compareTo(Object other) {
         return compare((RouteEntry) other);
      }

      String toIpv4String() {
         Assert.assertTrue(ipv4);
         Assert.assertTrue(address.longValue() <= 0xffffffffL);
         Assert.assertTrue(address.longValue() >= 0);
         long ip = address.longValue();
         return String.format(Locale.US, "%d.%d.%d.%d", (ip >> 24) % 256, (ip >> 16) % 256, (ip >> 8) % 256, ip % 256);
      }

      String toIpv6String() {
         Assert.assertTrue(!ipv4);
         BigInteger value = address; // An IPv6 address is a 128-bit number :-)
         Vector<String> out = new Vector<String>();

         // Prepends 16-bit groups from the low end until the value is used up and at least three
         // groups exist; zero groups become empty strings. For example, 1 gives "", "", "1", which
         // join to "::1".
         while (value.compareTo(BigInteger.ZERO) == 1 || out.size() < 3) {
            long shorty = value.mod(BigInteger.valueOf(1 << 16)).longValue();
            if (shorty != 0) {
               out.add(0, String.format(Locale.US, "%x", shorty));
            } else {
               out.add(0, "");
            }
            value = value.shiftRight(16);
         }

         String q = TextUtils.join(":", out);
         while (q.contains(":::")) {
            q = q.replace(":::", "::");
         }
         return q;
      }

      @Override
      public boolean equals(Object o) {
         boolean out;
         if (!(o instanceof RouteEntry)) {
            out = super.equals(o);
         } else {
            RouteEntry other = (RouteEntry) o;
            out = (prefix == other.prefix) && other.lowerBound().equals(lowerBound());
         }
         return out;
      }

      public String toString() {
         if (ipv4) {
            return String.format(Locale.US, "%s/%d", toIpv4String(), prefix);
         } else {
            return String.format(Locale.US, "%s/%d", toIpv6String(), prefix);
         }
      }
   }
}
