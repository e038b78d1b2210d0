public class LoadFlags {
  public boolean ready;
  public boolean failed;
  public boolean cached;
  
  /**
   * A new instance is neither ready nor failed; only cached comes from the caller.
   */
  public LoadFlags ( boolean isCached ) {
    cached = isCached;
    failed = false;
    ready = false;
  }
}
