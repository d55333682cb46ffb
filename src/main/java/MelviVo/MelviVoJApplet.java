/*
 * Shows live channel data for one unit of a Modbus target inside an applet: it connects to the
 * host the applet came from on port 502, selects a unit, and fills labels and coloured indicator
 * buttons for eight channels. init connects, writes the unit selector (827), reads the unit
 * address (830) and the channel configuration, then starts a one-second poll timer and a
 * background reconnect loop. Each poll reads the unit status; when it is zero, ReadValues
 * refreshes config every sixth online poll and I/O values every time, and UpdateForm paints them.
 * The timer thread, the reconnect worker and init all share comBas, cur_unit and cur_unit_address.
 * Communication errors disconnect the link, and the worker then reconnects and re-reads the
 * address.
 */
package MelviVo;

import IPC.Mutex;

import bacnet.bac_def;

import bas_remote.bas_cfg_t;

import java.awt.Color;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingWorker;

import modbus.mod;

/**
 * Holds per-channel state in three parallel eight-slot arrays (chn_cfg, LED_status/LED_override,
 * io_val), indexed by channel 0..7. Every loop and the fixed switch in UpdateForm assume exactly
 * eight channels.
 */
public class MelviVoJApplet extends javax.swing.JApplet {

	private static final long serialVersionUID = 1L;
	
	public static final byte SKT_BIT = 0x01;
	public static final byte DIS_BIT = 0x02;
	public static final byte DOS_BIT = 0x04;

    /**
     * Poll count that triggers a config reread in ReadValues. The counter runs 5 (reread, reset to
     * 0), 1, 2, 3, 4, 5 (reread), so config is refreshed on the 1st, 7th, 13th online poll, and so
     * on.
     */
    final static int TIMER_CFG_UPDATE = 5;

    /**
     * Zero-based unit index after init: UnitNo "3" becomes 2. It is written to register 827 before
     * every config read.
     */
    int cur_unit;
    /**
     * Device address read from config register 830; ReadIoValues passes it to every block read, so
     * it must be re-read after each reconnect.
     */
    int cur_unit_address;
    /**
     * Zero means the unit is online, and UpdateForm shows channels 7 and 8 as ON/OFF only in that
     * case. ErrorMessage sets -1 so the next paint takes the offline branch.
     */
    int cur_unit_status;
    
    int timer_cnt;
    
    /**
     * Allocated in init before the first read or paint, because UpdateForm dereferences every
     * entry.
     */
    bas_cfg_t[] chn_cfg;
    
    /**
     * LED_status holds bits 8..11 of each channel word: 1 paints red, 2 green, and 3 or any other
     * value grey. LED_override is 1 (red) when the channel's top nibble is non-zero and 0
     * otherwise; MarkOffline sets 3, which also paints grey.
     */
    int[]    LED_status   =  new int[8];
    int[]    LED_override =  new int[8];
    
    /**
     * Formatted display text per channel; "------" is the placeholder shown while offline or
     * before the first read.
     */
    String[] io_val       =  {"------", "------", "------", "------", "------", "------", "------", "------"};
    
    /**
     * Taken only in ReadValues, around the config and I/O reads.
     */
    Mutex io_mutex = new Mutex();
        
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Public Methods 

    public MelviVoJApplet() {
        // Widgets are created here so init can write status text into the labels before the first
        // poll.
        initComponents();

    }

    private String hostAddress;

    /**
     * Loop condition for ConnectTask; destroy clears it.
     */
    private boolean applet_running = true;
    
    /**
     * Single connection shared by init, the poll timer thread and ConnectTask.
     */
    private mod.device  comBas            = new mod.device();
    private ConnectTask connect_task      = new ConnectTask();
    private Timer       timer;

    /**
     * When dbug_on is set, init uses dbug_ip and dbug_unit instead of the code base host and the
     * UnitNo parameter.
     */
    static boolean dbug_on               = false;
    static int     dbug_unit             = 2;
    static String  dbug_ip               = "192.168.92.68";
    
