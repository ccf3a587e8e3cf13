// Stand-in for de.tobibrandt.custombase64.CustomBase64, which no registry serves: decodes base64
// (the URL-safe alphabet included, padding optional) by handing on to commons-codec.
package de.tobibrandt.custombase64;

import org.apache.commons.codec.binary.Base64;

public class CustomBase64 {
    public byte[] decode(String text) {
        return Base64.decodeBase64(text);
    }
}
