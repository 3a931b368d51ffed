/*
 * Identifies the host by the MAC addresses of its network interfaces. It runs ipconfig -all on
 * Windows and ifconfig -a elsewhere, matches addresses with a six-group hex pattern, and hashes
 * each through MD5 into a shortened hex string. All state is static: readMacList fills macList,
 * callers step through it with nextHash and advance, and a hash set in cachedHash by collectMac or
 * hashFirst short-circuits nextHash. Each address is padded per platform by formatForOs before
 * hashing, and collectMac applies the same padding by hand. readNetworkOutput, listNicNames,
 * matchNicNames and collectMacInfo pair addresses with interface names, and findIfconfigDir
 * locates ifconfig on hosts that are neither Windows nor Solaris.
 */
package com.obretia.license.network;

import com.obretia.license.server.ServerConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkInfo
{

  public static final byte[] KEY_BYTES = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };

  public static final String EVAL_KEY = "evaluationkey";

  public static final String EVAL_FLAG = "-eval";

  /**
   * Position in macList read by currentEntry and nextHash; only advance moves it forward, and only
   * reset or the lazy load in nextHash sets it back to zero.
   */
  private static int index = 0;

  /**
   * Lowercased, de-duplicated addresses from readMacList in the order the command printed them;
   * null until reset or nextHash loads it, and also null if the command output could not be read.
   */
  private static Vector macList = null;

  /**
   * Address that nextHash last hashed; reset clears it, and the fallback path that hashes the
   * first entry does not set it.
   */
  private static String currentMac = null;

  // flag reported by isForced
  private static boolean forced = false;

  // cached hash of the chosen mac address,
  // set to ERROR_MESSAGE if the command output can't be read.
  private static String cachedHash = null;

  /**
   * Raw text from setSeed; buildSeedBytes needs it to be non-null and at least ten characters
   * long.
   */
  private static String seed = null;

  public static final int MAX_RETRIES = 10;

  /**
   * Because collectMac stores this text in cachedHash when the command output can't be read,
   * hasCachedHash then reports true and nextHash and hashFirst return this message instead of a
   * hex hash.
   */
  public static final String ERROR_MESSAGE = "Unable to obtain product id : 0x32000001";

  /**
   * Returns null both before the list is loaded and once advance has moved index past the last
   * entry, for example after two advance calls on a two-entry list.
   */
  public final static String currentEntry()
  {
    if ((macList != null) && (index < macList.size()))
    {
      return macList.get(index).toString();
    }
    else
    {
      return null;
    }
  }

  /**
   * Hashes each entry the same way nextHash does (padded by formatForOs, then md5Hex), so result
   * position i matches source position i; an entry is skipped only when MD5 is unavailable, which
   * would shift every later position.
   */
  public final static Vector md5All(Vector source)
  {

    Vector v = new Vector(5, 5);
    String signature = null;

    for (int i = 0; i < source.size(); i++)
    {

      try
      {
        signature = md5Hex(NetworkInfo.formatForOs(source.get(i).toString()));
        v.add(signature);
      }
      catch (NoSuchAlgorithmException exc)
      {
      }
    }

    return v;
  }

  /**
   * Re-runs the platform command and restarts iteration from the first address; cachedHash must be
   * cleared too, or nextHash would keep returning the old hash without looking at the new list.
   */
  public final static void reset()
  {
    macList = readMacList();
    index = 0;
    forced = false;
    currentMac = null;
    cachedHash = null;
  }

  public final static String getCurrentMac()
  {
    return currentMac;
  }

  public final static void setForced(boolean forced)
  {
    NetworkInfo.forced = forced;
  }

  public final static boolean isForced()
  {
    return forced;
  }

  /**
   * Returns the cached hash if one is set; otherwise hashes the address at index without moving
   * index, so the caller must call advance to try the next address. Once index passes the end, the
   * first address is hashed through hashFirst, which also caches it, so every later call returns
   * that same value until the cache is cleared.
   */
  public final static String nextHash()
  {
    String result = null;
    if (cachedHash == null)
    {
      // Lazy load for callers that have not called reset.
      if (macList == null)
      {
        macList = readMacList();
        index = 0;
      }

      // With an empty list get(0) throws; the exception is caught and null is returned.
      if (index >= macList.size())
      {

        // the last attempt - use the first mac in the list
        try
        {
          result = hashFirst(macList.get(0).toString());
        }
        catch (Exception e)
        {
          result = null;
        }
        return result;
      }

      try
      {
        // Recorded before hashing, so getCurrentMac reports the address even when hashing fails
        // and null is returned.
        currentMac = macList.get(index).toString();
        result = md5Hex(NetworkInfo.formatForOs(macList.get(index).toString()));
      }
      catch (Exception e)
      {
        result = null;
      }
    }
    else
    {
      result = cachedHash;
    }

    return result;
  }

  /**
   * No bound check: index may move past the end, which currentEntry reports as null and nextHash
   * treats as the signal to fall back to the first address.
   */
  public static void advance()
  {
    index = index + 1;
  }

  /**
   * Computes only when nothing is cached; otherwise the argument is ignored and the cached value,
   * possibly ERROR_MESSAGE, is returned. Stays null if MD5 is unavailable.
   */
  public static String hashFirst(String mac)
  {
    if (cachedHash == null)
    {
      try
      {
        cachedHash = NetworkInfo.md5Hex(NetworkInfo.formatForOs(mac));
      }
      catch (NoSuchAlgorithmException nsa)
      {
      }
    }
    return cachedHash;
  }

  public static void clearCachedHash()
  {
    NetworkInfo.cachedHash = null;
  }

  public static boolean hasCachedHash()
  {
    if (cachedHash == null)
    {
      return false;
    }
    else
    {
      return true;
    }
  }

  public static void setSeed(String seed)
  {
    NetworkInfo.seed = seed;
  }

  /**
   * Removes position 9 before position 4 so that 4 still refers to the original text:
   * 'ABCD-EFGH-IJKL' loses its second dash, then its first, and yields the bytes of 'ABCDEFGHIJKL'
   * in the platform default charset.
   */
  public static byte[] buildSeedBytes()
  {
    StringBuffer buf = new StringBuffer(NetworkInfo.seed);
    buf.deleteCharAt(9);
    buf.deleteCharAt(4);
    return buf.toString().getBytes();
  }

  public final static String getSeed()
  {
    return NetworkInfo.seed;
  }

  /**
   * Hashes the first address found in the command output straight into cachedHash, so later
   * nextHash calls return it without consulting macList. The first line is read blocking; further
   * lines are read only while ready() reports buffered input.
   */
  public static void collectMac()
  {
    String output = "";
    String os = System.getProperty("os.name").toLowerCase();
    Runtime rt = Runtime.getRuntime();
    Process process = null;
    int i = 0;

    if (os.indexOf("windows") > -1)
    {
      // Output is lowercased and searched for dash-separated groups, and the first match is hashed
      // with no padding, the same text formatForOs gives on Windows.
      String cmd = "ipconfig -all"; // getting the mac adr. of ethernet card

      try
      {

        // try to get the address of default ethenet lan card
        process = rt.exec(cmd);
        InputStream in = process.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        // read the output
        output = new String("");
        output += br.readLine();
        output += "\r\n";
        while (br.ready())
        {
          output += br.readLine();
          output += "\r\n";
        }// end while

        // get the first mac address
        NetworkInfo.cachedHash = md5Hex(findMac(output.toLowerCase(), '-'));

      }
      catch (IOException ex)
      {
        NetworkInfo.cachedHash = NetworkInfo.ERROR_MESSAGE;
      }
      catch (NoSuchAlgorithmException ex)
      {
      }
    }
    else if ((os.indexOf("solaris") > -1) || (os.indexOf("sunos") > -1))
    {
      // Unlike the other branches, the output is not lowercased before the colon-separated search.
      String cmd = "ifconfig -a"; // getting the mac adr. of ethernet card

      try
      {

        // try to get the address of default ethenet lan card
        process = rt.exec(cmd);
        InputStream in = process.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        // read the output
        output = new String("");
        output += br.readLine();
        output += "\r\n";
        while (br.ready())
        {
          output += br.readLine();
          output += "\r\n";
        }// end while

        // get the first mac address
        String strMac = findMac(output, ':');
        // Same padding as formatForOs on Solaris, so this equals md5Hex(formatForOs(strMac)).
        NetworkInfo.cachedHash = md5Hex(" " + strMac + " \r\n");

      }
      catch (IOException ex)
      {
        NetworkInfo.cachedHash = NetworkInfo.ERROR_MESSAGE;
      }
      catch (NoSuchAlgorithmException ex)
      {
      }
    }
    else
    {
      try
      {
        // May run ls and find and save the directory through ServerConfig on first use.
        String ifConfigDir = findIfconfigDir();

        String cmd = ifConfigDir + "ifconfig -a"; // getting the mac adr. of
        // ethernet card

        // try to get the address of default ethenet lan card
        process = rt.exec(cmd);
        InputStream in = process.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        // read the output
        output = new String("");
        output += br.readLine();
        output += "\r\n";
        while (br.ready())
        {
          output += br.readLine();
          output += "\r\n";
        }// end while
        // One leading and two trailing spaces, the padding formatForOs uses on hosts that are
        // neither Windows nor Solaris.
        NetworkInfo.cachedHash = md5Hex(" " + findMac(output.toLowerCase(), ':') + "  ");
      }
      catch (IOException e)
      {
        // On failure, the ifconfig directory is set to null on ServerConfig and then the method
        // runs again.
        if (i != 0)
        {
          NetworkInfo.cachedHash = NetworkInfo.ERROR_MESSAGE;
          return;
        }
        i = 1;
        ServerConfig config = new ServerConfig();
        config.setPath(null);
        collectMac();
      }
      catch (NoSuchAlgorithmException nsa)
      {
      }
      catch (Exception e)
      {
      }

    }

  }// end method

  /**
   * Callers append "ifconfig -a" directly, so the returned directory always ends with '/'. A
   * directory already held by ServerConfig is returned without searching.
   */
  private static String findIfconfigDir() throws Exception
  {
    String output = "";
    String os = System.getProperty("os.name").toLowerCase();
    if (os.indexOf("windows") > -1)
    { throw new Exception("Can't call from windows OS"); }

    String lsStr = new String("/sbin/");
    Runtime runtime = Runtime.getRuntime();
    Process process = null;

    // A stored path is returned as is, without checking that ifconfig exists there.
    if (ServerConfig.getPath() != null)
    {
      return ServerConfig.getPath();
    }
    else
    {
      try
      {

        // try to get the address of default ethenet lan card
        process = runtime.exec("ls " + lsStr);
        InputStream in = process.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        // read the output
        output = new String("");
        output += br.readLine();
        output += "\r\n";
        while (br.ready())
        {
          output += br.readLine();
          output += "\r\n";
        }// end while

        // The /sbin/ listing is searched as one string, so any name containing 'ifconfig' counts
        // as present. Otherwise find scans the whole filesystem and only its first printed path is
        // used: '/usr/sbin/ifconfig' gives '/usr/sbin/'. If find prints nothing, readLine returns
        // null, output becomes the text 'null', lastIndexOf('/') is -1, and the directory is the
        // empty string, so callers run plain 'ifconfig -a'.
        if (output.toLowerCase().indexOf("ifconfig") == -1)
        {
          process = runtime.exec("find / -name ifconfig -print");
          in = process.getInputStream();
          br = new BufferedReader(new InputStreamReader(in));
          output = new String("");
          output += br.readLine();
          lsStr = output.substring(0, output.lastIndexOf("/") + 1);
        }
      }
      catch (IOException ex)
      {
      }

      // Saved even after an IOException, in which case the default /sbin/ is stored.
      ServerConfig config = new ServerConfig();
      config.setPath(lsStr);
      config.save();
    }

    return lsStr;

  }

  /**
   * Digests the platform-default bytes of s and keeps only the first half of the sixteen-byte
   * digest, through toHex.
   */
  private static String md5Hex(String s) throws NoSuchAlgorithmException
  {
    MessageDigest md = MessageDigest.getInstance("MD5");
    byte[] bytes = md.digest(s.getBytes());
    String signature = toHex(bytes);
    return (signature);
  }

  /**
   * Formats the first eight bytes as four dash-separated groups of four lowercase hex digits, with
   * a dash before bytes 2, 4 and 6: bytes 1f a0 3b 04 00 ff 9c 7d become '1fa0-3b04-00ff-9c7d', 19
   * characters. The input must hold at least eight bytes.
   */
  private static String toHex(byte bytes[])
  {
    StringBuffer sb = new StringBuffer();
    char[] hexDigit =
      { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
        'e', 'f' };
    int v;

    for (int i = 0; i < 8; i++)
    {
      if (((i % 2) == 0) && (i != 0))
      {
        sb.append("-");
      }
      v = bytes[i];
      // Masking with 0xf0 after sign extension keeps the high nibble within 0..15, so byte 0xff
      // (value -1) gives 15 and the table index is never negative.
      v = (v & 0xf0) >> 4;
      sb.append(hexDigit[(v)]);
      v = bytes[i] & 0xf;
      sb.append(hexDigit[(v)]);
    }
    return sb.toString();
  }

  /**
   * Returns the first run of six one- or two-digit hex groups joined by sep, or null if there is
   * none. The character class is lowercase only, and single digits let '8:0:20:a:b:c' match.
   */
  private static String findMac(String str, char sep)
  {
    // REGEX: Ox:Ox:Ox:Ox:Ox:Ox
    Pattern p = Pattern.compile("[0-9a-f]{1,2}" + sep + "[0-9a-f]{1,2}" + sep
      + "[0-9a-f]{1,2}" + sep + "[0-9a-f]{1,2}" + sep + "[0-9a-f]{1,2}" + sep
      + "[0-9a-f]{1,2}");
    Matcher m = p.matcher(str);

    if (m.find())
      str = str.substring(m.start(), m.end());
    else
      str = null;

    return str;
  }

  /**
   * Unlike the other readers, loops until readLine returns null, so it takes the whole output
   * regardless of timing. It then lowercases the text so addresses printed in capitals still match
   * the lowercase pattern. Returns null if the command can't be read.
   */
  public static Vector readMacList()
  {
    Vector values = null;
    String output = "";
    String os = System.getProperty("os.name").toLowerCase();
    Runtime runtime = Runtime.getRuntime();
    Process process = null;
    String cmd = null;
    // Colon is the separator everywhere except Windows, whose addresses use dashes.
    char sep = ':';

    if (os.indexOf("windows") > -1)
    {
      sep = '-';
      cmd = "ipconfig -all";
    }
    else if ((os.indexOf("solaris") > -1) || (os.indexOf("sunos") > -1))
    {
      cmd = "ifconfig -a";
    }
    else
    {
      try
      {
        String ifConfigDir = findIfconfigDir();
        cmd = ifConfigDir + "ifconfig -a";
      }
      catch (Exception e)
      {
      }

    }
    try
    {
      process = runtime.exec(cmd);
      InputStream in = process.getInputStream();
      BufferedReader br = new BufferedReader(new InputStreamReader(in));
      // read the output
      output = new String("");
      output += br.readLine();
      output += "\r\n";
      String line = null;
      while ((line = br.readLine()) != null)
      {
        output += line;
        output += "\r\n";
      }// end while
      output = output.toLowerCase();

      values = parseMacs(output, sep);
    }
    catch (IOException ex)
    {
    }

    return values;
  }

  /**
   * Picks its branch from os.name itself, so sep must be the one readMacList chose for the same
   * platform.
   */
  private static Vector parseMacs(String str, char sep)
  {
    Pattern p;
    Vector values = new Vector(5, 5);
    String output = null;
    String os = System.getProperty("os.name").toLowerCase();

    if (os.indexOf("windows") > -1)
    {
      StringTokenizer st = new StringTokenizer(str, "\r\n");
      while (st.hasMoreTokens())
      {
        output = st.nextToken();
        // REGEX: Ox:Ox:Ox:Ox:Ox:Ox
        p =
          Pattern.compile("[0-9a-f]{1,2}" + sep + "[0-9a-f]{1,2}" + sep
            + "[0-9a-f]{1,2}" + sep + "[0-9a-f]{1,2}" + sep + "[0-9a-f]{1,2}"
            + sep + "[0-9a-f]{1,2}");
        Matcher m = p.matcher(output);

        if (m.find())
        {
          String mac = output.substring(m.start(), m.end());
          // On Windows a match counts only when it ends the line, the all-zero and all-ff
          // addresses are dropped, and duplicates keep their first position.
          if ((output.length() == m.end())
            && (!mac.equals("00-00-00-00-00-00"))
            && (!mac.equalsIgnoreCase("ff-ff-ff-ff-ff-ff")))
          {
            if (!values.contains(mac))
            {
              values.add(mac);
            }
          }

        }
      }
    }
    else
    {
      // REGEX: Ox:Ox:Ox:Ox:Ox:Ox
      p =
        Pattern.compile("[0-9a-f]{1,2}" + sep + "[0-9a-f]{1,2}" + sep
          + "[0-9a-f]{1,2}" + sep + "[0-9a-f]{1,2}" + sep + "[0-9a-f]{1,2}"
          + sep + "[0-9a-f]{1,2}");
      // Elsewhere every match anywhere in the output is taken, with no line-end test and no
      // exclusions, only de-duplication.
      Matcher m = p.matcher(str);
      while (m.find())
      {
        output = str.substring(m.start(), m.end());
        if (!values.contains(output))
        {
          values.add(output);
        }
      }
    }

    return values;
  }

  /**
   * Padding is part of the hashed text, so changing it changes every hash. On other hosts
   * '00:14:22:01:23:45' becomes ' 00:14:22:01:23:45  ', with one leading and two trailing spaces.
   */
  private static String formatForOs(String mac)
  {
    String result = null;
    String os = System.getProperty("os.name").toLowerCase();
    if (os.indexOf("windows") > -1)
    {
      // no space padding required
      result = mac;
    }
    else if ((os.indexOf("solaris") > -1) || (os.indexOf("sunos") > -1))
    {
      result = " " + mac + " \r\n";
    }
    else
    {
      result = " " + mac + "  ";
    }
    return result;
  }

  /**
   * Names follow the order of the command output. The Windows branch keeps zero, broadcast and
   * duplicate addresses, so its count can differ from parseMacs.
   */
  public static Vector listNicNames()
  {
    Vector results = null;
    String output = readNetworkOutput();
    String os = System.getProperty("os.name").toLowerCase();

    results = new Vector(5, 5);

    if (os.indexOf("windows") > -1)
    {
      Pattern p;

      // REGEX: Ox:Ox:Ox:Ox:Ox:Ox
      StringTokenizer st = new StringTokenizer(output, "\r\n");
      String line = null;
      char sep = '-';
      String entry = "";
      while (st.hasMoreTokens())
      {
        line = st.nextToken();
        p =
          Pattern.compile("[0-9a-f]{1,2}" + sep + "[0-9a-f]{1,2}" + sep
            + "[0-9a-f]{1,2}" + sep + "[0-9a-f]{1,2}" + sep + "[0-9a-f]{1,2}"
            + sep + "[0-9a-f]{1,2}");
        Matcher m = p.matcher(line);
        if (m.find())
        {
          // The name comes from the previous line, as the text after its first colon, trimmed;
          // entry still holds that line because it is overwritten only after this check.
          if (line.length() == m.end())
          {
            entry = entry.substring(entry.indexOf(':') + 1).trim();
            results.add(entry);
          }
        }
        entry = line;
      }
    }
    else if ((os.indexOf("solaris") <= -1) && (os.indexOf("sunos") <= -1))
    {
      StringTokenizer st = new StringTokenizer(output, "\n");
      String line = null;
      char sep = ':';

      while (st.hasMoreTokens())
      {
        line = st.nextToken();
        Pattern p =
          Pattern.compile("[0-9a-f]{1,2}" + sep + "[0-9a-f]{1,2}" + sep
            + "[0-9a-f]{1,2}" + sep + "[0-9a-f]{1,2}" + sep + "[0-9a-f]{1,2}"
            + sep + "[0-9a-f]{1,2}");

        Matcher m = p.matcher(line);
        if (m.find())
        {
          // Takes the name from the first nine characters of the address line; a matching line is
          // at least eleven characters long, so this never runs past the end.
          String name = line.substring(0, 9).trim();
          results.add(name);
        }

      }
    }
    else
    {

      StringTokenizer st = new StringTokenizer(output, "\n");
      String line = null;

      while (st.hasMoreTokens())
      {
        line = st.nextToken();
        // Headers are lines that start with word characters and a colon. readNetworkOutput does
        // not lowercase Solaris output, so the uppercase LOOPBACK flag can still be seen.
        Pattern p = Pattern.compile("^[a-zA-Z_0-9]+:");

        Matcher m = p.matcher(line);
        if (m.find())
        {
          // a new nic interface
          // parse out the name up to but not including the first colon
          if (line.indexOf("LOOPBACK") < 0)
          {
            String name = line.substring(0, line.indexOf(':')).trim();
            results.add(name);
          }
        }
      }
    }

    return results;
  }

  // MAIN method for tracing output.
  public static void main(String[] args)
  {
    new ServerConfig().load();
    Vector macs = NetworkInfo.readMacList();
    Vector nicNames = matchNicNames(macs);

    // Pairs names and addresses by position. matchNicNames adds at most one name per address and
    // adds nothing for an address it can't find, after which the pairs no longer line up.
    for (int i = 0; i < nicNames.size(); i++)
    {
      System.out.println("nic[" + i + "]=" + nicNames.get(i).toString()
        + " MAC=" + macs.get(i).toString());
    }
  }

  /**
   * For each address, rescans the whole output and adds the name of the first interface that
   * mentions it, so results follow the order of macs. Matching is a plain substring search, so
   * addresses must be in the same case as the output.
   */
  public static Vector matchNicNames(Vector macs)
  {
    Vector results = null;
    String output = readNetworkOutput();
    String os = System.getProperty("os.name").toLowerCase();

    results = new Vector(5, 5);

    for (int i = 0; i < macs.size(); i++)
    {
      if (os.indexOf("windows") > -1)
      {

        // REGEX: Ox:Ox:Ox:Ox:Ox:Ox
        StringTokenizer st = new StringTokenizer(output, "\r\n");
        String line = null;
        String entry = "";
        while (st.hasMoreTokens())
        {
          line = st.nextToken();
          // The name is taken from the line just before the first line that contains the address.
          if (line.indexOf(macs.get(i).toString()) > -1)
          {
            entry = entry.substring(entry.indexOf(':') + 1).trim();
            results.add(entry);
            break;
          }
          else
          {
            entry = line;
          }
        }
      }
      else if ((os.indexOf("solaris") <= -1) && (os.indexOf("sunos") <= -1))
      {
        StringTokenizer st = new StringTokenizer(output, "\n");
        String line = null;

        while (st.hasMoreTokens())
        {
          line = st.nextToken();
          if (line.indexOf(macs.get(i).toString()) > -1)
          {
            String name = line.substring(0, 9).trim();
            results.add(name);
            break;
          }
        }
      }
      else
      {
        // Solaris lines are gathered into one block per interface, from a header line up to the
        // next one, joined without separators; each block is checked when the next header arrives.
        String entry = new String();

        StringTokenizer st = new StringTokenizer(output, "\n");
        String line = null;

        while (st.hasMoreTokens())
        {
          line = st.nextToken();
          Pattern p = Pattern.compile("^[a-zA-Z_0-9]+:");
          Matcher m = p.matcher(line);
          if (m.find())
          {
            // a new nic interface
            // check to see if the current entry contains the mac
            if (entry.indexOf(macs.get(i).toString()) > -1)
            {
              // parse out the name up to but not including the first colon
              String name = entry.substring(0, entry.indexOf(':')).trim();
              results.add(name);
              // Clearing entry keeps the check after the loop from adding the same name a second
              // time.
              entry = "";
              break;
            }
            else
            {
              // no match, so start a new entry with this line
              entry = new String(line);
            }
          }
          else
          {
            // line didn't match the search pattern
            // append it to the entry and keep looping through the results
            // to find the match
            entry = entry + line;
          }
        }
        // check if the last entry contained the mac and we didn't make it.
        if (entry.indexOf(macs.get(i).toString()) > -1)
        {
          // parse out the name up to but not including the first colon
          String name = entry.substring(0, entry.indexOf(':')).trim();
          results.add(name);
        }
      }

    }

    return results;
  }

  /**
   * Runs the platform's network configuration command and returns its
   * output, or an empty string if it can't be read.
   */
  private static String readNetworkOutput()
  {
    String output = "";
    String os = System.getProperty("os.name").toLowerCase();
    Runtime runtime = Runtime.getRuntime();

    if (os.indexOf("windows") > -1)
    {
      String cmd = "ipconfig -all"; // getting the mac adr. of ethernet card
      Process process = null;

      try
      {
        process = runtime.exec(cmd);

        // wait for the command to write its output
        Thread.sleep(2000);

        // try to get the address of default ethenet lan card
        InputStream in = process.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        // read the output
        output = new String("");
        output += br.readLine();
        output += "\r\n";
        // The ready() loop reads only lines already buffered, so the two-second pause decides how
        // much output is captured, and every call takes at least that long.
        while (br.ready())
        {
          output += br.readLine();
          output += "\r\n";
        }// end while
        output = output.toLowerCase();

      }
      catch (IOException ex)
      {
        output = "";
      }
      catch (InterruptedException e)
      {
        output = "";
      }
    }
    else if ((os.indexOf("solaris") > -1) || (os.indexOf("sunos") > -1))
    {
      // Solaris output keeps its original case, which listNicNames relies on to see LOOPBACK.
      String cmd = "ifconfig -a"; // getting the mac adr. of ethernet card
      Process process = null;

      try
      {
        process = runtime.exec(cmd);

        // wait for the command to write its output
        Thread.sleep(2000);

        // try to get the address of default ethenet lan card
        InputStream in = process.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        // read the output
        output = new String("");
        output += br.readLine();
        output += "\r\n";
        while (br.ready())
        {
          output += br.readLine();
          output += "\r\n";
        }// end while
      }
      catch (IOException ex)
      {
        output = "";
      }
      catch (InterruptedException e)
      {
        output = "";
      }
    }
    else
    {
      try
      {
        // Any failure while locating ifconfig, including the Windows check, ends in an empty
        // string.
        String ifConfigDir = findIfconfigDir();

        String cmd = ifConfigDir + "ifconfig -a"; // getting the mac adr. of
        // ethernet card
        Process process2 = null;

        try
        {

          process2 = runtime.exec(cmd);

          // wait for the command to write its output
          Thread.sleep(2000);

          // try to get the address of default ethenet lan card
          InputStream in = process2.getInputStream();
          BufferedReader br = new BufferedReader(new InputStreamReader(in));
          // read the output
          output = new String("");
          output += br.readLine();
          output += "\r\n";
          while (br.ready())
          {
            output += br.readLine();
            output += "\r\n";
          }// end while
          output = output.toLowerCase();
        }
        catch (IOException ex)
        {
          output = "";
        }
        catch (InterruptedException e)
        {
          output = "";
        }

      }
      catch (Exception e)
      {
        output = "";
      }

    }
    return output;
  }

  /**
   * Returns three vectors: the MAC addresses, their hashes and the NIC names.
   */
  public static Vector[] collectMacInfo()
  {
    // Index i of each vector describes the same interface, since all three are appended in one
    // step per address.
    Vector[] results = new Vector[3];
    results[0] = new Vector(5, 5); // MAC
    results[1] = new Vector(5, 5); // MAC HASH DATA
    results[2] = new Vector(5, 5); // MAC NIC NAMES
    String output = readNetworkOutput().toLowerCase();
    String os = System.getProperty("os.name").toLowerCase();

    try
    {

      if (os.indexOf("windows") > -1)
      {
        char sep = '-';
        Pattern p;

        // REGEX: Ox:Ox:Ox:Ox:Ox:Ox
        StringTokenizer st = new StringTokenizer(output, "\r\n");
        String line = null;
        String entry = "";
        while (st.hasMoreTokens())
        {
          line = st.nextToken();
          p =
            Pattern.compile("[0-9a-f]{1,2}" + sep + "[0-9a-f]{1,2}" + sep
              + "[0-9a-f]{1,2}" + sep + "[0-9a-f]{1,2}" + sep
              + "[0-9a-f]{1,2}" + sep + "[0-9a-f]{1,2}");
          Matcher m = p.matcher(line);
          if (m.find())
          {
            // Reuses output for the matched address; the tokenizer already holds the full text, so
            // overwriting it does not affect iteration.
            output = line.substring(m.start(), m.end());
            // Same rules as parseMacs on Windows: the address must end the line, zero and all-ff
            // are dropped, and duplicates are skipped. The name is the previous line after its
            // first colon.
            if ((line.length() == m.end())
              && (!output.equals("00-00-00-00-00-00"))
              && (!output.equalsIgnoreCase("ff-ff-ff-ff-ff-ff")))
            {
              if (!results[0].contains(output))
              {
                entry = entry.substring(entry.indexOf(':') + 1).trim();
                results[0].add(output);
                results[1].add(NetworkInfo.md5Hex(NetworkInfo
                  .formatForOs(output)));
                results[2].add(entry);
              }
            }

          }
          entry = line;
        }
      }
      else if ((os.indexOf("solaris") <= -1) && (os.indexOf("sunos") <= -1))
      {
        char sep = ':';
        StringTokenizer st = new StringTokenizer(output, "\n");
        String line = null;
        while (st.hasMoreTokens())
        {
          line = st.nextToken();
          Pattern p =
            Pattern.compile("[0-9a-f]{1,2}" + sep + "[0-9a-f]{1,2}" + sep
              + "[0-9a-f]{1,2}" + sep + "[0-9a-f]{1,2}" + sep + "[0-9a-f]{1,2}"
              + sep + "[0-9a-f]{1,2}");
          Matcher m = p.matcher(line);
          if (m.find())
          {
            output = line.substring(m.start(), m.end());
            // On these hosts there is no filtering or de-duplication, and the name is the first
            // nine characters of the address line.
            String name = line.substring(0, 9).trim();
            results[0].add(output);
            results[1].add(NetworkInfo.md5Hex(NetworkInfo.formatForOs(output)));
            results[2].add(name);
          }
        }
      }
      else
      {
        char sep = ':';
        Pattern p;
        StringTokenizer st = new StringTokenizer(output, "\n");
        String line = null;

        while (st.hasMoreTokens())
        {
          line = st.nextToken();
          p =
            Pattern.compile("[0-9a-f]{1,2}" + sep + "[0-9a-f]{1,2}" + sep
              + "[0-9a-f]{1,2}" + sep + "[0-9a-f]{1,2}" + sep + "[0-9a-f]{1,2}"
              + sep + "[0-9a-f]{1,2}");

          Matcher m = p.matcher(line);

          if (m.find())
          {
            output = line.substring(m.start(), m.end());
            // parse out the name up to but not including the first colon
            if (line.indexOf("LOOPBACK") < 0)
            {
              // The name is the text before the first colon of the line that holds the address.
              String name = line.substring(0, line.indexOf(':')).trim();
              results[0].add(output);
              results[1].add(NetworkInfo.md5Hex(NetworkInfo
                .formatForOs(output)));
              results[2].add(name);
            }
          }
        }
      }

    }
    catch (NoSuchAlgorithmException nsa)
    {
    }
    catch (Exception e)
    {
      // Returns whatever was gathered before the failure.
      System.out.println("exception in getFullInfo");
    }

    return results;

  }// end method

}// end class
