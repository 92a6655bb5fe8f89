/*
 * Yields the lines of a string lazily as Strings, scanning ahead for the next break only when
 * hasNext is called. hasNext caches the line end and break length it finds and sets state to 1.
 * next consumes them, resets state to 0 and moves position past the break. A trailing break yields
 * a final empty line, and an empty string yields one empty line.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the lines of a string, splitting on "\n", "\r" and "\r\n".
 */
public final class LineIterator implements Iterator {
    public final String text;
    /**
     * 0 means the next line is not yet scanned, 1 means lineEnd and breakLength describe a ready
     * line, and 2 means iteration is over.
     */
    public int state = 0;
    public int position = 0;
    public int lineEnd = 0;
    // Length of the line break after the current line, or -1 once the text is exhausted
    public int breakLength = 0;

    public LineIterator(String text) {
        this.text = text;
    }

    @Override
    public final boolean hasNext() {
        if (this.state == 0) {
            // A previous scan found no break, so the last line has already been returned.
            if (this.breakLength < 0) {
                this.state = 2;
                return false;
            }

            int end = text.length();
            // Stays -1 if no break is found, so the line runs to the end of the text and the next
            // call ends iteration.
            int breakLength = -1;
            int start = this.position;

            for (int index = start; index < text.length(); ++index) {
                char it = text.charAt(index);
                if (it == '\n' || it == '\r') {
                    boolean crLf = false;
                    // A '\r' followed by '\n' counts as one two-character break, while a lone '\r'
                    // counts as one character.
                    if (it == '\r') {
                        int next = index + 1;
                        crLf = next < text.length() && text.charAt(next) == '\n';
                    }

                    if (crLf) {
                        breakLength = 2;
                    } else {
                        breakLength = 1;
                    }

                    end = index;
                    break;
                }
            }

            this.state = 1;
            this.breakLength = breakLength;
            this.lineEnd = end;
        }

        // Repeated calls without next return the cached answer and do not scan again.
        return this.state == 1;
    }

    @Override
    public final Object next() {
        if (!this.hasNext()) {
            throw new NoSuchElementException();
        } else {
            // Reset so that the next hasNext scans from the new position.
            this.state = 0;
            int end = this.lineEnd;
            int start = this.position;
            // For "a\r\nb" the first line ends at 1 with a break of 2, so position becomes 3 and
            // "b" follows. For the last line breakLength is -1, and position is never read again.
            this.position = this.breakLength + end;
            return text.subSequence(start, end).toString();
        }
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
