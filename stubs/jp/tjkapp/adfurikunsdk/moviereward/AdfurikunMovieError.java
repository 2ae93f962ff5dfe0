// Stand-in for the Adfurikun SDK (not rebuilt here): only the members this library calls.
package jp.tjkapp.adfurikunsdk.moviereward;

public class AdfurikunMovieError {
    private final String errorType;

    public AdfurikunMovieError(String errorType) {
        this.errorType = errorType;
    }

    public String getErrorType() {
        return errorType;
    }
}