    @Override
    public void init() {

        String cur_unitString;
                
        // The lower-cased code base URL is used only for the "file" prefix test; the host name
        // used to connect comes from getHost.
        hostAddress = this.getCodeBase().toString().toLowerCase();
        
        // A page loaded from disk has no host, so it connects to localhost.
        if (dbug_on)
        	hostAddress = dbug_ip;
        else if (hostAddress.startsWith("file"))
            hostAddress = "localhost";
        else
            hostAddress = this.getCodeBase().getHost();

        // Port 502 is the standard Modbus TCP port.
        comBas.Connect(hostAddress, 502, 3);

        // If the first connect fails, the message stays until a poll succeeds after ConnectTask
        // reconnects.
        if (!comBas.IsConnected())
            LblStatusOrInst.setText("Cannot connect to target");
        
        // Integer.decode accepts decimal, "0x" hex and leading-zero octal. A missing or unparsable
        // UnitNo falls back to 1, which becomes index 0 after the decrement.
        if (dbug_on) {
			cur_unit = dbug_unit;
		} else {
			cur_unitString = this.getParameter("UnitNo");

			if (cur_unitString != null) {
				try {
					cur_unit = Integer.decode(cur_unitString);
				} catch (NumberFormatException e) {
					cur_unit = 1;
				}
			} else {
				cur_unit = 1;
			}
		}
        
        cur_unit--;  // Adjust the start of zero
        
        // Fresh entries give UpdateForm something to paint even when no config could be read.
        chn_cfg = new bas_cfg_t[8];
        for (int i1=0; i1<8; i1++)
            chn_cfg[i1] = new bas_cfg_t();
        
        // Shown only after a successful connect, so the "Cannot connect" text above stays in place
        // otherwise.
        if (comBas.IsConnected())
            LblStatusOrInst.setText("Reading Host Data");

        try {
			// Register 827 selects the unit that later config reads refer to, so it must be
			// written before 830 is read. If this fails the link is dropped and cur_unit_address
			// stays 0 until ConnectTask reconnects and reads it.
			comBas.WriteCfg(827, cur_unit);
			cur_unit_address = comBas.ReadCfgInt(830);
        } catch (IOException e) {
			comBas.Disconnect();
		}
        
        // Returns at once when the connect or the address read failed, leaving the default channel
        // entries.
        ReadCfgValues();

        // Poll the unit once every second
        timer = new Timer();
        // Runs on the Timer thread once a second. It reads the unit status, then either refreshes
        // and paints the values or marks every channel offline.
        TimerTask task = new TimerTask() {

            @Override
            public void run() {

                try {
					// The register index is computed by mod.RegIdx from the zero-based unit and
					// 401; a result of 0 counts as online.
					cur_unit_status = comBas.ReadReg16(1, mod.RegIdx(cur_unit, 401));
					
					// Unit 0 skips the ONLINE/OFFLINE text because ReadCfgValues puts its BACnet
					// device instance in the same label.
					if (cur_unit > 0) {
						if (cur_unit_status==0)
                            LblStatusOrInst.setText("ONLINE");
                        else 
                            LblStatusOrInst.setText("OFFLINE");
                    }

                    // Both branches end in UpdateForm: directly here, or through MarkOffline.
                    if (cur_unit_status==0) {
                        ReadValues();
                        UpdateForm();
                    }
                    else
                        MarkOffline();

                } catch (IOException e) {
					// Modbus exception replies keep the link; any other failure disconnects and
					// marks the channels offline (see ErrorMessage).
					ErrorMessage(e.getMessage());
				}

            }
                };
        
        // Starting at the threshold makes the first poll reread config, even though init has just
        // read it.
        timer_cnt = TIMER_CFG_UPDATE;
        // The first poll runs immediately, then every 1000 ms at a fixed rate.
        timer.scheduleAtFixedRate(task, 0, 1 * 1000L);

        // Runs ConnectTask.doInBackground on a SwingWorker thread for the life of the applet.
        connect_task.execute();

    }

    /**
     * Stops the reconnect loop after its current sleep of up to 2 s ends, cancels the poll timer,
     * and closes the link.
     */
    @Override
    public void destroy() {
        applet_running = false;
        timer.cancel();
        comBas.Disconnect();
    }

