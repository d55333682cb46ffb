// Device stand-in: a plain Modbus TCP server on port 502 that takes the place of the I/O device,
// which no machine here has. It serves the data file given on its command line, read afresh for
// each request, and answers only what the applet asks. Port 502 needs root.
//
//   java stubs/DeviceStandIn.java stubs/device.properties
//
// Functions 3 (read holding registers), 6 (write single register) and 65 (read registers as
// text, each value ended by a NUL byte). Data keys are <unit>.<register> and, for the channel
// registers 837-842, <unit>.<channel>.<register>; see stubs/device.properties.
//   unit id 255: writes to 827 (select unit) and 836 (select channel), kept per connection;
//                reads of 828, 830, 804 and 837, 838, 839, 842 for the selected unit and channel
//   unit id 1:   register unit * 1000 + 401, the status of that unit
//   unit id = a unit's 830: 1-8 channel words, 101-116 inputs, 201-208 output commands

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;

public class DeviceStandIn {

    static final int ILLEGAL_FUNCTION        = 1;
    static final int ILLEGAL_DATA_ADDRESS    = 2;
    static final int ILLEGAL_DATA_VALUE      = 3;
    static final int ILLEGAL_OBJECT_INSTANCE = 12;

    static final Set<Integer> UNIT_REGS    = Set.of(828, 830, 804);
    static final Set<Integer> CHANNEL_REGS = Set.of(837, 838, 839, 842);

    static class Refused extends Exception {
        final int code;

        Refused(int code) {
            this.code = code;
        }
    }

    public static void main(String[] args) throws IOException {
        Path data = Path.of(args[0]);
        ServerSocket server = new ServerSocket(502);
        System.out.println("Listening on port 502, serving " + data);
        while (true) {
            Socket skt = server.accept();
            System.out.println("Connection from " + skt.getRemoteSocketAddress());
            new Thread(() -> Serve(skt, data)).start();
        }
    }

    static void Serve(Socket skt, Path data) {
        int[] selected = {0, 0};  // unit (827), channel (836)
        try (skt) {
            DataInputStream in = new DataInputStream(skt.getInputStream());
            while (true) {
                byte[] hdr = new byte[7];
                in.readFully(hdr);
                byte[] pdu = new byte[(ByteBuffer.wrap(hdr).getShort(4) & 0xffff) - 1];
                in.readFully(pdu);

                byte[] reply;
                try {
                    reply = Answer(hdr[6] & 0xff, pdu, selected, Load(data));
                } catch (Refused e) {
                    reply = new byte[] {(byte) (pdu[0] | 0x80), (byte) e.code};
                }
                ByteBuffer frame = ByteBuffer.allocate(7 + reply.length).put(hdr, 0, 4);
                frame.putShort((short) (reply.length + 1)).put(hdr[6]).put(reply);
                skt.getOutputStream().write(frame.array());
            }
        } catch (IOException e) {
            System.out.println("Closed " + skt.getRemoteSocketAddress());
        }
    }

    static Properties Load(Path data) throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(data, StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    static byte[] Answer(int unit_id, byte[] pdu, int[] selected, Properties p) throws Refused {
        ByteBuffer req = ByteBuffer.wrap(pdu);
        int fn = req.get() & 0xff;
        int reg = req.getShort() & 0xffff;
        int val = req.getShort() & 0xffff;  // the count, for reads

        if (fn == 6) {
            if (unit_id != 255 || (reg != 827 && reg != 836))
                throw new Refused(ILLEGAL_DATA_ADDRESS);
            if (reg == 827 ? !HoldsUnit(p, val) : val > 7)
                throw new Refused(ILLEGAL_OBJECT_INSTANCE);
            selected[reg == 827 ? 0 : 1] = val;
            return pdu;
        }
        if (fn != 3 && fn != 65)
            throw new Refused(ILLEGAL_FUNCTION);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(fn);
        if (fn == 3)
            out.write(val * 2);
        for (int r = reg; r < reg + val; r++) {
            String text = Value(unit_id, r, selected, p);
            if (fn == 65) {
                out.writeBytes(text.getBytes(StandardCharsets.UTF_8));
                out.write(0);
                continue;
            }
            try {
                int number = Integer.decode(text);
                out.write(number >> 8);
                out.write(number);
            } catch (NumberFormatException e) {
                throw new Refused(ILLEGAL_DATA_VALUE);
            }
        }
        return out.toByteArray();
    }

    /** The text that the data file holds for register r, as unit_id asks for it. */
    static String Value(int unit_id, int r, int[] selected, Properties p) throws Refused {
        String key;
        if (unit_id == 255 && CHANNEL_REGS.contains(r))
            key = selected[0] + "." + selected[1] + "." + r;
        else if (unit_id == 255 && UNIT_REGS.contains(r))
            key = selected[0] + "." + r;
        else if (unit_id == 1 && r % 1000 == 401) {
            if (!HoldsUnit(p, r / 1000))
                throw new Refused(ILLEGAL_OBJECT_INSTANCE);
            key = (r / 1000) + ".401";
        } else if (r <= 8 || (r >= 101 && r <= 116) || (r >= 201 && r <= 208))
            key = UnitAt(p, unit_id) + "." + r;
        else
            throw new Refused(ILLEGAL_DATA_ADDRESS);

        String text = p.getProperty(key);
        if (text == null)
            throw new Refused(ILLEGAL_DATA_ADDRESS);
        return text;
    }

    static boolean HoldsUnit(Properties p, int unit) {
        return p.stringPropertyNames().stream().anyMatch(k -> k.startsWith(unit + "."));
    }

    /** The unit whose Modbus address (830) is addr. */
    static int UnitAt(Properties p, int addr) throws Refused {
        for (String k : p.stringPropertyNames())
            if (k.matches("\\d+\\.830") && p.getProperty(k).equals(String.valueOf(addr)))
                return Integer.parseInt(k.substring(0, k.indexOf('.')));
        throw new Refused(ILLEGAL_OBJECT_INSTANCE);
    }
}
