package jp.obdeTia;

/**
 * The base of every banner that AdController holds.
 */
abstract class AdBannerBase {
}
