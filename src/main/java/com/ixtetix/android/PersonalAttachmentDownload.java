package com.ixtetix.android;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Holds nine values captured in constructor order and hands them unchanged to one static
 * MainActivity method when run.
 */
public final class PersonalAttachmentDownload implements Runnable {
    public final MainActivity activity;
    public final AttachmentTransfer.Handle handle;
    public final JSONObject roomCopy;
    public final JSONObject wireCopy;
    public final JSONObject attachment;
    public final SecureTransferProgress progress;
    public final JSONObject room;
    public final MessagePresentation.BytesCallback callback;
    public final BooleanSupplier current;

    public PersonalAttachmentDownload(MainActivity activity, AttachmentTransfer.Handle handle, JSONObject roomCopy, JSONObject wireCopy, JSONObject attachment, SecureTransferProgress progress, JSONObject room, MessagePresentation.BytesCallback callback, BooleanSupplier current) {
        this.activity = activity;
        this.handle = handle;
        this.roomCopy = roomCopy;
        this.wireCopy = wireCopy;
        this.attachment = attachment;
        this.progress = progress;
        this.room = room;
        this.callback = callback;
        this.current = current;
    }

    @Override
    public final void run() {
        // Arguments go in the same order as the constructor parameters. Reordering either side
        // would pass values to the wrong parameters, and several share the JSONObject type.
        MainActivity.downloadPersonalAttachment(this.activity, this.handle, this.roomCopy, this.wireCopy, this.attachment, this.progress, this.room, this.callback, this.current);
    }
}
