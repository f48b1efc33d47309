package app;

import java.io.File;

import javax.swing.filechooser.FileFilter;

class InputListFilter extends FileFilter { //filter for the batch list's images (the types loadInputList accepts) and directories

    final HAM_convert owner;

    InputListFilter(HAM_convert aThis) {
        this.owner = aThis;
    }

    @Override
    public boolean accept(File f) {
        // Same extensions as a batch list file may name, ignoring case. Directories always pass so
        // the chooser can still navigate into them.
        String name = f.getName().toLowerCase();
        // Unlike ImageOpenFilter this accepts .jp2 and rejects .jpeg.
        return (name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".gif")
                || name.endsWith(".bmp") || name.endsWith(".tiff") || name.endsWith(".tif")
                || name.endsWith(".jp2") || f.isDirectory());
    }

    @Override
    public String getDescription() {
        // The description lists .tif and .tiff together as TIF.
        return "All supported types: JPG/PNG/GIF/BMP/TIF/JP2";
    }
}
