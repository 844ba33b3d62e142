/*
 * Replaces runs of text with mapped terms by greedy longest match, keeping an initial capital when
 * the replacement starts with a lowercase Cyrillic letter. tokenize walks the input calling
 * nextToken with up to three characters, transliterate joins the token texts, and unmatched text
 * passes through one character at a time. One eagerly built instance is shared, and its tables are
 * only read after construction.
 */
package ru.pelraro.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class Transliterator {
	public static class Token {
		public String text;
		public int length;
        
        private Token(String aText, int aLength) {
            text = aText;
            length = aLength;
        }
    }

	private static final Transliterator INSTANCE = new Transliterator();

	public static Transliterator getInstance() {
        return INSTANCE;
    }

	private final String[] sourceTerms;
	private final String[] targetTerms;
    private final Hashtable<String, String> termMap;
    private final Hashtable<String, String> capitalMap;
    
    private Transliterator() {
        sourceTerms = TextUtils.split(
        		"",
        		"");
        targetTerms = TextUtils.split(
        		"",
        		"");
        
        termMap = new Hashtable<String, String>();
        capitalMap = new Hashtable<String, String>();
        
        // Terms pair by index, so targetTerms needs at least as many entries as sourceTerms or
        // this loop throws.
        for(int i = 0; i < sourceTerms.length; i++) {
            termMap.put(sourceTerms[i], targetTerms[i]);
        }
        
        // Maps each lowercase Cyrillic letter to its uppercase form, used only to capitalize a
        // replacement's first character.
        String source = "абвгдеёжзийклмнопрстуфхцчшщэюя";
        String target = "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЭЮЯ";
        
        for (int i = 0; i < source.length(); i++) {
            capitalMap.put(String.valueOf(source.charAt(i)), String.valueOf(target.charAt(i)));
        }
    }

	/**
	 * Tries lengths from maxLen down to 1 and returns the first whose lowercased text is a term. A
	 * length past the end of s throws from substring, and the catch moves on to a shorter one;
	 * e.g. with two characters left and maxLen 3, lengths 2 and 1 are tried. start must lie inside
	 * s, or the fallback charAt throws.
	 */
	public final Token nextToken(String s, int start, int maxLen) {
        // Find longest match

		for(int pos = maxLen; pos >= 1; pos--) {
            try {
                String term = s.substring(start, start + pos);
                boolean capital = Character.isUpperCase(term.charAt(0));
                String target = termMap.get(term.toLowerCase());
                if (target != null) {
                	String targetCapital = null;
	            	if (capital && (targetCapital = capitalMap.get(target.substring(0,1))) != null) {
	                	String capitalizedTarget;
	                	if (target.length() == 1)
	        				capitalizedTarget = targetCapital;
	        			else {
	        				capitalizedTarget = targetCapital + target.substring(1);
	        			}
	                	return new Token(capitalizedTarget, pos);
	            	}
	            	return new Token(target, pos);
                }
            } catch (Throwable t) {}
        }

        // if we make it here, no matches
        return new Token(String.valueOf(s.charAt(start)), 1);
    }

	public String transliterate(String input) {
        StringBuffer out = new StringBuffer();
        List<Token> tokens = tokenize(input);
        Iterator<Token> it = tokens.iterator();
        while (it.hasNext()) {
            Token token = (Token) it.next();
            out.append(token.text);
        }
        return out.toString();
    }

	public List<Token> tokenize(String input) {
        List<Token> tokens = new ArrayList<Token>();
 
        // Every token's length is at least 1, so pos always advances and the loop ends; empty
        // input gives no tokens and transliterate returns "".
        int maxRulePrefix = 3;        
        int inputLength = input.length();
        for (int pos = 0; pos < inputLength;) {
            Token token = nextToken(input, pos, maxRulePrefix);
            tokens.add(token);
            pos += token.length;
        }
        return tokens;
    }

}
