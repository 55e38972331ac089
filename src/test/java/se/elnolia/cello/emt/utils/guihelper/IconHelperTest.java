/*
 * Checks that IconHelper.getIconImage loads an image from a file path or a class path resource
 * name, and that a missing file, a non-image file or null gives a default icon 16 pixels wide.
 */
package se.elnolia.cello.emt.utils.guihelper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IconHelperTest {

    private static int width(Image image) {
        // ImageIcon waits until the image has loaded, so the width it gives is the real one.
        return new ImageIcon(image).getIconWidth();
    }

    @Test
    void imageFileGivesItsImageElseTheDefaultIcon(@TempDir Path dir) throws Exception {
        File png = dir.resolve("tool.png").toFile();
        // A 5 by 3 PNG, so a width of 5 tells it apart from the 16-wide default.
        ImageIO.write(new BufferedImage(5, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        File text = dir.resolve("tool.txt").toFile();
        Files.write(text.toPath(), "no image".getBytes("UTF-8"));
        IconHelper helper = new IconHelper();

        assertEquals(5, width(helper.getIconImage(png.getPath())));
        assertEquals(16, width(helper.getIconImage(dir.resolve("missing.png").toString())));
        assertEquals(16, width(helper.getIconImage(text.getPath())));
        assertEquals(16, width(helper.getIconImage(null)));
    }

    @Test
    void classPathResourceNameGivesItsImage() {
        // This needs a 5-pixel-wide tool.gif on the test class path at that package path.
        assertEquals(5, width(new IconHelper().getIconImage("se/elnolia/cello/emt/utils/guihelper/tool.gif")));
    }
}
