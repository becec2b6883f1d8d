package de.sytavia.sst.shared.net;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One entry of a services file: name, port/protocol, aliases in the order added and an optional
 * description.
 */
public class ServiceEntry
{
  private String name;
  private String description;
  private int port;
  private final String protocol;
  private final Set<String> aliases;

  /**
   * @param aliases
   * 		the aliases, or null for none
   */
  public ServiceEntry(String name, String description, int port, String protocol, Collection<String> aliases)
  {
    this.name = name;
    this.description = description;
    this.port = port;
    this.protocol = protocol;
    this.aliases = aliases == null ? new LinkedHashSet<>() : new LinkedHashSet<>(aliases);
  }

  public ServiceEntry(ServiceEntry e)
  {
    this(e.name, e.description, e.port, e.protocol, e.aliases);
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public int getPort()
  {
    return port;
  }

  public void setPort(int port)
  {
    this.port = port;
  }

  public String getProtocol()
  {
    return protocol;
  }

  /**
   * @return the aliases in the order added, read-only; change them with addAlias and removeAlias
   */
  public Collection<String> getAliases()
  {
    return Collections.unmodifiableSet(aliases);
  }

  /**
   * An alias already held is not added twice.
   */
  public void addAlias(String alias)
  {
    aliases.add(alias);
  }

  public void removeAlias(String alias)
  {
    aliases.remove(alias);
  }

  public boolean hasAlias(String alias)
  {
    return aliases.contains(alias);
  }
}
