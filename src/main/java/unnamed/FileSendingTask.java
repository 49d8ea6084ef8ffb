/*
 * A background task that pushes one text file to a remote Bluetooth device over OBEX. perform
 * announces the start through Notifier for the task's file type, waits, resolves the device's push
 * URL through ObexClient, uploads through FileTransfer and reports an outcome code to
 * MainController. cancel sets a flag and cancels both helpers.
 */
package unnamed;

import javax.bluetooth.RemoteDevice;

public final class FileSendingTask extends BackgroundTask
{
  public RemoteDevice remoteDevice;

  public ObexClient client;

  public FileTransfer transfer;

  public String content;

  public String fileName;

  /**
   * volatile so that a cancel made on another thread is seen when perform checks the flag after
   * the exchange step.
   */
  public volatile boolean cancelled;

  public int fileType;
  public static Notifier notifier;

  /**
   * Leaves content and fileName null; only the four-argument constructor sets them.
   */
  public FileSendingTask(RemoteDevice device)
  {
    if (notifier == null) notifier = Notifier.getInstance();
    this.fileType = 0;
    this.remoteDevice = device;
    setPriority(5);
    client = ObexClient.create();
    transfer = new FileTransfer();
  }

  public FileSendingTask(RemoteDevice device, String content, String fileName, int type)
  {
    if (notifier == null) notifier = Notifier.getInstance();
    // Only types 0 to 3 are accepted, and each has a matching begin/end notifier pair in perform.
    if ((type != 0) && (type != 1) && (type != 2) && (type != 3))
      throw new IllegalArgumentException("OBEXSendingTask: Invalid file type");
    this.fileType = type;
    this.remoteDevice = device;
    setPriority(5);
    client = ObexClient.create();
    transfer = new FileTransfer();
    this.content = content;
    this.fileName = ((fileName == null) || (fileName.equals("")) ? "Message by Linkora" : fileName);
  }

  public final void cancel()
  {
    this.cancelled = true;
    this.client.cancel();
    this.transfer.cancel();
  }

  public final void perform() throws WrappedException
  {
    switch (this.fileType) {
    case 0:
      notifier.beginSendType0();
      break;
    case 1:
      notifier.beginSendType1();
      break;
    case 2:
      notifier.beginSendType2();
      break;
    case 3:
      notifier.beginSendType3();
    }

    MainController controller = MainController.getInstance();

    this.cancelled = false;
    try
    {
      // The task waits 3 seconds before connecting. cancelled is reset just before that, so a
      // cancel issued before perform starts is lost.
      Thread.sleep(3000L);
      String url = this.client.exchange(this.remoteDevice);
      if (this.cancelled) {
        controller.report(13);
        return;
      }
      // An empty URL (no push service found, the device gone) is a failed send, without the end
      // notification.
      if (url.equals("")) {
        controller.report(11);
        return;
      }
      // Upload results other than the three FileTransfer constants report nothing but still reach
      // the end notification.
      int res = this.transfer.upload(url, this.fileName, this.content);
      if (res == FileTransfer.SENT) {
        controller.report(10);
      } else if (res == FileTransfer.CANCELLED) {
        controller.report(13);
      } else if (res == FileTransfer.FAILED) {
        controller.report(11);
      }
    }
    catch (SecurityException e) {
      controller.report(14);
      return;
    } catch (Exception e) {
      throw new WrappedException(e);
    }
    // Reached after a sent, cancelled-during-upload or failed upload; a cancel before upload and
    // an empty URL return earlier without it.
    switch (this.fileType) {
    case 0:
      notifier.endSendType0();
      break;
    case 1:
      notifier.endSendType1();
      break;
    case 2:
      notifier.endSendType2();
      break;
    case 3:
      notifier.endSendType3();
    }
  }

  public final boolean isCancellable()
  {
    return false;
  }
}
