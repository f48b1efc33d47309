/*
 * Tells a Swing file chooser which files to offer as source images, testing the name's extension
 * without regard to case and letting directories through so the user can still browse into them.
 */
package app;

import java.io.File;

import javax.swing.filechooser.FileFilter;

class ImageOpenFilter extends FileFilter { //filter for PNG/JPG/GIF/BMP/TIF source images and directories

    final HAM_convert owner;

    ImageOpenFilter(HAM_convert aThis) {
        this.owner = aThis;
    }

    @Override
    public boolean accept(File f) {
        // Lowercasing first lets "PHOTO.JPG" match ".jpg"; the four-letter ".jpeg" and ".tiff"
        // forms are tested as well.
        String name = f.getName().toLowerCase();
        return (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")
                || name.endsWith(".gif") || name.endsWith(".bmp") || name.endsWith(".tif")
                || name.endsWith(".tiff") || f.isDirectory());
    }

    @Override
    public String getDescription() {
        return "All supported types: PNG/JPG/GIF/BMP/TIF";
    }
}
