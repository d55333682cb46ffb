import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

import modbus.mod;

/**
 * The rule that the applet's ErrorMessage rests on, through mod.device against the stand-in.
 */
public class ModTest {

    interface Call {
        void Run() throws IOException;
    }

    /**
     * Maps the caught message back through err.getObj; fail throws, so the final return is never
     * reached.
     */
    static mod.err Failure(Call call) {
        try {
            call.Run();
        } catch (IOException e) {
            return mod.err.getObj(e.getMessage());
        }
        fail("no IOException");
        return null;
    }

    @Test
    public void exceptionRepliesGiveTheirConstantAndADroppedLinkTheCatchAll() throws Exception {
        StandIn device = new StandIn();
        mod.device com = new mod.device();
        try {
            device.Start();
            com.Connect("localhost", 502, 3);
            assertTrue(com.IsConnected());

            assertEquals(mod.err.ILLEGAL_OBJECT_INSTANCE, Failure(() -> com.WriteCfg(827, 5)));
            assertEquals(mod.err.ILLEGAL_OBJECT_INSTANCE, Failure(() -> com.WriteCfg(836, 8)));
            // 999 is neither a unit nor a channel register, so unit id 255 gets an
            // illegal-data-address reply.
            assertEquals(mod.err.ILLEGAL_DATA_ADDRESS, Failure(() -> com.ReadCfgInt(999)));
            // The unit name is text, not a number
            assertEquals(mod.err.ILLEGAL_DATA_VALUE, Failure(() -> com.ReadCfgInt(828)));
            // The link outlives the exception replies, and unit 0 is still selected
            assertEquals(10, com.ReadCfgInt(830));

            device.Stop();
            assertEquals(mod.err.COMM_ERROR, Failure(() -> com.ReadCfgInt(830)));
            assertEquals(mod.err.COMM_ERROR, mod.err.getObj(null));
        } finally {
            com.Disconnect();
            device.Stop();
        }
    }
}
