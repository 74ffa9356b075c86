/*
 * Plays an in-memory clip through a Mobile Media API player, as MIDI for type 1 and WAV otherwise,
 * using the loop count and current-source fields inherited from RenderLock.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class RecordSource extends RenderLock {
	private final String contentType;
	private final byte[] clip;
	private Player player;

	RecordSource(int type, byte[] clip) {
		this.contentType = type == 1 ? "audio/midi" : "audio/x-wav";
		this.clip = clip;
	}

	public final void play() {
		if (clip == null) {
			return;
		}
		// Any earlier player is closed first, so replaying restarts the clip rather than leaving a
		// second player open.
		free();
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(clip), contentType);
			if (loopCount != 1) {
				player.setLoopCount(loopCount);
			}
			player.start();
			current = this;
		} catch (Exception e) {
			// If creating or starting fails, the player is closed and current keeps its old value.
			free();
		}
	}

	public final void halt() {
		// current is cleared only when it points here, so halting an idle source leaves another
		// playing source recorded.
		if (current == this) {
			current = null;
		}
		free();
	}

	final void free() {
		if (player != null) {
			player.close();
			player = null;
		}
	}
}
