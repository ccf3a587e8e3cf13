/*
 * Base64-encodes strings through their ISO-8859-1 bytes, and encodes byte arrays directly, with
 * commons-codec.
 */
package common

import org.apache.commons.codec.Charsets
import org.apache.commons.codec.binary.Base64

val String.toBase64: String
    get() = toByteArray(charset = Charsets.ISO_8859_1).base64
val ByteArray.base64: String
    get() = String(Base64.encodeBase64(this))
