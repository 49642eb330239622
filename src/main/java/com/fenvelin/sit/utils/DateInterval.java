/*
 * Holds a from/to pair of java.util.Date values and converts it to and from the text form
 * ["yyyy-MM-dd HH:mm:ss","yyyy-MM-dd HH:mm:ss"]. A date at epoch 0 stands for not set: the no-arg
 * constructor uses it and the getters turn it into null.
 */
package com.fenvelin.sit.utils;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class DateInterval implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private Date fromDate;
    private Date toDate;
    public DateInterval() {
        fromDate=new Date(0);
        toDate=new Date(0);
    }
    public DateInterval(String data) {
        parseDateInterval(data);
    }
    public DateInterval(long from, long to) {
        fromDate=new Date(from);
        toDate=new Date(to);
    }
    public DateInterval(Date from, Date to) {
        fromDate=from;
        toDate=to;
    }
    public void parseDateInterval(String date_interval) {
        try {
            // Null or unbracketed input is skipped and leaves both fields unchanged.
            if(date_interval!=null && date_interval.startsWith("[") && date_interval.endsWith("]") ) {
                // For input ["A","B"] the three replacements strip the leading [", the trailing "]
                // and the inner quotes, leaving A,B to split on the comma; parts after the second
                // are ignored.
                String [] tmp=date_interval.replaceAll("\\[\"","").replaceAll("\"]","").replaceAll("\"","").split(",");
                // Parsed in the JVM default time zone with a local formatter, since
                // SimpleDateFormat instances are not thread-safe.
                DateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date d1 = df.parse(tmp[0]);
                Date d2 = df.parse(tmp[1]);
                setFromDate(d1);
                setToDate(d2);
            }
        } catch (ParseException ex) {
            // A bad date is logged, then rethrown unchecked with an empty message.
            Logger.getLogger(DateInterval.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException("");
        }
    }
    public Date getFromDate() {
        return fromDate.getTime()!=0?fromDate:null;
    }
    public Date getToDate() {
        return toDate.getTime()!=0?toDate:null;
    }

    @Override
    public boolean equals(Object object){
        boolean z=false;
        if(object instanceof DateInterval){
            DateInterval di=(DateInterval)object;
            // Compares raw fields, so two intervals both at epoch 0 are equal even though their
            // getters return null.
            z=Objects.equals(this.fromDate, di.fromDate) && Objects.equals(this.toDate, di.toDate);
        }
        return z;
    }

    @Override
    public int hashCode(){
        // Sums both millisecond values and keeps the low 32 bits, so equal intervals get equal
        // hashes.
        return (int)( this.fromDate.getTime()+this.toDate.getTime());
    }
    @Override
    public String toString() {
        // Same pattern as the parser, so the output parses back to an equal interval only when
        // neither date carries milliseconds.
        SimpleDateFormat dateformatyyyyMMdd=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String sfromdate=dateformatyyyyMMdd.format(fromDate);
        String stodate=dateformatyyyyMMdd.format(toDate);
        return "[\""+sfromdate+"\",\""+stodate+"\"]";
    }
    /**
     * @param fromDate the fromDate to set
     */
    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    /**
     * @param toDate the toDate to set
     */
    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }
}
