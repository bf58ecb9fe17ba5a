package tools;

import javax.swing.ImageIcon;

public class MiscFactory {

    /**
     * The icon of the classpath resource at path, e.g. "images/field-configuration.png".
     */
    public static ImageIcon createImageIcon(String path) {
        return new ImageIcon(MiscFactory.class.getClassLoader().getResource(path));
    }
}
