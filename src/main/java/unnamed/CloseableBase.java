/*
 * Abstract ResourceBase that is also java.io.Closeable, adding no members itself.
 */
package unnamed;

import java.io.Closeable;

public abstract class CloseableBase extends ResourceBase implements Closeable {
}
