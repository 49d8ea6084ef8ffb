package unnamed;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;

/**
 * Sends one text as a file with an OBEX PUT.
 */
public final class FileTransfer {

	public static final int SENT = 0;
	public static final int FAILED = 2;
	public static final int CANCELLED = 3;

	public volatile boolean cancelled;

	public volatile Operation operation;

	/**
	 * Returns SENT when the device accepted the file, FAILED when it refused it or the connection
	 * broke, CANCELLED when cancel was called meanwhile.
	 */
	public final int upload(String url, String fileName, String content) {
		ClientSession session = null;
		// Reset for each upload, so a cancel made before this point has no effect.
		cancelled = false;
		try {
			// LENGTH counts UTF-8 bytes, not chars: "é" is one char but 2 bytes.
			byte[] data = content.getBytes("UTF-8");
			session = (ClientSession) Connector.open(url);
			session.connect(null);
			HeaderSet headers = session.createHeaderSet();
			headers.setHeader(HeaderSet.NAME, fileName);
			headers.setHeader(HeaderSet.LENGTH, new Long(data.length));
			operation = session.put(headers);
			OutputStream out = operation.openOutputStream();
			out.write(data);
			out.close();
			int code = operation.getResponseCode();
			operation.close();
			session.disconnect(null);
			// A cancel reports CANCELLED even when the device answered OK.
			if (cancelled) {
				return CANCELLED;
			}
			return (code == ResponseCodes.OBEX_HTTP_OK) ? SENT : FAILED;
		} catch (Exception e) {
			// An abort usually surfaces as an exception here; cancelled still turns it into
			// CANCELLED.
			return cancelled ? CANCELLED : FAILED;
		} finally {
			try {
				// Runs on every path; errors from closing are ignored.
				if (session != null) {
					session.close();
				}
			} catch (Exception e) {
			}
		}
	}

	public final void cancel() {
		cancelled = true;
		try {
			if (operation != null) {
				operation.abort();
			}
		} catch (Exception e) {
		}
	}
}
