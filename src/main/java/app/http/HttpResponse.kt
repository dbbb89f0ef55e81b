package app.http

class HttpResponse {
    @JvmField
    var statusCode: Int = -1
    @JvmField
    val headers: HashMap<String, List<String>> = HashMap()
    @JvmField
    var body: String? = null

    fun getHeader(name: String): String? {
        return if (headers.containsKey(name)) {
            val values = headers[name]
            if (values.isNullOrEmpty()) null else values[0]
        } else {
            null
        }
    }

    /**
     * Only a 2xx code counts, so an unset code (-1), 1xx, redirects and errors do not.
     */
    fun isSuccessful(): Boolean = statusCode in 200..299
}
