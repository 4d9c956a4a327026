/*
 * Models an IPv4 subnet as two ints, the network number already cut to its mask and the mask
 * itself, parsed from "a.b.c.d/len" text. An address belongs to the subnet when the address masked
 * with it equals the network number.
 */
package zalratro.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Subnet_IPv4
{

  private final int number;
  private final int mask;

  public Subnet_IPv4(int number, int mask)
  {
    this.number = number;
    this.mask = mask;
  }

  public static boolean isValidFormat(String s)
  {
    return subnet_tpl.matcher(s).matches();
  }

  public static Subnet_IPv4 getInstance(String s)
  {
    Matcher m = subnet_tpl.matcher(s);
    if (!m.matches()) {
      throw new IllegalArgumentException("invalid subnet format");
    }
    int number = parseAddr(m);
    int mask = getMask(Integer.parseInt(m.group(5)));
    return new Subnet_IPv4(number & mask, mask);
  }

  private static int parseAddr(Matcher m)
  {
    int number = 0;
    for (int i = 0; i < 4; i++) {
      // i = 0 puts the last octet into the lowest byte, so a.b.c.d becomes a<<24 | b<<16 | c<<8 |
      // d. Octets of 128 and above make the int negative, which the bitwise checks ignore.
      number |= parseOctet(m.group(4 - i)) << (i * 8);
    }
    return number;
  }

  public static int getMask(int len)
  {
    if (len < 1 || len > 32) {
      throw new IllegalArgumentException("mask = 1..32");
    }
    int ret = 0;
    // Sets the top len bits: 24 gives 0xFFFFFF00, and 32 gives all ones.
    for (int i = 31; len > 0; i--, len--) {
      ret |= (1 << i);
    }
    return ret;
  }

  public boolean isValidAddr(int addr)
  {
    return (addr & mask) == number;
  }

  public boolean isValidAddr(String s)
  {
    try {
      return isValidAddr(addrToInt(s));
    } catch (IllegalArgumentException ex) {
      return false;
    }
  }

  public static int addrToInt(String s)
  {
    Matcher m = ipv4_tpl.matcher(s);
    if (!m.matches()) {
      throw new IllegalArgumentException("invalid IPv4 format");
    }
    return parseAddr(m);
  }

  private static int parseOctet(String s)
  {
    int ret = Integer.parseInt(s);
    if (ret < 0 || ret > 255) {
      throw new IllegalArgumentException("octet = 0..255");
    }
    return ret;
  }

  private static final Pattern ipv4_tpl = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)");
  /**
   * The subnet pattern reuses the address pattern and adds a fifth group for the prefix length.
   */
  private static final Pattern subnet_tpl = Pattern.compile(ipv4_tpl.pattern() + "/(\\d+)");
}
