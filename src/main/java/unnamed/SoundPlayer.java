package unnamed;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the detection sound.
 */
public final class SoundPlayer {

	public static final String SOUND = "/resources/sounds/detect.mid";

	public Player player;

	/** 0 to 10, as the volume gauge gives it. */
	public int volume;

	public final void open() throws MediaException {
		Player created;
		try {
			created = Manager.createPlayer(getClass().getResourceAsStream(SOUND), "audio/midi");
		} catch (IOException e) {
			throw new MediaException(e.getMessage());
		}
		// Realizing and prefetching here means play can start without loading delay.
		created.realize();
		created.prefetch();
		// Assigned only after prefetch succeeds, so start never sees a half-ready player.
		player = created;
		// Applies a volume that was chosen before the player existed.
		setVolume(volume);
	}

	public final void setVolume(int volume) {
		this.volume = volume;
		if (player != null) {
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				// Scales 0 to 10 onto the 0 to 100 level range: 7 gives 70.
				control.setLevel(volume * 10);
			}
		}
	}

	public final void play() throws MediaException {
		// Throws NullPointerException before open; start checks for that first.
		player.start();
	}

	/** Plays the sound when the player is open; never throws. */
	public final void start() {
		if (player == null) {
			return;
		}
		try {
			play();
		} catch (MediaException e) {
		}
	}

	public final void close() {
		if (player != null) {
			player.close();
		}
	}
}
