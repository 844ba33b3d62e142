package ru.pelraro.auth.request;

/**
 * The tokens of an OAuth token response: the access token (the {@link #getToken() token} of the
 * refresh), the refresh token and the access token's lifetime in seconds.
 */
public class TokenResult extends RefreshRequest.Result {

    private final String mRefreshToken;
    private final long mExpiresIn;

    public TokenResult(String accessToken, String refreshToken, long expiresIn) {
        super(accessToken);
        mRefreshToken = refreshToken;
        mExpiresIn = expiresIn;
    }

    public String getAccessToken() {
        return getToken();
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public long getExpiresIn() {
        return mExpiresIn;
    }
}
