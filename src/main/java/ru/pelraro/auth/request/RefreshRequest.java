package ru.pelraro.auth.request;

/**
 * A request that trades a refresh token (or code) for the token the next sign-in step sends.
 */
public interface RefreshRequest<P> extends ServerRequest<P, Object> {

    /**
     * The token a refresh gave.
     */
    class Result {
        private final String mToken;

        public Result(String token) {
            mToken = token;
        }

        public String getToken() {
            return mToken;
        }
    }
}
