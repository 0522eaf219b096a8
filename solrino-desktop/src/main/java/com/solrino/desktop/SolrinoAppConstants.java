package com.solrino.desktop;

/**
 *
 * This class is provided to serve with app-wide constants and avoid hard-coded values. All the constant
 * methods and properties are public and static.
 *
 */
public class SolrinoAppConstants
{

	/**
	 * Builds the search URL for a given search term
	 * @param searchTerms
	 * @return The complete search URL
	 */
	public static final String buildSearchUrl(String searchTerms)
	{
		return "https://www.mediashop.example/search?keywords=" + searchTerms;
	}

} // class
