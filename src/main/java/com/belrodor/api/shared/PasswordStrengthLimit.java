/*
 * Carries a set of password rule settings: six independent boolean switches that are all off by
 * default, a length number that starts at 7 and a first-character value that starts at 0. No
 * setter checks its argument, and no method here applies the rules to a password; the class only
 * stores them for other code to read. The accessors keep the underscored field names, so
 * bean-style property names come out as, for example, password_strength_length_num.
 */
package com.belrodor.api.shared;

public class PasswordStrengthLimit {

    /**
     * Each switch is separate, so setting one leaves the others unchanged.
     */
    private boolean password_strength_english_nocase = false;
    private boolean password_strength_english_upper = false;
    private boolean password_strength_english_lower = false;
    private boolean password_strength_number = false;
    private boolean password_strength_symbol = false;
    private boolean password_strength_length = false;
    /**
     * Starts at 7 and keeps its value even while the length switch is off. Nothing ties the two
     * together, and zero or negative values are stored as given.
     */
    private int password_strength_length_num = 7;
    /**
     * Starts at 0 and accepts any int.
     */
    private int password_strength_first_char = 0;

    /**
     * The explicit no-argument constructor keeps the field defaults declared above.
     */
    public PasswordStrengthLimit() {
    }

    public boolean isPassword_strength_english_nocase() {
        return password_strength_english_nocase;
    }

    public void setPassword_strength_english_nocase(boolean password_strength_english_nocase) {
        this.password_strength_english_nocase = password_strength_english_nocase;
    }

    public boolean isPassword_strength_english_upper() {
        return password_strength_english_upper;
    }

    public void setPassword_strength_english_upper(boolean password_strength_english_upper) {
        this.password_strength_english_upper = password_strength_english_upper;
    }

    public boolean isPassword_strength_english_lower() {
        return password_strength_english_lower;
    }

    public void setPassword_strength_english_lower(boolean password_strength_english_lower) {
        this.password_strength_english_lower = password_strength_english_lower;
    }

    public boolean isPassword_strength_number() {
        return password_strength_number;
    }

    public void setPassword_strength_number(boolean password_strength_number) {
        this.password_strength_number = password_strength_number;
    }

    public boolean isPassword_strength_symbol() {
        return password_strength_symbol;
    }

    public void setPassword_strength_symbol(boolean password_strength_symbol) {
        this.password_strength_symbol = password_strength_symbol;
    }

    public boolean isPassword_strength_length() {
        return password_strength_length;
    }

    public void setPassword_strength_length(boolean password_strength_length) {
        this.password_strength_length = password_strength_length;
    }

    public int getPassword_strength_length_num() {
        return password_strength_length_num;
    }

    public void setPassword_strength_length_num(int password_strength_length_num) {
        this.password_strength_length_num = password_strength_length_num;
    }

    public int getPassword_strength_first_char() {
        return password_strength_first_char;
    }

    public void setPassword_strength_first_char(int password_strength_first_char) {
        this.password_strength_first_char = password_strength_first_char;
    }

}
