/*
 * Per-user settings entity for the user_settings table, keyed by userId, with one annotated field
 * per column and a getter and setter for each. Every setter stores its argument as given, with no
 * validation or conversion, so range and format rules belong to the callers. Fields with an
 * initializer supply the values a freshly built object carries, and the rest start as null, 0 or
 * false.
 */
package com.torvebex.sqlite.entities;

import com.torvebex.sqlite.orm.SQLiteField;
import com.torvebex.sqlite.orm.SQLiteTable;

@SQLiteTable(tableName = "user_settings")
public class UserSettings {

    // mode values:
    public static final int DOCTOR_MODE = 0;
    public static final int PATIENT_MODE = 1;
    public static final int VETERINARIAN_MODE = 2;
    /**
     * Key column with no default, so it is null until setUserId is called; two instances with the
     * same userId map to the same key.
     */
    @SQLiteField(columnName = "user_id", id = true)
    private String userId;
    /**
     * The path is kept as text, and nothing here checks that it exists or is absolute.
     */
    @SQLiteField(columnName = "user_records_directory_path")
    private String userRecordsDirectoryPath;
    /**
     * Stored as a plain int. New objects start at DOCTOR_MODE (0), and because setMode accepts any
     * int, a value outside 0..2 can be saved and read back unchanged.
     */
    @SQLiteField(columnName = "mode")
    private int mode = DOCTOR_MODE;

    /**
     * Every boolean flag in this class is set to false explicitly, which matches Java's default,
     * so a new object has all switches off.
     */
    @SQLiteField(columnName = "experimental_features_on")
    private boolean experimentalFeaturesOn = false;

    @SQLiteField(columnName = "remote_access_on")
    private boolean remoteAccessOn = false;
    /**
     * This is the only String field with a non-null default; the other String columns start as
     * null, so code reading them has to handle null.
     */
    @SQLiteField(columnName = "remote_access_server")
    private String remoteAccessServer = "monitoring.example";
    @SQLiteField(columnName = "mono_mode")
    private boolean monoMode = false;

    @SQLiteField(columnName = "remote_monitoring_on")
    private boolean remoteMonitoringOn = false;

    /**
     * There is no initializer, so a new object holds 0 here. The setter's parameter name differs
     * from the field, but it writes this field.
     */
    @SQLiteField(columnName = "spirometer_predictor")
    private int spirometerPredictor;

    @SQLiteField(columnName = "enable_delayed_holter_on")
    private boolean enableDelayedHolterOn = false;

    /**
     * Kept as a String rather than a number, so any parsing into a delay happens outside this
     * class.
     */
    @SQLiteField(columnName = "qrs_beeps_delay")
    private String qrsBeepsDelay;

    @SQLiteField(columnName = "qrs_beeps_mute_on")
    private boolean qrsBeepsMuteOn = false;

    @SQLiteField(columnName = "enable_easi_on")
    private boolean enableEasiOn = false;

    @SQLiteField(columnName = "enable_electrodes_swap_on")
    private boolean enableElectrodesSwapOn = false;

    @SQLiteField(columnName = "enable_lead_selection_on")
    private boolean enableLeadSelectionOn = false;

    /**
     * The amp and zoom defaults are strings too, and they start as null until set.
     */
    @SQLiteField(columnName = "default_monitoring_amp")
    private String defaultMonitoringAmp;

    @SQLiteField(columnName = "default_monitoring_zoom")
    private String defaultMonitoringZoom;

    /**
     * Starts at 0. Like the other int selections, it is stored verbatim with no bounds against any
     * list.
     */
    @SQLiteField(columnName = "unknown_electrodes_number_selection")
    private int unknownElectrodesNumberSelection;

    @SQLiteField(columnName = "qrs_timeout_beeps_mute_on")
    private boolean qrsTimeoutBeepsMuteOn = false;

    /**
     * The three swap selection ints are independent, one per column. Setting one does not touch
     * the others, and each starts at 0.
     */
    @SQLiteField(columnName = "electrodes_swap35_selection")
    private int electrodesSwap35Selection;

