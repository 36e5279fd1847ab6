/*
 * Offers one mixer whose source data lines take any format, pace writes to real time and discard
 * the samples.
 */
package stubs.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for the sound device these machines lack: a javax.sound.sampled mixer, registered as
 * a service, whose source data lines take the samples, pace them in real time and discard them.
 * Java's software synthesizer plays into it, so the emulator's MIDI players can start.
 */
public class SilentMixerProvider extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Silent mixer", "stubs", "Stand-in audio device", "1.0") {
    };
    private static final Mixer MIXER = new SilentMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info != null && info != INFO) {
            throw new IllegalArgumentException(info.toString());
        }
        return MIXER;
    }

    /** Opens a new silent line for each source data line asked for; it has no target lines. */
    static class SilentMixer extends Silent implements Mixer {
        private static final Line.Info SOURCE = new DataLine.Info(SourceDataLine.class, (AudioFormat) null);

        SilentMixer() {
            super(new Line.Info(Mixer.class));
        }

        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] {SOURCE};
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info) {
            return SOURCE.matches(info);
        }

        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException(info.toString());
            }
            return new SilentLine(SOURCE);
        }

        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        /**
         * Gives no lines even while some are open, unlike real mixers, which list their open
         * source lines.
         */
        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("no synchronization");
        }

        public void unsynchronize(Line[] lines) {
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }
    }

    /** A source data line that accepts samples as fast as a real device would play them. */
    static class SilentLine extends Silent implements SourceDataLine {
        private AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
        private int bufferSize;
        private boolean running;
        private long frames;
        private long startNanos;

        SilentLine(Line.Info info) {
            super(info);
        }

        public void open(AudioFormat format, int bufferSize) {
            this.format = format;
            this.bufferSize = bufferSize > 0 ? bufferSize : format.getFrameSize() * (int) format.getFrameRate() / 2;
            open = true;
        }

        public void open(AudioFormat format) {
            open(format, AudioSystem.NOT_SPECIFIED);
        }

        @Override
        public void close() {
            super.close();
            running = false;
        }

        public void start() {
            if (!running) {
                startNanos = System.nanoTime() - (long) (frames * 1e9 / format.getFrameRate());
            }
            running = true;
        }

        public void stop() {
            running = false;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isActive() {
            return running;
        }

        /** Keeps at most one buffer ahead of the time the written frames take to play. */
        public int write(byte[] b, int off, int len) {
            frames += len / format.getFrameSize();
            long due = startNanos + (long) (frames * 1e9 / format.getFrameRate());
            long ahead = (long) (bufferSize / format.getFrameSize() * 1e9 / format.getFrameRate());
            long wait = due - ahead - System.nanoTime();
            if (running && wait > 0) {
                try {
                    Thread.sleep(wait / 1000000, (int) (wait % 1000000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return len;
        }

        /**
         * Returns at once, unlike the SourceDataLine contract, where drain blocks until queued
         * data has played.
         */
        public void drain() {
        }

        /**
         * Does nothing, where a real line discards its queued data.
         */
        public void flush() {
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return bufferSize;
        }

        /**
         * Always reports the whole buffer free, where a real line reports only what can be written
         * without blocking.
         */
        public int available() {
            return bufferSize;
        }

        public int getFramePosition() {
            return (int) frames;
        }

        public long getLongFramePosition() {
            return frames;
        }

        public long getMicrosecondPosition() {
            return (long) (frames * 1e6 / format.getFrameRate());
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }
    }

    /** What the mixer and its lines share: opening, closing and no controls. */
    abstract static class Silent implements Line {
        private final Line.Info info;
        boolean open;

        Silent(Line.Info info) {
            this.info = info;
        }

        public Line.Info getLineInfo() {
            return info;
        }

        public void open() {
            open = true;
        }

        public void close() {
            open = false;
        }

        public boolean isOpen() {
            return open;
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException(control.toString());
        }

        /**
         * Listeners are ignored, so no OPEN, CLOSE, START or STOP events reach them as they would
         * from real lines.
         */
        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }
}
