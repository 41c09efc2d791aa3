/*
 * Acts as a multi-role holder: the byte `kind` chosen at construction decides which object `value`
 * holds, and each method casts `value` to the one type its role needs. In the server-store role
 * `value` is a SharedPreferences, with saved servers kept as a JSON array under "list" and member
 * keys as a JSON object under "memberKeys". Other roles wrap a CallSession for connection
 * attempts, a WebView provider factory, a profile-install receiver, a relay client, a header list
 * or a thread pool. onPostMessage receives WebView bridge messages. For the app-asset origin it
 * edits servers, pairing, clipboard and permissions through the activity; for any other origin it
 * acts only when the origin matches a saved server. Checked exceptions leave through sneakyThrow
 * unwrapped.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import androidx.profileinstaller.ProfileInstallReceiver;

import dalvanor.halleluja.design.MainActivity;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.net.URLConnection;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PeerStore
   implements WebMessageListenerBoundaryInterface, WebViewProviderFactory, ExchangeFinder, DiagnosticsCallback {
   /**
    * Fixed at construction; selects the default backing object in the constructors and the output
    * of toString for kind 15.
    */
   public final byte kind;
   /**
    * Each method casts this to the type of its own role, so calling a method on a store built for
    * another role fails with ClassCastException.
    */
   public Object value;

   /**
    * Picks a fresh backing object per kind. Kind 17 leaves value null for the caller to fill, as
    * onPostMessage does for its port wrappers, and any unlisted kind gets an empty
    * AtomicReference.
    */
   public PeerStore(byte kind) {
      this.kind = kind;
      switch (kind) {
         case 3:
            this.value = new ConnectionStore(TaskScheduler.shared);
            return;
         case 6:
            this.value = new ArrayList<>(20);
            return;
         case 8:
            this.value = new CopyOnWriteArrayList<>();
            new HashMap<>();
            return;
         case 11:
            this.value = new LinkedHashSet<>();
            return;
         case 17:
            return;
         default:
            this.value = new AtomicReference<>(null);
            return;
      }
   }

   /**
    * Returns a MIME type for a file name. URLConnection's name-based table is consulted first, and
    * the extension switch runs only when that returns null. A null path, or one with no dot, gives
    * text/plain.
    */
   public static String mimeTypeFor(String path) {
      if (path == null) return "text/plain";
      String detected = URLConnection.guessContentTypeFromName(path);
      if (detected != null) return detected;
      // lastIndexOf makes only the last extension count: "a.tar.gz" yields "gz" and so
      // application/gzip. A name ending in a dot yields an empty extension and falls to
      // text/plain.
      int dot = path.lastIndexOf('.');
      if (dot == -1) return "text/plain";
      // Locale.ROOT keeps lowercasing independent of the device locale, so for example "HTML"
      // still becomes "html" under a Turkish locale.
      String ext = path.substring(dot + 1).toLowerCase(Locale.ROOT);

      return switch (ext) {
         case "html", "htm", "shtml", "shtm", "ehtml" -> "text/html";
         case "xht", "xhtm", "xhtml" -> "application/xhtml+xml";
         case "js", "mjs" -> "text/javascript";
         case "css" -> "text/css";
         case "json" -> "application/json";
         case "wasm" -> "application/wasm";
         case "svg", "svgz" -> "image/svg+xml";
         case "png" -> "image/png";
         case "jpg", "jpeg", "pjpeg", "pjp", "jfif" -> "image/jpeg";
         case "webp" -> "image/webp";
         case "ico" -> "image/x-icon";
         case "gif" -> "image/gif";
         case "bmp" -> "image/bmp";
         case "tif", "tiff" -> "image/tiff";
         case "pdf" -> "application/pdf";
         case "woff" -> "application/font-woff";
         case "xml" -> "text/xml";
         case "zip" -> "application/zip";
         case "gz", "tgz" -> "application/gzip";
         case "mp3" -> "audio/mpeg";
         case "m4a" -> "audio/x-m4a";
         case "mp4", "m4v" -> "video/mp4";
         case "webm" -> "video/webm";
         case "ogg", "oga", "opus" -> "audio/ogg";
         case "ogv", "ogm" -> "video/ogg";
         case "wav" -> "audio/wav";
         case "flac" -> "audio/flac";
         case "mpg", "mpeg" -> "video/mpeg";
         case "mhtml", "mht" -> "multipart/related";
         case "apng" -> "image/apng";
         default -> "text/plain";
      };
   }

   /**
    * Loops over exchanges from the session until one finishes or the call is canceled. An exchange
    * that is not ready is connected first. A connect result carrying a follow-up exchange is
    * queued at the front of the session's deferred list and the loop goes on; a result carrying a
    * failure is thrown into the catch below.
    */
   @Override
   public PooledConnection execute() {
      try {
         IOException thrownException = null;
         while (!((CallSession) this.value).call.canceled) {
            try {
               Exchange exchange = ((CallSession) this.value).nextExchange();

               if (!exchange.isReady()) {
                  ExchangeResult result = exchange.connect();
                  // The secure connect is tried only when the plain connect produced neither a
                  // follow-up exchange nor a failure.
                  if (result.next == null & result.failure == null) result = exchange.connectSecure();
                  Exchange next = result.next;
                  Throwable exception = result.failure;

                  if (exception != null) {
                     // An IOException thrown here reaches the retry catch below; any other
                     // Throwable goes straight to the outer catch.
                     throw exception;
                  }

                  if (next != null) {
                     ((CallSession) this.value).deferred.addFirst(next);
                     continue;
                  }
               }

               return exchange.finish();
            } catch (IOException err) {
               if (thrownException == null) {
                  thrownException = err;
               } else {
                  Checks.addSuppressed(thrownException, err);
               }

               if (err instanceof RetryableException) throw thrownException;

               if (!((CallSession) this.value).hasMoreRoutes(null)) {
                  throw thrownException;
               }
            }
         }

         // Reached only when the cancel flag is seen at the top of the loop.
         throw new IOException("Canceled");
      } catch (Throwable thrownException) {
         // Rethrows any Throwable unchanged and unchecked, including the "Canceled" IOException
         // built above.
         throw sneakyThrow(thrownException);
      }
   }

   @Override
   public CallSession session() {
      return (CallSession) this.value;
   }

   /**
    * Forwards to the wrapped provider factory's own feature list.
    */
   @Override
   public String[] getWebViewFeatures() {
      return ((WebViewProviderFactoryBoundaryInterface) this.value).getSupportedFeatures();
   }

   /**
    * Advertises only these two features, whatever value holds.
    */
   @Override
   public String[] getSupportedFeatures() {
      return new String[]{
          "WEB_MESSAGE_LISTENER",
          "WEB_MESSAGE_ARRAY_BUFFER",
      };
   }

   /**
    * Wraps the factory's statics handler in a StaticsBoundaryInterface proxy through
    * Awaiter.proxy, so callers get a typed interface.
    */
   @Override
   public StaticsBoundaryInterface getStatics() {
      return (StaticsBoundaryInterface) Awaiter.proxy(StaticsBoundaryInterface.class,
            ((WebViewProviderFactoryBoundaryInterface) this.value).getStatics());
   }

   @Override
   public WebViewProviderBoundaryInterface createWebView(WebView webview) {
      return (WebViewProviderBoundaryInterface) Awaiter.proxy(WebViewProviderBoundaryInterface.class,
            ((WebViewProviderFactoryBoundaryInterface) this.value).createWebView(webview));
   }

   /**
    * Synchronized on this store so that the read, edit and write of the list are not interleaved
    * with other locked users; onPostMessage locks on the same object. A match is looked for first
    * by member and then by URL origin. With no match a new entry is appended with a random UUID id
    * and no pin. With a match, that entry's URL is kept unless it is empty, the member is set, and
    * seen becomes the larger value: stored 500 with incoming 300 stays 500.
    */
   public synchronized void upsertServer(String member, String name, String url, long seenAt) {
      List<Request> all = loadServers();

      // Match an existing entry first by member, then by the origin of its URL.
      Request updates = null;
      for (Request entry : all) {
         if (Checks.areEqual(entry.member, member)) {
            updates = entry;
            break;
         }
      }
      if (updates == null) {
         for (Request entry : all) {
            // Entries or URLs that are empty are skipped, so two empty URLs never count as the
            // same origin.
            if (url.length() > 0 && entry.url.length() > 0
                  && Awaiter.originOf(entry.url).equals(Awaiter.originOf(url))) {
               updates = entry;
               break;
            }
         }
      }

      List<Request> next;
      if (updates == null) {
         String newEntryKey = Objects.requireNonNull(
                 UUID.randomUUID().toString()
         );

         next = CollectionsKt.plus(all, new Request(
               newEntryKey, name, url, null,
               member, seenAt
         ));
      }
      else {
         // Rebuilds the list in its original order, replacing only the entry whose id equals the
         // match's id.
         next = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(all, 10));
         for (Request entry : all) {
            next.add(entry.id.equals(updates.id)
                  ? Request.copy(entry, entry.url.length() == 0 ? url : entry.url, null, member,
                        Math.max(entry.seen, seenAt), 11)
                  : entry
            );
         }
      }

      // SharedPreferences.apply updates memory at once and writes to disk in the background.
      saveServers(next);
   }

   @Override
   public void onDiagnosticCompressed() {
      Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
   }

   /**
    * Maps the result code to its constant name; an unknown code logs an empty message. Codes 6, 7
    * and 8 are logged at error level with the throwable and the rest at debug. The code is then
    * set as the broadcast receiver's result.
    */
   @Override
   public void onInstallResult(int resultCode, Object throwable) {
      String resultMessage = switch (resultCode) {
         case 10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS";
         case 11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS";
         case 1 -> "RESULT_INSTALL_SUCCESS";
         case 2 -> "RESULT_ALREADY_INSTALLED";
         case 3 -> "RESULT_UNSUPPORTED_ART_VERSION";
         case 4 -> "RESULT_NOT_WRITABLE";
         case 5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED";
         case 6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND";
         case 7 -> "RESULT_IO_EXCEPTION";
         case 8 -> "RESULT_PARSE_EXCEPTION";
         default -> "";
      };

      if (resultCode == 6 || resultCode == 7 || resultCode == 8) {
         Log.e("ProfileInstaller", resultMessage, (Throwable) throwable);
      } else {
         Log.d("ProfileInstaller", resultMessage);
      }

      ((ProfileInstallReceiver) this.value).setResultCode(resultCode);
   }

   /**
    * Parses the JSON array under "list", with "[]" when the key is absent. id, name and url are
    * required, and a missing one throws JSONException, which aborts the whole load unchecked. Each
    * call returns a new list, so editing it changes nothing stored until saveServers.
    */
   public synchronized ArrayList<Request> loadServers() {
      try {
         JSONArray array = new JSONArray(((SharedPreferences) this.value).getString("list", "[]"));
         ArrayList<Request> servers = new ArrayList<>(array.length());
         for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            String id = json.getString("id");
            String name = json.getString("name");
            String url = json.getString("url");
            // optString gives "" for a missing key. Together with saveServers writing "" for null,
            // an absent pin or member round-trips as null.
            String pin = json.optString("pin");
            if (pin.length() == 0) {
               pin = null;
            }
            String member = json.optString("member");
            if (member.length() == 0) {
               member = null;
            }
            // A missing seen value reads as 0.
            long seen = json.optLong("seen");
            servers.add(new Request(id, name, url, pin, member, seen));
         }
         return servers;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Returns the first entry in list order whose URL origin, or otherwise whose member-derived
    * origin, equals the given origin. Within one entry the URL is checked before the member, and
    * null means no match.
    */
   public Request findByHost(String origin) {
      for (Request entry : loadServers()) {
         if (entry.url.length() > 0 && Awaiter.originOf(entry.url).equals(origin)) {
            return entry;
         }
         String member = entry.member;
         if (member != null && HostUtil.originFor(member).equals(origin)) {
            return entry;
         }
      }
      return null;
   }

   /**
    * Linear scan over a fresh load from preferences; returns null when no id matches.
    */
   public Request findById(String id) {
      for (Request entry : loadServers()) {
         if (entry.id.equals(id)) {
            return entry;
         }
      }
      return null;
   }

   /**
    * Looks the member up in the JSON object under "memberKeys". A missing or empty value gives
    * null, and anything else is decoded with KeyCodec.decode.
    */
   public byte[] memberKey(String member) {
      try {
         String encoded = new JSONObject(Objects.requireNonNull(
               ((SharedPreferences) this.value).getString("memberKeys", "{}"))).optString(member);
         if (encoded.length() <= 0) {
            encoded = null;
         }
         if (encoded != null) {
            return KeyCodec.decode(encoded);
         }
         return null;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Runs when the relay socket opens. The announcement JSON is sealed with the identity's second
    * element as key and a context of the fixed label plus this instance id, which ties the
    * ciphertext to the instance. A hello carrying the identity's first element and the sealed
    * announcement is sent. The socket is then recorded, the reconnect delay is reset to 1000 ms
    * and keep-alive is scheduled.
    */
   public void onOpen(RelaySocket socket, RelayResponse response) throws InvalidAlgorithmParameterException,
         InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
         NoSuchPaddingException, JSONException {
      RelayClient client = (RelayClient) this.value;
      byte[] key = (byte[]) client.identity.second;
      // The NUL character separates the fixed label from the instance id inside the sealing
      // context.
      String context = "announce\0".concat(client.instanceId);
      byte[] plain = client.announcement.toString().getBytes(Charsets.UTF_8);
      byte[] sealed = CoroutineLauncher.seal(key, context, plain);
      JSONObject announce = new JSONObject().put("instanceId", client.instanceId)
            .put("sealed", Base64.encodeToString(sealed, Base64.NO_WRAP));
      JSONObject hello = new JSONObject().put("key", (String) client.identity.first).put("announce", announce);
      socket.send(CoroutineLauncher.wrap("hello", hello));
      client.socket = socket;
      client.reconnectDelay = 1000L;
      client.keepAlive.schedule();
   }

   /**
    * With overwrite false, an existing key for the member is left as it is, so the first stored
    * key wins; the trustKey path passes true to replace it. Synchronized so that the read and the
    * rewrite of the JSON object form one step.
    */
   public synchronized void saveMemberKey(String member, byte[] key, boolean overwrite) {
      try {
         JSONObject keys = new JSONObject(Objects.requireNonNull(((SharedPreferences) this.value)
               .getString("memberKeys", "{}")));
         if (keys.has(member) && !overwrite) {
            return;
         }
         ((SharedPreferences) this.value).edit()
               .putString("memberKeys", keys.put(member, KeyCodec.encode(key)).toString()).apply();
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // The list holds name/value pairs; drops every pair whose name matches.
   public void removeHeader(String name) {
      // Names are compared ignoring case. After removing a name and its value, i is moved back by
      // 2 so the loop's +2 revisits the same index, which now holds the next pair: for
      // [a,1,b,2,a,3], removing "a" leaves [b,2].
      ArrayList namesAndValues = (ArrayList) this.value;
      for (int i = 0; i < namesAndValues.size(); i += 2) {
         if (name.equalsIgnoreCase((String) namesAndValues.get(i))) {
            namesAndValues.remove(i);
            namesAndValues.remove(i);
            i -= 2;
         }
      }
   }

   /**
    * Not synchronized itself; the callers in this file call it under a lock on this store or from
    * the synchronized upsertServer. Null pin and member are written as "", which loadServers turns
    * back into null.
    */
   public void saveServers(List<Request> servers) {
      try {
         JSONArray array = new JSONArray();
         for (Request server : servers) {
            String pin = server.pin;
            if (pin == null) {
               pin = "";
            }
            String member = server.member;
            if (member == null) {
               member = "";
            }
            array.put(server.toJson().put("pin", pin).put("member", member));
         }
         ((SharedPreferences) this.value).edit().putString("list", array.toString()).apply();
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Dispatches one bridge message. The message is wrapped, each transferred port is wrapped in a
    * kind-17 store, and the payload is read. Only main-frame text messages are acted on. The
    * sender origin then picks either the app-shell command set or the per-server command set.
    */
   @Override
   public void onPostMessage(
         WebView view,
         InvocationHandler proxyMessage,
         Uri sourceOrigin,
         boolean isMainFrame,
         InvocationHandler proxyReplyProxy
   ) {
      try {
         WebMessageBoundaryInterface iWebMessage = (WebMessageBoundaryInterface)
               Awaiter.proxy(WebMessageBoundaryInterface.class, proxyMessage);

         InvocationHandler[] proxyPorts = iWebMessage.getPorts();
         PeerStore[] iPorts = new PeerStore[proxyPorts.length];

         for (int i = 0; i < proxyPorts.length; i++) {
            InvocationHandler proxyPort = proxyPorts[i];

            PeerStore port = new PeerStore((byte) 17);
            port.value = Awaiter.proxy(WebMessagePortBoundaryInterface.class, proxyPort);

            iPorts[i] = port;
         }

         MessagePayload payload = null;

         // When the payload feature is present, type 0 is read as a string and type 1 as an array
         // buffer, and any other type leaves payload null so the message is dropped. Without the
         // feature, the plain string data is used.
         boolean payloadSupported = FeatureFlags.MESSAGE_PAYLOAD.isSupported();

         if (payloadSupported) {
            WebMessagePayloadBoundaryInterface proxyPayload = (WebMessagePayloadBoundaryInterface)
                Awaiter.proxy(WebMessagePayloadBoundaryInterface.class, iWebMessage.getMessagePayload());

            switch (proxyPayload.getType()) {
               case 0:
                  payload = new MessagePayload(proxyPayload.getAsString());
                  break;

               case 1:
                  payload = new MessagePayload(proxyPayload.getAsArrayBuffer());
                  break;

               default:
                  break;
            }
         } else {
            String message = iWebMessage.getData();
            payload = new MessagePayload(message);
         }

         if (payload == null) {
            return;
         }

         JsReplyProxyBoundaryInterface sourceMessage = (JsReplyProxyBoundaryInterface)
             Awaiter.proxy(JsReplyProxyBoundaryInterface.class, proxyReplyProxy);

         // getOrCreatePeer keeps one JsPeer per reply proxy, so later messages from the same frame
         // reuse the same peer.
         JsPeer portStore = (JsPeer)
             sourceMessage.getOrCreatePeer(() -> new JsPeer(sourceMessage));

         MainActivity activity = (MainActivity) ((ActivityHolder) this.value).activity;

         // getClass() on a null reference throws NullPointerException, so these three calls fail
         // fast when any of the values is null.
         view.getClass();
         sourceOrigin.getClass();
         portStore.getClass();

         if (!isMainFrame) {
            return;
         }

         // Binary payloads end processing with an IllegalStateException that leaves this method
         // unchecked.
         if (payload.isBuffer) {
            throw new IllegalStateException(
                  "Wrong data accessor type detected. ArrayBuffer expected, but got String");
         }

         String text = payload.text;
         // A null text is treated as an empty object, so every optional lookup yields its default.
         JSONObject json = new JSONObject(text == null ? "{}" : text);

         // The trailing slash is trimmed so that the origin string compares equal to the constant
         // below and to stored origins.
         String origin = StringsKt.trimEnd(sourceOrigin.toString(), '/');

         if (Checks.areEqual(origin, "https://appassets.androidplatform.net")) {
            // shell bridge op
            activity.responseSink = portStore;

            String op = json.optString("op");
            // optString yields "" for a missing op, and that value falls to the default branch,
            // which returns.
            if (op == null) {
               return;
            }

            // "activity" and "look" only break out of the switch and go on to the task launch
            // after it; every other branch returns.
            switch (op) {
               case "activity":
               case "look":
                  break;

               // With camera permission granted the state is pushed. Otherwise, if pendingReload
               // is set, the app's system settings page is opened; if not, the runtime permission
               // request is launched.
               case "camera":
                  if (Permissions.check(activity, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                     activity.pushState();
                     return;
                  }
                  if (activity.pendingReload) {
                     Uri settingsUri = Uri.fromParts(
                        "package", activity.getPackageName(), null
                     );

                     Intent intent = new Intent(
                        "android.settings.APPLICATION_DETAILS_SETTINGS",
                        settingsUri
                     );

                     activity.startActivity(intent);
                     return;
                  }
                  activity.permissionRequest.launch("android.permission.CAMERA");
                  return;

               // Keeps every entry whose id differs and saves the result under the store's lock.
               // An unknown id saves the list unchanged.
               case "remove":
                  {
                     PeerStore entry = activity.servers;
                     if (entry == null) { Checks.throwUninitialized("servers"); throw null; }

                     String obtainedKey = json.getString("id");

                     synchronized (entry) {
                        List<Request> servers = entry.loadServers();
                        List<Request> out = new ArrayList<>();

                        for (Request entryValue : servers) {
                           if (!entryValue.id.equals(obtainedKey)) {
                              out.add(entryValue);
                           }
                        }

                        entry.saveServers(out);
                     }

                     activity.pushState();
                     return;
                  }

               // An unparsable color is caught and ignored. A valid one is applied only while no
               // current server is selected.
               case "bars":
                  {
                     String color = json.optString("color");

                     Integer parsed;
                     try {
                        parsed = Color.parseColor(color);
                     } catch (Throwable e) {
                        parsed = null;
                     }

                     if (parsed != null) {
                        int intColor = parsed;
                        if (activity.currentServer() == null) {
                           activity.applyBackgroundColor(intColor);
                           return;
                        }
                     }
                     return;
                  }

               // Decodes a pairing code. The first non-empty trimmed line must hold 12 words and
               // an optional second line gives the relay. Success starts a pending relay client;
               // failure produces a JSON error object.
               case "join":
                  {
                     String code = json.getString("code");

                     ChecksumError checksumError = ChecksumError.instance;

                     PairingState pairing = activity.pairing;
                     if (pairing == null) { Checks.throwUninitialized("pairing"); throw null; }

                     // First non-empty line is the phrase, an optional second one the relay URL
                     Iterable lines = StringsKt.lines(StringsKt.trim(code).toString());
                     ArrayList<String> trimmedLines = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(lines, 10));
                     for (String line : (Iterable<String>) lines) {
                        trimmedLines.add(StringsKt.trim(line).toString());
                     }
                     ArrayList<String> codeParts = new ArrayList<>();
                     for (String part : trimmedLines) {
                        if (part.length() > 0) {
                           codeParts.add(part);
                        }
                     }

                     WordIndex wordIndex = new WordIndex(pairing.activity);
                     String phrase = codeParts.isEmpty() ? null : codeParts.get(0);
                     String lowered = (phrase == null ? "" : phrase).toLowerCase(Locale.ROOT);

                     // Splits the lowered phrase on runs of whitespace. An empty leading piece
                     // from leading whitespace is dropped by the length filter below.
                     Pattern pattern = Pattern.compile("\\s+");
                     Matcher matcher = pattern.matcher(lowered);
                     Iterable pieces;
                     if (!matcher.find()) {
                        pieces = CollectionsKt.listOf(lowered);
                     } else {
                        ArrayList<String> split = new ArrayList<>(10);
                        int start = 0;
                        do {
                           split.add(lowered.subSequence(start, matcher.start()).toString());
                           start = matcher.end();
                        } while (matcher.find());
                        split.add(lowered.subSequence(start, lowered.length()).toString());
                        pieces = split;
                     }

                     ArrayList<String> words = new ArrayList<>();
                     for (Object piece : pieces) {
                        if (((String) piece).length() > 0) {
                           words.add((String) piece);
                        }
                     }

                     // 12 words of 11 bits each: 128 bits of secret followed by a 4-bit checksum
                     Object decoded;
                     // 12 words of 11 bits fill 132 bits of the 17-byte buffer. Each word's bits
                     // are written most significant first at bit offset index*11+bit, high bit
                     // first within each byte. For example, a first word with value 5 sets offsets
                     // 8 and 10, giving bits[1] = 0xA0.
                     if (words.size() == 12) {
                        byte[] bits = new byte[17];
                        Iterator<String> iterator = words.iterator();
                        int index = 0;
                        while (true) {
                           if (!iterator.hasNext()) {
                              byte[] secret = Arrays.copyOf(bits, 16);
                              decoded = secret;
                              // The top 4 bits of byte 16 must equal the top 4 bits of the first
                              // SHA-256 byte of the 16-byte secret; otherwise a checksum failure
                              // replaces the secret.
                              if ((MessageDigest.getInstance("SHA-256").digest(secret)[0] & 0xff)
                                    >> 4 != (bits[16] & 0xff) >> 4) {
                                 decoded = new Failure(new CodeException(checksumError));
                              }
                              break;
                           }
                           int position = index + 1;
                           String word = iterator.next();
                           Integer wordValue = (Integer) wordIndex.indexes.get(word);
                           // An unknown word stops decoding and reports its 1-based position and
                           // the word itself.
                           if (wordValue == null) {
                              decoded = new Failure(new CodeException(new WordError(position, word)));
                              break;
                           }
                           int value = wordValue;
                           for (int bit = 0; bit < 11; bit++) {
                              if ((1 << 10 - bit & value) != 0) {
                                 int offset = index * 11 + bit;
                                 bits[offset / 8] |= 1 << 7 - offset % 8;
                              }
                           }
                           index = position;
                        }
                     } else {
                        // Any word count other than 12 is reported together with the actual count.
                        decoded = new Failure(new CodeException(new CountError(words.size())));
                     }

                     Throwable error;
                     if (decoded instanceof Failure) {
                        error = ((Failure) decoded).exception;
                     } else {
                        error = null;
                     }

                     CodeProblem fail;
                     // Any earlier pending client is closed before the new one is started. The
                     // secret is kept only as pending, and nothing is persisted until "adopt".
                     // Without a second line the fixed default relay is used.
                     if (error == null) {
                        byte[] secret = (byte[]) decoded;
                        RelayClient pending = pairing.pendingClient;
                        if (pending != null) {
                           pending.close();
                        }
                        pairing.pendingClient = null;
                        pairing.pendingSecret = secret;
                        String relay = 1 < codeParts.size() ? codeParts.get(1) : null;
                        if (relay == null) {
                           relay = "wss://relay.example/relay/connect";
                        }
                        pairing.pendingRelay = relay;
                        pairing.pendingClient = pairing.connect(secret, relay);
                        fail = null;
                     } else {
                        fail = ((CodeException) error).problem;
                     }

                     JSONObject newfail;
                     if (fail == null) {
                        newfail = null;
                     } else if (fail instanceof CountError) {
                        newfail = new JSONObject()
                           .put("reason", "count")
                           .put("count", ((CountError) fail).count);
                     } else if (fail instanceof WordError) {
                        WordError wordError = (WordError) fail;
                        newfail = new JSONObject()
                           .put("reason", "word")
                           .put("word", wordError.word)
                           .put("position", wordError.position);
                     } else {
                        // The remaining problem must be the checksum error; anything else throws
                        // NoWhenBranchMatchedException.
                        if (!fail.equals(checksumError)) {
                           throw new NoWhenBranchMatchedException();
                        }
                        newfail = new JSONObject()
                            .put("reason", "checksum");
                     }

                     // The error is set only for this one state push and cleared right after, so
                     // it is reported once.
                     activity.pairError = newfail;
                     activity.pushState();
                     activity.pairError = null;
                     return;
                  }

               // Opens the entry only if it has a URL or a member; unknown ids and empty entries
               // are ignored.
               case "open":
                  {
                     PeerStore entry = activity.servers;
                     if (entry == null) {
                        Checks.throwUninitialized("servers");
                        throw null;
                     }

                     String identifier = json.getString("id");

                     Request srv1 = entry.findById(identifier);

                     if (srv1 != null) {
                        if (srv1.url.length() > 0 || srv1.member != null) {
                           activity.openServer(srv1);
                           return;
                        }
                     }
                     return;
                  }

               // Creates or replaces an entry from the page's form. An empty or missing id creates
               // a new entry with a random UUID, no member and seen 0. An existing entry keeps its
               // id, member and seen value.
               case "save":
                  {
                     JSONObject srvpl = json.getJSONObject("server");

                     PeerStore servers = activity.servers;
                     if (servers == null) {
                        Checks.throwUninitialized("servers");
                        throw null;
                     }

                     String id = srvpl.optString("id");
                     if (id.length() == 0) {
                        id = null;
                     }

                     String name = srvpl.getString("name");
                     String url = srvpl.getString("url");

                     final Request saved;

                     synchronized (servers) {
                        List<Request> all = servers.loadServers();

                        Request existing = null;
                        for (Request entryValue : all) {
                           if (entryValue.id.equals(id)) {
                              existing = entryValue;
                              break;
                           }
                        }

                        // The pin only survives while the URL keeps its origin
                        String pin;
                        // The stored pin is kept only when the new URL has the same origin as the
                        // stored one; changing the host, scheme or port drops it.
                        if (existing == null || (pin = existing.pin) == null
                              || !Awaiter.originOf(existing.url).equals(Awaiter.originOf(url))) {
                           pin = null;
                        }

                        String entryId = existing != null ? existing.id : UUID.randomUUID().toString();
                        String member = existing != null ? existing.member : null;
                        long seen = existing != null ? existing.seen : 0L;

                        saved = new Request(entryId, name, url, pin, member, seen);

                        List<Request> next;
                        if (existing == null) {
                           next = CollectionsKt.plus(all, saved);
                        } else {
                           next = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(all, 10));
                           for (Request entryValue : all) {
                              next.add(entryValue.id.equals(saved.id) ? saved : entryValue);
                           }
                        }

                        servers.saveServers(next);
                     }

                     // The "open" flag opens the saved entry right away; otherwise only the state
                     // is refreshed.
                     if (json.optBoolean("open")) {
                        activity.openServer(saved);
                        return;
                     }
                     activity.pushState();
                     return;
                  }

               // Commits a pending join: it needs a pending secret, persists the encoded secret
               // and relay, and stops the current pairing. The pending client then becomes the
               // active one and the pending fields are cleared. Refresh and the nonce reset run
               // last, after the new client is installed.
               case "adopt":
                  {
                     PairingState joined = activity.pairing;

                     if (joined == null) {
                        Checks.throwUninitialized("pairing");
                        throw null;
                     }

                     byte[] secret = joined.pendingSecret;

                     if (secret == null) {
                        return;
                     }

                     joined.prefs.edit()
                        .putString("secret", PairingState.encodeSecret(secret))
                        .putString("relay", joined.pendingRelay)
                        .apply();

                     joined.stop();

                     joined.client = joined.pendingClient;

                     joined.pendingClient = null;

                     joined.pendingSecret = null;

                     joined.refresh();
                     joined.nonces.reset();
                     return;
                  }

               case "leave":
                  activity.forgetPairing();
                  return;

               // Reads the first clipboard item coerced to text, or "" if the clipboard is empty.
               // The reply echoes the page's ticket so the page can match it to its request.
               case "paste":
                  {
                     ClipData data = activity.getSystemService(ClipboardManager.class).getPrimaryClip();

                     String clipText = "";

                     if (data != null && data.getItemCount() > 0) {
                        ClipData.Item item = data.getItemAt(0);

                        CharSequence charSeq;
                        if (item != null && (charSeq = item.coerceToText(activity)) != null) {
                           String newtext = charSeq.toString();

                           if (newtext != null)
                              clipText = newtext;
                        }
                     }

                     JsPeer js = activity.responseSink;
                     if (js != null) {
                        String jsonString = new JSONObject()
                           .put("op", "pasted")
                           .put("ticket", json.getInt("ticket"))
                           .put("text", clipText)
                           .toString();

                        js.send(jsonString);
                        return;
                     }
                     return;
                  }

               case "state":
                  activity.pushState();
                  return;

               // Stores the given fingerprint on the matching entry through Request.copy, under
               // the store's lock. It then clears the WebView's SSL preferences so earlier
               // certificate decisions are dropped, and reopens the entry if it still exists.
               case "trust":
                  {
                     PeerStore entry = activity.servers;
                     if (entry == null) { Checks.throwUninitialized("servers"); throw null; }

                     String trustKey = json.getString("id");

                     String d = json.getString("fingerprint");

                     synchronized (entry) {
                        List<Request> entryKey = entry.loadServers();
                        List<Request> entryNv = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(entryKey, 10));

                        int count = entryKey.size();
                        for (int i = 0; i < count; i++) {
                           Request entryValue = entryKey.get(i);

                           Request entry1 = (entryValue.id.equals(trustKey))
                              ? Request.copy(entryValue, null, d, null, 0L, 55) : entryValue;

                           entryNv.add(entry1);
                        }

                        entry.saveServers(entryNv);
                     }

                     WebView web = activity.web;
                     if (web == null) {
                        Checks.throwUninitialized("web");
                        throw null;
                     }
                     web.clearSslPreferences();

                     PeerStore entry1 = activity.servers;
                     if (entry1 == null) { Checks.throwUninitialized("servers"); throw null; }

                     String request = json.getString("id");
                     Request sel = entry1.findById(request);

                     if (sel != null) {
                        activity.openServer(sel);
                        return;
                     }
                     return;
                  }

               // Saves the trimmed device name. A running client is stopped and started again so
               // that it picks up the change.
               case "deviceName":
                  {
                     PairingState pairingState = activity.pairing;
                     if (pairingState == null) {
                        Checks.throwUninitialized("pairing");
                        throw null;
                     }

                     String name = json.getString("name");
                     String trimmed = StringsKt.trim(name).toString();

                     pairingState.prefs.edit()
                        .putString("name", trimmed)
                        .apply();

                     if (pairingState.client != null) {
                        pairingState.stop();
                        pairingState.start();
                     }
                     activity.pushState();
                     return;
                  }

               // Forgets the pairing only when a secret is stored, then replaces the server list
               // with an empty one under the store's lock.
               case "removeAll":
                  {
                     PairingState pairingState = activity.pairing;
                     if (pairingState == null) {
                        Checks.throwUninitialized("pairing");
                        throw null;
                     }

                     if (pairingState.prefs.contains("secret")) {
                        activity.forgetPairing();
                     }

                     PeerStore servers = activity.servers;
                     if (servers == null) {
                        Checks.throwUninitialized("servers");
                        throw null;
                     }

                     synchronized (servers) {
                        servers.saveServers(CollectionsKt.emptyList());
                     }

                     activity.pushState();
                     return;
                  }

               // Clears the shown problem and any pending key bytes before pushing the new state.
               case "dismiss":
                  activity.problem = null;
                  activity.pendingBytes = null;
                  activity.pushState();
                  return;

               // Trusts a pending key for a member server. Its SHA-256 fingerprint must exactly
               // equal the fingerprint the page sent, and a mismatch does nothing. A match
               // overwrites the member's stored key, clears that member's page error, drops the
               // pending bytes and opens the server.
               case "trustKey":
                  {
                     PeerStore entry = activity.servers;
                     if (entry == null) { Checks.throwUninitialized("servers"); throw null; }
                     String obtainedKey = json.getString("id");
                     Request sender2 = entry.findById(obtainedKey);

                     if (sender2 == null) {
                        return;
                     }

                     byte[] key = activity.pendingBytes;
                     if (key == null || sender2.member == null) {
                        return;
                     }

                     // Colon-separated upper-case hex of the key's SHA-256
                     byte[] hash = MessageDigest.getInstance("SHA-256").digest(key);
                     StringBuilder sb = new StringBuilder();

                     int written = 0;
                     for (byte b : hash) {
                        written += 1;
                        if (written > 1) sb.append(':');

                        // Formatter treats a negative byte as unsigned, so bytes 0x0A and 0xFF
                        // become "0A:FF" after the separator logic above.
                        sb.append(String.format("%02X", b));
                     }

                     if (sb.toString().equals(json.getString("fingerprint"))) {
                        PairingState pairing2 = activity.pairing;
                        if (pairing2 == null) {
                           Checks.throwUninitialized("pairing");
                           throw null;
                        }
                        String member = sender2.member;
                        pairing2.store.saveMemberKey(member, key, true);

                        PageTracker pages = activity.pages;
                        if (pages == null) { Checks.throwUninitialized("pages"); throw null; }
                        pages.clearError(sender2.member);

                        activity.pendingBytes = null;

                        activity.openServer(sender2);
                        return;
                     }
                     return;
                  }

               // Closes and discards any pending join client and secret without touching the saved
               // pairing.
               case "cancelJoin":
                  {
                     PairingState pairing = activity.pairing;
                     if (pairing == null) {
                        Checks.throwUninitialized("pairing");
                        throw null;
                     }

                     RelayClient pending = pairing.pendingClient;
                     if (pending != null)
                        pending.close();

                     pairing.pendingClient = null;
                     pairing.pendingSecret = null;

                     activity.pushState();
                     return;
                  }

               default:
                  return;
            }

            // "activity" and "look" run as a task against the named server
            String requestOp = json.getString("op");
            PeerStore entry = activity.servers;
            if (entry == null) { Checks.throwUninitialized("servers"); throw null; }
            String identifier = json.getString("id");
            Request server = entry.findById(identifier);
            if (server != null) {
               int ticket = json.getInt("ticket");
               CoroutineLauncher.launch(
                  Checks.scopeOf(activity),
                  null,
                  new ServerQueryTask(requestOp, activity, server, ticket, null),
                  3
               );
               return;
            }
         } else {
            // Messages from any other origin are acted on only when that origin matches a saved
            // server.
            PeerStore entry = activity.servers;
            if (entry == null) { Checks.throwUninitialized("servers"); throw null; }
            Request sender = entry.findByHost(origin);

            if (sender == null) {
               return;
            }

            String op = json.optString("op");
            if (op == null) {
               return;
            }

            switch (op) {
               // The color is applied only when the sender is the server currently shown.
               case "bars":
                  {
                     String hexColor = json.optString("color");

                     Integer parsed;
                     try {
                        parsed = Color.parseColor(hexColor);
                     } catch (Throwable e) {
                        parsed = null;
                     }

                     if (parsed != null) {
                        int barColor = parsed;

                        String sourceKey = sender.id;
                        Request current = activity.currentServer();

                        if (sourceKey.equals(current != null ? current.id : null)) {
                           activity.applyBackgroundColor(barColor);
                        }
                     }
                     break;
                  }

               // Delivers a Base64 body for a pending request, only when HostUtil.hostOf accepts
               // the origin's host. Undecodable data or data over 1048576 bytes (1 MiB) is
               // ignored.
               case "body":
                  {
                     if (HostUtil.hostOf(Uri.parse(origin).getHost()) == null) {
                        break;
                     }
                     PageTracker pages = activity.pages;
                     if (pages == null) { Checks.throwUninitialized("pages"); throw null; }
                     String requestId = json.getString("ticket");
                     String body = json.getString("data");
                     ConcurrentHashMap pending = pages.pendingBodies;

                     byte[] data;
                     try {
                        data = java.util.Base64.getDecoder().decode(body);
                     } catch (Throwable e) {
                        data = null;
                     }

                     if (data == null || data.length > 1048576) {
                        break;
                     }
                     // Once more than 64 entries are pending, the whole map is emptied, and any
                     // futures still in it are dropped from it.
                     if (pending.size() > 64) pending.clear();

                     ((CompletableFuture) pending.computeIfAbsent(requestId, key -> new CompletableFuture<byte[]>()))
                        .complete(data);
                     break;
                  }

               case "file":
                  {
                     String name3 = json.getString("name");

                     String type3 = json.optString("type");
                     if (type3.length() == 0) {
                        type3 = null;
                     }

                     String data3 = json.getString("data");

                     // The page's declared type wins; otherwise the type is guessed from the file
                     // name.
                     String mime3 = type3 != null ? type3 : mimeTypeFor(name3);
                     CoroutineLauncher.launch(
                        Checks.scopeOf(activity),
                        null,
                        (SuspendFunction) (scope, continuation) -> new PeerSyncTask().saveFile(activity, name3, mime3, data3, (Continuation) continuation),
                        3
                     );
                     return;
                  }

               // Only the server currently shown can return the view to the launcher.
               case "home":
                  {
                     String srcKey2 = sender.id;
                     Request sel = activity.currentServer();

                     if (srcKey2.equals(sel != null ? sel.id : null)) {
                        activity.loadLauncher();
                        return;
                     }
                     break;
                  }

               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   @Override
   public String toString() {
      // Kind 15 expects value to be a String and prints it in angle brackets; every other kind
      // uses Object's default.
      return switch (this.kind) {
         case 15 -> {
            yield "<" + ((String) this.value) + ">";
         }
         default -> {
            yield super.toString();
         }
      };
   }

   public PeerStore(Object value, byte kind) {
      this.kind = kind;
      this.value = value;
   }

   /**
    * Kind 18 holds a nested kind-1 store wrapping the activity. Every other kind opens the private
    * "servers" preferences that the server-list methods read and write.
    */
   public PeerStore(MainActivity activity, byte kind) {
      this.kind = kind;
      switch (kind) {
         case 18:
            this.value = new PeerStore((Object) activity, (byte) 1);
            return;
         default:
            this.value = activity.getSharedPreferences("servers", Context.MODE_PRIVATE);
            return;
      }
   }

   public PeerStore(Backend backend) {
      this.kind = 12;
      this.value = backend;
   }

   public PeerStore(WorkerThreadFactory factory) {
      this.kind = 16;
      SynchronousQueue<Runnable> queue = new SynchronousQueue<>();
      TimeUnit unit = TimeUnit.SECONDS;
      // Zero core threads, no thread limit and a 60-second idle timeout. The SynchronousQueue
      // hands each task straight to a thread, so a new thread is made whenever none is idle.
      this.value = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, unit, queue, factory);
   }

   /**
    * Generic erasure turns the cast into a no-op, so the original Throwable is rethrown without
    * wrapping or a checked declaration. The RuntimeException return type lets callers write `throw
    * sneakyThrow(e)`, so the compiler sees the path end; the method never returns.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
