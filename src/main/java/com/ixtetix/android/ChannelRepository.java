/*
 * Calls the channel relay under /v3/channels and checks responses with ChannelCrypto before
 * returning them. directory, feed, create and update verify the signed descriptors they receive.
 * create and update also require the relay to echo the channel ID and manifest payload that were
 * sent. feed, create and update read AppState.epoch before sending, then pass it with the
 * response's serverTime to ClockRegistry under a key made of the relay, the kind and the channel
 * ID.
 */
package com.ixtetix.android;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChannelRepository {
    final Relay relay = new Relay();
    JSONObject request(String path, String method, String token, JSONObject body) throws Exception { return relay.request("https://relay.example", "/v3/channels" + path, method, token, body); }

    JSONArray directory() throws Exception {
        // Accepts at most 128 channels; one descriptor that fails verification fails the whole
        // list.
        JSONArray array = request("", "GET", null, null).getJSONArray("channels"); ChannelCrypto.require(array.length() <= 128);
        for (int index = 0; index < array.length(); index++) ChannelCrypto.descriptor(array.getJSONObject(index)); return array;
    }

    JSONObject feed(String channelID, int before) throws Exception {
        // channelID may be a base64 ID or a slug, since the check below accepts either. A before
        // of 0 sends no before parameter.
        ChannelCrypto.require(channelID.matches("[A-Za-z0-9_-]{4,43}") && before >= 0);
        long epoch = AppState.epoch();
        JSONObject response = request("/" + channelID + (before == 0 ? "" : "?before=" + before), "GET", null, null);
        JSONObject feed = ChannelCrypto.feed(response);
        // The feed must be the requested channel's, asked for by its ID or its slug.
        ChannelCrypto.require(channelID.equals(feed.getJSONObject("descriptor").getString("id")) || channelID.equals(feed.getJSONObject("manifest").getString("slug")));
        ClockRegistry.observeEpoch(new ClockRegistry.Key("https://relay.example", "channel", feed.getJSONObject("descriptor").getString("id")), response.getLong("serverTime"), epoch);
        return feed;
    }

    JSONObject create(JSONObject channel) throws Exception {
        long epoch = AppState.epoch();
        JSONObject descriptor = channel.getJSONObject("descriptor");
        JSONObject response = request("", "POST", null, new JSONObject().put("publicKey", descriptor.getString("publicKey")).put("manifest", descriptor.getJSONObject("manifest")));
        ChannelCrypto.descriptor(response);
        // descriptor has already verified the manifest against the returned key. Matching the id
        // and payload to what was sent confirms the relay kept this channel as sent.
        ChannelCrypto.require(response.getString("id").equals(descriptor.getString("id")) && response.getJSONObject("manifest").getString("payload").equals(descriptor.getJSONObject("manifest").getString("payload")));
        ClockRegistry.observeEpoch(new ClockRegistry.Key("https://relay.example", "channel", response.getString("id")), response.getLong("serverTime"), epoch); return response;
    }

    JSONObject update(JSONObject channel, JSONObject manifest) throws Exception {
        long epoch = AppState.epoch();
        JSONObject response = request("/" + channel.getJSONObject("descriptor").getString("id") + "/manifest", "PUT", null, manifest);
        ChannelCrypto.descriptor(response);
        ChannelCrypto.require(response.getString("id").equals(channel.getJSONObject("descriptor").getString("id")) && response.getJSONObject("manifest").getString("payload").equals(manifest.getString("payload")));
        ClockRegistry.observeEpoch(new ClockRegistry.Key("https://relay.example", "channel", response.getString("id")), response.getLong("serverTime"), epoch); return response;
    }

    /**
     * The response body is not read.
     */
    void publish(JSONObject channel, JSONObject envelope) throws Exception { request("/" + channel.getJSONObject("descriptor").getString("id") + "/posts", "PUT", null, envelope); }

    void subscribe(JSONObject channel, boolean subscribed, boolean remove) throws Exception {
        // remove sends DELETE with no body. Otherwise PUT sends enabled, and device details only
        // when subscribing.
        request("/" + channel.getJSONObject("descriptor").getString("id") + "/subscription", remove ? "DELETE" : "PUT", channel.getString("subscriptionToken"),
                remove ? null : new JSONObject().put("enabled", subscribed).put("device", subscribed ? AndroidPush.device(L10n.locale.getLanguage()) : null));
    }

    JSONObject view(String channelID, String postID, String viewerToken) throws Exception {
        // Only 16-byte IDs pass, so a slug is not accepted here.
        ChannelCrypto.require(Crypto.dec(channelID).length == 16 && Crypto.dec(postID).length == 16);
        JSONObject response = request("/" + channelID + "/posts/" + postID + "/view", "POST", null, new JSONObject().put("viewerToken", viewerToken));
        ChannelCrypto.require(postID.equals(response.getString("id")) && response.getLong("views") >= 0 && response.getLong("views") <= ChannelCrypto.MAX_COUNT); return response;
    }

    JSONObject counts(String channelID, JSONArray ids) throws Exception {
        // At most 120 post IDs per request; the response is returned as received.
        ChannelCrypto.require(Crypto.dec(channelID).length == 16 && ids.length() <= 120);
        return request("/" + channelID + "/view-counts", "POST", null, new JSONObject().put("postIDs", ids));
    }
}
