/*
 * Wraps a connected NIO socket channel as a framed packet link driven by two threads. A reader
 * decodes frames and hands each packet to the weakly held callback, and a writer drains a queue
 * that send fills. The constructor forces blocking reads with no timeout and buffers of at least 8
 * KB. start must run before send has any effect, because send drops packets while no writer
 * exists. Failures on either thread are reported through notifyClosed(1), and close shuts the
 * socket and interrupts both threads.
 */
package app.group;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;

/**
 * Frames are a 16-byte header of four big-endian ints (type, code, length, host IPv4) followed by
 * length bytes of data.
 */
public class TcpSocket extends SocketWorker {
    public String address;
    public SocketChannel channel;
    public Socket socket;
    public WriteThread writer;
    public ReadThread reader;

    public TcpSocket(SocketChannel channel, int timeout) throws IOException {
        this.channel = channel;
        socket = channel.socket();
        address = socket.getInetAddress().getHostAddress();
        // If the zero timeout does not stick, the largest possible timeout is used instead, so
        // reads effectively never time out.
        if (socket.getSoTimeout() != 0) {
            socket.setSoTimeout(0);//set to BLOCKING
            if (socket.getSoTimeout() != 0) {
                socket.setSoTimeout(Integer.MAX_VALUE);
            }
        }
        // Buffers are only raised to 8192 bytes and never lowered. The operating system may still
        // treat the requested size as a hint.
        int buf = socket.getSendBufferSize();
        if (buf < 8192) {
            socket.setSendBufferSize(8192);
        }

        buf = socket.getReceiveBufferSize();
        if (buf < 8192) {
            socket.setReceiveBufferSize(8192);
        }

        // With linger on at 1 second, closing blocks for up to one second while unsent data is
        // flushed.
        socket.setSoLinger(true, 1);//linger is 1
        socket.setTcpNoDelay(true);//disable nagle's algorithm
    }

    @Override
    public void close() {
        if (channel == null) {
            return;
        }
        LinkLog.logDebug("TcpSocketImpl", "channel is open :" + channel.isOpen());
        LinkLog.logDebug("TcpSocketImpl", "socket is closed :" + socket.isClosed());
        // The socket is closed before the threads are interrupted, so any channel read or write
        // blocked on it fails and its thread leaves the I/O call.
        try {
            socket.close();
        } catch (Exception e) {

        }
        LinkLog.logDebug("TcpSocketImpl", "channel is open :" + channel.isOpen());
        LinkLog.logDebug("TcpSocketImpl", "socket is closed :" + socket.isClosed());
        // The fields are copied to locals, so a concurrent start replacing a thread does not
        // change which instance is checked and interrupted.
        ReadThread reader = this.reader;
        if (reader != null) {
            reader.interrupt();
        }
        WriteThread writer = this.writer;
        if (writer != null) {
            writer.interrupt();
        }
    }

    @Override
    public void start() {
        // A thread is replaced only when it is missing or its running flag is off, so repeated
        // start calls do not spawn duplicates while the current ones run.
        if (reader == null || !reader.running) {
            reader = new ReadThread();
            reader.start();
        }
        if (writer == null || !writer.running) {
            writer = new WriteThread();
            writer.start();
        }
    }

    @Override
    public void send(IpEndpoint packet) {
        // The packet is enqueued and the writer notified under the writer's lock. The actual write
        // happens later on the writer thread, so send never blocks on the network.
        WriteThread writer = this.writer;
        if (writer != null) {
            synchronized (writer.lock) {
                writer.queue.add(packet);
                writer.lock.notify();
            }
        }
    }

    @Override
    public String getAddress() {
        return address;
    }

    public class ReadThread extends Thread {
        public boolean running;
        /**
         * Direct buffer reused for every header. It is cleared before each read.
         */
        public ByteBuffer headerBuffer = ByteBuffer.allocateDirect(16);

        public ReadThread() {
            super("R-T");
        }

        @Override
        public void interrupt() {
            running = false;
            super.interrupt();
        }

