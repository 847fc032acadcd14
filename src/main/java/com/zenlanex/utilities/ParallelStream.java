/*
 * Caches everything read from the source in one growing buffer shared by every reader, and gives
 * each reader only its own position into it. A reader that reaches the end of the cached bytes
 * makes the buffer pull the next chunk from the source, which later readers then get from memory.
 * Buffer methods are synchronized, so readers on different threads fill it only once.
 */
package com.zenlanex.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * An input stream that lets several readers read one source whole, each at its
 * own position. All the parallel streams built on one source, directly or on
 * another parallel stream of it, share what has been read from the source.
 */
public class ParallelStream extends InputStream {

    private final Buffer _buffer;
    private long _position = 0;

    /**
     * A stream built on another parallel stream shares its buffer but starts at position zero, not
     * at that reader's position.
     */
    public ParallelStream(InputStream stream) {
        if (stream instanceof ParallelStream) {
            _buffer = ((ParallelStream) stream)._buffer;
        } else {
            _buffer = new Buffer(stream);
        }
    }

    public InputStream getSource() {
        return _buffer._source;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        // Masks the byte to 0..255 so a 0xff byte is not mistaken for the -1 end marker.
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] bytes, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        int read = _buffer.read(_position, bytes, offset, length);
        if (read > 0) {
            _position += read;
        }
        return read;
    }

    @Override
    public int available() throws IOException {
        return _buffer.available(_position);
    }

    @Override
    public void close() throws IOException {
        // the source stays open for the other readers
    }

    private static class Buffer {

        private final InputStream _source;
        private byte[] _bytes = new byte[4096];
        private int _length = 0;
        private boolean _ended = false;

        Buffer(InputStream source) {
            _source = source;
        }

        synchronized int read(long position, byte[] bytes, int offset, int length) throws IOException {
            if (position >= _length && !_ended) {
                // Doubles the full buffer before reading; nothing is ever dropped, so memory grows
                // to the whole source size. For example, a reader at 4096 with 4096 bytes cached
                // grows it to 8192 and reads up to 4096 more.
                if (_length == _bytes.length) {
                    _bytes = Arrays.copyOf(_bytes, _bytes.length * 2);
                }
                int read = _source.read(_bytes, _length, _bytes.length - _length);
                if (read < 0) {
                    _ended = true;
                } else {
                    _length += read;
                }
            }
            if (position >= _length) {
                return -1;
            }
            int count = (int) Math.min(length, _length - position);
            System.arraycopy(_bytes, (int) position, bytes, offset, count);
            return count;
        }

        synchronized int available(long position) throws IOException {
            return (int) (_length - position) + (_ended ? 0 : _source.available());
        }
    }
}
