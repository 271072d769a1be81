/*
 * Checks PNG skins, converts them to a 64x32 ARGB image and re-encodes them under a size cap, and
 * supplies the account keys and digests SkinBinary.Frame checks. importFile runs read with the
 * larger import limits, then normalize, then encode, so any PNG it returns is 64x32 and no bigger
 * than MAX_PNG. Without the import flag, read accepts only 64x32 images of at most MAX_PNG bytes.
 */
package veil.skin;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/** PNG validation and conversion of player skins to the classic 64x32 layout. */
public final class SkinCodec {
    /**
     * Byte limit for a skin PNG after processing; SkinBinary frames use the same cap for their
     * images.
     */
    public static final int MAX_PNG = 16 * 1024;

    private SkinCodec() {}

    /**
     * Returns the lowercase key, so "Steve_1" gives "steve_1"; null, or any name outside 3 to 16
     * letters, digits or underscores, throws IllegalArgumentException.
     */
    public static String account(String name) {
        if (name == null || !name.matches("[A-Za-z0-9_]{3,16}")) {
            throw new IllegalArgumentException("Неверное имя игрока");
        }
        return name.toLowerCase(Locale.ROOT);
    }

    public static BufferedImage read(byte[] png, boolean imported) throws IOException {
        // Cheap checks run before any decoding: at least 24 bytes, at most 1 MiB for imports or
        // MAX_PNG otherwise, and the first four PNG signature bytes.
        if (png == null || png.length < 24
                || png.length > (imported ? 1_048_576 : MAX_PNG)
                || (png[0] & 255) != 0x89 || (png[1] & 255) != 'P'
                || (png[2] & 255) != 'N' || (png[3] & 255) != 'G') {
            throw new IOException("Неверный размер или формат PNG");
        }
        try (ImageInputStream input = ImageIO.createImageInputStream(
                new ByteArrayInputStream(png))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) throw new IOException("Не удалось прочитать PNG");
            ImageReader reader = readers.next();
            try {
                // Opened seek-forward-only and ignoring metadata, and the size is read from the
                // header first, so wrong dimensions are rejected before pixel data is decoded.
                reader.setInput(input, true, true);
                // Width must be 64; a height of 32 always passes, and a height of 64 passes only
                // when imported is true.
                if (!"png".equalsIgnoreCase(reader.getFormatName())
                        || reader.getWidth(0) != 64
                        || (reader.getHeight(0) != 32
                        && (!imported || reader.getHeight(0) != 64))) {
                    throw new IOException("Нужен PNG 64×32 или 64×64");
                }
                BufferedImage image = reader.read(0);
                if (image == null) throw new IOException("Не удалось прочитать PNG");
                return image;
            } finally {
                reader.dispose();
            }
        }
    }

    /**
     * Accepts a 64x32 or 64x64 source and always returns a new 64x32 ARGB image.
     */
    public static BufferedImage normalize(BufferedImage source) {
        if (source == null || source.getWidth() != 64
                || (source.getHeight() != 32 && source.getHeight() != 64)) {
            throw new IllegalArgumentException("Нужен PNG 64×32 или 64×64");
        }
        BufferedImage image = new BufferedImage(64, 32,
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        try {
            // Src copies the top 32 rows with their alpha unchanged instead of blending them onto
            // the empty target.
            graphics.setComposite(AlphaComposite.Src);
            graphics.drawImage(source, 0, 0, 64, 32, 0, 0, 64, 32, null);
            if (source.getHeight() == 64) {
                // For 64-tall sources, strips 24, 16 and 16 pixels wide from rows 32 to 47 are
                // blended over rows 16 to 31 of the result, so transparent source pixels leave the
                // pixels copied from the top half visible.
                graphics.setComposite(AlphaComposite.SrcOver);
                graphics.drawImage(source, 16, 16, 40, 32, 16, 32, 40, 48, null);
                graphics.drawImage(source, 40, 16, 56, 32, 40, 32, 56, 48, null);
                graphics.drawImage(source, 0, 16, 16, 32, 0, 32, 16, 48, null);
            }
        } finally {
            graphics.dispose();
        }
        // Forces full alpha on every pixel except the 32x16 block at x 32 to 63, y 0 to 15, which
        // keeps its transparency.
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 64; x++) {
                if (y < 16 && x >= 32) continue;
                image.setRGB(x, y, image.getRGB(x, y) | 0xFF000000);
            }
        }
        return image;
    }

    public static byte[] encode(BufferedImage image) throws IOException {
        ByteArrayOutputStream output =
                new ByteArrayOutputStream(8 * 1024);
        if (!ImageIO.write(image, "png", output)) {
            throw new IOException("Не удалось сохранить PNG");
        }
        byte[] encoded = output.toByteArray();
        // Re-encoding can produce a larger file than the input, so the MAX_PNG cap is checked
        // again on the encoded bytes.
        if (encoded.length > MAX_PNG) {
            throw new IOException("Скин слишком велик после обработки");
        }
        return encoded;
    }

    public static byte[] importFile(Path path) throws IOException {
        // The file size is checked before the file is read, so oversized files are never loaded;
        // read then applies the same 1 MiB bound to the bytes.
        if (!Files.isRegularFile(path)
                || Files.size(path) > 1_048_576L) {
            throw new IOException("PNG должен быть не больше 1 МБ");
        }
        return encode(normalize(read(Files.readAllBytes(path), true)));
    }

    /**
     * Returns SHA-256 as 64 lowercase hex digits, the format SkinBinary.Frame requires; every Java
     * platform must provide SHA-256, so the checked exception becomes an AssertionError.
     */
    public static String digest(byte[] image) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(image);
            StringBuilder value = new StringBuilder(64);
            for (byte part : hash) {
                int unsigned = part & 255;
                value.append(Character.forDigit(unsigned >>> 4, 16))
                        .append(Character.forDigit(unsigned & 15, 16));
            }
            return value.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }
}
