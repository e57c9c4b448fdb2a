/*
 * A saved bundle, filed by id in BundleCache, with its creation time.
 */
package bundle

data class SavedBundle(val id: String, val createTime: Long)
