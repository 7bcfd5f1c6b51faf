/*
 * Each tag() builds a new Tag whose extras copy the current message, while its service proxy reads
 * and replaces the shared stored field. A write through any tag therefore shows in getStored and
 * in later reads.
 */
package devices;

import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.lang.reflect.Proxy;

/**
 * Stand-in for an NFC tag, a device that Robolectric lacks: an NDEF tag whose memory keeps what
 * is written to it. tag() gives the android Tag that the NFC stack would hand over; its tag service
 * answers connect, ndefRead and ndefWrite from this memory.
 */
public class NfcTagDevice {
    private final int maxSize;
    private final boolean writable;
    private NdefMessage stored;

    public NfcTagDevice(NdefMessage stored, int maxSize, boolean writable) {
        this.stored = stored;
        this.maxSize = maxSize;
        this.writable = writable;
    }

    public NdefMessage getStored() {
        return stored;
    }

    public Tag tag() {
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, stored);
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, maxSize);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, writable ? Ndef.NDEF_MODE_READ_WRITE : Ndef.NDEF_MODE_READ_ONLY);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        Object service = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{android.nfc.INfcTag.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "ndefRead":
                            return stored;
                        case "ndefWrite":
                            stored = (NdefMessage) args[1];
                            return 0;
                        case "isNdef":
                        case "isPresent":
                        case "isTagUpToDate":
                            return true;
                        case "getTechList":
                            return new int[]{TagTechnology.NDEF};
                        default:
                            return method.getReturnType() == int.class ? 0 : null;
                    }
                });
        Tag tag = new Tag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.NDEF}, new Bundle[]{ndef}, 1, 0L,
                (android.nfc.INfcTag) service);
        // Robolectric's connect() only sets a flag; the real one marks the technology connected here.
        tag.setConnectedTechnology(TagTechnology.NDEF);
        return tag;
    }
}
