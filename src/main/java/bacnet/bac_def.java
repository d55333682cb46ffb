/*
 * Builds one lookup table, indexed directly by a BACnet engineering-units value, from two literal
 * lists: the standard values 0-254 and a block from 47808. The static block first fills the whole
 * table with empty strings and then copies both lists over it, so every index in between reads as
 * empty text and none is null. For example, unitStr[62] is "°C", unitStr[300] is empty and
 * unitStr[47809] is "MMSCFD".
 */
package bacnet;

import java.util.Arrays;

/**
 * BACnet definitions. unitStr holds a short display text for each value of the engineering-units
 * enumeration (ASHRAE 135), at that value's index; values the standard does not define are empty.
 */
public class bac_def {

    // Values 0-254, in the order of the enumeration.
    private static final String[] STD_UNITS = {
        "m²", "ft²", "mA", "A", "Ω", "V", "kV", "MV", "VA", "kVA",                      //   0
        "MVA", "VAR", "kVAR", "MVAR", "°phase", "PF", "J", "kJ", "Wh", "kWh",           //  10
        "BTU", "thm", "ton·h", "J/kg", "BTU/lb", "cph", "cpm", "Hz", "g/kg", "%RH",     //  20
        "mm", "m", "in", "ft", "W/ft²", "W/m²", "lm", "lx", "fc", "kg",                 //  30
        "lb", "ton", "kg/s", "kg/min", "kg/h", "lb/min", "lb/h", "W", "kW", "MW",       //  40
        "BTU/h", "hp", "TR", "Pa", "kPa", "bar", "psi", "cmH2O", "inH2O", "mmHg",       //  50
        "cmHg", "inHg", "°C", "K", "°F", "°C·d", "°F·d", "yr", "mo", "wk",              //  60
        "d", "h", "min", "s", "m/s", "km/h", "ft/s", "fpm", "mph", "ft³",               //  70
        "m³", "imp gal", "L", "gal", "cfm", "m³/s", "imp gal/min", "L/s", "L/min", "gpm", //  80
        "°", "°C/h", "°C/min", "°F/h", "°F/min", "", "ppm", "ppb", "%", "%/s",          //  90
        "/min", "/s", "psi/°F", "rad", "rpm",                                           // 100
        "cur1", "cur2", "cur3", "cur4", "cur5",                                         // 105
        "cur6", "cur7", "cur8", "cur9", "cur10", "in²", "cm²", "BTU/lb", "cm", "lb/s",  // 110
        "Δ°F", "ΔK", "kΩ", "MΩ", "mV", "kJ/kg", "MJ", "J/K", "J/(kg·K)", "kHz",         // 120
        "MHz", "/h", "mW", "hPa", "mbar", "m³/h", "L/h", "kWh/m²", "kWh/ft²", "MJ/m²",  // 130
        "MJ/ft²", "W/(m²·K)", "ft³/s", "%/ft", "%/m", "mΩ", "MWh", "kBTU", "MBTU", "kJ/kg", // 140
        "MJ/kg", "kJ/K", "MJ/K", "N", "g/s", "g/min", "t/h", "kBTU/h", "cs", "ms",      // 150
        "N·m", "mm/s", "mm/min", "m/min", "m/h", "m³/min", "m/s²", "A/m", "A/m²", "A·m²", // 160
        "F", "H", "Ω·m", "S", "S/m", "T", "V/K", "V/m", "Wb", "cd",                     // 170
        "cd/m²", "K/h", "K/min", "J·s", "rad/s", "m²/N", "kg/m³", "N·s", "N/m", "W/(m·K)", // 180
        "µS", "ft³/h", "gph", "km", "µm", "g", "mg", "mL", "mL/s", "dB",                // 190
        "dBmV", "dBV", "mS", "VARh", "kVARh", "MVARh", "mmH2O", "‰", "g/g", "kg/kg",    // 200
        "g/kg", "mg/g", "mg/kg", "g/mL", "g/L", "mg/L", "µg/L", "g/m³", "mg/m³", "µg/m³", // 210
        "ng/m³", "g/cm³", "Bq", "kBq", "MBq", "Gy", "mGy", "µGy", "Sv", "mSv",          // 220
        "µSv", "µSv/h", "dBA", "NTU", "pH", "g/m²", "min/K", "Ω·m²/m", "A·s", "VAh",    // 230
        "kVAh", "MVAh", "VARh", "kVARh", "MVARh", "V²h", "A²h", "J/h", "ft³/d", "m³/d", // 240
        "Wh/m³", "J/m³", "mol%", "Pa·s", "MMSCFM",                                      // 250
    };

    // Values from 47808 on; 47813 is not used.
    private static final int EXT_BASE = 47808;
    /**
     * Fifteen entries, placed at indexes 47808-47822; the empty one at offset 5 lands on 47813.
     */
    private static final String[] EXT_UNITS = {
        "SCFD", "MMSCFD", "MCFD", "MSCFD", "lb/d", "", "mrem", "mrem/h", "°L", "ABV",   // 47808
        "IBU", "EBU", "°P", "SG", "EBC",                                                // 47818
    };

    /**
     * Sized 47808 + 15 = 47823, so the last extended entry sits at the final index; a unit value
     * below zero or above 47822 throws ArrayIndexOutOfBoundsException instead of giving empty
     * text.
     */
    public static final String[] unitStr = new String[EXT_BASE + EXT_UNITS.length];

    static {
        // Must run before the two copies, which overwrite the filled slots; without it, indexes
        // 255-47807 would stay null.
        Arrays.fill(unitStr, "");
        // STD_UNITS has 255 entries, so value n lands at index n for n from 0 to 254.
        System.arraycopy(STD_UNITS, 0, unitStr, 0, STD_UNITS.length);
        System.arraycopy(EXT_UNITS, 0, unitStr, EXT_BASE, EXT_UNITS.length);
    }
}
