package com.fennotro.module;

/**
 * One VIP period. time_quantum is the period key ("+1 months", "+1 years" ...), time_quantum_name
 * its display name; prices are strings as sent.
 */
public class Price {
    public String id;
    public String time_quantum;
    public String time_quantum_name;
    public String subscribe_price;
    public String original_price;
    public String introduction;
}
