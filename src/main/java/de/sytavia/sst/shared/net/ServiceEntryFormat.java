/*
 * Converts between single lines of a services file and ServiceEntry objects as a java.text.Format:
 * parsing pulls name, port, protocol, aliases and a '#' description out of a line with one regular
 * expression, formatting writes them back tab-separated, and getInstance hands out one shared
 * instance.
 */
package de.sytavia.sst.shared.net;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class ServiceEntryFormat
    extends Format
{
  /**
   * Groups 1 to 3 hold name, port digits and protocol, group 6 the alias text before any '#',
   * group 8 the text after it; e.g. "domain 53/udp nameserver # DNS" gives domain, 53, udp,
   * "nameserver " and " DNS".
   */
  private static final Pattern SERVICE_ENTRY = Pattern.compile("\\s*(\\w+)\\s+(\\d+)/(\\w+)($|(\\s+([^#]*)?(#(.*))?))?");
  private static final Pattern SERVICE_ALIAS = Pattern.compile("(\\w|\\d|_)+");
  private static final int PATTERN_IDX_NAME = 1;
  private static final int PATTERN_IDX_PORT = 2;
  private static final int PATTERN_IDX_PROTOCOL = 3;
  private static final int PATTERN_IDX_ALIASES = 6;
  private static final int PATTERN_IDX_DESCRIPTION = 8;

  private static ServiceEntryFormat instance = null;

  public Object parseObject(String source, ParsePosition pos)
  {
    Matcher matcher = SERVICE_ENTRY.matcher(source);
    // Returning null without moving pos makes Format.parseObject(String) throw ParseException,
    // which is how Services tells non-entry lines apart.
    if (!matcher.lookingAt())
    {
      return null;
    }
    ServiceEntry e = new ServiceEntry(matcher.group(PATTERN_IDX_NAME), StringUtils.trim(matcher.group(PATTERN_IDX_DESCRIPTION)),
                                    Integer.parseInt(matcher.group(PATTERN_IDX_PORT)), matcher.group(PATTERN_IDX_PROTOCOL), null);

    String s;
    if (!StringUtils.isEmpty(s = matcher.group(PATTERN_IDX_ALIASES)))
    {
      Matcher aliasMatcher = SERVICE_ALIAS.matcher(s);
      while (aliasMatcher.find())
      {
        e.addAlias(aliasMatcher.group());
      }
    }

    // Marks the whole line as consumed even when lookingAt matched only a prefix of it.
    pos.setIndex(source.length());
    return e;
  }

  public StringBuffer format(Object obj, StringBuffer sb, FieldPosition pos)
  {
    ServiceEntry e = (ServiceEntry) obj;

    sb.append(e.getName());
    sb.append("\t\t");
    sb.append(e.getPort());
    sb.append("/");
    sb.append(e.getProtocol());
    sb.append("\t");

    Iterator i = e.getAliases()
        .iterator();
    while (i.hasNext())
    {
      sb.append(i.next());
      if (i.hasNext())
        sb.append(" ");
    }

    String s;
    if (!StringUtils.isEmpty(s = e.getDescription()))
    {
      sb.append("# ");
      sb.append(s);
    }

    return sb;
  }

  public static ServiceEntryFormat getInstance()
  {
    if (instance == null)
    {
      instance = new ServiceEntryFormat();
    }
    return instance;
  }
}
