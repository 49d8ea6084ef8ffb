/*
 * Asks the platform to open a fixed web address on behalf of the given MIDlet; if the platform
 * reports it cannot handle the URL, the error is only printed.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

public final class WebLauncher
{
  private static void openUrl(MIDlet owner, String url)
  {
    try {
      owner.platformRequest(url);
    } catch (ConnectionNotFoundException exception) {
      exception.printStackTrace();
    }
  }

  public final void openSite(MIDlet app)
  {
    openUrl(app, "http://wap.linkora.example");
  }
}
