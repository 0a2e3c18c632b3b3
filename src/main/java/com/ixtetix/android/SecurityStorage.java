package com.ixtetix.android;

import android.content.Context;

import org.json.JSONObject;

/** The passcode settings, in a vault file of their own so erasing the chats keeps them. */
final class SecurityStorage implements SecurityController.Store {
    private final Vault vault;
    SecurityStorage(Context context) { vault = new Vault(context, "security.bin"); }
    @Override public JSONObject read() throws Exception { return vault.load(); }
    @Override public void write(JSONObject data) throws Exception { vault.save(data); }
}