    @SQLiteField(columnName = "electrodes_swap510_selection")
    private int electrodesSwap510Selection;

    @SQLiteField(columnName = "electrodes_swap3510_selection")
    private int electrodesSwap3510Selection;

    /**
     * Stored as a String, while its on/off switch enableLeadSelectionOn is a separate boolean. The
     * two are stored independently, so a selection stays saved while the switch is off.
     */
    @SQLiteField(columnName = "lead_selection")
    private String leadSelection;

    /**
     * The four thermal print settings are free-form strings with no default, each written to its
     * own column.
     */
    @SQLiteField(columnName = "thermal_print_printer")
    private String thermalPrintPrinter;

    @SQLiteField(columnName = "thermal_print_lead_duration")
    private String thermalPrintLeadDuration;

    @SQLiteField(columnName = "thermal_print_layout")
    private String thermalPrintLayout;

    @SQLiteField(columnName = "thermal_print_paper_size")
    private String thermalPrintPaperSize;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserRecordsDirectoryPath() {
        return userRecordsDirectoryPath;
    }

    public void setUserRecordsDirectoryPath(String userRecordsDirectoryPath) {
        this.userRecordsDirectoryPath = userRecordsDirectoryPath;
    }

    /**
     * Returns the stored int. It equals DOCTOR_MODE, PATIENT_MODE or VETERINARIAN_MODE only if
     * callers set one of those.
     */
    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean isExperimentalFeaturesOn() {
        return experimentalFeaturesOn;
    }

    /**
     * The parameter name differs from the field; the method simply assigns the flag.
     */
    public void setExperimentalFeaturesOn(boolean activateExperimentalFeatures) {
        this.experimentalFeaturesOn = activateExperimentalFeatures;
    }

    public boolean isRemoteAccessOn() {
        return remoteAccessOn;
    }

    public void setRemoteAccessOn(boolean remoteAccessOn) {
        this.remoteAccessOn = remoteAccessOn;
    }

    public String getRemoteAccessServer() {
        return remoteAccessServer;
    }

    /**
     * Replaces the default server string; passing null stores null.
     */
    public void setRemoteAccessServer(String remoteAccessServer) {
        this.remoteAccessServer = remoteAccessServer;
    }

    /**
     * A plain flag with no link to mode; each is persisted in its own column.
     */
    public boolean isMonoMode() {
        return monoMode;
    }

    public void setMonoMode(boolean monoMode) {
        this.monoMode = monoMode;
    }

    public boolean isRemoteMonitoringOn() {
        return remoteMonitoringOn;
    }

    public void setRemoteMonitoringOn(boolean remoteMonitoringOn) {
        this.remoteMonitoringOn = remoteMonitoringOn;
    }

    public int getSpirometerPredictor() {
        return spirometerPredictor;
    }

    public void setSpirometerPredictor(int defaultSpirometerPredictor) {
        this.spirometerPredictor = defaultSpirometerPredictor;
    }

    /**
     * Accessor names keep the field's On suffix, giving forms such as isEnableDelayedHolterOn.
     */
    public boolean isEnableDelayedHolterOn() {
        return enableDelayedHolterOn;
    }

    public void setEnableDelayedHolterOn(boolean enableDelayedHolterOn) {
        this.enableDelayedHolterOn = enableDelayedHolterOn;
    }

    public String getQrsBeepsDelay() {
        return qrsBeepsDelay;
    }

    public void setQrsBeepsDelay(String qrsBeepsDelay) {
        this.qrsBeepsDelay = qrsBeepsDelay;
    }

    public boolean isQrsBeepsMuteOn() {
        return qrsBeepsMuteOn;
    }

    public void setQrsBeepsMuteOn(boolean qrsBeepsMuteOn) {
        this.qrsBeepsMuteOn = qrsBeepsMuteOn;
    }

