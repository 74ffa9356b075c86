/*
 * NullMixerProvider: a stand-in for a sound device, used only by the tests
 * because the build machines have no sound card (there, AudioSystem has no
 * mixer at all and AudioSystem.getClip() fails).
 *
 * Registered through META-INF/services/javax.sound.sampled.spi.MixerProvider,
 * it offers one mixer whose only line is a Clip. The clip accepts any data and,
 * once started, "plays" it silently in real time: its position advances with
 * wall time, loop counts and loop points are honoured, and the line events
 * OPEN, START, STOP and CLOSE reach listeners on a separate thread, as with
 * Java Sound. Reaching the end of the data stops the clip and sends STOP.
 * That is all MicroEmulator's SampledAudioPlayer needs. Do not ship it.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class NullMixerProvider extends MixerProvider {
	static final Mixer.Info INFO = new Mixer.Info("Null Audio", "tests", "Silent stand-in sound device", "1.0") {};
	static final Mixer MIXER = new NullMixer();
	/** Delivers line events in order, off the caller's thread, like Java Sound's event dispatcher. */
	static final ExecutorService EVENTS = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "NullAudio events");
		t.setDaemon(true);
		return t;
	});

	@Override
	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	@Override
	public Mixer getMixer(Mixer.Info info) {
		if (info == null || info.equals(INFO)) return MIXER;
		throw new IllegalArgumentException("Mixer not supported: " + info);
	}

	/** Listener and control bookkeeping shared by the mixer and the clip. */
	abstract static class NullLine implements Line {
		private final List<LineListener> listeners = new ArrayList<>();

		void send(LineEvent.Type type, long frame) {
			final LineEvent event = new LineEvent(this, type, frame);
			final List<LineListener> targets;
			synchronized (listeners) { targets = new ArrayList<>(listeners); }
			EVENTS.execute(() -> { for (LineListener l : targets) l.update(event); });
		}
		public void addLineListener(LineListener l) {
			synchronized (listeners) { if (l != null && !listeners.contains(l)) listeners.add(l); }
		}
		public void removeLineListener(LineListener l) {
			synchronized (listeners) { listeners.remove(l); }
		}
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type type) { return false; }
		public Control getControl(Control.Type type) { throw new IllegalArgumentException("Unsupported control: " + type); }
	}

	static final class NullMixer extends NullLine implements Mixer {
		private static final Line.Info CLIP_INFO = new DataLine.Info(Clip.class, new AudioFormat[0], AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
		private final List<NullClip> clips = new ArrayList<>();
		private boolean open;

		public Mixer.Info getMixerInfo() { return INFO; }
		public Line.Info[] getSourceLineInfo() { return new Line.Info[] { CLIP_INFO }; }
		public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
		public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0]; }
		public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
		/** Any request a Clip can satisfy, whatever its format or buffer size. */
		public boolean isLineSupported(Line.Info info) { return info.getLineClass().isAssignableFrom(Clip.class); }
		public Line getLine(Line.Info info) {
			if (!isLineSupported(info)) throw new IllegalArgumentException("Line not supported: " + info);
			NullClip clip = new NullClip();
			synchronized (clips) { clips.add(clip); }
			return clip;
		}
		public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
		/** The clips that are open now. */
		public Line[] getSourceLines() {
			synchronized (clips) {
				return clips.stream().filter(NullClip::isOpen).toArray(Line[]::new);
			}
		}
		public Line[] getTargetLines() { return new Line[0]; }
		public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("Synchronization not supported"); }
		public void unsynchronize(Line[] lines) { throw new IllegalArgumentException("Synchronization not supported"); }
		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
		public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
		public synchronized void open() { open = true; }
		public synchronized void close() { open = false; }
		public synchronized boolean isOpen() { return open; }
	}

	/** A Clip that keeps time instead of making sound. All state is guarded by the clip's monitor. */
	static final class NullClip extends NullLine implements Clip {
		private AudioFormat format = new AudioFormat(44100f, 16, 2, true, false);
		private byte[] data = new byte[0];
		private int frames, loopStart, loopEnd = -1; // loopEnd -1: end of the clip
		private boolean open, running;
		private long pos;   // frame position when stopped, or when the current run was (re)anchored
		private long t0;    // System.nanoTime() of that anchor
		private int loops;  // loop-backs still to do from the anchor; LOOP_CONTINUOUSLY = forever
		private int run;    // bumped on every stop so a stale timer thread gives up

		public synchronized void open(AudioFormat fmt, byte[] bytes, int offset, int length) {
			if (open) throw new IllegalStateException("Clip is already open");
			format = fmt;
			data = new byte[length];
			System.arraycopy(bytes, offset, data, 0, length);
			frames = length / Math.max(1, fmt.getFrameSize());
			pos = loops = loopStart = 0;
			loopEnd = -1;
			open = true;
			send(LineEvent.Type.OPEN, 0);
		}
		public void open(AudioInputStream stream) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = stream.read(buf)) > 0;) out.write(buf, 0, n);
			open(stream.getFormat(), out.toByteArray(), 0, out.size());
		}
		public void open() { open(format, new byte[0], 0, 0); }
		public synchronized void close() {
			if (!open) return;
			if (running) halt();
			open = false;
			data = new byte[0];
			send(LineEvent.Type.CLOSE, pos);
		}
		public synchronized boolean isOpen() { return open; }

		public synchronized void start() {
			if (!open || running) return;
			running = true;
			t0 = System.nanoTime();
			final int id = ++run;
			send(LineEvent.Type.START, pos);
			Thread timer = new Thread(() -> playUntilEnd(id), "NullAudio clip");
			timer.setDaemon(true);
			timer.start();
		}
		private synchronized void playUntilEnd(int id) {
			try {
				while (running && run == id) {
					double left = remainingFrames() - elapsedFrames();
					if (left <= 0) { halt(); return; }
					wait((long) Math.max(1, Math.min(1000, left * 1000 / rate() + 1)));
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		public synchronized void stop() { if (running) halt(); }
		/** Ends the current run where it is, like Java Sound: position kept, loop count reset, STOP sent. */
		private void halt() {
			pos = getLongFramePosition();
			running = false;
			loops = 0;
			run++;
			notifyAll();
			send(LineEvent.Type.STOP, pos);
		}
		public synchronized void loop(int count) {
			if (!open) return;
			if (running) anchor(getLongFramePosition());
			loops = count;
			notifyAll();
			start();
		}
		private void anchor(long frame) {
			pos = frame;
			t0 = System.nanoTime();
		}

		private float rate() {
			float r = format.getFrameRate() > 0 ? format.getFrameRate() : format.getSampleRate();
			return r > 0 ? r : 44100f;
		}
		private double elapsedFrames() { return (System.nanoTime() - t0) * (double) rate() / 1e9; }
		private long end() { return loopEnd < 0 ? frames : Math.min(frames, loopEnd + 1); }
		private boolean looping() { return loops != 0 && pos < end() && end() > loopStart; }
		/** Frames to play from the anchor to the end of the data, loop-backs included. */
		private double remainingFrames() {
			if (!looping()) return frames - pos;
			if (loops == LOOP_CONTINUOUSLY) return Double.POSITIVE_INFINITY;
			return frames - pos + (double) loops * (end() - loopStart);
		}

		public synchronized long getLongFramePosition() {
			if (!running) return pos;
			long e = (long) elapsedFrames();
			if (!looping()) return Math.min(pos + e, frames);
			long len = end() - loopStart, first = end() - pos;
			if (e < first) return pos + e;
			e -= first;
			if (loops == LOOP_CONTINUOUSLY || e < loops * len) return loopStart + e % len;
			return Math.min(end() + e - loops * len, frames);
		}
		public int getFramePosition() { return (int) getLongFramePosition(); }
		public synchronized long getMicrosecondPosition() { return (long) (getLongFramePosition() * 1e6 / rate()); }
		public synchronized void setFramePosition(int frame) {
			anchor(Math.max(0, Math.min(frame, frames)));
			notifyAll();
		}
		public synchronized void setMicrosecondPosition(long us) { setFramePosition((int) (us * rate() / 1e6)); }
		public synchronized void setLoopPoints(int start, int end) {
			if (start < 0 || start >= Math.max(1, frames) || end >= frames || (end >= 0 && end < start))
				throw new IllegalArgumentException("Invalid loop points: " + start + ", " + end);
			if (running) anchor(getLongFramePosition());
			loopStart = start;
			loopEnd = end;
			notifyAll();
		}
		public synchronized int getFrameLength() { return frames; }
		public synchronized long getMicrosecondLength() { return (long) (frames * 1e6 / rate()); }

		public synchronized void drain() {
			try {
				while (running) wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		public void flush() {}
		public synchronized boolean isRunning() { return running; }
		public synchronized boolean isActive() { return running; }
		public synchronized AudioFormat getFormat() { return format; }
		public synchronized int getBufferSize() { return data.length; }
		public int available() { return 0; }
		public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
		public synchronized Line.Info getLineInfo() { return new DataLine.Info(Clip.class, format); }
	}
}
