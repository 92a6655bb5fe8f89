package unnamed;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks a tree bottom-up: every file before the folder that holds it and the root last, so that
 * deleting each item in turn empties each folder before it is reached. A folder is listed when
 * the walk enters it.
 */
public final class FileWalkIterator implements Iterator<File> {
    private static final File[] NO_FILES = new File[0];

    private final ArrayDeque<Level> stack = new ArrayDeque<>();
    private File pending;

    public FileWalkIterator(FileWalk walk) {
        stack.push(new Level(walk.root));
    }

    @Override
    public boolean hasNext() {
        // advance runs at most once per element, however often hasNext is called.
        if (pending == null) {
            pending = advance();
        }
        return pending != null;
    }

    @Override
    public File next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        File file = pending;
        pending = null;
        return file;
    }

    private File advance() {
        while (!stack.isEmpty()) {
            Level top = stack.peek();
            if (top.children == null) {
                // Listed on the first visit only; a plain file, or a folder that cannot be listed,
                // counts as having no children.
                File[] listed = top.file.isDirectory() ? top.file.listFiles() : null;
                top.children = listed == null ? NO_FILES : listed;
            }
            if (top.index < top.children.length) {
                stack.push(new Level(top.children[top.index++]));
            } else {
                // Reached only after every child's level has been popped, so the folder comes
                // after its contents.
                stack.pop();
                return top.file;
            }
        }
        return null;
    }

    private static final class Level {
        final File file;
        File[] children;
        int index;

        Level(File file) {
            this.file = file;
        }
    }
}
