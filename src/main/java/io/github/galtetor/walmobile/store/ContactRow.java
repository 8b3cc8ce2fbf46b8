/*
 * An immutable holder for one contact: a string id plus three encrypted byte arrays for name, push
 * name and phone.
 */
package io.github.galtetor.walmobile.store;

public final class ContactRow {
    public final String id;
    public final byte[] nameEnc;
    public final byte[] pushnameEnc;
    public final byte[] phoneEnc;

    public ContactRow(String id, byte[] nameEnc, byte[] pushnameEnc, byte[] phoneEnc) {
        this.id = id;
        this.nameEnc = nameEnc;
        this.pushnameEnc = pushnameEnc;
        this.phoneEnc = phoneEnc;
    }
}
