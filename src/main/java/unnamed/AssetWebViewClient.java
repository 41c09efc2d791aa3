/*
 * Routes a WebView's traffic between bundled launcher pages and the remote servers the activity
 * knows about. Requests to the appassets host are answered from the app's assets under launcher/.
 * A request whose host HostUtil.hostOf maps to a server id is first checked against the page the
 * user is on, then proxied through blocking request jobs, with on-disk caches for immutable assets
 * and main-frame HTML. Navigation callbacks keep the activity's selection and
 * PageTracker.currentHost in step with the URL shown, and shouldInterceptRequest refuses any
 * server request whose host differs from that value. Certificate errors, load errors and renderer
 * loss become reports, reconnects or a rebuilt WebView, and all of these share state only through
 * fields of the one activity passed in.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import dalvanor.halleluja.design.MainActivity;
import dalvanor.halleluja.design.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.LinkedHashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.MapsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own beyond the activity reference; the WebView calls
 * shouldInterceptRequest on a thread other than the UI thread, so that path touches the activity's
 * shared maps concurrently.
 */
public final class AssetWebViewClient extends WebViewClient {

    /**
     * Every callback reads and writes this activity's fields; several of them (pages, servers,
     * discovery, sources, web) are null-checked before use, with Checks.fail called on the field's
     * name when one is missing.
     */
    public final MainActivity activity;

    public AssetWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Keeps the selection and the tracked host in step with each committed URL. A launcher URL
     * clears currentHost, and if a server was current, it also empties both selection slots and
     * restarts discovery. Any other URL is matched to a server by its origin. When
     * selection.second holds a server whose id differs from that match, nothing changes; otherwise
     * second is cleared, first becomes the match if there is one, and currentHost becomes the
     * URL's host.
     */
    @Override
    public final void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        // Calling getClass on an argument throws NullPointerException when it is null; this is the
        // null check used throughout these callbacks.
        view.getClass();
        url.getClass();

        MainActivity activity = this.activity;

        if (StringsKt.startsWith(url, "https://appassets.androidplatform.net", false)) {
            PageTracker pages = activity.pages;

            if (pages == null) {
                Checks.fail("pages");
                throw null;
            }

            // With currentHost null, every request to a server host fails the host comparison in
            // shouldInterceptRequest and gets 403, so no server request passes while the launcher
            // is shown.
            pages.currentHost = null;

            // Selection is reset and discovery restarted only if currentServer reports a server;
            // otherwise a launcher URL just clears the host.
            if (activity.currentServer() != null) {
                StateHolder selection = activity.selected;
                selection.first = null;
                selection.second = null;

                DiscoveryService discovery = activity.discovery;
                if (discovery == null) { Checks.fail("discovery"); throw null; }

                discovery.restart();
            }

            return;
        }

        StateHolder selection = activity.selected;
        PeerStore servers = activity.servers;

        if (servers == null) {
            Checks.fail("servers");
            throw null;
        }

        // Null for an origin that no stored server uses; the pending-target check below then
        // treats it as a mismatch.
        Request request = servers.findByHost(Awaiter.originOf(url));
        Request connected = selection.second;

        // A pending target in selection.second survives history updates for other origins. For
        // example, with second holding server A, a URL matching server B or no server returns here
        // with all state unchanged; only a URL matching A goes on.
        if (connected != null
                && !Checks.equal(
                        request != null ? request.id : null,
                        connected.id)) {
            return;
        }

        // Reached when no target was pending or the target was reached, so the slot is cleared;
        // first is replaced only by a real match, so an unknown origin keeps the previous
        // selection.
        selection.second = null;

        if (request != null) {
            selection.first = request;
        }

        PageTracker pages = activity.pages;

        if (pages == null) {
            Checks.fail("pages");
            throw null;
        }