    /**
     * The interruption is caught and ignored, so the sleep can end early without notice.
     */
    void MilliSleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
        }
    }

	/**
	 * Sets all eight channels to code 3, which UpdateForm paints grey, and to the dash
	 * placeholder, then repaints. The next online poll overwrites all of them.
	 */
	private void MarkOffline() {
		for (int i = 0; i < 8; i++) {
			LED_override[i] = 3;
			LED_status[i]   = 3;
			io_val[i] = "------";
		}
        
        UpdateForm();
    }

	/**
	 * mod.err.getObj maps the exception message to an error code. The four Modbus exception codes
	 * mean the target answered, so the link is kept. Any other result drops the link and marks the
	 * unit offline, and ConnectTask reconnects within about 2 s.
	 */
	private void ErrorMessage(String text) {

        mod.err e = mod.err.getObj(text);

        switch (e) {
            case ILLEGAL_FUNCTION:
            case ILLEGAL_DATA_ADDRESS:
            case ILLEGAL_DATA_VALUE:
            case ILLEGAL_OBJECT_INSTANCE:
                break;
                
            default:
                comBas.Disconnect();
                cur_unit_status = -1;
				MarkOffline();
                break;
        }
    }

	/**
	 * Reads unit info, then per-channel config, through indexed registers: a selector register is
	 * written first, and the following list read returns data for that selection. If a read fails
	 * partway, channels already read keep their new values and later ones keep their old values.
	 */
	void ReadCfgValues() {
		int[] reg = new int[4];
		String[] str = new String[4];
        
        if (!comBas.IsConnected())
            return;

        try {
        	// Re-selects the unit each time, since another caller may have changed the selector.
        	comBas.WriteCfg(827, cur_unit);

            reg[0] = 828;
            reg[1] = 830;
            reg[2] = 804;
            // Fills str[0..2] with unit name (828), address (830) and BACnet device instance
            // (804); str[3] is left unset until the channel loop.
            comBas.ReadRegList(255, reg, str, 3);
    
            LblUnitName.setText(str[0]);
            LblUnitAddress.setText(str[1]);
            if (cur_unit==0)
                LblStatusOrInst.setText("BACnet Device Instance: " + str[2]);

            // Register 836 selects channel i, and 838, 837, 839 and 842 then give its type, name,
            // degrees-F flag and BACnet unit index. The selector write must come before each list
            // read, or the values would belong to the previous channel.
            for (int i = 0; i < 8; i++) {
                comBas.WriteCfg(836, i);

                reg[0] = 838;
                reg[1] = 837;
                reg[2] = 839;
                reg[3] = 842;
                comBas.ReadRegList(255, reg, str , 4);
        
                // A non-numeric reply is handled as a communication error.
                chn_cfg[i].chn_type       = Integer.decode(str[0]);
                chn_cfg[i].chn_name       = str[1];
                // Only a value of exactly 1 selects Fahrenheit; any other number means false.
                chn_cfg[i].temp_degrees_f = (Integer.decode(str[2]) == 1);
                chn_cfg[i].bac_units      = Integer.decode(str[3]);            
            }
        } catch (IOException | NumberFormatException e) {
			ErrorMessage(e.getMessage());
		}        

	}

	/**
	 * Does three block reads at cur_unit_address: 8 channel words from 1, 16 input registers from
	 * 101 (two per channel, only the even one used), and 8 output values from 201. Each channel
	 * shows its input when its type is below 13, otherwise its output, and the text is then cut to
	 * two decimals and given units.
	 */
	void ReadIoValues() {
		String [] str = new String [16];
        
        if (!comBas.IsConnected())
            return;

        try {
	        // Read online and mode values
        	comBas.ReadRegStr(cur_unit_address, 1, str, 8);
        
        	for (int i = 0; i < 8; i++) {
        		// Worked example: chn_word 0x1200 gives hoa_switch 1 (override red) and LED_status
        		// 2 (green); 0x0100 gives hoa 0 (grey) and status 1 (red).
        		int chn_word = Integer.decode(str [i]);
            
        		chn_cfg[i].hoa_switch = (chn_word >> 12) & 0x0f;

        		if (chn_cfg[i].hoa_switch == 0)
                LED_override[i] = 0;
            else
                LED_override[i] = 1;

        		LED_status[i] = (chn_word >> 8) & 0x0f;
            }
        
	        // Read input values
        	comBas.ReadRegStr(cur_unit_address, 101, str, 16);
        
	        for (int i = 0; i < 8; i++) {
	        	// Index i*2 takes the first register of each channel's pair: channel 3 uses
	        	// str[6].
	        	chn_cfg[i].input_val = str [i*2];
            
	        	if (chn_cfg[i].chn_type < 13)
	        		io_val[i] = chn_cfg[i].input_val;
            }

	        // Read output values
	        comBas.ReadRegStr(cur_unit_address, 201, str, 8);
        
	        for (int i = 0; i < 8; i++) {
	        	chn_cfg[i].output_cmd_val = str [i];
            
	        	// Together with the check above, every channel's io_val is replaced on each
	        	// successful read, so the formatting below never sees text it has already
	        	// formatted.
	        	if (chn_cfg[i].chn_type >= 13)
	        		io_val[i] = chn_cfg[i].output_cmd_val;
            }

        } catch (IOException | NumberFormatException e) {
			ErrorMessage(e.getMessage());
			// Values not read keep what is shown, so they are not formatted again.
			return;
		}
        
        // The text is truncated, not rounded, to two decimals: "21.4567" has its point at 2,
        // length 7 > 5, so it becomes "21.45"; "21.4" stays as is.
        for (int i = 0; i < 8; i++) {
            
            int dp_idx = io_val[i].indexOf('.');
            
            if ((dp_idx != -1) && (io_val[i].length() > dp_idx + 3)) {
                dp_idx += 3;
                io_val[i] = io_val[i].substring(0, dp_idx);                
            }

            // Types 1, 3, 5, 16, 18, 6 and 7 get a space plus the unit text from
            // bac_def.unitStr[bac_units]. Type 4 turns a leading '0' into OFF, '1' into ON and '-'
            // into the placeholder, and leaves any other first character untouched. All other
            // types keep the trimmed text.
            switch (chn_cfg[i].chn_type) {

                case 1:
                case 3:
                case 5:
                case 16:
                case 18:
                    io_val[i] += " ";
                    io_val[i] += bac_def.unitStr[chn_cfg[i].bac_units];
                    break;

                case 4:
                    switch (io_val[i].charAt(0)) {

                        case '-':
                        	io_val[i] = "------";
                            break;

                        case '0':
                        	io_val[i] = "OFF";
                            break;

                        case '1':
                        	io_val[i] = "ON";
                            break;
                    }
                    break;
                    
                case 6:
                case 7:
                    io_val[i] += " ";
                    io_val[i] += bac_def.unitStr[chn_cfg[i].bac_units];
                    break;
            }
        }
        
    }     
    
    /**
     * Rereads config only every sixth call (see TIMER_CFG_UPDATE), and reads I/O on every call.
     * The counter advances only on online polls, since the timer calls this only when the status
     * is 0.
     */
    void ReadValues() {

        io_mutex.Lock();
        
        if (timer_cnt >= TIMER_CFG_UPDATE) {
            ReadCfgValues();
            timer_cnt = 0;
        } else
            timer_cnt++;
        
        ReadIoValues();
        
        io_mutex.Release();
    }

	/**
	 * Copies channel names and io_val into the labels and colours each channel's two indicator
	 * buttons. It runs on the poll timer thread, both after reads and from MarkOffline.
	 */
	void UpdateForm() {

        LblChnName1.setText(chn_cfg[0].chn_name);
        LblChnName2.setText(chn_cfg[1].chn_name);
        LblChnName3.setText(chn_cfg[2].chn_name);
        LblChnName4.setText(chn_cfg[3].chn_name);
        LblChnName5.setText(chn_cfg[4].chn_name);
        LblChnName6.setText(chn_cfg[5].chn_name);
        LblChnName7.setText(chn_cfg[6].chn_name);
        LblChnName8.setText(chn_cfg[7].chn_name);
        
        for (int i = 0; i < 8; i++) {
            Color curLEDColor;
            
            switch (LED_status[i]) {

                case 1:
                    curLEDColor = Color.RED;
                    break;

                case 2:
                    curLEDColor = Color.GREEN;
                    break;

                case 3:
                    curLEDColor = Color.GRAY;
                    break;

                default:
                    curLEDColor = Color.GRAY;
                    break;
            }

            Color curOverrideColor;

            if (LED_override [i] == 1)
                curOverrideColor = Color.RED;

            else
                curOverrideColor = Color.GRAY;

            // For types 6 and 7, status 1 (red) replaces the value with the placeholder; this
            // changes io_val itself, not just the label.
            switch (chn_cfg[i].chn_type) {

                case 6:
                case 7:
                    if (LED_status[i] == 1)
                        io_val[i] = "------";
                    break;
            }

            switch (i) {

                case 0:
                	LblChn1v1.setText(io_val [i]);
                    LEDChn1.setBackground(curLEDColor);
                    LEDOverride1.setBackground(curOverrideColor);
                    break;

                case 1:
                	LblChn2v1.setText(io_val [i]);
                    LEDChn2.setBackground(curLEDColor);
                    LEDOverride2.setBackground(curOverrideColor);
                    break;

                case 2:
                    LblChn3v1.setText(io_val [i]);
                    LEDChn3.setBackground(curLEDColor);
                    LEDOverride3.setBackground(curOverrideColor);
                    break;

                case 3:
                	LblChn4v1.setText(io_val [i]);
                    LEDChn4.setBackground(curLEDColor);
                    LEDOverride4.setBackground(curOverrideColor);
                    break;

                case 4:
                    LblChn5v1.setText(io_val [i]);
                    LEDChn5.setBackground(curLEDColor);
                    LEDOverride5.setBackground(curOverrideColor);
                    break;

                case 5:
                    LblChn6v1.setText(io_val [i]);
                    LEDChn6.setBackground(curLEDColor);
                    LEDOverride6.setBackground(curOverrideColor);
                    break;

                case 6:
                    // While online, channels 7 and 8 always show ON or OFF whatever their type: a
                    // first character of '0' gives OFF and any other character gives ON. While
                    // offline they show io_val as is, normally the placeholder from MarkOffline.
                    if (cur_unit_status == 0) {
                        if (io_val [i].charAt(0) == '0')
                            LblChn7v1.setText("OFF");
                        else
                            LblChn7v1.setText("ON");
                    } else {
                        LblChn7v1.setText(io_val [i]);
                    }
                    LEDChn7.setBackground(curLEDColor);
                    LEDOverride7.setBackground(curOverrideColor);
                    break;

                case 7:
                    if (cur_unit_status == 0) {
                        if (io_val [i].charAt(0) == '0')
                            LblChn8v1.setText("OFF");
                        else
                            LblChn8v1.setText("ON");
                    } else {
                        LblChn8v1.setText(io_val [i]);
                    }
                    LEDChn8.setBackground(curLEDColor);
                    LEDOverride8.setBackground(curOverrideColor);
                    break;
            }
        }
    }
    
	/**
	 * Lays out every widget with absolute bounds on a null layout. Channels 1-4 use columns at x
	 * 120, 280, 440 and 600 in the upper band, and channels 5-8 use the same columns in the lower
	 * band. Font style 1 is bold and 0 plain.
	 */
	private void initComponents() {
        getContentPane().setLayout(null);

        jLabel1 = new javax.swing.JLabel();
        jLabel1.setFont(new java.awt.Font("Sans", 1, 10));
        jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabel1.setText("Unit Name :");
        jLabel1.setBounds(40, 10, 80, 20);
        getContentPane().add(jLabel1);

        LblUnitName = new javax.swing.JLabel();
        LblUnitName.setFont(new java.awt.Font("Sans", 1, 10));
        LblUnitName.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        LblUnitName.setText("LblUnitName");
        LblUnitName.setBounds(130, 10, 290, 20);
        getContentPane().add(LblUnitName);

        jLabel7 = new javax.swing.JLabel();
        jLabel7.setFont(new java.awt.Font("Sans", 1, 10));        
        jLabel7.setText("Override");
        jLabel7.setBounds(520, 10, 56, 20);
        getContentPane().add(jLabel7);

        // Disabled JButtons act as coloured indicator squares, 15 by 8 pixels, spaced 20 px apart
        // from x 600. The override row is at y 20 and the LED status row at y 30; their preferred
        // sizes have no effect under the null layout.
        LEDOverride1 = new javax.swing.JButton();
        LEDOverride1.setEnabled(false);
        LEDOverride1.setPreferredSize(new java.awt.Dimension(34, 8));        
        LEDOverride1.setBounds(600, 20, 15, 8);
        getContentPane().add(LEDOverride1);

        LEDOverride2 = new javax.swing.JButton();
        LEDOverride2.setEnabled(false);
        LEDOverride2.setMaximumSize(new java.awt.Dimension(34, 8));
        LEDOverride2.setMinimumSize(new java.awt.Dimension(34, 8));
        LEDOverride2.setPreferredSize(new java.awt.Dimension(34, 8));
        LEDOverride2.setBounds(620, 20, 15, 8);
        getContentPane().add(LEDOverride2);

        jLabel9 = new javax.swing.JLabel();
        jLabel9.setFont(new java.awt.Font("Dialog", 1, 10));  
        jLabel9.setForeground(java.awt.Color.blue);        
        // The spacing of the digits lines them up over the eight indicator columns, which start at
        // x 600.
        jLabel9.setText(" 1    2     3    4    5    6     7    8");
        jLabel9.setBounds(600, 0, 154, 10);
        getContentPane().add(jLabel9);

        LEDOverride3 = new javax.swing.JButton();
        LEDOverride3.setEnabled(false);
        LEDOverride3.setPreferredSize(new java.awt.Dimension(34, 8));        
        LEDOverride3.setBounds(640, 20, 15, 8);
        getContentPane().add(LEDOverride3);

        LEDOverride4 = new javax.swing.JButton();
        LEDOverride4.setEnabled(false);
        LEDOverride4.setPreferredSize(new java.awt.Dimension(34, 8));
        LEDOverride4.setBounds(660, 20, 15, 8);
        getContentPane().add(LEDOverride4);

        LEDOverride5 = new javax.swing.JButton();
        LEDOverride5.setEnabled(false);
        LEDOverride5.setPreferredSize(new java.awt.Dimension(34, 8));
        LEDOverride5.setBounds(680, 20, 15, 8);
        getContentPane().add(LEDOverride5);

        LEDOverride6 = new javax.swing.JButton();
        LEDOverride6.setEnabled(false);
        LEDOverride6.setPreferredSize(new java.awt.Dimension(34, 8));
        LEDOverride6.setBounds(700, 20, 15, 8);
        getContentPane().add(LEDOverride6);

        LEDOverride7 = new javax.swing.JButton();
        LEDOverride7.setEnabled(false);
        LEDOverride7.setPreferredSize(new java.awt.Dimension(34, 8));
        LEDOverride7.setBounds(720, 20, 15, 8);
        getContentPane().add(LEDOverride7);

        LEDOverride8 = new javax.swing.JButton();
        LEDOverride8.setEnabled(false);
        LEDOverride8.setPreferredSize(new java.awt.Dimension(34, 8));
        LEDOverride8.setBounds(740, 20, 15, 8);
        getContentPane().add(LEDOverride8);

        jLabel6 = new javax.swing.JLabel();
        jLabel6.setFont(new java.awt.Font("Sans", 1, 10));        
        jLabel6.setText("LED Status");
        jLabel6.setBounds(520, 30, 74, 20);
        getContentPane().add(jLabel6);

        LEDChn1 = new javax.swing.JButton();
        LEDChn1.setEnabled(false);
        LEDChn1.setPreferredSize(new java.awt.Dimension(34, 8));
        LEDChn1.setBounds(600, 30, 15, 8);
        getContentPane().add(LEDChn1);

        LEDChn2 = new javax.swing.JButton();
        LEDChn2.setEnabled(false);
        LEDChn2.setPreferredSize(new java.awt.Dimension(34, 8));
        LEDChn2.setBounds(620, 30, 15, 8);
        getContentPane().add(LEDChn2);

        LEDChn3 = new javax.swing.JButton();
        LEDChn3.setEnabled(false);
        LEDChn3.setPreferredSize(new java.awt.Dimension(34, 8));
        LEDChn3.setBounds(640, 30, 15, 8);
        getContentPane().add(LEDChn3);

        LEDChn4 = new javax.swing.JButton();
        LEDChn4.setEnabled(false);
        LEDChn4.setPreferredSize(new java.awt.Dimension(34, 8));
        LEDChn4.setBounds(660, 30, 15, 8);
        getContentPane().add(LEDChn4);

        LEDChn5 = new javax.swing.JButton();
        LEDChn5.setEnabled(false);
        LEDChn5.setPreferredSize(new java.awt.Dimension(34, 8));
        LEDChn5.setBounds(680, 30, 15, 8);
        getContentPane().add(LEDChn5);

        LEDChn6 = new javax.swing.JButton();
        LEDChn6.setEnabled(false);
        LEDChn6.setPreferredSize(new java.awt.Dimension(34, 8));
        LEDChn6.setBounds(700, 30, 15, 8);
        getContentPane().add(LEDChn6);

        LEDChn7 = new javax.swing.JButton();
        LEDChn7.setEnabled(false);
        LEDChn7.setPreferredSize(new java.awt.Dimension(34, 8));
        LEDChn7.setBounds(720, 30, 15, 8);
        getContentPane().add(LEDChn7);

        LEDChn8 = new javax.swing.JButton();
        LEDChn8.setEnabled(false);
        LEDChn8.setPreferredSize(new java.awt.Dimension(34, 8));
        LEDChn8.setBounds(740, 30, 15, 8);
        getContentPane().add(LEDChn8);

        LblUnitAddress = new javax.swing.JLabel();
        LblUnitAddress.setFont(new java.awt.Font("Sans", 1, 10));    
        LblUnitAddress.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        LblUnitAddress.setText("LblUnitAddress");
        LblUnitAddress.setBounds(130, 30, 140, 20);
        getContentPane().add(LblUnitAddress);

        jLabel8 = new javax.swing.JLabel();
        jLabel8.setFont(new java.awt.Font("Sans", 1, 10));        
        jLabel8.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabel8.setText("Modbus Address :");
        jLabel8.setBounds(10, 30, 110, 20);
        getContentPane().add(jLabel8);
   
        jSeparator1 = new javax.swing.JSeparator();
        jSeparator1.setForeground(java.awt.Color.blue);
        jSeparator1.setMinimumSize(new java.awt.Dimension(1, 1));
        jSeparator1.setBounds(0, 50, 760, 1);
        getContentPane().add(jSeparator1);

        jLabel2 = new javax.swing.JLabel();
        jLabel2.setFont(new java.awt.Font("Sans", 1, 10));        
        jLabel2.setText("Channel Name");
        jLabel2.setBounds(10, 80, 100, 20);
        getContentPane().add(jLabel2);

        // Placeholder text is a single space; ReadCfgValues fills the names and UpdateForm copies
        // them here.
        LblChnName1 = new javax.swing.JLabel();
        LblChnName1.setFont(new java.awt.Font("Sans", 0, 12));
        LblChnName1.setText(" ");
        LblChnName1.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        LblChnName1.setBounds(120, 80, 160, 20);
        getContentPane().add(LblChnName1);

        LblChnName2 = new javax.swing.JLabel();
        LblChnName2.setFont(new java.awt.Font("Sans", 0, 12));
        LblChnName2.setText(" ");
        LblChnName2.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        LblChnName2.setBounds(280, 80, 160, 20);
        getContentPane().add(LblChnName2);

        LblChnName3 = new javax.swing.JLabel();
        LblChnName3.setFont(new java.awt.Font("Sans", 0, 12));
        LblChnName3.setText(" ");
        LblChnName3.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        LblChnName3.setBounds(440, 80, 160, 20);
        getContentPane().add(LblChnName3);

        LblChnName4 = new javax.swing.JLabel();
        LblChnName4.setFont(new java.awt.Font("Sans", 0, 12));
        LblChnName4.setText(" ");
        LblChnName4.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        LblChnName4.setBounds(600, 80, 160, 20);
        getContentPane().add(LblChnName4);

        LblChnName5 = new javax.swing.JLabel();
        LblChnName5.setFont(new java.awt.Font("Sans", 0, 12));
        LblChnName5.setText(" ");
        LblChnName5.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        LblChnName5.setBounds(120, 190, 160, 20);
        getContentPane().add(LblChnName5);

        LblChnName6 = new javax.swing.JLabel();
        LblChnName6.setFont(new java.awt.Font("Sans", 0, 12));        
        LblChnName6.setText(" ");
        LblChnName6.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        LblChnName6.setBounds(280, 190, 160, 20);
        getContentPane().add(LblChnName6);

        jLabel4 = new javax.swing.JLabel();
        jLabel4.setFont(new java.awt.Font("Dialog", 1, 10));
        jLabel4.setForeground(java.awt.Color.blue);        
        // The embedded spaces place the digits 1-4 over the four channel-name columns, so this
        // text must change if the columns move.
        jLabel4.setText("                          1                                                   2                                                  3                                                  4   ");
        jLabel4.setBounds(120, 60, 620, 20);
        getContentPane().add(jLabel4);

        jLabel3 = new javax.swing.JLabel();
        jLabel3.setFont(new java.awt.Font("Sans", 1, 10));
        jLabel3.setText("Present Value");
        jLabel3.setBounds(10, 110, 100, 20);
        getContentPane().add(jLabel3);

        // "Ch name 1" is only initial text; UpdateForm replaces it with the formatted value on its
        // first run.
        LblChn1v1 = new javax.swing.JLabel();
        LblChn1v1.setFont(new java.awt.Font("Sans", 0, 12));        
        LblChn1v1.setText("Ch name 1");
        LblChn1v1.setBounds(120, 110, 160, 20);
        getContentPane().add(LblChn1v1);

        LblChn2v1 = new javax.swing.JLabel();
        LblChn2v1.setFont(new java.awt.Font("Sans", 0, 12));
        LblChn2v1.setText("Ch name 1");
        LblChn2v1.setBounds(280, 110, 160, 20);
        getContentPane().add(LblChn2v1);

        LblChn3v1 = new javax.swing.JLabel();
        LblChn3v1.setFont(new java.awt.Font("Sans", 0, 12));
        LblChn3v1.setText("Ch name 1");
        LblChn3v1.setBounds(440, 110, 160, 20);
        getContentPane().add(LblChn3v1);

        LblChn4v1 = new javax.swing.JLabel();
        LblChn4v1.setFont(new java.awt.Font("Sans", 0, 12));        
        LblChn4v1.setText("Ch name 1");
        LblChn4v1.setBounds(600, 110, 160, 20);
        getContentPane().add(LblChn4v1);

        LblChn5v1 = new javax.swing.JLabel();
        LblChn5v1.setFont(new java.awt.Font("Sans", 0, 12));        
        LblChn5v1.setText("Ch name 1");
        LblChn5v1.setBounds(120, 220, 160, 20);
        getContentPane().add(LblChn5v1);

        LblChn6v1 = new javax.swing.JLabel();
        LblChn6v1.setFont(new java.awt.Font("Sans", 0, 12));        
        LblChn6v1.setText("Ch name 1");
        LblChn6v1.setBounds(280, 220, 160, 19);
        getContentPane().add(LblChn6v1);
        
        jLabel11 = new javax.swing.JLabel();
        jLabel11.setFont(new java.awt.Font("Dialog", 1, 10));
        jLabel11.setForeground(java.awt.Color.blue);        
        // Same spacing approach for channels 5-8, although the label starts at x 140, not 120.
        jLabel11.setText("                   5                                                   6                                                  7                                                  8");
        jLabel11.setBounds(140, 170, 570, 20);
        getContentPane().add(jLabel11);

        LblChnName8 = new javax.swing.JLabel();
        LblChnName8.setFont(new java.awt.Font("Sans", 0, 12));
        LblChnName8.setText(" ");
        LblChnName8.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        LblChnName8.setBounds(600, 190, 160, 20);
        getContentPane().add(LblChnName8);        
        
        LblChnName7 = new javax.swing.JLabel();
        LblChnName7.setFont(new java.awt.Font("Sans", 0, 12));        
        LblChnName7.setText(" ");
        LblChnName7.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        LblChnName7.setBounds(440, 190, 160, 20);
        getContentPane().add(LblChnName7);

        LblChn8v1 = new javax.swing.JLabel();
        LblChn8v1.setFont(new java.awt.Font("Sans", 0, 12));        
        LblChn8v1.setText("Ch name 1");
        LblChn8v1.setBounds(600, 220, 160, 20);
        getContentPane().add(LblChn8v1);
        
        LblChn7v1 = new javax.swing.JLabel();
        LblChn7v1.setFont(new java.awt.Font("Sans", 0, 12));        
        LblChn7v1.setText("Ch name 1");
        LblChn7v1.setBounds(440, 220, 160, 20);
        getContentPane().add(LblChn7v1);

        jLabel5 = new javax.swing.JLabel();
        jLabel5.setFont(new java.awt.Font("Sans", 1, 10));        
        jLabel5.setText("Channel Name");
        jLabel5.setBounds(10, 191, 100, 20);
        getContentPane().add(jLabel5);

        jLabel10 = new javax.swing.JLabel();
        jLabel10.setFont(new java.awt.Font("Sans", 1, 10));        
        jLabel10.setText("Present Value");
        jLabel10.setBounds(10, 220, 100, 20);
        getContentPane().add(jLabel10);
        
        jSeparator3 = new javax.swing.JSeparator();
        jSeparator3.setForeground(java.awt.Color.blue);
        jSeparator3.setBounds(0, 150, 760, 1);
        getContentPane().add(jSeparator3);

        // Shared status line: connection failure, "Reading Host Data", ONLINE/OFFLINE for units
        // above 0, or the BACnet device instance for unit 0.
        LblStatusOrInst = new javax.swing.JLabel();
        LblStatusOrInst.setFont(new java.awt.Font("Sans", 1, 10));
        LblStatusOrInst.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        LblStatusOrInst.setText("LblStatusOrInst");
        LblStatusOrInst.setBounds(280, 30, 220, 20);
        getContentPane().add(LblStatusOrInst);
        
    }

    /**
     * Indexed in UpdateForm by channel 0..7 through a fixed switch; background colour shows
     * LED_status.
     */
    private javax.swing.JButton LEDChn1;
    private javax.swing.JButton LEDChn2;
    private javax.swing.JButton LEDChn3;
    private javax.swing.JButton LEDChn4;
    private javax.swing.JButton LEDChn5;
    private javax.swing.JButton LEDChn6;
    private javax.swing.JButton LEDChn7;
    private javax.swing.JButton LEDChn8;

    /**
     * Background shows LED_override: red for 1, grey otherwise.
     */
    private javax.swing.JButton LEDOverride1;
    private javax.swing.JButton LEDOverride2;
    private javax.swing.JButton LEDOverride3;
    private javax.swing.JButton LEDOverride4;
    private javax.swing.JButton LEDOverride5;
    private javax.swing.JButton LEDOverride6;
    private javax.swing.JButton LEDOverride7;
    private javax.swing.JButton LEDOverride8;

    /**
     * Present-value labels; for channels 7 and 8, UpdateForm writes ON/OFF instead of io_val while
     * online.
     */
    private javax.swing.JLabel LblChn1v1;
    private javax.swing.JLabel LblChn2v1;
    private javax.swing.JLabel LblChn3v1;
    private javax.swing.JLabel LblChn4v1;
    private javax.swing.JLabel LblChn5v1;
    private javax.swing.JLabel LblChn6v1;
    private javax.swing.JLabel LblChn7v1;
    private javax.swing.JLabel LblChn8v1;

    private javax.swing.JLabel LblChnName1;
    private javax.swing.JLabel LblChnName2;
    private javax.swing.JLabel LblChnName3;
    private javax.swing.JLabel LblChnName4;
    private javax.swing.JLabel LblChnName5;
    private javax.swing.JLabel LblChnName6;
    private javax.swing.JLabel LblChnName7;
    private javax.swing.JLabel LblChnName8;

    private javax.swing.JLabel LblStatusOrInst;

    private javax.swing.JLabel LblUnitAddress;
    private javax.swing.JLabel LblUnitName;

    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel11;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabel9;

    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JSeparator jSeparator3;

    /**
     * Background reconnect loop. Every 2 s, if the link is down, it reconnects and repeats init's
     * selector write and address read, so ReadIoValues uses the right address after the link is
     * restored.
     */
    public class ConnectTask extends SwingWorker<Void, Void> {

        @Override
        public Void doInBackground() {
            while (applet_running) {

                if (!comBas.IsConnected()) {
                    comBas.Connect(hostAddress, 502, 3);
                    if (comBas.IsConnected()) {
    					try {
							comBas.WriteCfg(827, cur_unit);
							// Any read failure drops the link again, so the next pass retries the
							// whole sequence.
							cur_unit_address = comBas.ReadCfgInt(830);
						} catch (IOException e) {
							comBas.Disconnect();
						}
                    }
                }

				try {
					// Interruption is ignored; only applet_running ends the loop.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				}
            }
            // SwingWorker<Void, Void> requires a return value, and null is the only Void value.
            return null;
        }
    }
}
