package ru.pelraro.auth.request;

/**
 * The tokens of an OAuth token response: the access token (the {@link #getToken() token} of the
 * refresh) and the refresh token.
 */
public class TokenResult extends RefreshRequest.Result {

    private final String mRefreshToken;

    public TokenResult(String accessToken, String refreshToken, long expiresIn) {
        super(accessToken);
        mRefreshToken = refreshToken;
    }

    public String getAccessToken() {
        return getToken();
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }
}
