/*
 * An UnsupportedOperationException subtype with only the implicit constructor, hence no message.
 */
package com.fenvelin.libs.maps;

public class NotYetSupportedException extends UnsupportedOperationException {
    private static final long serialVersionUID = 4017678876973719769L;
}
