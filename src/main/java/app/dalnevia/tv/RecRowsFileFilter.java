package app.dalnevia.tv;

import java.io.File;
import java.io.FilenameFilter;

// Matches saved row files, of every profile or of the named one only.
public record RecRowsFileFilter(String name)implements FilenameFilter
{
  /**
   * A null name matches every profile's saved rows file.
   */
  @Override public boolean accept(File dir, String value)
  {
    return value.startsWith("rows-") && (name == null || value.equals("rows-" + name + ".json"));
  }
}
