/* Stand-in for okhttp3.OkHttpClient, used only as a type by the image pipeline set-up. */
package okhttp3

class OkHttpClient
