package unnamed;

import android.content.SharedPreferences;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.text.Charsets;
import kotlinx.coroutines.CoroutineScope;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProxyRequestJob extends SuspendLambda implements SuspendFunction {
    public final RelayClient peerContext;
    public final RelaySocket outbox;
    public final JSONObject request;

    public ProxyRequestJob(final RelayClient relayClient, final RelaySocket outbox, final JSONObject jsonObject, final Continuation continuation) {
        super(2, continuation);
        this.peerContext = relayClient;
        this.outbox = outbox;
        this.request = jsonObject;
    }

    @Override
    public final Object invoke(final Object scope, final Object continuation) {
        return ((ProxyRequestJob) create((Continuation) continuation, (CoroutineScope) scope)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(final Continuation continuation, final Object value) {
        return new ProxyRequestJob(this.peerContext, this.outbox, this.request, continuation);
    }

    @Override
    public final Object invokeSuspend(final Object result) {
        Object parsed;
        try {
            ResultKt.throwOnFailure(result);
            RelayClient peerContext = this.peerContext;
            RelaySocket outbox = this.outbox;

            JSONObject request = this.request;

            String id = request.optString("requestId");
            byte[] bytes = (byte[]) peerContext.sealKey.value;
            String requestInfo = "proxy-request\u0000" + id + "\u0000" + peerContext.instanceId;
            String sealedRequest = request.optString("sealed");
            sealedRequest.getClass();
            byte[] inbound = CoroutineLauncher.open(bytes, requestInfo, CoroutineLauncher.decodeBase64(sealedRequest));

            if (inbound != null) {
                try {
                    parsed = new JSONObject(new String(inbound, Charsets.UTF_8));
                } catch (Throwable e) {
                    parsed = new Failure(e);
                }
                JSONObject inner = (JSONObject) (parsed instanceof Failure ? null : parsed);

                if (inner != null && Checks.equal(inner.optString("id"), id)) {
                    id.getClass();
                    long sent = inner.optLong("sent");
                    ConcurrentHashMap<String, Long> replaySet = peerContext.outbox;
                    long now = System.currentTimeMillis() / 1000;

                    boolean withinFreshness = Math.abs(now - sent) <= 120;

                    if (withinFreshness) {
                        replaySet.entrySet().removeIf(new Expiry(now)::isStale);

                        if (replaySet.putIfAbsent(id, Long.valueOf(now)) == null) {
                            Handlers handlers = peerContext.connector;
                            String method = inner.optString("method");
                            method.getClass();
                            String path = inner.optString("path");
                            path.getClass();
                            String from = inner.optString("sender");
                            from.getClass();
                            String body = inner.optString("body");
                            body.getClass();
                            byte[] bodyBytes = CoroutineLauncher.decodeBase64(body);

                            PairingState routes = (PairingState) handlers.session;
                            Response response;

                            if (method.equals("POST") && path.equals("/api/group/peer/leave")) {
                                // handle leave: verify and remove peer
                                byte[] stored = routes.store.memberKey(from);
                                String myInstanceId = routes.instanceId();
                                long nowMs = System.currentTimeMillis();
                                response = handleLeave(routes, from, myInstanceId, stored, bodyBytes, nowMs);
                            } else if (!method.equals("GET")) {
                                byte[] empty = new byte[0] ;
                                response = new Response(404, empty);
                            } else if (path.equals("/api/group/peer/hello")) {
                                String out = routes.info()
                                        .put("ok", true)
                                        .put("instanceId", routes.instanceId())
                                        .toString();
                                out.getClass();
                                byte[] outBytes = out.getBytes(Charsets.UTF_8);
                                response = new Response(200, outBytes);
                            } else if (path.equals("/api/group/peer/key")) {
                                byte[] groupKey = routes.signingKey();
                                byte[] proof = Proofs.sign(groupKey,
                                        Proofs.message("key", routes.instanceId(), from, 0L, new byte[0]));
                                String out = new JSONObject()
                                        .put("ok", true)
                                        .put("key", Registry.encode(Proofs.publicKey(groupKey)))
                                        .put("proof", Registry.encode(proof))
                                        .toString();
                                out.getClass();
                                byte[] outBytes = out.getBytes(Charsets.UTF_8);
                                response = new Response(200, outBytes);
                            } else {
                                byte[] empty = new byte[0] ;
                                response = new Response(404, empty);
                            }

                            int status = ((Number) response.first).intValue();
                            byte[] bodyOut = (byte[]) response.second;
                            JSONObject envelope = new JSONObject()
                                    .put("status", status)
                                    .put("body", Base64.encodeToString(bodyOut, Base64.NO_WRAP));

                            byte[] sealKey = (byte[]) peerContext.sealKey.value;
                            String responseInfo = "proxy-response\u0000" + id;
                            String envelopeString = envelope.toString();
                            envelopeString.getClass();
                            byte[] sealedOut = CoroutineLauncher.seal(
                                    sealKey, responseInfo, envelopeString.getBytes(Charsets.UTF_8));

                            JSONObject sendRequest = new JSONObject()
                                    .put("requestId", id)
                                    .put("sealed", Base64.encodeToString(sealedOut, Base64.NO_WRAP));
                            sendRequest.getClass();
                            JSONObject sendPayload = CoroutineLauncher.wrap("proxy-response", sendRequest);
                            outbox.send(sendPayload);
                        }
                    }
                }
            }

            return Unit.INSTANCE;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Handles a signed leave notice from a group peer.
     * Checks it against the key pinned for the sender, removes the peer from the local group,
     * and returns a 200 response (or a 403 with an error message).
     */
    private static Response handleLeave(
            PairingState routes,
            String from,
            String myInstanceId,
            byte[] storedSignPub,
            byte[] bodyBytes,
            long nowMs) throws JSONException {
        JSONObject json = null;
        Object parsed = null;
        boolean valid = false;

        if (storedSignPub != null) {
            try {
                json = new JSONObject(new String(bodyBytes, Charsets.UTF_8));
                parsed = json;
            } catch (Throwable th) {
                parsed = new Failure(th);
            }
            JSONObject leaveJson = (JSONObject) (parsed instanceof Failure ? null : parsed);

            if (leaveJson != null) {
                long counter = leaveJson.optLong("counter");
                if (Math.abs(nowMs - counter) <= 120000L) {
                    Object signPubObj = null;
                    try {
                        String signPubStr = leaveJson.optString("key");
                        signPubStr.getClass();
                        signPubObj = Registry.decode(signPubStr);
                    } catch (Throwable th2) {
                        signPubObj = new Failure(th2);
                    }
                    byte[] announcedSignPub = (byte[]) (signPubObj instanceof Failure ? null : signPubObj);

                    if (announcedSignPub != null) {
                        Object proofObj = null;
                        try {
                            String proofStr = leaveJson.optString("proof");
                            proofStr.getClass();
                            proofObj = Registry.decode(proofStr);
                        } catch (Throwable th3) {
                            proofObj = new Failure(th3);
                        }
                        byte[] leaveProof = (byte[]) (proofObj instanceof Failure ? null : proofObj);

                        if (leaveProof != null
                                && Arrays.equals(announcedSignPub, storedSignPub)) {
                            valid = Proofs.verify(storedSignPub,
                                    Proofs.message("leave", from, myInstanceId, counter, new byte[0]), leaveProof);
                        }
                    }
                }
            }
        }

        if (!valid) {
            String errJson = new JSONObject()
                    .put("ok", false)
                    .put("error", "the leave is not signed with the key pinned for that instance")
                    .toString();
            errJson.getClass();
            byte[] errBytes = errJson.getBytes(Charsets.UTF_8);
            return new Response(403, errBytes);
        }

        // Remove the peer from the group.
        PeerStore store = routes.store;
        synchronized (store) {
            ArrayList members = store.loadServers();
            ArrayList kept = new ArrayList();
            int size = members.size();
            for (int index = 0; index < size; index++) {
                Object obj = members.get(index);
                Request peer = (Request) obj;
                if (Checks.equal(peer.member, from)) {
                    peer = peer.url.length() == 0
                            ? null
                            : Request.copy(peer, null, null, null, 0L, 47);
                }
                if (peer != null) {
                    kept.add(peer);
                }
            }
            store.saveServers(kept);
            JSONObject keys = new JSONObject(
                    Objects.requireNonNull(((SharedPreferences) store.value).getString("memberKeys", "{}")));
            keys.remove(from);
            ((SharedPreferences) store.value).edit().putString("memberKeys", keys.toString()).apply();
        }
        // Drop the departed peer's cached state and notify listeners.
        routes.peerKeys.remove(from);
        routes.peerStates.remove(from);
        routes.peers.forget(from);
        routes.listener.onChanged();

        String okJson = new JSONObject().put("ok", true).toString();
        okJson.getClass();
        byte[] okBytes = okJson.getBytes(Charsets.UTF_8);
        return new Response(200, okBytes);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
