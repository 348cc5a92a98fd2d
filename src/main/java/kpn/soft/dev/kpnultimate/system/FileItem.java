/*
 * Immutable value object for one browser row: all five fields are set once in the constructor and
 * only read back through getters. Its natural order lower-cases both names with the root locale
 * before comparing them.
 */
package kpn.soft.dev.kpnultimate.system;

import java.util.Locale;

/**
 * One row of the import file browser: a folder, a config file, or the "..." entry that goes up
 * to the parent folder. Sorted by name, ignoring case.
 */
public class FileItem implements Comparable<FileItem> {

    private final String name;
    /** The label shown under the name; FileListAdapter also picks the icon by it. */
    private final String type;
    private final String path;
    private final boolean directory;
    private final boolean parent;

    public FileItem(String name, String type, String path, boolean isDirectory, boolean isParent) {
        this.name = name;
        this.type = type;
        this.path = path;
        this.directory = isDirectory;
        this.parent = isParent;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isParent() {
        return parent;
    }

    @Override
    public int compareTo(FileItem other) {
        // Using Locale.ROOT keeps the order the same whatever the device language is. Both names
        // must be non-null.
        return name.toLowerCase(Locale.ROOT).compareTo(other.name.toLowerCase(Locale.ROOT));
    }
}
