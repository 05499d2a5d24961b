/*
 * Groups the nullable strings and the length that describe one download.
 */
package se.zenlevik.vardnadshavare

data class DownloadDetails(
        val url: String?,
        val userAgent: String?,
        val contentDisposition: String?,
        val mimetype: String?,
        val contentLength: Long
)
