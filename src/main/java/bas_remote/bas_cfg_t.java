package bas_remote;

/**
 * One channel's config, read from registers 837-842, and its latest values.
 */
public class bas_cfg_t {

    public int     chn_type;        // register 838
    public String  chn_name;        // register 837
    public boolean temp_degrees_f;  // register 839 reads 1
    public int     bac_units;       // register 842, a BACnet engineering unit

    public int     hoa_switch;      // bits 12-15 of the channel word
    public String  input_val;
    public String  output_cmd_val;
}
