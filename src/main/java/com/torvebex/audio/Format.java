/*
 * Names the audio container formats a config can report, plus UNKNOWN.
 */
package com.torvebex.audio;

public enum Format{
	WAV,
	MP3,
	UNKNOWN;
}
