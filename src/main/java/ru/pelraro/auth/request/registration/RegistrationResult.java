package ru.pelraro.auth.request.registration;

/**
 * The mailbox a registration created: its address and the password the service gave it.
 */
public class RegistrationResult {

    private final String mEmail;
    private final String mPassword;

    public RegistrationResult(String email, String password) {
        mEmail = email;
        mPassword = password;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getPassword() {
        return mPassword;
    }
}
