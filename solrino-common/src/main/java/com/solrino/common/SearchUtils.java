package com.solrino.common;

import java.util.ArrayList;
import java.util.List;

public class SearchUtils
{
    /**
     * Utility function to parse search string into exclusive / inclusive keywords
     */
    public static List<SearchItem> parseKeywords(String keywords)
    {
        List<SearchItem> searchItems = new ArrayList<SearchItem>();

        if (keywords == null || keywords.trim().equals(""))
        {
            // If no keywords are found (null or empty string), return empty list.
            return searchItems;
        }
        else
        {
            // Find any exact phrases (surrounded by quotes) and add to list
            int firstExact = -1, secondExact = -1;

            // Each closing quote cuts the phrase, with its quotes and any leading '-', out of
            // keywords and restarts the scan. For example, a -"big dog" b gives a negative exact
            // "big dog" and leaves "a  b".
            for (int i = 0; i < keywords.length(); i++)
            {
                if (keywords.charAt(i) == '"')
                {
                    if (firstExact == -1)
                    {
                        firstExact = i;
                    }
                    else
                    {
                        secondExact = i;
                    }

                    if (firstExact != -1 && secondExact != -1)
                    {
                        String exactString = keywords.substring(firstExact + 1, secondExact);

                        SearchItem searchItem = new SearchItem();
                        searchItem.setExact(true);
                        searchItem.setKeyword(exactString);

                        if (firstExact - 1 >= 0 && keywords.charAt(firstExact - 1) == '-')
                        {
                            searchItem.setNegative(true);
                        }

                        keywords = keywords.substring(0, searchItem.isNegative() ? firstExact - 1 : firstExact) + keywords.substring(secondExact + 1);

                        firstExact = -1;
                        secondExact = -1;

                        // Restart
                        i = 0;

                        // Quoted phrases are added in the order found, before any plain words.
                        searchItems.add(searchItem);
                    }
                }
            }

            // Now cleanup any remaining quotes, single quotes and commas to help with parsing, and split by space
            keywords = keywords.replaceAll("\"", " ");
            // Drops a dash standing alone between spaces, which would otherwise become a negative
            // item with an empty keyword.
            keywords = keywords.replaceAll(" - ", " ");
            // Apostrophes split words, so don't becomes the two items "don" and "t".
            keywords = keywords.replaceAll("'", " ");
            keywords = keywords.replaceAll(",", " ");
            // Runs of spaces leave empty strings in the split, and these are skipped below.
            String[] spacedWords = keywords.split(" ");

            for (String currentWord : spacedWords)
            {
                currentWord = currentWord.trim();

                if (!currentWord.equals(""))
                {
                    SearchItem searchItem = new SearchItem();

                    // A leading '-' marks a word to exclude; the dash is stripped from the stored
                    // keyword.
                    if (currentWord.charAt(0) == '-')
                    {
                        searchItem.setNegative(true);
                        searchItem.setKeyword(currentWord.substring(1));
                    }
                    else
                    {
                        searchItem.setKeyword(currentWord);
                    }

                    searchItems.add(searchItem);
                }
            }
        }

        return searchItems;
    }

    /**
     * Returns a regex string for a given keyword. Matching is done case-insensitively unless exact is true. Requires that the
     * previous character is not alphanumeric in order to avoid partial word matches.
     * 
     * @param keyword the word to find
     * @param exact whether to match the word case-insensitively or exactly
     * @return regex string
     */
    public static String getRegexPatternForKeyword(String keyword, boolean exact)
    {
        // Only the keyword is lowercased, so the searched text must be lowercased too for a
        // case-insensitive match. The keyword goes in unescaped, so regex metacharacters keep
        // their meaning. The match includes the preceding character.
        return String.format("(^|[^a-zA-Z\\d])%s", exact ? keyword : keyword.toLowerCase());
    }

    public static class SearchItem
    {
        private boolean negative;
        private boolean exact;
        private String keyword;

        public SearchItem()
        {
        }

        public SearchItem(String keyword)
        {
            this(false, false, keyword);
        }

        public SearchItem(boolean negative, boolean exact, String keyword)
        {
            this.negative = negative;
            this.exact = exact;
            this.keyword = keyword;
        }

        public boolean isNegative()
        {
            return negative;
        }

        public void setNegative(boolean negative)
        {
            this.negative = negative;
        }

        public boolean isExact()
        {
            return exact;
        }

        public void setExact(boolean exact)
        {
            this.exact = exact;
        }

        public String getKeyword()
        {
            return keyword;
        }

        public void setKeyword(String keyword)
        {
            this.keyword = keyword;
        }
    }
}
