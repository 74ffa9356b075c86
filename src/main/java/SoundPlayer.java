/**
 * Plays sound clips by key and keeps one current track. load must run first: it reads a track
 * count, builds each track through Platform.createSource and maps keys 0 to 12 to its slot.
 * playKey does nothing when volume or flag 2 is 0, when no tracks are loaded, or when the key is
 * outside 0..12. It halts a different current track before playing.
 */
public final class SoundPlayer {
	private static final int[] noteMap = new int[] {0, 1, 4, -1, -1, -1, -1, 2, -1};
	private static int volume = 100;
	private static int[] keyToTrack;
	private static RenderLock[] tracks;
	private static int currentTrack = -1;

	public static void playKey(int key) {
		if (volume == 0) {
			return;
		}
		if (GameScreen2.getFlag(2) == 0) {
			return;
		}
		if (tracks != null && key >= 0 && key < 13) {
			int trackIdx = keyToTrack[key];
			RenderLock track = tracks[trackIdx];
			if (track == null) {
				return;
			}
			if (currentTrack >= 0 && trackIdx != currentTrack) {
				stop();
			}
			track.play();
			currentTrack = trackIdx;
		}
	}

	public static void stop() {
		if (currentTrack >= 0) {
			RenderLock track = tracks[currentTrack];
			if (track != null) {
				track.halt();
			}
			currentTrack = -1;
		}
	}

	public static void load(SafeDataInput in) {
		keyToTrack = new int[13];
		int trackCount = in.readShort();
		// Slot 0 stays null, and keys with no entry still map to 0, so playKey returns for them.
		tracks = new RenderLock[trackCount + 1];

		for (int i = 1; i <= trackCount; i++) {
			byte kind = in.readByte();
			int soundType = 0;
			int noteIdx = 0;
			byte[] clipData = null;

			switch(kind) {
			case 1:
				soundType = 1;
				clipData = new byte[in.readShort()];
				in.readFully(clipData);
				break;
			case 2:
				soundType = 0;
				clipData = new byte[in.readShort()];
				in.readFully(clipData);
				break;
			case 3:
			case 5:
			case 6:
			default:
				break;
			case 4:
				clipData = new byte[in.readShort()];
				in.readFully(clipData);
				int note = in.readUnsignedByte();
				noteIdx = noteMap[note];
				break;
			case 7:
				soundType = 0;
				clipData = new byte[in.readShort()];
				in.readFully(clipData);
			}

			RenderLock track = Platform.createSource(soundType | noteIdx, clipData);
			tracks[i] = track;
			int entries = in.readShort();

			while (entries-- > 0) {
				byte key = in.readByte();
				keyToTrack[key] = i;
				// Keys 0 and 1 give the track a loop count of -1 and other keys give 1; the last
				// key read sets the value.
				track.setLoopCount(key <= 1 ? -1 : 1);
			}

			in.readShort();
		}

	}
}
