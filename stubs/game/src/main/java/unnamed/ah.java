package unnamed;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.lwjgl.opengl.GL11;

/**
 * Stand-in: the render engine's textures: one GL name per resource path (read from the class path
 * when present), images uploaded as textures, binding and deleting.
 */
public class ah {
    private final Map<String, Integer> named = new HashMap<String, Integer>();
    private final Map<Integer, BufferedImage> images = new HashMap<Integer, BufferedImage>();

    /** The texture for a class-path image, loaded on first use. */
    public int b(String resource) {
        Integer id = named.get(resource);
        if (id != null) return id;
        BufferedImage image = null;
        try (InputStream in = ah.class.getResourceAsStream(resource.replace("%blur%", ""))) {
            if (in != null) image = ImageIO.read(in);
        } catch (java.io.IOException ignored) {
            // a missing or unreadable image is the "missing texture"
        }
        id = a(image == null ? new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB) : image);
        named.put(resource, id);
        return id;
    }

    /** Uploads an image as a new texture. */
    public int a(BufferedImage image) {
        int id = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        images.put(id, image);
        return id;
    }

    /** The image behind a texture (null once deleted). */
    public BufferedImage d(int texture) {
        return images.get(texture);
    }

    public void b(int texture) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
    }

    public void c(int texture) {
        images.remove(texture);
        named.values().remove(texture);
        GL11.glDeleteTextures(texture);
    }
}
