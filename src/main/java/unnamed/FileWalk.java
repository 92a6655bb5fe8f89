package unnamed;

import java.io.File;

/**
 * A file tree to walk bottom-up with FileWalkIterator.
 */
public final class FileWalk {
    /**
     * The walk lists this first and returns it last.
     */
    public final File root;

    public FileWalk(File root) {
        this.root = root;
    }
}