        // Uses the same HostUtil.hostOf that shouldInterceptRequest applies to request hosts, so
        // both values compare equal for the same server's pages.
        pages.currentHost = HostUtil.hostOf(Uri.parse(url).getHost());
    }

    /**
     * Clears the back history once, on the first launcher page to finish after launcherLoaded was
     * set, so Back cannot return to pages from before that load; the flag is reset first so later
     * launcher loads keep their history.
     */
    @Override
    public final void onPageFinished(WebView view, String url) {
        view.getClass();
        url.getClass();

        MainActivity activity = this.activity;

        if (!activity.launcherLoaded) return;

        if (!StringsKt.startsWith(url, "https://appassets.androidplatform.net", false)) return;

        activity.launcherLoaded = false;

        WebView web = activity.web;

        if (web == null) {
            Checks.fail("web");
            throw null;
        }

        web.clearHistory();
    }

    /**
     * Reacts only to main-frame failures on the origin of the selected server: it marks that
     * server disconnected in the connection cache and reports it as unreachable with the WebView's
     * error text. Errors in subresources, on other origins or with no server selected are ignored.
     */
    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        view.getClass();
        request.getClass();
        error.getClass();

        MainActivity activity = this.activity;
        Request selected = activity.currentServer();

        if (selected == null || !request.isForMainFrame()) return;

        String url = request.getUrl().toString();
        url.getClass();

        if (!Awaiter.originOf(url).equals(Awaiter.originOf(selected.url))) return;

        ConnectionCache connectionCache = activity.connectionCache;

        connectionCache.setConnected(selected.id, false);

        String detail = error.getDescription().toString();

        activity.reportProblem(selected, "unreachable", null, detail, false);
    }

    /**
     * Every certificate error is settled here: proceed on a pin match, cancel otherwise. A
     * cancelled load is reported only when its origin belongs to a stored server, a fingerprint
     * could be computed and that server is the current one. The kind is untrusted when no pin is
     * stored and changed when the stored pin differs; for example, a null pin gives untrusted with
     * the new fingerprint attached.
     */
    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        view.getClass();
        handler.getClass();
        error.getClass();

        MainActivity activity = this.activity;
        PeerStore servers = activity.servers;

        if (servers == null) {
            Checks.fail("servers");
            throw null;
        }

        String url = error.getUrl();
        url.getClass();

        Request request = servers.findByHost(Awaiter.originOf(url));

        // getX509Certificate can return null; then no fingerprint exists and the load is cancelled
        // without a report.
        X509Certificate cert = error.getCertificate().getX509Certificate();
        String certFingerprint = cert != null ? Awaiter.fingerprint(cert) : null;

        // Only a certificate matching the pinned fingerprint is accepted.
        if (request != null
                && certFingerprint != null
                && Checks.equal(request.pin, certFingerprint)) {
            handler.proceed();
            return;
        }

        handler.cancel();
        if (request == null || certFingerprint == null) return;

        String requestId = request.id;
        Request selected = activity.currentServer();

        if (!requestId.equals(selected != null ? selected.id : null)) {
            return;
        }

        activity.reportProblem(
                request,
                request.pin == null ? "untrusted" : "changed",
                certFingerprint,
                null,
                false);
    }

    /**
     * Replaces the dead WebView with a fresh one from createWebView in the same parent slot and
     * returns true, which tells the platform the app handled the loss so its process is not
     * killed. The old view is destroyed and must not be used afterwards, and responseSink is set
     * back to null along with it.
     */
    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        view.getClass();
        detail.getClass();

        MainActivity activity = this.activity;
        Request selected = activity.currentServer();

        ViewParent parent = view.getParent();
        parent.getClass();

        // The cast expects the parent to be a ViewGroup; the saved index puts the replacement at
        // the old position among its siblings.
        ViewGroup container = (ViewGroup) parent;

        int index = container.indexOfChild(view);
        container.removeView(view);

        view.destroy();

        WebView replacement = activity.createWebView();
        activity.web = replacement;

        // Height 0 with weight 1 makes the replacement take up the remaining space of a
        // LinearLayout parent.
        container.addView(
                replacement,
                index,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

        activity.responseSink = null;

        // A crash gives Notice; a renderer stopped by the system (didCrash false) gives Reopen
        // when a server was selected and Launcher otherwise.
        LoadFailureKind failureKind = detail.didCrash()
                ? LoadFailureKind.Notice
                : selected != null
                        ? LoadFailureKind.Reopen
                        : LoadFailureKind.Launcher;

        // Switches on the enum's declaration order, so reordering LoadFailureKind's constants
        // changes which branch each kind takes: case 0 reopens the selected server, case 1 shows
        // the page_crashed toast and loads the launcher, and case 2 loads the launcher silently.
        switch (failureKind.ordinal()) {
            case 0:
                if (selected != null) activity.openServer(selected);
                return true;
            case 1:
                String message = activity.getString(R.string.page_crashed);
                message.getClass();
                activity.toast(message);
                activity.loadLauncher();
                return true;
            case 2:
                activity.loadLauncher();
                return true;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Returns null to let the WebView fetch a URL itself, or a ready response. A host that
     * HostUtil.hostOf maps to null is served from assets. Any other host is a server id, and its
     * request must pass host, origin and referer checks; it then gets an allow-listed header set
     * and an optional body, is answered from the immutable or HTML cache when possible, and is
     * otherwise sent upstream with redirects followed. The catch hands any throwable to rethrow
     * unchanged.
     */
    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        try {
            view.getClass();
            request.getClass();

            String requestId = HostUtil.hostOf(request.getUrl().getHost());

            MainActivity activity = this.activity;

            if (requestId == null) {
                AssetLoader firstMatch = activity.sources;

                if (firstMatch == null) {
                    Checks.fail("loader");
                    throw null;
                }

                Uri uri = request.getUrl();
                ArrayList candidates = firstMatch.roots;

                // Only the first root that yields a store answers, since the body returns from
                // inside the loop; when no root matches, null lets the WebView load normally.
                for (Object candidate : candidates) {
                    AssetRoot handler = (AssetRoot) candidate;
                    PeerStore store;

                    handler.getClass();

                    // A root yields a store only for an https URL on the appassets authority whose
                    // path starts with a slash; http and every other scheme are rejected.
                    if (uri.getScheme().equals("http")
                            || (!uri.getScheme().equals("http") && !uri.getScheme().equals("https"))
                            || !uri.getAuthority().equals("appassets.androidplatform.net")
                            || !uri.getPath().startsWith("/")) {
                        store = null;
                    } else {
                        store = (PeerStore) handler.store;
                    }

                    if (store == null) continue;

                    String assetPath = uri.getPath().replaceFirst("/", "");
                    assetPath.getClass();

                    PeerStore parentStore = (PeerStore) store.value;
                    String fullPath = "launcher/".concat(assetPath);
                    WebResourceResponse asset;

                    try {
                        // Follows value from store to parentStore to rootStore, whose value is
                        // cast to the activity whose AssetManager opens the file.
                        PeerStore rootStore = (PeerStore) parentStore.value;
                        String path = fullPath;
                        InputStream input;

                        if (path.length() > 1 && path.charAt(0) == '/') {
                            path = path.substring(1);
                        }

                        input = ((MainActivity) rootStore.value).getAssets().open(path, AssetManager.ACCESS_STREAMING);

                        // svgz assets are decompressed while streaming, so the WebView gets plain
                        // SVG bytes with the type PeerStore.mimeTypeFor picks from fullPath.
                        if (path.endsWith(".svgz")) {
                            input = new GZIPInputStream(input);
                        }

                        String mimeType = PeerStore.mimeTypeFor(fullPath);
                        Map headers = AssetLoader.NO_HEADERS;

                        asset = new WebResourceResponse(mimeType, null, 200, "OK", headers, input);
                    } catch (IOException e) {
                        Log.e("WebViewAssetLoader", "Error opening asset path: " + fullPath, e);
                        // An asset that cannot be opened yields a response with no type and no
                        // data rather than null, so the WebView does not try to load the URL
                        // itself.
                        asset = new WebResourceResponse(null, null, null);
                    }

                    return asset;
                }

                return null;
            }

            PageTracker firstMatch = activity.pages;

            if (firstMatch == null) {
                Checks.fail("pages");
                throw null;
            }

            Map<String, String> inputHeaders = request.getRequestHeaders();
            inputHeaders.getClass();

            // Lower-casing the keys lets origin and referer be found whatever case the WebView
            // used; if two keys differ only by case, the later one wins.
            LinkedHashMap normalizedHeaders = new LinkedHashMap(MapsKt.mapCapacity(inputHeaders.size()));

            for (Map.Entry entry : inputHeaders.entrySet()) {
                Object key = entry.getKey();
                key.getClass();

                String lowerCase = ((String) key).toLowerCase(Locale.ROOT);
                lowerCase.getClass();

                normalizedHeaders.put(lowerCase, entry.getValue());
            }

            String existingHost = firstMatch.currentHost;
            String origin = (String) normalizedHeaders.get("origin");
            String referer = (String) normalizedHeaders.get("referer");

            // Only requests from the page of the currently shown server may reach it.
            if (!requestId.equals(existingHost)) return PageTracker.status(403);

            String baseUrl = HostUtil.originFor(requestId);

            if (origin != null && !origin.equals(baseUrl)) return PageTracker.status(403);

            if (referer != null
                    && !referer.equals(baseUrl)
                    && !StringsKt.startsWith(referer, baseUrl.concat("/"), false)) {
                return PageTracker.status(403);
            }

            PeerStore store = firstMatch.servers;
            store.getClass();

            // Linear search over the stored servers for one whose member equals the host id; a
            // host with no server gets 404.
            ArrayList stores = store.loadServers();
            Request matchedStore = null;

            for (Object candidate : stores) {
                Request candidateStore = (Request) candidate;

                if (!Checks.equal(candidateStore.member, requestId)) continue;

                matchedStore = candidateStore;
                break;
            }

            if (matchedStore == null) return PageTracker.status(404);

            // Keeps one EventStreamState per host, created lazily; putIfAbsent makes concurrent
            // first requests share whichever instance was inserted first, so they all synchronize
            // on the same object.
            ConcurrentHashMap eventStates = firstMatch.eventStates;
            EventStreamState state = (EventStreamState) eventStates.get(requestId);

            if (state == null) {
                state = new EventStreamState();
                state.lastEvents = MapsKt.emptyMap();

                EventStreamState previousState =
                        (EventStreamState) eventStates.putIfAbsent(requestId, state);

                if (previousState != null) {
                    state = previousState;
                }
            }

            EventStreamState eventState = state;

            // A main-frame load starts the event history afresh, so the first progress poll of a
            // new page reports no keys from an earlier page as inactive.
            if (request.isForMainFrame()) {
                synchronized (eventState) {
                    eventState.lastEvents = MapsKt.emptyMap();
                }
            }

            String method = request.getMethod();
            method.getClass();

            String methodUpper = method.toUpperCase(Locale.ROOT);
            methodUpper.getClass();

            Uri uri = request.getUrl();
            RequestData macPaths = new RequestData();

            String encodedPath = uri.getEncodedPath();
            String path = encodedPath == null ? "/" : encodedPath;
            String encodedQuery = uri.getEncodedQuery();

            // Upstream path, cache key and redirect target all live in this one holder. For
            // example, encoded path /a/b with query x=1 gives /a/b?x=1, and a missing path becomes
            // /. Redirects overwrite it below.
            macPaths.value = path.concat(encodedQuery != null ? "?".concat(encodedQuery) : "");

            Map<String, String> requestHeaders = request.getRequestHeaders();
            requestHeaders.getClass();

            LinkedHashMap filteredHeaders = new LinkedHashMap();

            // Keeps a header, with its original key casing, only when some allow-list entry equals
            // its name ignoring case; an empty allow-list drops every header.
            for (Map.Entry entry : requestHeaders.entrySet()) {
                String key = (String) entry.getKey();
                List allowedHeaders = Registry.ALLOWED_HEADERS;

                if (allowedHeaders != null && allowedHeaders.isEmpty()) {
                    continue;
                }

                Iterator iterator = allowedHeaders.iterator();
                boolean matched = false;

                while (iterator.hasNext()) {
                    if (!StringsKt.equals((String) iterator.next(), key, true)) continue;

                    matched = true;
                    break;
                }

                if (!matched) continue;

                filteredHeaders.put(entry.getKey(), entry.getValue());
            }

            Map.Entry bodyEntry = null;

            // The first header named X-DalvaNor-Body, in any letter case, carries the key; the
            // header itself is forwarded only if the allow-list above admits it.
            for (Map.Entry candidate : request.getRequestHeaders().entrySet()) {
                if (!StringsKt.equals((String) candidate.getKey(), "X-DalvaNor-Body", true)) continue;

                bodyEntry = candidate;
                break;
            }

            byte[] body = null;

            // The request body is handed over separately and looked up by the key in this header.
            if (bodyEntry != null) {
                Object value = bodyEntry.getValue();
                value.getClass();

                String bodyKey = (String) value;
                ConcurrentHashMap pendingCache = firstMatch.pendingBodies;

                try {
                    // computeIfAbsent reuses a future already stored under the key or stores a new
                    // one, and this request then waits on it for at most 5 seconds. A timeout
                    // lands in the catch, and finally removes the key in every outcome so no
                    // future stays behind.
                    Object future =
                            pendingCache.computeIfAbsent(bodyKey,
                                    key -> new CompletableFuture<byte[]>());

                    body = (byte[]) ((CompletableFuture) future).get(5L, TimeUnit.SECONDS);
                } catch (Exception ignored) {
                    // A body that never arrived (or failed) is not sent on as an empty request.
                    return PageTracker.status(400);
                } finally {
                    pendingCache.remove(bodyKey);
                }
            }

            // Decided on the original path before any redirect; such requests always get the
            // event-stream reply built below.
            boolean isProgressRequest =
                    methodUpper.equals("GET") && Checks.equal(uri.getEncodedPath(), "/api/progress");

            PeerStore stream = firstMatch.servers;
            // The server's key, when there is one, goes into every cache lookup here along with
            // host and path; with no key, both caches are skipped and the request goes upstream.
            byte[] certFingerprint = stream.memberKey(requestId);

            if (methodUpper.equals("GET") && certFingerprint != null) {
                CacheConfig immutableCache = firstMatch.immutableCache;
                String cacheKey = (String) macPaths.value;
                cacheKey.getClass();

                File cacheFile = CacheFiles.fileFor(immutableCache.dir, requestId, certFingerprint, cacheKey);

                ResponseData cached = null;

                // An entry is read as a writeUTF content type followed by the raw body, the same
                // layout the store step further down writes. A hit is served as 200 with a
                // one-year immutable Cache-Control, and any IOException counts as a miss.
                if (cacheFile.isFile()) {
                    try {
                        FileInputStream fileInput = new FileInputStream(cacheFile);
                        BufferedInputStream bufferedInput = new BufferedInputStream(fileInput, 8192);
                        DataInputStream dataInput = new DataInputStream(bufferedInput);

                        try {
                            String contentType = dataInput.readUTF();

                            HeaderPair[] headerPairs = new HeaderPair[]{
                                    new HeaderPair("Content-Type", contentType),
                                    new HeaderPair("Cache-Control", "public, max-age=31536000, immutable")
                            };

                            LinkedHashMap headers = new LinkedHashMap(MapsKt.mapCapacity(2));

                            for (int i = 0; i < 2; i++) {
                                HeaderPair pair = headerPairs[i];
                                headers.put(pair.first, pair.second);
                            }

                            byte[] bytes = Awaiter.readAll(dataInput);
                            cached = new ResponseData(200, headers, bytes);
                        } catch (Throwable throwable) {
                            // closeFinally closes the stream while keeping the original throwable,
                            // which is rethrown; an IOException then becomes a miss in the outer
                            // catch, while other throwables propagate.
                            CloseableKt.closeFinally(dataInput, throwable);
                            throw throwable;
                        }

                        dataInput.close();
                    } catch (IOException ignored) {
                        cached = null;
                    }
                }

                if (cached != null) {
                    return PageTracker.response(cached);
                }

                // Only main-frame GETs may use the HTML cache, whose entries are read as a
                // writeUTF JSON object of headers followed by the body.
                if (request.isForMainFrame()) {
                    String htmlCacheKey = (String) macPaths.value;
                    CacheConfig htmlCache = firstMatch.htmlCache;
                    htmlCacheKey.getClass();

                    File htmlCacheFile = CacheFiles.fileFor(htmlCache.dir, requestId, certFingerprint, htmlCacheKey);
                    ResponseData htmlCacheEntry;

                    if (!htmlCacheFile.isFile()) {
                        htmlCacheEntry = null;
                    } else {
                        try {
                            FileInputStream htmlFileInput = new FileInputStream(htmlCacheFile);
                            BufferedInputStream bufferedHtmlInput = new BufferedInputStream(htmlFileInput, 8192);
                            DataInputStream htmlData = new DataInputStream(bufferedHtmlInput);

                            try {
                                String json = htmlData.readUTF();
                                JSONObject headerJson = new JSONObject(json);
                                Iterator<String> keys = headerJson.keys();
                                keys.getClass();

                                LinkedHashMap htmlHeaders = new LinkedHashMap();

                                Iterator htmlHeaderIterator = keys;

                                while (htmlHeaderIterator.hasNext()) {
                                    Object key = htmlHeaderIterator.next();
                                    String header = headerJson.getString((String) key);

                                    htmlHeaders.put(key, header);
                                }

                                byte[] responseBody = Awaiter.readAll(htmlData);
                                htmlCacheEntry = new ResponseData(200, htmlHeaders, responseBody);
                            } catch (Throwable throwable) {
                                CloseableKt.closeFinally(htmlData, throwable);
                                throw throwable;
                            }

                            htmlData.close();
                        } catch (IOException | JSONException ignored) {
                            htmlCacheEntry = null;
                        }
                    }

                    if (htmlCacheEntry != null) {
                        String html = new String(
                                (byte[]) htmlCacheEntry.body,
                                Charsets.UTF_8);

                        Pattern assetPattern = CacheFiles.ASSET_PATTERN;

                        // The cached page is only served when every asset it references is cached too.
                        LinkedHashSet<String> eventHandlers = new LinkedHashSet<>();
                        // group(1) of each match is an asset path, and the set removes duplicates.
                        // The first path with no file in the immutable cache for this host and key
                        // discards the entry, so the request falls through to the network. A page
                        // with no matches is served as is.
                        Matcher assetMatcher = assetPattern.matcher(html);

                        while (assetMatcher.find()) {
                            eventHandlers.add(assetMatcher.group(1));
                        }

                        if (!eventHandlers.isEmpty()) {
                            Iterator handlerIterator = eventHandlers.iterator();

                            while (handlerIterator.hasNext()) {
                                String handlerPath = (String) handlerIterator.next();
                                CacheConfig immutableStateConfig = firstMatch.immutableCache;

                                handlerPath.getClass();
                                File handlerFile = CacheFiles.fileFor(immutableStateConfig.dir, requestId, certFingerprint, handlerPath);

                                if (!handlerFile.isFile()) {
                                    htmlCacheEntry = null;
                                    break;
                                }
                            }
                        }

                        if (htmlCacheEntry != null) {
                            String streamPath = (String) macPaths.value;

                            // Before the cached page is returned, a PeerActionJob is launched on
                            // the tracker's scope with the server, path, allowed headers and host;
                            // the response does not wait for it.
                            CoroutineLauncher.launch(
                                    firstMatch.scope,
                                    null,
                                    new PeerActionJob(firstMatch, matchedStore, streamPath, filteredHeaders, requestId, null),
                                    3);

                            return PageTracker.response(htmlCacheEntry);
                        }
                    }
                }
            }

            String initialPath = (String) macPaths.value;

            // attempt counts followed redirects. A chain of redirects makes four fetches; the
            // fourth sets attempt to 4, so the fetch block is skipped and that fourth 3xx response
            // is returned to the WebView, although macPaths already holds its Location.
            int attempt = 0;
            UpstreamResponse upstream = null;
            WebResourceResponse finalReuse;

            while (true) {
                // Same-origin redirects are followed, with at most four attempts.
                if (attempt < 4) {
                    PeerRequestJob requestJob = new PeerRequestJob(
                            firstMatch, matchedStore, methodUpper, macPaths, filteredHeaders, body, attempt, null);

                    // Runs the request job on this thread until it completes; a failed job is
                    // rethrown unchanged.
                    NetworkResult result = (NetworkResult) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, requestJob);

                    // A transport failure: a main-frame request passes the error to discovery, and
                    // the request is answered 502 either way.
                    if (result instanceof NetworkError) {
                        if (request.isForMainFrame()) {
                            firstMatch.discovery.reportFailure(matchedStore, ((NetworkError) result).error);
                        }

                        finalReuse = PageTracker.status(502);
                        break;
                    }

                    // Any result that is neither NetworkError nor UpstreamResponse leaves upstream
                    // null, which ends in 502 below, or in the fallback event stream for a
                    // progress request.
                    upstream = result instanceof UpstreamResponse ? (UpstreamResponse) result : null;

                    String location = upstream != null
                            ? (String) ((LinkedHashMap) upstream.response.headers).get("Location")
                            : null;

                    if (upstream != null) {
                        int status = upstream.response.status;

                        // Only path-absolute Location values are followed; for example,
                        // /login?next=%2F replaces path and query, while //other/x, absolute URLs
                        // and relative values go back to the WebView. The header lookup uses the
                        // exact case Location.
                        if (300 <= status && status < 400
                                && location != null
                                && StringsKt.startsWith(location, "/", false)
                                && !StringsKt.startsWith(location, "//", false)) {
                            macPaths.value = location;
                            attempt++;
                            continue;
                        }
                    }
                }

                // A progress reply is always a 200 event stream; without a 200 upstream, its body
                // is only a 5000 ms retry and lastEvents stays as it was.
                if (isProgressRequest) {
                    String sseBody = "retry: 5000\n\n";
                    ResponseData sseResponse;

                    if (upstream != null && upstream.response.status == 200) {
                        sseResponse = upstream.response;
                    } else {
                        sseResponse = null;
                    }

                    if (sseResponse != null) {
                        String streamText = new String(
                                (byte[]) sseResponse.body,
                                Charsets.UTF_8);

                        // Merge the reported events with the previous ones; keys that vanished are sent as inactive.
                        synchronized (eventState) {
                            LinkedHashMap activeServers = new LinkedHashMap();

                            // Each data: line holding a JSON object with a non-empty key becomes
                            // an active event; a later line with the same key replaces the payload
                            // but keeps its first position, and lines that fail to parse are
                            // skipped.
                            for (String line : StringsKt.lines(streamText)) {
                                if (!StringsKt.startsWith(line, "data: ", false)) continue;

                                Object eventResult;

                                try {
                                    eventResult = new JSONObject(StringsKt.removePrefix(line, "data: "));
                                } catch (Throwable throwable) {
                                    eventResult = new Failure(throwable);
                                }

                                if (eventResult instanceof Failure) {
                                    eventResult = null;
                                }

                                JSONObject handlerState = (JSONObject) eventResult;

                                if (handlerState == null) continue;

                                String key = handlerState.optString("key");
                                key.getClass();

                                if (key.length() > 0) {
                                    String payload = handlerState.toString();
                                    activeServers.put(key, payload);
                                }
                            }

                            // A successful parse advertises a 2000 ms retry instead of the 5000 ms
                            // fallback.
                            StringBuilder builder = new StringBuilder("retry: 2000\n\n");

                            for (Object payload : activeServers.values()) {
                                payload.getClass();

                                String serviceType = (String) payload;
                                builder.append("data: ");
                                builder.append(serviceType);
                                builder.append("\n\n");
                            }

                            // With lastEvents {a, b} and current events {a}, the body carries a,
                            // then b marked inactive, and lastEvents becomes {a}, so b is not sent
                            // again on the next poll.
                            Set removals = eventState.lastEvents.entrySet();

                            for (Object removal : removals) {
                                Map.Entry entry = (Map.Entry) removal;

                                String key = (String) entry.getKey();
                                String raw = (String) entry.getValue();

                                if (activeServers.containsKey(key)) continue;

                                builder.append("data: ");
                                builder.append(new JSONObject(raw).put("active", false));
                                builder.append("\n\n");
                            }

                            eventState.lastEvents = activeServers;
                            sseBody = builder.toString();
                        }
                    }

                    // The whole stream is returned as one finished body marked no-cache.
                    Map sseHeaders = Collections.singletonMap("Cache-Control", "no-cache");
                    sseHeaders.getClass();

                    byte[] sseBytes = sseBody.getBytes(Charsets.UTF_8);
                    InputStream input = new ByteArrayInputStream(Objects.requireNonNull(sseBytes));

                    finalReuse = new WebResourceResponse("text/event-stream", "utf-8",
                            200, "OK", sseHeaders, input);
                    break;
                }

                // No usable upstream response: a main-frame request also unpairs the server, and
                // the reply is 502.
                if (upstream == null) {
                    if (request.isForMainFrame()) {
                        firstMatch.unpairer.unpair(matchedStore);
                    }

                    finalReuse = PageTracker.status(502);
                    break;
                }

                ResponseData response = upstream.response;

                // Only GET 200 responses whose Cache-Control contains immutable, matched
                // case-sensitively, are written, keyed by upstream.cacheKey and by the path after
                // any redirect.
                if (methodUpper.equals("GET") && response.status == 200) {
                    String cacheControl = (String) ((LinkedHashMap) response.headers).get("Cache-Control");

                    if (cacheControl != null && StringsKt.contains(cacheControl, "immutable", false)) {
                        CacheConfig immutableCacheConfig = firstMatch.immutableCache;
                        byte[] signature = upstream.cacheKey;
                        String streamPathValue = (String) macPaths.value;
                        File root = immutableCacheConfig.dir;
                        String certificateHost = requestId;

                        streamPathValue.getClass();

                        try {
                            long totalSize = 0L;

                            // Sums the sizes of all files under the cache directory on every
                            // write; when the total passes the limit, the directory itself is
                            // removed. For example, 70 MiB of entries are all deleted before the
                            // new one is written, and mkdirs below recreates the path.
                            for (Iterator<File> walkIterator = FilesKt.walkTopDown(root).iterator(); walkIterator.hasNext(); ) {
                                File entry = walkIterator.next();
                                if (entry.isFile()) totalSize += entry.length();
                            }

                            // The cache is cleared once it grows beyond 64 MiB.
                            if (totalSize > 67108864L) {
                                FilesKt.deleteRecursively(root);
                            }

                            File cacheTarget = CacheFiles.fileFor(root, certificateHost, signature, streamPathValue);
                            File cacheParent = cacheTarget.getParentFile();

                            cacheParent.getClass();
                            cacheParent.mkdirs();

                            // Writes to a temp file in the target directory and renames it into
                            // place, so a reader's isFile check meets either no entry or a
                            // complete one rather than a half-written file.
                            File tempCacheFile = File.createTempFile("part", null, cacheTarget.getParentFile());

                            FileOutputStream tempOutput = new FileOutputStream(Objects.requireNonNull(tempCacheFile));
                            BufferedOutputStream bufferedOutput = new BufferedOutputStream(tempOutput, 8192);
                            DataOutputStream dataOutput = new DataOutputStream(bufferedOutput);

                            try {
                                String contentType = (String) ((LinkedHashMap) response.headers).get("Content-Type");
                                String header = contentType;

                                if (header == null) {
                                    header = "application/octet-stream";
                                }

                                // Matches the reader above: a writeUTF type, defaulting to
                                // application/octet-stream, then the raw body.
                                dataOutput.writeUTF(header);
                                dataOutput.write((byte[]) response.body);
                            } catch (Throwable throwable) {
                                CloseableKt.closeFinally(dataOutput, throwable);
                                throw throwable;
                            }

                            dataOutput.close();
                            tempCacheFile.renameTo(cacheTarget);
                        } catch (IOException ignored) {
                            // Cache failures must not break the response.
                        }
                    }
                }

                // HTML is cached only for main-frame GETs that were not redirected, so the entry
                // sits under the requested path, and only when CacheFiles.isCacheable accepts the
                // response.
                if (request.isForMainFrame()
                        && methodUpper.equals("GET")
                        && Checks.equal(macPaths.value, initialPath)
                        && CacheFiles.isCacheable(response)) {
                    firstMatch.htmlCache.store(requestId, upstream.cacheKey, (String) macPaths.value, response);
                }

                finalReuse = PageTracker.response(response);
                break;
            }

            return finalReuse;
        } catch (Throwable thrown) {
            // rethrow throws the original throwable unchanged, checked ones included; the throw in
            // front only satisfies the compiler, since rethrow never returns.
            throw rethrow(thrown);
        }
    }

    /**
     * Returns true to keep a navigation out of the WebView. Non-http(s) schemes go to an
     * ACTION_VIEW intent, and so do http(s) links whose origin is neither the launcher nor any
     * stored server. If no app handles the intent, a no_app toast appears and the WebView still
     * does not load the link. Launcher and known-server links return false and load in place.
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        view.getClass();
        request.getClass();

        Uri url = request.getUrl();
        boolean isHttp = Checks.equal(url.getScheme(), "http");
        MainActivity activity = this.activity;

        if (!isHttp && !Checks.equal(url.getScheme(), "https")) {
            try {
                activity.startActivity(new Intent("android.intent.action.VIEW", url));
                return true;
            } catch (ActivityNotFoundException ignored) {
                String msg = activity.getString(R.string.no_app);

                msg.getClass();

                activity.toast(msg);
                return true;
            }
        }

        String urlText = url.toString();
        urlText.getClass();

        String origin = Awaiter.originOf(urlText);

        // Links that lead neither to the launcher nor to a known server open outside the app.
        if (!origin.equals("https://appassets.androidplatform.net")) {
            PeerStore servers = activity.servers;

            if (servers == null) {
                Checks.fail("servers");
                throw null;
            }

            if (servers.findByHost(origin) == null) {
                try {
                    activity.startActivity(new Intent("android.intent.action.VIEW", url));
                    return true;
                } catch (ActivityNotFoundException ignored) {
                    String msg = activity.getString(R.string.no_app);

                    msg.getClass();

                    activity.toast(msg);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The unchecked cast to the inferred type T lets a checked Throwable leave a method that does
     * not declare it; the cast is erased, so the original object is thrown as is.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
