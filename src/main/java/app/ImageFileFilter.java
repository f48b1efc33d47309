/*
 * Limits a file chooser to names ending in .pal, .iff or .lbm in any letter case. Directories are
 * also accepted so the user can still move between folders.
 */
package app;

import java.io.File;

import javax.swing.filechooser.FileFilter;

class ImageFileFilter extends FileFilter { //filter for PAL/IFF/LBM files and directories

    final HAM_convert owner;

    ImageFileFilter(HAM_convert aThis) {
        this.owner = aThis;
    }

    @Override
    public boolean accept(File f) {
        return (f.getName().toLowerCase().endsWith(".pal") || f.getName().toLowerCase().endsWith(".iff") 
                || f.getName().toLowerCase().endsWith(".lbm") || f.isDirectory());
    }

    @Override
    public String getDescription() {
        return "All supported types: PAL/IFF/LBM";
    }
}
