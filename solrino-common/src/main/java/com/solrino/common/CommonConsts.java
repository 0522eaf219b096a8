/*
 * Defines numeric licence type codes as boxed Integer constants and maps a code to a display
 * label.
 */
package com.solrino.common;

public class CommonConsts
{
	public static final Integer LICENSE_TYPE_NONE = 0;
	public static final Integer LICENSE_TYPE_TRIAL = 1;
	public static final Integer LICENSE_TYPE_TRIAL_EXT = 2;
	public static final Integer LICENSE_TYPE_SINGLE = 100;

	public static String getLicenceTypeDescription(Integer licType)
	{
        // Calling equals on the constant lets a null argument fall through to the invalid label,
        // as does LICENSE_TYPE_NONE (0), which has no branch.
        if (CommonConsts.LICENSE_TYPE_TRIAL.equals(licType))
        {
        	return "Trial";
        }
        else if (CommonConsts.LICENSE_TYPE_TRIAL_EXT.equals(licType))
        {
        	return "Extended Trial";
        }
        else if (CommonConsts.LICENSE_TYPE_SINGLE.equals(licType))
        {
        	return "Standard License";
        }
        else
        {
        	return "Invalid License Type";
        }
	}
}