    /**
     * Separate from qrsBeepsMuteOn; the two mute flags are read and written independently.
     */
    public boolean isQrsTimeoutBeepsMuteOn() {
        return qrsTimeoutBeepsMuteOn;
    }

    public void setQrsTimeoutBeepsMuteOn(boolean qrsTimeoutBeepsMuteOn) {
        this.qrsTimeoutBeepsMuteOn = qrsTimeoutBeepsMuteOn;
    }

    public String getDefaultMonitoringAmp() {
        return defaultMonitoringAmp;
    }

    public void setDefaultMonitoringAmp(String defaultMonitoringAmp) {
        this.defaultMonitoringAmp = defaultMonitoringAmp;
    }

    public String getDefaultMonitoringZoom() {
        return defaultMonitoringZoom;
    }

    public void setDefaultMonitoringZoom(String defaultMonitoringZoom) {
        this.defaultMonitoringZoom = defaultMonitoringZoom;
    }

    public String getThermalPrintPrinter() {
        return thermalPrintPrinter;
    }

    public void setThermalPrintPrinter(String thermalPrintPrinter) {
        this.thermalPrintPrinter = thermalPrintPrinter;
    }

    public String getThermalPrintLeadDuration() {
        return thermalPrintLeadDuration;
    }

    public void setThermalPrintLeadDuration(String thermalPrintLeadDuration) {
        this.thermalPrintLeadDuration = thermalPrintLeadDuration;
    }

    public String getThermalPrintLayout() {
        return thermalPrintLayout;
    }

    public void setThermalPrintLayout(String thermalPrintLayout) {
        this.thermalPrintLayout = thermalPrintLayout;
    }

    public String getThermalPrintPaperSize() {
        return thermalPrintPaperSize;
    }

    public void setThermalPrintPaperSize(String thermalPrintPaperSize) {
        this.thermalPrintPaperSize = thermalPrintPaperSize;
    }

    public int getUnknownElectrodesNumberSelection() {
        return unknownElectrodesNumberSelection;
    }

    public void setUnknownElectrodesNumberSelection(int unknownElectrodesNumberSelection) {
        this.unknownElectrodesNumberSelection = unknownElectrodesNumberSelection;
    }

    public boolean isEnableEasiOn() {
        return enableEasiOn;
    }

    public void setEnableEasiOn(boolean enableEasiOn) {
        this.enableEasiOn = enableEasiOn;
    }

    /**
     * Reports the switch only. The swap selections keep their stored values whether it is true or
     * false.
     */
    public boolean isEnableElectrodesSwapOn() {
        return enableElectrodesSwapOn;
    }

    public void setEnableElectrodesSwapOn(boolean enableElectrodesSwapOn) {
        this.enableElectrodesSwapOn = enableElectrodesSwapOn;
    }

    public int getElectrodesSwap35Selection() {
        return electrodesSwap35Selection;
    }

    public void setElectrodesSwap35Selection(int electrodesSwap35Selection) {
        this.electrodesSwap35Selection = electrodesSwap35Selection;
    }

    public int getElectrodesSwap510Selection() {
        return electrodesSwap510Selection;
    }

    public void setElectrodesSwap510Selection(int electrodesSwap510Selection) {
        this.electrodesSwap510Selection = electrodesSwap510Selection;
    }

    public int getElectrodesSwap3510Selection() {
        return electrodesSwap3510Selection;
    }

    public void setElectrodesSwap3510Selection(int electrodesSwap3510Selection) {
        this.electrodesSwap3510Selection = electrodesSwap3510Selection;
    }

    public boolean isEnableLeadSelectionOn() {
        return enableLeadSelectionOn;
    }

    public void setEnableLeadSelectionOn(boolean enableLeadSelectionOn) {
        this.enableLeadSelectionOn = enableLeadSelectionOn;
    }

    public String getLeadSelection() {
        return leadSelection;
    }

    /**
     * Adding a setting follows the same pattern: an annotated field with its own column name, plus
     * a getter and a setter.
     */
    public void setLeadSelection(String leadSelection) {
        this.leadSelection = leadSelection;
    }
}
