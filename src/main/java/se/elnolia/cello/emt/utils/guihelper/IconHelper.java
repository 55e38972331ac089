package se.elnolia.cello.emt.utils.guihelper;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * 
 * Loads icon images. The icon came from filesystem and fails then tries in resources <br>
 */
public class IconHelper {
 
    /**
     * Default Icon if given icon not found
     */
    static final String DEFAULT_ICON = "se/elnolia/cello/emt/utils/guihelper/default.gif";

    /**
     * Gets an icon for the GUI, loads icon image form resources if not found in filesystem
     * @param path path of the icon image
     * @return the loaded image
     */
    public Image getIconImage(String path) {
        
        // A path that is not a readable image file with positive width and height is looked up on
        // the class path instead. No path at all means DEFAULT_ICON.
        if(path == null) {
            path = DEFAULT_ICON;
        }
        
        Image icon = null;
        if(isFilePathConsistent(path)) {
            icon = createImageFromFileSystem(path);
        }
        if(icon == null) {
            icon = getImageFromResource(path);
            // Skips a second resource lookup when the default icon has already failed.
            if(icon == null && path.equals(DEFAULT_ICON) == false) {
                icon = getImageFromResource(DEFAULT_ICON);
            }
        }
        return icon;
    }
    
    
    /**
     * Checks that the path names a readable file holding a non-empty image.
     * 
     * @param path file path to check
     * @return true if the file can be read as an image
     */
    private boolean isFilePathConsistent(String path) {
        boolean result = true;
        if(null == path) {
            result = false;
        } else {
            File f = new File(path);
            if(f.exists() && f.canRead()) {
                // Try to create Image
                Image img = null;
                try {
                    img = ImageIO.read(f);
                    // ImageIO.read returns null when no installed reader understands the file.
                    if(img == null || img.getWidth(null) <= 0 || img.getHeight(null) <=0) {
                        result = false;
                    }
                } catch(IOException e) {
                    result = false;
                }
            } else { // can't read or not exists
                result = false;
            }
        }
        return result;
    }

    /**
     * Create image by given file.
     * 
     * @param filePath Image source
     * @return Image Created image if not fails, othervise null
     */
    private Image createImageFromFileSystem(String filePath) {
        
        Image result;
        
        // Any exception yields null, so the caller falls back to the class path.
        try{
            File imgFile = new File(filePath);
            FileInputStream stream = new FileInputStream(imgFile);
            BufferedInputStream in = new BufferedInputStream(stream);
            ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
            
            int c;
            while((c = in.read())!=-1){
                byteArrayOut.write(c);
            }
            in.close();
            
            result = Toolkit.getDefaultToolkit().createImage(byteArrayOut.toByteArray());
        } catch (Exception e) {
            result = null;
            
        }
        
        return result;        
    }

    /**
     * Image form given resoursers
     * 
     * @param filePath Resourse package/name.format
     * @return the image loaded from the class path
     */
    private Image getImageFromResource(String filePath) {
        
        ClassLoader classLoader = this.getClass().getClassLoader();
        
        // Tries the loader of this class first, then the system class loader. Null when neither
        // finds the resource.
        URL location = classLoader.getResource(filePath);
        
        if(location == null) {
            location = ClassLoader.getSystemResource(filePath);
        }
        return location == null ? null : Toolkit.getDefaultToolkit().getImage(location);
    }

}
