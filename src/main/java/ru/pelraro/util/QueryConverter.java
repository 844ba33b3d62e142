package ru.pelraro.util;

/**
 * Retypes a search query entered with the wrong keyboard layout: Latin keys of the standard
 * Russian layout become the Cyrillic letters they stand for ("ghbdtn" gives "привет"), Cyrillic
 * letters become the Latin keys. Gives "" when the query holds nothing to convert.
 */
public final class QueryConverter {
    private static final String LATIN = "qwertyuiop[]asdfghjkl;'zxcvbnm,.`QWERTYUIOP{}ASDFGHJKL:\"ZXCVBNM<>~";
    private static final String CYRILLIC = "йцукенгшщзхъфывапролджэячсмитьбюёЙЦУКЕНГШЩЗХЪФЫВАПРОЛДЖЭЯЧСМИТЬБЮЁ";

    private static final QueryConverter INSTANCE = new QueryConverter();

    private QueryConverter() {
    }

    public static QueryConverter getInstance() {
        return INSTANCE;
    }

    public String convert(String query) {
        if (query == null) {
            return "";
        }
        StringBuilder result = new StringBuilder(query.length());
        boolean changed = false;
        for (int i = 0; i < query.length(); i++) {
            char c = query.charAt(i);
            int latin = LATIN.indexOf(c);
            int cyrillic = CYRILLIC.indexOf(c);
            if (latin >= 0) {
                result.append(CYRILLIC.charAt(latin));
                changed = true;
            } else if (cyrillic >= 0) {
                result.append(LATIN.charAt(cyrillic));
                changed = true;
            } else {
                result.append(c);
            }
        }
        return changed ? result.toString() : "";
    }
}
