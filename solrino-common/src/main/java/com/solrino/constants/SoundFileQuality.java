/*
 * Enumerates audio file qualities, each pairing a byte code with a display label; fromValue turns
 * a byte back into its constant, and the helpers classify constants as preview or original.
 */
package com.solrino.constants;

/**
 * Defines available file/audio qualities.
 */
public enum SoundFileQuality 
{
	None((byte) 0, "None"),
    PREVIEW_LOW((byte) 1, "Low-quality preview"),
    PREVIEW_HIGH((byte) 2, "High-quality preview"),
    ORIGINAL((byte) 3, "Original wav");

    SoundFileQuality(byte value, String text) 
    {
        this.value = value;
        this.text = text;
    }

    private final byte value;
    private final String text;

    public byte getValue() 
    {
        return value;
    }

    public String getText() 
    {
        return text;
    }

    public static SoundFileQuality fromValue(byte value) 
    {
        // Any byte outside 0 to 3 falls through the switch to None, so fromValue never returns
        // null; for example, fromValue((byte) 7) gives None.
        switch (value)
        {
        	case 0:
        		return None;
            case 1: 
                return PREVIEW_LOW;
            case 2: 
                return PREVIEW_HIGH;
            case 3:
                return ORIGINAL;
        }

        return None;
    }
    
    // Helpers
    
    public static boolean isPreviewQuality(SoundFileQuality quality)
    {
    	// A null argument yields false.
    	return (quality == PREVIEW_LOW) || (quality == PREVIEW_HIGH);
    }
    
    public static boolean isOriginalQuality(SoundFileQuality quality)
    {
    	return (quality == ORIGINAL);
    }
}
