// Stand-in for a phone sending an SMS: sends a text message with a sender address to an SMS port of the
// loopback SMS network of org.microemu.cldc.sms.Connection (SMS port p = TCP port sms.portBase + p on 127.0.0.1).
// Usage: java -cp target/classes [-Dsms.portBase=20000] sms.SendSms <port> <sender> <text...>
package sms;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class SendSms {

    /** The TCP port that stands for an SMS port. */
    public static int tcpPort(int smsPort) {
        return Integer.getInteger("sms.portBase", 20000) + smsPort;
    }

    /** Sends a text from a sender address to an SMS port: sender (UTF), time (long), text (UTF). */
    public static void send(String from, int smsPort, String text) throws IOException {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), tcpPort(smsPort))) {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            out.writeUTF(from);
            out.writeLong(System.currentTimeMillis());
            out.writeUTF(text);
            out.flush();
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: SendSms <port> <sender> <text...>");
            System.exit(2);
        }
        String[] words = java.util.Arrays.copyOfRange(args, 2, args.length);
        send(args[1], Integer.parseInt(args[0]), String.join(" ", words));
    }
}
