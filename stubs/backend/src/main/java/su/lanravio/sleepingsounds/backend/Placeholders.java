// Replacement for the app's backend, for local runs and tests: placeholder images (solid PNG) and audio (WAV sine tone) made in code.
package su.lanravio.sleepingsounds.backend;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import javax.imageio.ImageIO;

final class Placeholders {

    static final int SAMPLE_RATE = 22050;
    static final int TONE_SECONDS = 2;
    /** Byte size of every placeholder WAV: the 44-byte header plus 16-bit mono samples. */
    static final int WAV_SIZE = 44 + SAMPLE_RATE * TONE_SECONDS * 2;

    private static final int IMAGE_SIZE = 64;

    private Placeholders() {
    }

    /** A 64x64 PNG in one colour; the hue comes from the name, so each name keeps its colour. */
    static byte[] png(String name) {
        float hue = Math.floorMod(name.hashCode(), 360) / 360f;
        int rgb = Color.HSBtoRGB(hue, 0.45f, 0.75f);
        BufferedImage image = new BufferedImage(IMAGE_SIZE, IMAGE_SIZE, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < IMAGE_SIZE; y++) {
            for (int x = 0; x < IMAGE_SIZE; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /**
     * A 2-second 16-bit mono PCM WAV sine tone. The pitch steps through two octaves from 220 Hz by
     * the song id; a short fade at both ends avoids clicks when it loops.
     */
    static byte[] wav(long songId) {
        double frequency = 220.0 * Math.pow(2, Math.floorMod(songId, 24) / 12.0);
        int samples = SAMPLE_RATE * TONE_SECONDS;
        int fade = SAMPLE_RATE / 20;
        ByteBuffer buffer = ByteBuffer.allocate(WAV_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(WAV_SIZE - 8);
        buffer.put("WAVE".getBytes(StandardCharsets.US_ASCII));
        buffer.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
        buffer.putShort((short) 1)              // PCM
                .putShort((short) 1)            // mono
                .putInt(SAMPLE_RATE)
                .putInt(SAMPLE_RATE * 2)        // bytes per second
                .putShort((short) 2)            // block align
                .putShort((short) 16);          // bits per sample
        buffer.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            double envelope = Math.min(1.0, Math.min(i, samples - 1 - i) / (double) fade);
            double value = Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE) * envelope * 0.3;
            buffer.putShort((short) Math.round(value * Short.MAX_VALUE));
        }
        return buffer.array();
    }
}
