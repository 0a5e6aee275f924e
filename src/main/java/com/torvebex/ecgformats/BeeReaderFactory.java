package com.torvebex.ecgformats;

import java.io.File;
import java.io.IOException;

/**
 * Factory to construct a file reader for ixratec file
 * @see BeeFile1Reader
 */
public final class BeeReaderFactory 
{
	private BeeReaderFactory() {
	}
	
	/**
	 * Always builds a version 1 reader. It throws IOException if the file cannot be opened or
	 * read, and AssertionError if its CRC fails.
	 */
	public static BeeFileReader createReader(File file) throws IOException, IllegalAccessException 
	{
		return new BeeFile1Reader(file);
	}
}
