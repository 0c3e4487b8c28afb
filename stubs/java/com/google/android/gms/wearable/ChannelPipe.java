// Part of the stand-in for the Wearable data layer: one direction of a Channel, a bounded byte pipe between
// threads. A read waits until it can fill the whole request or the writer has closed.
package com.google.android.gms.wearable;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

final class ChannelPipe {

    private final byte[] mBuffer = new byte[64 * 1024];
    private int mStart;
    private int mCount;
    private boolean mWriterClosed;
    private boolean mReaderClosed;

    final InputStream input = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            synchronized (ChannelPipe.this) {
                int done = 0;
                while (done < len) {
                    while (mCount == 0 && !mWriterClosed && !mReaderClosed) {
                        waitForOther();
                    }
                    if (mReaderClosed) {
                        throw new IOException("Pipe closed");
                    }
                    if (mCount == 0) {
                        break;
                    }
                    int n = Math.min(len - done, Math.min(mCount, mBuffer.length - mStart));
                    System.arraycopy(mBuffer, mStart, b, off + done, n);
                    mStart = (mStart + n) % mBuffer.length;
                    mCount -= n;
                    done += n;
                    ChannelPipe.this.notifyAll();
                }
                return done == 0 && len > 0 ? -1 : done;
            }
        }

        @Override
        public void close() {
            synchronized (ChannelPipe.this) {
                mReaderClosed = true;
                ChannelPipe.this.notifyAll();
            }
        }
    };

    final OutputStream output = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            synchronized (ChannelPipe.this) {
                while (len > 0) {
                    while (mCount == mBuffer.length && !mWriterClosed && !mReaderClosed) {
                        waitForOther();
                    }
                    if (mWriterClosed || mReaderClosed) {
                        throw new IOException("Pipe closed");
                    }
                    int end = (mStart + mCount) % mBuffer.length;
                    int n = Math.min(len, Math.min(mBuffer.length - mCount, mBuffer.length - end));
                    System.arraycopy(b, off, mBuffer, end, n);
                    mCount += n;
                    off += n;
                    len -= n;
                    ChannelPipe.this.notifyAll();
                }
            }
        }

        @Override
        public void close() {
            closeWriter();
        }
    };

    synchronized void closeWriter() {
        mWriterClosed = true;
        notifyAll();
    }

    private void waitForOther() throws InterruptedIOException {
        try {
            wait();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        }
    }
}
