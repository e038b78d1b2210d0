public class LoadFlags {
  public boolean singlePress;
  public boolean blocked;
  public boolean pressed;
  
  /**
   * A new instance is neither single-press nor blocked; only pressed comes from the caller.
   */
  public LoadFlags ( boolean isPressed ) {
    pressed = isPressed;
    blocked = false;
    singlePress = false;
  }
}
