package com.fenvelin.sit.utils;

/**
 * Plain holder for a closing period and its reason in the four supported languages, mirroring the
 * fr/en/nl/de naming used by the entities.
 */
public class Closing {

    /**
     * May be null; no default interval is created.
     */
    private DateInterval closing_interval;
    private String closing_reason_fr;
    private String closing_reason_en;
    private String closing_reason_nl;
    private String closing_reason_de;

    /**
     * Get the value of closing_interval
     *
     * @return the value of closing_interval
     */
    public DateInterval getClosing_interval() {
        return closing_interval;
    }

    /**
     * Set the value of closing_interval
     *
     * @param closing_interval new value of closing_interval
     */
    public void setClosing_interval(DateInterval closing_interval) {
        this.closing_interval = closing_interval;
    }

    /**
     * Get the value of closing_reason_fr
     *
     * @return the value of closing_reason_fr
     */
    public String getClosing_reason_fr() {
        return closing_reason_fr;
    }

    /**
     * Set the value of closing_reason_fr
     *
     * @param closing_reason_fr new value of closing_reason_fr
     */
    public void setClosing_reason_fr(String closing_reason_fr) {
        this.closing_reason_fr = closing_reason_fr;
    }

    /**
     * Get the value of closing_reason_en
     *
     * @return the value of closing_reason_en
     */
    public String getClosing_reason_en() {
        return closing_reason_en;
    }

    /**
     * Set the value of closing_reason_en
     *
     * @param closing_reason_en new value of closing_reason_en
     */
    public void setClosing_reason_en(String closing_reason_en) {
        this.closing_reason_en = closing_reason_en;
    }

    /**
     * Get the value of closing_reason_nl
     *
     * @return the value of closing_reason_nl
     */
    public String getClosing_reason_nl() {
        return closing_reason_nl;
    }

    /**
     * Set the value of closing_reason_nl
     *
     * @param closing_reason_nl new value of closing_reason_nl
     */
    public void setClosing_reason_nl(String closing_reason_nl) {
        this.closing_reason_nl = closing_reason_nl;
    }

    /**
     * Get the value of closing_reason_de
     *
     * @return the value of closing_reason_de
     */
    public String getClosing_reason_de() {
        return closing_reason_de;
    }

    /**
     * Set the value of closing_reason_de
     *
     * @param closing_reason_de new value of closing_reason_de
     */
    public void setClosing_reason_de(String closing_reason_de) {
        this.closing_reason_de = closing_reason_de;
    }

}
