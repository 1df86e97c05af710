// Stand-in for the SMS network (JSR-120): replaces microemu-jsr-120's empty org.microemu.cldc.sms.Connection.
// MicroEmulator's Connector loads org.microemu.cldc.<protocol>.Connection and calls its
// ConnectionImplementation.openConnection. SMS port p is TCP port sms.portBase (default 20000) + p on
// 127.0.0.1 (sms.SendSms.tcpPort): "sms://:p" listens there; sms.SendSms writes a message (sender, time, text).
package org.microemu.cldc.sms;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.LinkedList;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

import sms.SendSms;

public class Connection implements MessageConnection, ConnectionImplementation {

    private String number;
    private int port;
    private ServerSocket server;
    private Thread acceptor;
    private final LinkedList<Message> inbox = new LinkedList<>();
    private volatile MessageListener listener;

    /** Opens "sms://number:port" (client) or "sms://:port" (server, listening on loopback). */
    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        String rest = name.substring(name.indexOf("//") + 2);
        int colon = rest.lastIndexOf(':');
        Connection c = new Connection();
        c.number = rest.substring(0, colon);
        c.port = Integer.parseInt(rest.substring(colon + 1));
        if (c.number.length() == 0) {
            c.server = new ServerSocket(SendSms.tcpPort(c.port), 50, InetAddress.getLoopbackAddress());
            c.acceptor = new Thread(c::acceptLoop, "sms:" + c.port);
            c.acceptor.setDaemon(true);
            c.acceptor.start();
        }
        return c;
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                Text m = new Text("sms://" + in.readUTF());
                m.time = in.readLong();
                m.text = in.readUTF();
                synchronized (inbox) {
                    inbox.add(m);
                    inbox.notifyAll();
                }
                MessageListener l = listener;
                if (l != null) {
                    l.notifyIncomingMessage(this);
                }
            } catch (IOException e) {
                // closed, or a sender that broke off
            }
        }
    }

    public Message receive() throws IOException {
        synchronized (inbox) {
            while (inbox.isEmpty()) {
                if (server == null || server.isClosed()) {
                    throw new IOException("connection closed");
                }
                try {
                    inbox.wait();
                } catch (InterruptedException e) {
                    throw new java.io.InterruptedIOException();
                }
            }
            return inbox.removeFirst();
        }
    }

    public void setMessageListener(MessageListener l) {
        listener = l;
    }

    public Message newMessage(String type) {
        return newMessage(type, server == null ? "sms://" + number + ":" + port : null);
    }

    public Message newMessage(String type, String address) {
        // Only text messages can be made here; JSR-120 also builds binary messages for
        // BINARY_MESSAGE, but this stub throws IllegalArgumentException for that type too.
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException(type);
        }
        return new Text(address);
    }

    public void send(Message m) throws IOException {
        String a = m.getAddress();
        // Only the port after the last colon of the address is used, and the number before it is
        // ignored; the sender number comes from the sms.number property. A null address gives
        // NullPointerException here, where JSR-120 throws IllegalArgumentException.
        SendSms.send(System.getProperty("sms.number", "+0"), Integer.parseInt(a.substring(a.lastIndexOf(':') + 1)),
                ((TextMessage) m).getPayloadText());
    }

    public int numberOfSegments(Message m) {
        return (((TextMessage) m).getPayloadText().length() + 159) / 160;
    }

    public void close() throws IOException {
        if (server != null) {
            server.close();
            synchronized (inbox) {
                inbox.notifyAll();
            }
            // The port is free only once the accept thread has left accept, so a reopen can bind it.
            try {
                acceptor.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** A text message. */
    static class Text implements TextMessage {
        String address;
        String text;
        long time;

        Text(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String a) {
            address = a;
        }

        public Date getTimestamp() {
            return time == 0 ? null : new Date(time);
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String t) {
            text = t;
        }
    }
}
