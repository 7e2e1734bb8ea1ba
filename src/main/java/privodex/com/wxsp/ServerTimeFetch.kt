/*
 * Suspending MainActivity extension that returns fetchServerTime's Long result unchanged.
 */
package privodex.com.wxsp

suspend fun MainActivity.serverTime(): Long? {
    return fetchServerTime()
}
