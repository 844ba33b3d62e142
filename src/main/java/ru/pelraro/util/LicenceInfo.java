package ru.pelraro.util;

import java.io.Serializable;

/**
 * The name of a library the application uses and the text of its licence, shown in the
 * acknowledgements.
 */
public class LicenceInfo implements Serializable {
    private static final long serialVersionUID = -3126440960434751342L;

    private final String mLibraryName;
    private final String mLicenceText;

    public LicenceInfo(String libraryName, String licenceText) {
        mLibraryName = libraryName;
        mLicenceText = licenceText;
    }

    public String getLibraryName() {
        return mLibraryName;
    }

    public String getLicenceText() {
        return mLicenceText;
    }
}
