package unnamed;

/** What BluetoothScanner broadcasts through EventDispatcher. */
public interface SystemEvent {
}
