package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Collects a download in memory, starting with room for the expected size.
 */
public class CachingByteArrayOutputStream extends ByteArrayOutputStream {

    public CachingByteArrayOutputStream(int size) {
        super(size);
    }
}