        @Override
        public void run() {
            ByteBuffer byteBuffer;
            WeakReference<Callback> pRef;
            while (running) {
                try {
                    headerBuffer.clear();
                    int ret = readFully(headerBuffer);
                    // readFully returns -1 at end of stream, so a peer closing before or during a
                    // header fails this check and ends the thread.
                    if (ret != headerBuffer.limit()) {
                        LinkLog.logDebug("TcpSocketImpl", "wish " + headerBuffer.limit() + " read " + ret);
                        TcpSocket.this.notifyClosed(1);
                        return;
                    }

                    IpEndpoint packet = new IpEndpoint(0, 0, null);
                    // rewind is enough here, without flip, because the buffer was filled exactly
                    // to its limit of 16. The getInt reads are big-endian by default.
                    headerBuffer.rewind();
                    packet.type = headerBuffer.getInt();
                    packet.code = headerBuffer.getInt();
                    packet.length = headerBuffer.getInt();
                    packet.hostIPv4 = headerBuffer.getInt();
                    // 104857600 is 100 MiB. A larger declared length ends reading without
                    // allocating. A negative length reaches the else branch and is delivered like
                    // an empty packet.
                    if (packet.length > 104857600) {
                        LinkLog.logDebug("TcpSocketImpl", "packet size is huge, this socket is broken maybe.");
                        TcpSocket.this.notifyClosed(1);
                        return;
                    } else if (packet.length > 0) {
                        byteBuffer = ByteBuffer.allocate(packet.length);
                        ret = readFully(byteBuffer);
                        // A short body also closes the socket here, whereas the header and size
                        // failures only call notifyClosed.
                        if (ret != packet.length) {
                            LinkLog.logDebug("TcpSocketImpl", "wish " + packet.length + " read " + ret);
                            TcpSocket.this.notifyClosed(1);
                            TcpSocket.this.close();
                            return;
                        }
                        byteBuffer.rewind();
                        // array() is available because allocate returns a heap buffer. The body
                        // array is exactly length bytes long.
                        packet.body = byteBuffer.array();
                        LinkLog.logDebug("TcpSocketImpl", "has packet received");
                        Callback packetListener = null;
                        // The listener is held weakly. If it has been collected, the packet is
                        // dropped without notice.
                        pRef = TcpSocket.this.listenerRef;
                        if (pRef != null) {
                            packetListener = pRef.get();
                        }
                        if (packetListener != null) {
                            packetListener.onPacket(packet);
                        }
                    } else {
                        LinkLog.logDebug("TcpSocketImpl", "has packet received");
                        Callback packetListener = null;
                        pRef = TcpSocket.this.listenerRef;
                        if (pRef != null) {
                            packetListener = pRef.get();
                        }
                        if (packetListener != null) {
                            packetListener.onPacket(packet);
                        }
                    }
                } catch (Exception exp) {
                    // Any exception, including the one raised when close shuts the channel under a
                    // blocked read, ends the thread after notifyClosed(1).
                    LinkLog.logDebug("TcpSocketImpl", "socket read exception " + exp);
                    TcpSocket.this.notifyClosed(1);
                    return;
                }
            }
            // Reached only when running turned false between frames.
            LinkLog.logDebug("TcpSocketImpl", "read thread exit");
        }

        @Override
        public void start() {
            // running is set before the thread starts, so the loop does not exit immediately.
            running = true;
            super.start();
        }

        /**
         * Loops until the buffer is full and retries after timeouts. End of stream returns -1 even
         * if some bytes were already read. On success it returns the limit, for example 16 for a
         * header.
         */
        public final int readFully(ByteBuffer buffer) throws IOException {
            while (buffer.hasRemaining()) {
                try {
                    if (channel.read(buffer) == -1) {
                        return -1;
                    }
                } catch (SocketTimeoutException ignore) {
                }
            }
            return buffer.limit();
        }
    }

    public class WriteThread extends Thread {

        public boolean running;
        public Object lock;
        public LinkedList<IpEndpoint> queue;

        public WriteThread() {
            super("w-T");
            this.lock = new Object();
            this.queue = new LinkedList<>();
        }

        @Override
        public void interrupt() {
            running = false;
            super.interrupt();
        }

        @Override
        public void run() {
            while (running) {
                IpEndpoint packet = null;
                synchronized (lock) {
                    // The check and the wait happen under the same lock send uses, so no
                    // notify is missed.
                    if (queue.size() > 0) {
                        packet = queue.removeFirst();
                    } else {
                        // A wake-up with an empty queue, such as one from interrupt, just loops
                        // back and rechecks running.
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {

                        }
                    }
                }
                if (packet != null) {
                    try {
                        // The length field is computed from the body rather than taken from
                        // packet.length, so the header always matches the bytes that follow.
                        ByteBuffer headerBuffer = ByteBuffer.allocateDirect(16);
                        headerBuffer.putInt(packet.type);
                        headerBuffer.putInt(packet.code);
                        headerBuffer.putInt(packet.body != null ? packet.body.length : 0);
                        headerBuffer.putInt(packet.hostIPv4);
                        headerBuffer.flip();
                        writeFully(headerBuffer);
                        if (packet.body != null) {
                            writeFully(ByteBuffer.wrap(packet.body));
                        }
                    } catch (IOException e) {
                        // A write failure is reported, but the thread keeps running and goes on to
                        // the next queued packet.
                        LinkLog.logDebug("TcpSocketImpl", "socket write exception " + e);
                        TcpSocket.this.notifyClosed(1);
                    }
                }
            }
        }

        @Override
        public void start() {
            running = true;
            super.start();
        }

        /**
         * channel.write can send only part of the buffer, so it repeats until nothing remains.
         */
        private void writeFully(ByteBuffer buffer) throws IOException {
            while (buffer.hasRemaining()) {
                channel.write(buffer);
            }
        }
    }
}
