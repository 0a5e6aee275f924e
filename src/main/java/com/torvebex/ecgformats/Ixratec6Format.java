package com.torvebex.ecgformats;

/**
 * Layout constants for the binary v1 format; all are byte offsets from the start of the file.
 */
public class Ixratec6Format
{
    public final static int FILE_FORMAT_STRING_LENGTH = 24;        
    public final static String FILE_FORMAT_STRING = "Ixratec ECG v1";
    
    public final static int FILE_FORMAT = 6;
    
    //All positions defined from beginning of file, points to first byte of the field
    public final static int FILE_FORMAT_POSITION          = 0;    
    /**
     * The format number takes the first 2 bytes, so the text starts at 2 and the primary record
     * info at 2 + 24 = 26.
     */
    public final static int FILE_FORMAT_STRING_POSITION   = FILE_FORMAT_POSITION+2;
    public final static int PRIMARY_RECORD_INFO_POSITION  = FILE_FORMAT_STRING_POSITION+FILE_FORMAT_STRING_LENGTH;
    public final static int DEVICE_ID_POSITION            = 126;
    public final static int ECG_DATA_POSITION             = 256;
    

}
