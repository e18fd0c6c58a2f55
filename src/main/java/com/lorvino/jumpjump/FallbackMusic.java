/*
 * Produces a 16-second ambient WAV file on disk, reusing an existing copy when it looks valid.
 * ensure checks the file with isValid. If that fails, it synthesizes four 4-second chords into
 * 16-bit mono samples at 22,050 Hz, writes them with writeWav to a .tmp sibling and renames that
 * into place. synthesize builds each chord from a detuned pad, a bass note, plucked notes from
 * pluck and a faint shimmer, then normalizes and fades the whole buffer.
 */
package com.lorvino.jumpjump;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class FallbackMusic {
    private static final int SAMPLE_RATE = 22050;
    private static final int SECONDS = 16;
    private static final int CHORD_SECONDS = 4;

    private FallbackMusic() {}

    /**
     * Writing to a .tmp file first keeps a half-written WAV from sitting under the final name. If
     * the first rename fails, any existing target is deleted and the rename is retried once before
     * giving up.
     */
    static File ensure(File file) throws IOException {
        if (isValid(file)) {
            return file;
        }
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create music cache dir");
        }
        File tmp = new File(file.getAbsolutePath() + ".tmp");
        short[] samples = synthesize();
        writeWav(tmp, samples);
        if (!tmp.renameTo(file)) {
            if (file.exists()) {
                file.delete();
            }
            if (!tmp.renameTo(file)) {
                throw new IOException("cannot move fallback wav");
            }
        }
        return file;
    }

    private static boolean isValid(File file) {
        // A freshly written file is 44 + 352,800 × 2 = 705,644 bytes, well above the 200,000-byte
        // floor. Anything smaller, or not starting with RIFF, is treated as missing and rebuilt.
        if (!file.isFile() || file.length() < 200_000) {
            return false;
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] header = new byte[4];
            if (in.read(header) != 4) {
                return false;
            }
            return header[0] == 'R' && header[1] == 'I' && header[2] == 'F' && header[3] == 'F';
        } catch (IOException e) {
            return false;
        }
    }

    private static short[] synthesize() {
        // 16 × 22,050 = 352,800 samples in total, 88,200 per chord.
        int total = SECONDS * SAMPLE_RATE;
        int chordSamples = CHORD_SECONDS * SAMPLE_RATE;
        short[] out = new short[total];
        // Roots pair by index with interval rows. Each row holds semitone offsets, so 7 gives root ×
        // 2^(7/12) ≈ root × 1.498.
        double[] roots = {130.813, 110.0, 87.307, 98.0};
        int[][] intervals = {
                {0, 4, 7, 11, 14},
                {0, 3, 7, 10, 14},
                {0, 4, 7, 11, 14},
                {0, 4, 7, 9, 14}
        };
        double maxAbs = 0;
        for (int chord = 0; chord < roots.length; chord++) {
            double root = roots[chord];
            double[] freqs = new double[intervals[chord].length];
            for (int i = 0; i < freqs.length; i++) {
                freqs[i] = root * Math.pow(2, intervals[chord][i] / 12.0);
            }
            int start = chord * chordSamples;
            int end = Math.min(total, start + chordSamples);
            for (int i = start; i < end; i++) {
                double offset = i - start;
                // t restarts at 0 for each chord and drives the plucks. abs below is absolute
                // time, so oscillator phases carry on without jumps at chord boundaries.
                double t = offset / SAMPLE_RATE;
                // sin² envelope over the whole chord
                double window = Math.sin(offset / chordSamples * Math.PI);
                window = window * window;
                double abs = i / (double) SAMPLE_RATE;
                double pad = 0;
                for (int f = 0; f < freqs.length; f++) {
                    double w = 2 * Math.PI * freqs[f];
                    // Each chord tone adds a main sine plus a quieter copy detuned by 0.25% and
                    // phase-shifted, which beats slowly against it.
                    pad = pad + Math.sin(w * abs) * 0.03 + Math.sin(w * 1.0025 * abs + 0.8) * 0.018;
                }
                // The bass sits an octave below the root, e.g. 130.813 × 0.5 ≈ 65.4 Hz for the
                // first chord.
                double bass = Math.sin(0.5 * root * (2 * Math.PI) * abs) * 0.085 * window;
                double value = pad * window + bass;
                value = pluck(freqs, t, value);
                double shimmer = 0.007 * Math.sin(2 * Math.PI * root * 4 * abs + 1.3)
                        * window * (0.6 + 0.4 * Math.sin(0.12 * Math.PI * 2 * abs));
                value += shimmer;
                out[i] = (short) clamp(value * 32767);
                // The peak is tracked before clamping so the gain step scales from the true level.
                maxAbs = Math.max(maxAbs, Math.abs(value));
            }
        }
        // Normalizes the peak to 0.55 of full scale; a peak of 0.2 gives gain 2.75. Near-silent
        // output keeps gain 1 rather than dividing by a tiny value.
        double gain = maxAbs > 1e-4 ? 0.55 / maxAbs : 1;
        for (int i = 0; i < total; i++) {
            double v = out[i] / 32767.0 * gain;
            double edge = 441; // 20ms 淡入淡出
            // Linear fade-in from 0 at sample 0; the fade-out below reaches 0 at the last sample,
            // total − 1.
            if (i < edge) {
                v *= i / edge;
            }
            if (i >= total - edge) {
                v *= (total - 1 - i) / edge;
            }
            out[i] = (short) clamp(v * 32767);
        }
        return out;
    }

    // Adds the decaying plucked notes sounding at time t within the chord to value.
    private static double pluck(double[] freqs, double t, double value) {
        // The four notes start at 0.35, 1.27, 2.19 and 3.11 s within the chord and ring for 1.8 s
        // each. Since t stays below 4 s, the last note is cut off at the chord's end.
        double dur = 1.8;
        int notes = 4;
        for (int n = 0; n < notes; n++) {
            double noteStart = n * 0.92 + 0.35;
            double lt = t - noteStart;
            if (lt < 0 || lt >= dur) {
                continue;
            }
            // With five-tone chords, the notes use chord tones 2, 3, 4 and 0 in turn, each an
            // octave up.
            double freq = freqs[(n + 2) % freqs.length] * 2;
            // A 12 ms linear attack is followed by exponential decay, so by 1.8 s the level is
            // about e^(−5.58) ≈ 0.004.
            double attack = Math.min(1, lt / 0.012);
            double decay = Math.exp(-3.1 * lt);
            value += Math.sin(freq * (2 * Math.PI) * lt) * 0.055 * attack * decay;
        }
        return value;
    }

    private static int clamp(double value) {
        // Limits the value to the 16-bit range; the int cast then drops the fraction toward zero.
        return (int) Math.max(-32768, Math.min(32767, value));
    }

    private static void writeWav(File file, short[] samples) throws IOException {
        // Two bytes per mono 16-bit sample, so 352,800 samples give 705,600 data bytes.
        int dataBytes = samples.length * 2;
        try (OutputStream raw = new FileOutputStream(file);
             BufferedOutputStream out = new BufferedOutputStream(raw, 65536)) {
            writeAscii(out, "RIFF");
            // The RIFF size counts everything after this field: the 36 remaining header bytes plus
            // the data.
            writeIntLE(out, 36 + dataBytes);
            writeAscii(out, "WAVE");
            writeAscii(out, "fmt ");
            // Standard 44-byte PCM header: fmt chunk size 16, format 1 (PCM), 1 channel, the
            // sample rate, a byte rate of rate × 2, block align 2 and 16 bits per sample.
            writeIntLE(out, 16);
            writeShortLE(out, 1);
            writeShortLE(out, 1);
            writeIntLE(out, SAMPLE_RATE);
            writeIntLE(out, SAMPLE_RATE * 2);
            writeShortLE(out, 2);
            writeShortLE(out, 16);
            writeAscii(out, "data");
            writeIntLE(out, dataBytes);
            byte[] buf = new byte[8192];
            int pos = 0;
            for (short sample : samples) {
                // Low byte first, as WAV requires. The 8192-byte buffer has an even length, so a
                // sample never straddles a flush.
                buf[pos++] = (byte) (sample & 0xff);
                buf[pos++] = (byte) ((sample >> 8) & 0xff);
                if (pos == buf.length) {
                    out.write(buf, 0, pos);
                    pos = 0;
                }
            }
            if (pos > 0) {
                out.write(buf, 0, pos);
            }
        }
    }

    private static void writeAscii(OutputStream out, String text) throws IOException {
        out.write(text.getBytes("US-ASCII"));
    }

    private static void writeIntLE(OutputStream out, int value) throws IOException {
        // OutputStream.write(int) keeps only the low 8 bits, and the bytes go out least
        // significant first.
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
        out.write((value >> 16) & 0xff);
        out.write((value >> 24) & 0xff);
    }

    private static void writeShortLE(OutputStream out, int value) throws IOException {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }
}
