/*
 * Checks SkinCodec's normalising, PNG encoding, reading and digests, along with SkinBinary's
 * frames. A 64 by 64 skin is folded to 64 by 32. Its encoded form must survive a read and
 * re-encode with the same digest. Each frame kind must match its predicted size when written, and
 * read back with the same kind, name and hash.
 */
package veil.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** Skins as they are checked, normalised and framed for packet 251. */
public class SkinCodecTest {
    @Test public void aTallSkinIsFoldedToTheOldLayout() throws IOException {
        BufferedImage tall = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        // An opaque pixel in the lower half of the tall skin, and a fully transparent pixel in the
        // base layer.
        tall.setRGB(20, 40, 0xFF00FF00);
        tall.setRGB(1, 1, 0x00123456);
        BufferedImage skin = SkinCodec.normalize(tall);
        assertEquals(32, skin.getHeight());
        // Row 40 of the tall layout moves to row 24, sixteen rows up.
        assertEquals("the lower body overlay lands on the body", 0xFF00FF00, skin.getRGB(20, 24));
        // The transparent pixel keeps its RGB, and its alpha is forced to full.
        assertEquals("the base layer is opaque", 0xFF123456, skin.getRGB(1, 1));
        byte[] png = SkinCodec.encode(skin);
        assertEquals(0xFF00FF00, SkinCodec.read(png, false).getRGB(20, 24));
        // Decoding and re-encoding yields the same digest, so a round trip does not change what
        // the digest sees.
        assertEquals(SkinCodec.digest(png), SkinCodec.digest(SkinCodec.encode(SkinCodec.read(png, false))));
        // read refuses an image still in the tall layout, and with its second argument true it
        // refuses 40 zero bytes.
        assertThrows(IOException.class, () -> SkinCodec.read(SkinCodec.encode(tall), false));
        assertThrows(IOException.class, () -> SkinCodec.read(new byte[40], true));
        assertEquals("steve", SkinCodec.account("Steve"));
    }

    @Test public void framesRoundTrip() throws IOException {
        byte[] png = SkinCodec.encode(SkinCodec.normalize(new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB)));
        for (SkinBinary.Frame frame : new SkinBinary.Frame[] {SkinBinary.set(png), SkinBinary.offer("steve", SkinCodec.digest(png)),
                SkinBinary.data("steve", png), SkinBinary.empty(SkinBinary.HELLO)}) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            SkinBinary.write(frame, new DataOutputStream(out));
            assertEquals(SkinBinary.size(frame), out.size());
            SkinBinary.Frame back = SkinBinary.read(new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
            assertEquals(frame.kind, back.kind);
            assertEquals(frame.name, back.name);
            assertEquals(frame.hash, back.hash);
        }
    }
}
