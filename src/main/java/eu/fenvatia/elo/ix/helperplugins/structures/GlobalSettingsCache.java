package eu.fenvatia.elo.ix.helperplugins.structures;

import java.io.File;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a thread to scan a given directory for files automatically
 *
 *
 */

public class GlobalSettingsCache extends Thread {

  private static Logger log = LoggerFactory.getLogger(GlobalSettingsCache.class);

  private File settingsDir;

  /**
   * Create an new cache object and start it immediately.
   *
   * @param dir the directory to watch for JSON files
   */
  public GlobalSettingsCache(File dir) {
    this.settingsDir = dir;
    // Java runs field initializers before the constructor body, whatever their textual position.
    // So lockObject and files already exist when the thread starts.
    this.start();
  }

  private boolean shutdownFlag = false;

  private final Object lockObject = new Object();

  /**
   * Keys are file names without the suffix, compared case-insensitively, so "Main" and "main"
   * share one entry. The scan thread never changes a map that readers hold: it puts a refreshed
   * file into a copy and then replaces the map.
   */
  private volatile TreeMap<String, GlobalSettingsFile> files = new TreeMap<String, GlobalSettingsFile>(String.CASE_INSENSITIVE_ORDER);

  @Override
  public void run() {
    while (!shutdownFlag) {
      // listFiles returns null if the directory is missing or unreadable. That pass is then
      // skipped and retried after the wait.
      File[] fileList = this.settingsDir.listFiles();
      if (fileList != null) {
        for (File f : fileList) {
          // The suffix test ignores case, so "a.JSON" passes.
          if (f.getName().toLowerCase().endsWith(".json")) {
            // replace ignores case and removes every occurrence. "a.json.json" becomes key "a",
            // and "b.JSON" key "b".
            String name = f.getName().replaceAll("(?i)\\.json", "");
            try {
              GlobalSettingsFile gsf = this.files.get(name);
              // A file is reloaded only when it is new or its modification time changed. Entries
              // for deleted files stay in the map.
              if ((gsf == null) || (gsf.getLastModified() != f.lastModified())) {
                if (log.isInfoEnabled()) {
                  log.info("Refreshing config file " + name);
                }
                // fileName and lastModified are set only after a successful load. A parse failure
                // keeps the old entry, and because its timestamp still differs, the load is
                // retried every pass.
                gsf = GlobalSettingsFile.fromFile(f);
                gsf.setFileName(name);
                gsf.setLastModified(f.lastModified());
                TreeMap<String, GlobalSettingsFile> copy = new TreeMap<String, GlobalSettingsFile>(this.files);
                copy.put(name, gsf);
                this.files = copy;
              }
            } catch (Exception e) {
              if (log.isErrorEnabled()) {
                log.error("Error refreshing file " + name + ": ", e);
              }
            }
          }
        }
      }

      synchronized (this.lockObject) {
        try {
          // Rescans every 60 * 1000 ms = 60 s. shutdown() notifies this lock to end the wait
          // early.
          this.lockObject.wait(60 * 1000);
        } catch (InterruptedException e) {
          // An interrupt ends the thread without setting shutdownFlag.
          return;
        }
      }
    }
  }

  /**
   * Stop scanning for files and terminate the cache thread
   */
  public void shutdown() {
    synchronized (lockObject) {
      this.shutdownFlag = true;
      lockObject.notify();
    }
  }

  /**
   * Do we have a file with that name in our cache?
   *
   * @param fileKey
   * @return
   */
  public boolean hasFile(String fileKey) {
    // Matching ignores case because of the map's comparator. Pass the name without ".json".
    return this.files.containsKey(fileKey);
  }

  /**
   * Get the cached files
   *
   * @return
   */
  public TreeMap<String, GlobalSettingsFile> getFiles() {
    // Returns the current map. The scan thread does not write to it; a later refresh replaces it.
    return files;
  }

  /**
   * Set cached files
   *
   * @param files
   */
  public void setFiles(TreeMap<String, GlobalSettingsFile> files) {
    // Later scans copy the map given here, with its comparator. A map without a case-insensitive
    // comparator makes hasFile case-sensitive.
    this.files = files;
  }

}
