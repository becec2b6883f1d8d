/*
 * Keeps an in-memory copy of a services file so entries can be looked up, added, replaced and
 * removed and the file rewritten with its other lines intact. load fills fileContent with each
 * line in order, either as the raw String when it does not parse or as a ServiceEntry, and
 * name2idx maps a "name|protocol" key such as "http|tcp" to that entry's list position. store
 * writes the list back, reusing the original text of parsed entries that were not changed.
 */
package de.sytavia.sst.shared.net;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class Services
{
  private final List<Object> fileContent;
  private final File file;
  /**
   * Each index stored here points at a ServiceEntry in fileContent; remove shifts later indexes to
   * keep that true.
   */
  private final Map<String, Integer> name2idx;

  public Services(String file)
  {
    this(new File(file));
  }

  public Services(File file)
  {
    this.file = file;
    this.fileContent = new ArrayList<>();
    this.name2idx = new HashMap<>();
  }

  public void load()
      throws IOException
  {
    LineNumberReader reader = null;
    try
    {
      fileContent.clear();
      name2idx.clear();
      reader = new LineNumberReader(new BufferedReader(new FileReader(file)));

      String s;
      while ((s = reader.readLine()) != null)
      {
        try
        {
          // Wrapping keeps the line text so an unchanged entry is written back exactly as it was
          // read.
          ServiceEntry e = new PreservableFormatEntry((ServiceEntry) ServiceEntryFormat.getInstance()
              .parseObject(s), s);
          // A later line with the same name and protocol takes over the key, but the earlier entry
          // stays in the list and is still written by store.
          name2idx.put(createServiceId(e.getName(), e.getProtocol()), fileContent.size());
          fileContent.add(e);
        } catch (ParseException ex)
        {
          fileContent.add(s);
        }
      }
    } finally
    {
      IOUtils.closeQuietly(reader);
    }
  }

  public boolean existsService(String name, String protocol)
  {
    return name2idx.containsKey(createServiceId(name, protocol));
  }

  public ServiceEntry getService(String name, String protocol)
  {
    Integer idx = name2idx.get(createServiceId(name, protocol));
    return idx == null ? null : (ServiceEntry) fileContent.get(idx);
  }

  /**
   * @param serviceEntry
   * 		the {@link ServiceEntry} to add
   * @return the ServiceEntry that has been overriden
   */
  public ServiceEntry addService(ServiceEntry serviceEntry)
  {
    // An unknown key is appended at the end; a known one is replaced in place so the file keeps
    // its line order, and the replaced entry is returned.
    String svcId = createServiceId(serviceEntry.getName(), serviceEntry.getProtocol());
    Integer idx = name2idx.get(svcId);
    ServiceEntry old = null;
    if (idx == null)
    {
      name2idx.put(svcId, fileContent.size());
      fileContent.add(serviceEntry);
    } else
    {
      old = (ServiceEntry) fileContent.get(idx);
      fileContent.set(idx, serviceEntry);
    }
    return old;
  }

  public ServiceEntry remove(String name, String protocol)
  {
    String svcId = createServiceId(name, protocol);
    Integer idx = name2idx.get(svcId);
    ServiceEntry old = null;
    if (idx == null)
    {
      return null;
    } else
    {
      // Entries after the removed one move up by one, e.g. removing index 3 turns a stored 5 into
      // 4.
      for (Map.Entry<String, Integer> e : name2idx.entrySet())
      {
        int n = e.getValue();
        if (n > idx)
        {
          e.setValue(n - 1);
        }
      }

      old = (ServiceEntry) fileContent.remove((int) idx);
      name2idx.remove(svcId);
    }
    return old;
  }

  public void store()
      throws IOException
  {
    PrintWriter w = null;
    try
    {
      // FileWriter truncates the file, so everything written comes from fileContent.
      w = new PrintWriter(new BufferedWriter(new FileWriter(file)));
      for (Object o : fileContent)
      {
        if (o instanceof String)
        {
          w.println(o);
        } else if (o instanceof ServiceEntry)
        {
          // Only a PreservableFormatEntry whose text was not dropped by a changing setter keeps
          // its original line; every other entry goes through ServiceEntryFormat.
          String s = (o instanceof PreservableFormatEntry) ? ((PreservableFormatEntry) o).getStringRepresentation() : null;
          w.println(s == null ? ServiceEntryFormat.getInstance()
              .format(o) : s);
        }
      }
      // PrintWriter swallows IOExceptions and only records them, so the flag is checked to report
      // a failed write.
      if (w.checkError())
      {
        throw new IOException("Could not write " + file);
      }
    } finally
    {
      IOUtils.closeQuietly(w);
    }
  }

  private String createServiceId(String name, String protocol)
  {
    return name + "|" + protocol;
  }

  /**
   * Each overridden mutator drops the saved line only when the value really changes, so setting an
   * equal value keeps the original formatting.
   */
  private static class PreservableFormatEntry
      extends ServiceEntry
  {
    private String stringRepresentation;

    public PreservableFormatEntry(ServiceEntry e, String stringRepresentation)
    {
      super(e);
      this.stringRepresentation = stringRepresentation;
    }

    @Override
    public void setName(String name)
    {
      if (!StringUtils.equals(getName(), name))
      {
        stringRepresentation = null;
      }
      super.setName(name);
    }

    @Override
    public void setDescription(String description)
    {
      if (!StringUtils.equals(getDescription(), description))
      {
        stringRepresentation = null;
      }
      super.setDescription(description);
    }


    @Override
    public void setPort(int port)
    {
      if (port != getPort())
      {
        stringRepresentation = null;
      }
      super.setPort(port);
    }

    @Override
    public void addAlias(String alias)
    {
      if (!hasAlias(alias))
      {
        stringRepresentation = null;
      }
      super.addAlias(alias);
    }

    @Override
    public void removeAlias(String alias)
    {
      if (hasAlias(alias))
      {
        stringRepresentation = null;
      }
      super.removeAlias(alias);
    }

    public String getStringRepresentation()
    {
      return stringRepresentation;
    }
  }
}
