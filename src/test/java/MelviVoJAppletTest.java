import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Color;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Set;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import MelviVo.MelviVoJApplet;

/**
 * The applet's jobs, started through the example host against the device stand-in, read off what
 * the applet shows.
 */
public class MelviVoJAppletTest {

    static final String[] UNIT_2_VALUES = {"55.43 °F", "21.5 °C", "ON", "OFF", "45.67 %", "------", "ON", "OFF"};
    static final String[] DASHES        = {"------", "------", "------", "------", "------", "------", "------", "------"};
    static final Color    G = Color.GREEN, R = Color.RED, O = Color.GRAY;
    static final Color[]  ALL_GRAY      = {O, O, O, O, O, O, O, O};

    StandIn     device;
    AppletHost  host;

    @Before
    public void setUp() throws Exception {
        device = new StandIn();
    }

    @After
    public void tearDown() throws Exception {
        if (host != null)
            host.Close();
        device.Stop();
    }

    void Open(String unit_no) throws Exception {
        host = new AppletHost(unit_no, new File(".").toURI().toURL());
        host.Start();
    }

    /**
     * A missing field becomes an AssertionError, so a renamed field fails the test rather than
     * erroring.
     */
    Object Get(String name) {
        try {
            Field field = MelviVoJApplet.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(host.applet);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    String Text(String label) {
        return ((JLabel) Get(label)).getText();
    }

    /** Waits up to 10 s for actual to give expected. */
    static void Await(Object expected, Supplier<Object> actual) throws InterruptedException {
        // Retries every 100 ms; past the deadline, assertEquals on a fresh read reports the
        // mismatch as a test failure.
        long end = System.currentTimeMillis() + 10000;
        while (!expected.equals(actual.get())) {
            if (System.currentTimeMillis() > end)
                assertEquals(expected, actual.get());
            Thread.sleep(100);
        }
    }

    void AwaitText(String label, String expected) throws InterruptedException {
        Await(expected, () -> Text(label));
    }

    void AwaitValues(String[] values) throws InterruptedException {
        for (int i = 0; i < 8; i++)
            AwaitText("LblChn" + (i + 1) + "v1", values[i]);
    }

    /**
     * status[i] is the colour of LEDChn(i+1) and override[i] that of LEDOverride(i+1); n is copied
     * on each pass because the lambdas need an effectively final value.
     */
    void AwaitLeds(Color[] status, Color[] override) throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            int n = i + 1;
            Await(status[i], () -> ((JButton) Get("LEDChn" + n)).getBackground());
            Await(override[i], () -> ((JButton) Get("LEDOverride" + n)).getBackground());
        }
    }

    @Test
    public void startConnectsToTheCodeBaseHostAndSelectsTheUnit() throws Exception {
        Open("2");
        assertEquals("Cannot connect to target", Text("LblStatusOrInst"));
        host.Close();

        device.Start();
        Open("2");
        // UnitNo 2 is held as index 1; 12 is that unit's Modbus address from key 1.830.
        assertEquals(1, Get("cur_unit"));
        assertEquals(12, Get("cur_unit_address"));
        AwaitText("LblChn1v1", UNIT_2_VALUES[0]);
    }

    @Test
    public void unitHeaderShowsNameAddressAndInstanceOrStatus() throws Exception {
        device.Start();
        Open(null);  // no UnitNo means unit 1, index 0
        AwaitText("LblUnitName", "Boiler Room");
        AwaitText("LblUnitAddress", "10");
        AwaitText("LblStatusOrInst", "BACnet Device Instance: 260001");
        host.Close();

        Open("2");
        AwaitText("LblUnitName", "Air Handler 2");
        AwaitText("LblUnitAddress", "12");
        AwaitText("LblStatusOrInst", "ONLINE");
    }

    @Test
    public void channelsShowNamesFormattedValuesAndLeds() throws Exception {
        device.Start();
        Open("2");
        AwaitValues(UNIT_2_VALUES);
        AwaitText("LblChnName1", "Supply Air Temp");
        AwaitText("LblChnName8", "Heat Valve");
        AwaitLeds(new Color[] {G, R, G, R, G, R, G, O}, new Color[] {O, R, O, O, O, O, R, O});
        // Channel 7 has type 13: its output command, shown as ON
        assertEquals("1", ((String[]) Get("io_val"))[6]);

        // Cut, not rounded, at a later poll
        device.Set("1.101", "60.999");
        // 60.999 shows as 60.99: the third digit is dropped, where rounding would give 61.00.
        AwaitText("LblChn1v1", "60.99 °F");

        // A refused value read keeps the values shown, each unit added once
        device.Set("1.116", null);
        Thread.sleep(2500);
        assertEquals("21.5 °C", Text("LblChn2v1"));
        device.Set("1.116", "1");

        // A non-numeric channel type drops the link, and polling goes on
        device.Set("1.0.838", "x");
        AwaitText("LblChn1v1", "------");
        device.Set("1.0.838", "1");
        AwaitText("LblChn1v1", "60.99 °F");

        // Refused on the first poll, polling goes on
        host.Close();
        device.Set("1.116", null);
        Open("2");
        Thread.sleep(2000);
        device.Set("1.116", "1");
        AwaitText("LblChn1v1", "60.99 °F");
    }

    @Test
    public void offlineUnitShowsDashesAndGrayLeds() throws Exception {
        // Key 1.401 is the status of unit index 1, served at register 1401 under unit id 1; the
        // value 1 must show as OFFLINE.
        device.Set("1.401", "1");
        device.Start();
        Open("2");
        AwaitText("LblStatusOrInst", "OFFLINE");
        AwaitValues(DASHES);
        AwaitLeds(ALL_GRAY, ALL_GRAY);
    }

    @Test
    public void linkLossShowsDashesAndRecoveryLiveValues() throws Exception {
        device.Start();
        Open("2");
        AwaitValues(UNIT_2_VALUES);

        device.Stop();
        AwaitValues(DASHES);
        AwaitLeds(ALL_GRAY, ALL_GRAY);

        device.Start();
        AwaitValues(UNIT_2_VALUES);
    }

    @Test
    public void reconnectReadsTheUnitAddressThatStartMissed() throws Exception {
        // Without key 1.830, Start gets no address for the unit, so cur_unit_address stays 0 until
        // a reconnect reads the restored value.
        device.Set("1.830", null);
        device.Start();
        Open("2");
        assertEquals(0, Get("cur_unit_address"));

        device.Set("1.830", "12");
        AwaitValues(UNIT_2_VALUES);
    }

    @Test
    public void exceptionReplyKeepsTheLink() throws Exception {
        device.Set("1.401", null);
        device.Start();
        Open("2");
        Thread.sleep(3000);
        assertEquals(1, device.connections.get());
    }

    @Test
    public void stopEndsPollingAndReconnecting() throws Exception {
        // Only threads started after this snapshot are checked, for the default "Timer-" name of
        // java.util.Timer threads.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        device.Start();
        Open("2");
        AwaitText("LblChn1v1", UNIT_2_VALUES[0]);

        host.Close();
        int seen = device.connections.get();
        Thread.sleep(3500);
        assertEquals(seen, device.connections.get());
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (!before.contains(thread))
                assertFalse(thread.getName(), thread.getName().startsWith("Timer-"));
    }
}
