// Stand-in for the Adfurikun SDK (not rebuilt here): only the members this library calls.
package jp.tjkapp.adfurikunsdk.moviereward;

public class MovieInterData {
}
