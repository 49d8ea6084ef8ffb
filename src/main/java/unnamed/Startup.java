package unnamed;

/** Built once by DeviceRegistry when the program starts; it holds nothing. */
public final class Startup {
}
