/*
 * Mutable request that collects signal-reading parameters as strings, plus four boolean flags.
 * Each string field can be set through a fluent withX method that returns this for chaining, or
 * through a plain setter. String inputs for smooth, baseline and expand are turned into booleans
 * by isStringTrue, so only the exact text "true" switches a flag on.
 */
package com.torvebex.osc.model;

public class ReadSignalRequest {

    private String recId;
    /**
     * These position, time and offset values are kept as raw strings; nothing here parses or
     * checks their format.
     */
    private String cx;
    private String cy;
    private String rx;
    private String ry;
    private String startTime;
    private String offsetStart;
    private String offsetEnd;
    private String leadSelection;

    /**
     * Flags stay false until set. vetDevice has no with-method and can only be set through
     * setIsVetDevice.
     */
    private boolean smooth;
    private boolean baseline;
    private boolean expand;
    private boolean vetDevice;


    public ReadSignalRequest withRecId(String recId) {
        this.recId = recId;
        return this;
    }

    public ReadSignalRequest withCx(String cx) {
        this.cx = cx;
        return this;
    }

    public ReadSignalRequest withCy(String cy) {
        this.cy = cy;
        return this;
    }

    public ReadSignalRequest withRx(String rx) {
        this.rx = rx;
        return this;
    }

    public ReadSignalRequest withRy(String ry) {
        this.ry = ry;
        return this;
    }

    public ReadSignalRequest withStartTime(String startTime) {
        this.startTime = startTime;
        return this;
    }

    public ReadSignalRequest withOffsetStart(String offsetStart) {
        this.offsetStart = offsetStart;
        return this;
    }

    public ReadSignalRequest withOffsetEnd(String offsetEnd) {
        this.offsetEnd = offsetEnd;
        return this;
    }


    /**
     * For example, "true" gives true, while "True", "1" or null all give false.
     */
    public ReadSignalRequest withSmooth(String smooth) {
        this.smooth = isStringTrue(smooth);
        return this;
    }

    /**
     * The name has a lower-case b, and the method fills the baseline field with the same string
     * test as withSmooth.
     */
    public ReadSignalRequest withbaseLine(String baseLine) {
        baseline = isStringTrue(baseLine);
        return this;
    }

    public ReadSignalRequest withExpand(String expand) {
        this.expand = isStringTrue(expand);
        return this;
    }

    public String getRecId() {
        return recId;
    }

    public void setRecId(String recId) {
        this.recId = recId;
    }

    public String getCx() {
        return cx;
    }

    public void setCx(String cx) {
        this.cx = cx;
    }

    public String getCy() {
        return cy;
    }

    public void setCy(String cy) {
        this.cy = cy;
    }

    public String getRx() {
        return rx;
    }

    public void setRx(String rx) {
        this.rx = rx;
    }

    public String getRy() {
        return ry;
    }

    public void setRy(String ry) {
        this.ry = ry;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getOffsetStart() {
        return offsetStart;
    }

    public void setOffsetStart(String offsetStart) {
        this.offsetStart = offsetStart;
    }

    public String getOffsetEnd() {
        return offsetEnd;
    }

    public void setOffsetEnd(String offsetEnd) {
        this.offsetEnd = offsetEnd;
    }

    public boolean isSmooth() {
        return smooth;
    }

    public void setSmooth(boolean smooth) {
        this.smooth = smooth;
    }


    /**
     * This String overload converts with the same rule as withSmooth but returns nothing, so it
     * cannot be chained.
     */
    public void setSmooth(String smooth) {
        this.smooth = isStringTrue(smooth);
    }

    public boolean isBaseline() {
        return baseline;
    }

    public void setBaseline(boolean baseline) {
        this.baseline = baseline;
    }

    /**
     * The expand flag is read through shouldExpand, not an isX getter.
     */
    public boolean shouldExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }

    public boolean isVetDevice() {
        return vetDevice;
    }

    /**
     * This is the only way to set vetDevice; no string-based variant exists.
     */
    public void setIsVetDevice(boolean isVetDevice) {
        this.vetDevice = isVetDevice;
    }

    /**
     * Calling equals on the literal makes null input return false instead of throwing; the match
     * is case-sensitive and exact, so " true" or "TRUE" give false.
     */
    private boolean isStringTrue(String string) {
        return "true".equals(string);
    }

    public String getLeadSelection() {
        return leadSelection;
    }

    public void setLeadSelection(String leadSelection) {
        this.leadSelection = leadSelection;
    }

    public ReadSignalRequest withLeadSelection(String leadSelection) {
        this.leadSelection = leadSelection;
        return this;
    }
}
