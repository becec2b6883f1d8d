/*
 * Exercises Services on a temporary services file, changing, removing and adding entries and then
 * storing, and ServiceEntryFormat on single lines in both directions.
 */
package de.sytavia.sst.shared.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServicesTest
{
  @Test
  void loadChangeAndStoreKeepsUntouchedLines(@TempDir Path dir)
      throws Exception
  {
    Path file = dir.resolve("services");
    // Holds a comment, an entry with alias and trailing comment, a blank line and a commented-out
    // ssh entry.
    Files.writeString(file, "# local services\nhttp  80/tcp   www   # Web\n\nftp 21/tcp\n#ssh 22/tcp\nsmtp 25/tcp mail\n");
    Services services = new Services(file.toFile());
    services.load();

    assertFalse(services.existsService("ssh", "tcp"));
    services.getService("http", "tcp").setPort(8080);
    // remove returns the entry it dropped and null once nothing matches.
    assertEquals(21, services.remove("ftp", "tcp").getPort());
    assertNull(services.remove("ftp", "tcp"));
    // Adding a name and protocol already present returns the replaced entry; a new one returns
    // null.
    assertEquals(25, services.addService(new ServiceEntry("smtp", null, 587, "tcp", List.of("mail"))).getPort());
    assertNull(services.addService(new ServiceEntry("myapp", "My app", 9000, "tcp", null)));
    services.store();

    // Untouched lines come back verbatim, edited entries are rewritten tab-separated in place, ftp
    // is gone and myapp is appended last.
    assertEquals("# local services\nhttp\t\t8080/tcp\twww# Web\n\n#ssh 22/tcp\nsmtp\t\t587/tcp\tmail\nmyapp\t\t9000/tcp\t# My app\n",
                 Files.readString(file));
  }

  @Test
  void storeReportsAFailedWrite()
  {
    // Opening /dev/full succeeds but every write fails for lack of space; the assumption skips the
    // test where it cannot be written.
    File full = new File("/dev/full");
    assumeTrue(full.canWrite());
    Services services = new Services(full);
    services.addService(new ServiceEntry("myapp", null, 9000, "tcp", null));
    assertThrows(IOException.class, services::store);
  }

  @Test
  void parseAndFormatLine()
      throws Exception
  {
    ServiceEntryFormat format = ServiceEntryFormat.getInstance();
    ServiceEntry e = (ServiceEntry) format.parseObject("smtp 25/tcp mail mailer # Simple Mail");
    assertEquals(List.of("smtp", 25, "tcp", List.of("mail", "mailer"), "Simple Mail"),
                 List.of(e.getName(), e.getPort(), e.getProtocol(), List.copyOf(e.getAliases()), e.getDescription()));
    assertEquals("smtp\t\t25/tcp\tmail mailer# Simple Mail", format.format(e));

    assertThrows(ParseException.class, () -> format.parseObject("not a service line"));
    // A commented-out entry is not a service line.
    assertThrows(ParseException.class, () -> format.parseObject("#ftp 21/tcp"));
  }
}
