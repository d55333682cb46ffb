package modbus;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Modbus TCP client. Each frame is the MBAP header (transaction id, protocol id 0, length of what
 * follows, unit id) and the PDU. Register numbers go on the wire as the caller gives them.
 *
 * Besides function 3 (read holding registers) and 6 (write single register), the device serves
 * registers as text through the user-defined function 65:
 *   request: 65, start register (2 bytes), count (2 bytes)
 *   reply:   65, then each register's value as text (UTF-8), each ended by a NUL byte
 * An exception reply is the function code with bit 7 set, then the exception code (see err).
 */
public class mod {

    private static final int FN_READ_REGS = 3;
    private static final int FN_WRITE_REG = 6;
    private static final int FN_READ_TEXT = 65;

    private static final int CFG_UNIT = 255;

    /**
     * The register under which the device at Modbus address 1 serves register reg of the
     * zero-based unit.
     */
    public static int RegIdx(int unit, int reg) {
        return unit * 1000 + reg;
    }

    /**
     * Exception codes. A call that gets an exception reply throws IOException with the code's text;
     * any other failure maps to COMM_ERROR.
     */
    public enum err {
        ILLEGAL_FUNCTION(1, "Illegal function"),
        ILLEGAL_DATA_ADDRESS(2, "Illegal data address"),
        ILLEGAL_DATA_VALUE(3, "Illegal data value"),
        // A unit or channel, selected through 827 or 836, that the device does not hold
        ILLEGAL_OBJECT_INSTANCE(12, "Illegal object instance"),
        COMM_ERROR(0, "Communication error");

        private final int    code;
        private final String text;

        err(int code, String text) {
            this.code = code;
            this.text = text;
        }

        public static err getObj(String text) {
            for (err e : values())
                if (e.text.equals(text))
                    return e;
            return COMM_ERROR;
        }

        static err getCode(int code) {
            for (err e : values())
                if (e.code == code)
                    return e;
            return COMM_ERROR;
        }
    }

    /**
     * One link to the device. The calls are synchronized, so several threads may share it.
     */
    public static class device {

        private Socket           skt;
        private DataInputStream  skt_in;
        private OutputStream     skt_out;
        private int              trans_id;

        /**
         * Opens the link; never throws. IsConnected() tells whether it worked.
         */
        public synchronized void Connect(String host, int port, int timeout_s) {
            Disconnect();
            skt = new Socket();
            try {
                skt.connect(new InetSocketAddress(host, port), timeout_s * 1000);
                skt.setSoTimeout(timeout_s * 1000);
                skt_in  = new DataInputStream(skt.getInputStream());
                skt_out = skt.getOutputStream();
            } catch (IOException e) {
                Disconnect();
            }
        }

        public synchronized boolean IsConnected() {
            return skt != null;
        }

        public synchronized void Disconnect() {
            if (skt == null)
                return;
            try {
                skt.close();
            } catch (IOException e) {
            }
            skt = null;
        }

        /** Function 3, one register. */
        public synchronized int ReadReg16(int unit, int reg) throws IOException {
            ByteBuffer reply = Transact(unit, Pdu(FN_READ_REGS, reg, 1));
            if (reply.remaining() != 3)
                throw new IOException(err.COMM_ERROR.text);
            reply.get();
            return reply.getShort() & 0xffff;
        }

        /** Function 3 to the config unit id 255. */
        public synchronized int ReadCfgInt(int reg) throws IOException {
            return ReadReg16(CFG_UNIT, reg);
        }

        /** Function 6 to the config unit id 255. */
        public synchronized void WriteCfg(int reg, int val) throws IOException {
            Transact(CFG_UNIT, Pdu(FN_WRITE_REG, reg, val));
        }

        /** n consecutive registers from reg, each as text, into str[0..n-1]. */
        public synchronized void ReadRegStr(int unit, int reg, String[] str, int n) throws IOException {
            ByteBuffer reply = Transact(unit, Pdu(FN_READ_TEXT, reg, n));
            int start = reply.position();
            for (int i = 0; i < n; i++) {
                int end = start;
                while (end < reply.limit() && reply.get(end) != 0)
                    end++;
                if (end == reply.limit())
                    throw new IOException(err.COMM_ERROR.text);
                str[i] = new String(reply.array(), start, end - start, StandardCharsets.UTF_8);
                start = end + 1;
            }
        }

        /** The registers reg[0..n-1], each as text, into str[0..n-1]. */
        public synchronized void ReadRegList(int unit, int[] reg, String[] str, int n) throws IOException {
            String[] one = new String[1];
            for (int i = 0; i < n; i++) {
                ReadRegStr(unit, reg[i], one, 1);
                str[i] = one[0];
            }
        }

        private static byte[] Pdu(int fn, int reg, int val) {
            return ByteBuffer.allocate(5).put((byte) fn).putShort((short) reg).putShort((short) val).array();
        }

        /**
         * Sends one request and returns its reply's PDU, positioned after the function code.
         */
        private ByteBuffer Transact(int unit, byte[] pdu) throws IOException {
            if (skt == null)
                throw new IOException(err.COMM_ERROR.text);

            trans_id = (trans_id + 1) & 0xffff;
            ByteBuffer req = ByteBuffer.allocate(7 + pdu.length);
            req.putShort((short) trans_id).putShort((short) 0).putShort((short) (pdu.length + 1));
            req.put((byte) unit).put(pdu);
            skt_out.write(req.array());
            skt_out.flush();

            byte[] hdr = new byte[7];
            skt_in.readFully(hdr);
            int len = (ByteBuffer.wrap(hdr).getShort(4) & 0xffff) - 1;
            if (len < 1)
                throw new IOException(err.COMM_ERROR.text);
            ByteBuffer reply = ByteBuffer.wrap(new byte[len]);
            skt_in.readFully(reply.array());

            int fn = reply.get() & 0xff;
            if (fn == (pdu[0] | 0x80) && len == 2)
                throw new IOException(err.getCode(reply.get()).text);
            if (fn != pdu[0])
                throw new IOException(err.COMM_ERROR.text);
            return reply;
        }
    }
}
