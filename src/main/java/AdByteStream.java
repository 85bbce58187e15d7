import java.io.ByteArrayOutputStream;

/**
 * A byte stream whose buffer can be read without a copy.
 */
final class AdByteStream extends ByteArrayOutputStream
{
    public AdByteStream(int size)
    {
        super(size);
    }

    /**
     * The internal array; only the first length() bytes are written.
     */
    public final byte[] getBuffer()
    {
        return buf;
    }

    public final int length()
    {
        return count;
    }
}
