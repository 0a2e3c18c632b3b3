package com.ixtetix.android;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Holds nine values captured in constructor order and hands them unchanged to one static
 * MainActivity method when run.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda42 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ AttachmentTransfer.Handle f$1;
    public final /* synthetic */ JSONObject f$2;
    public final /* synthetic */ JSONObject f$3;
    public final /* synthetic */ JSONObject f$4;
    public final /* synthetic */ SecureTransferProgress f$5;
    public final /* synthetic */ JSONObject f$6;
    public final /* synthetic */ MessagePresentation.BytesCallback f$7;
    public final /* synthetic */ BooleanSupplier f$8;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda42(MainActivity mainActivity, AttachmentTransfer.Handle handle, JSONObject jSONObject, JSONObject jSONObject2, JSONObject jSONObject3, SecureTransferProgress secureTransferProgress, JSONObject jSONObject4, MessagePresentation.BytesCallback bytesCallback, BooleanSupplier booleanSupplier) {
        this.f$0 = mainActivity;
        this.f$1 = handle;
        this.f$2 = jSONObject;
        this.f$3 = jSONObject2;
        this.f$4 = jSONObject3;
        this.f$5 = secureTransferProgress;
        this.f$6 = jSONObject4;
        this.f$7 = bytesCallback;
        this.f$8 = booleanSupplier;
    }

    @Override
    public final void run() {
        // Arguments go in the same order as the constructor parameters. Reordering either side
        // would pass values to the wrong parameters, and several share the JSONObject type.
        MainActivity.$r8$lambda$RBUU2NojCajaL_y8XRZp0TjA_hY(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8);
    }
}
