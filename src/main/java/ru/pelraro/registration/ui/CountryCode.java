package ru.pelraro.registration.ui;

/**
 * Phone numbering of a country, named by its ISO code: the calling code, how many digits it has
 * and how many the local number has. DEFAULT stands for a country the app does not know.
 */
public enum CountryCode {
    DEFAULT(0, 1, 10),
    RU(7, 1, 10),
    KZ(7, 1, 10),
    US(1, 1, 10),
    CA(1, 1, 10),
    UA(380, 3, 9),
    BY(375, 3, 9),
    GB(44, 2, 10),
    DE(49, 2, 11),
    FR(33, 2, 9),
    IT(39, 2, 10),
    ES(34, 2, 9),
    TR(90, 2, 10),
    PL(48, 2, 9);

    private final int mCode;
    private final int mPhoneCodeLength;
    private final int mPhoneNumberLength;

    CountryCode(int code, int phoneCodeLength, int phoneNumberLength) {
        mCode = code;
        mPhoneCodeLength = phoneCodeLength;
        mPhoneNumberLength = phoneNumberLength;
    }

    public int getCode() {
        return mCode;
    }

    public int getPhoneCodeLength() {
        return mPhoneCodeLength;
    }

    public int getPhoneNumberLength() {
        return mPhoneNumberLength;
    }

    /**
     * The country whose calling code starts the digits (the longest such code wins), or DEFAULT.
     */
    public static CountryCode getCountryCode(String digits) {
        CountryCode result = DEFAULT;
        for (CountryCode country : values()) {
            if (country != DEFAULT && digits.startsWith(String.valueOf(country.mCode))
                    && (result == DEFAULT || country.mPhoneCodeLength > result.mPhoneCodeLength)) {
                result = country;
            }
        }
        return result;
    }
}
